package com.valneria.gpm.stepevent;

import android.content.Context;

import com.valneria.gpm.portal.SessionState;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

/**
 * Queues each step for the processor's thread, which sends it. One queue, one semaphore (a permit
 * per queued step) and one processor, started here once.
 */
public class StepEventPortal {
	private StepInfoQueue mStepEventQueue;
	private Semaphore mProcessSemaphore;
	private StepEventProcessor mProcessor;
	private Random mRandomGen = new Random();

	// The time of the last step of each category, for the span of the next one.
	private Map<String, Long> mLastStepTimeMap = new HashMap<String, Long>();

	public StepEventPortal(Context context, SessionState sessionState) {
		mStepEventQueue = new StepInfoQueue();
		mProcessSemaphore = new Semaphore(0);
		mProcessor = new StepEventProcessor(mStepEventQueue, mProcessSemaphore, context, sessionState);
		mProcessor.startProcess();
	}

	/**
	 * The first step of a category has span 0. A step that is not linked carries "NA" as its
	 * linked session id.
	 */
	public void postStepEvent(String eventCategory, int stepId, int status, int code, String msg, String extraKey) {
		StepInfo si = new StepInfo();
		si.eventCategory = eventCategory;
		si.stepId = stepId;
		si.stepStatus = status;
		si.stepCode = code;
		si.stepMsg = msg;
		si.stepTime = System.currentTimeMillis();
		Long lastTime = mLastStepTimeMap.get(eventCategory);
		si.stepSpanTime = (lastTime == null) ? 0 : si.stepTime - lastTime;
		mLastStepTimeMap.put(eventCategory, si.stepTime);
		si.stepRandom = mRandomGen.nextInt();
		si.linkedSessionId = "NA";
		si.isLinked = false;
		si.extDefinedKey = extraKey;

		push(si);
	}

	/**
	 * Queued like a step, so the link applies to the steps of the category queued after it.
	 */
	public void linkSession(String category) {
		StepInfo si = new StepInfo();
		si.eventCategory = category;
		si.isLinked = true;

		push(si);
	}

	private void push(StepInfo si) {
		mStepEventQueue.pushStepInfo(si);
		mProcessSemaphore.release();
	}
}
