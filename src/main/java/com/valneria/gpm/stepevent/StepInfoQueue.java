/*
 * A first-in, first-out queue that is synchronized, so producer threads and the processing thread
 * can share it.
 */
package com.valneria.gpm.stepevent;

import java.util.Deque;
import java.util.LinkedList;

public class StepInfoQueue {
	private Deque<StepInfo> mStepInfoQueue;
	
	public StepInfoQueue() {
		super();
		
		mStepInfoQueue = new LinkedList<StepInfo>();
	}
	
	synchronized public boolean pushStepInfo(StepInfo si) {
		if (si == null) {
			return false;
		} else {
			mStepInfoQueue.add(si);
			return true;
		}
	}
	
	/**
	 * Returns null when empty instead of blocking.
	 */
	synchronized public StepInfo consumeStepEvent() {
		if (mStepInfoQueue.isEmpty()) {
			return null;
		} else {
			return mStepInfoQueue.removeFirst();
		}
	}

}
