/*
 * Sends queued step events to the native layer on a dedicated thread started by startProcess. The
 * run loop takes one semaphore permit for each event it pulls from the shared StepInfoQueue, so
 * producers must push an event and release one permit for it; a permit that finds the queue empty
 * is skipped. Events flagged isLinked are not sent. Instead they record their category, and later
 * events of that category are filled with the universal session id as linkedSessionId before
 * packetAndSendByTDM sends them.
 */
package com.valneria.gpm.stepevent;

import android.content.Context;

import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.portal.SessionState;
import com.valneria.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class StepEventProcessor implements Runnable {

	private StepInfoQueue mStepEventQueue;
	private Semaphore mProcessSemaphore;
	private SessionState mSessionState;
	private Context mContext = null;
	
	/**
	 * Categories seen in linked events. It is used only on the processing thread, and entries are
	 * never removed.
	 */
	private Map<String, Boolean> mLinkSessionMap = new HashMap<String, Boolean>();
	
	public StepEventProcessor(StepInfoQueue queue, Semaphore processSemaphore, Context context,
			SessionState sessionState){
		mContext = context;
		mProcessSemaphore = processSemaphore;
		mStepEventQueue = queue;
		mSessionState = sessionState;
	}
	
	public void startProcess(){
		Thread thread = new Thread(this);
		thread.setName("APM-StepEvent Processing Thread");
		thread.start();
	}
	
	/**
	 * Network type falls back to 0 when there is no context.
	 */
	private void fillStepEvent(StepInfo event, boolean isLinked) {
		if (mContext != null) {
			event.networkType = NetworkUtil.getNetworkState(mContext);
		} else {
			event.networkType = 0;
		}

		event.sessionId = mSessionState.getSessionId();
		event.uniqueSessionId = mSessionState.getUniversalSessionId();
		if (isLinked) {
			GPMLogger.i("Linked Session");
			event.linkedSessionId = mSessionState.getUniversalSessionId();
			event.isLinked = true;
		}
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				// Blocks until a producer releases a permit; an interrupt ends the loop and the
				// thread.
				mProcessSemaphore.acquire();
			} catch (InterruptedException e) {
				GPMLogger.e("Semaphone acquire failed");
				break;
			}
			
			StepInfo tempEvent = mStepEventQueue.consumeStepEvent();
			if (tempEvent == null) {
				continue;
			}
			
			if (tempEvent.isLinked) {
				GPMLogger.i("Link session: " + tempEvent.eventCategory);
				// A null category is not recorded, so a linked event without a category has no
				// effect.
				if ((tempEvent.eventCategory != null) && !mLinkSessionMap.containsKey(tempEvent.eventCategory)) {
					mLinkSessionMap.put(tempEvent.eventCategory, true);
				}

				continue;
			}
			
			// A null category is never a key, so such events are sent unlinked.
			fillStepEvent(tempEvent, mLinkSessionMap.containsKey(tempEvent.eventCategory));
			
			try {
				GPMNativeHelper.packetAndSendByTDM(
						tempEvent.eventCategory,
						tempEvent.stepId,
						tempEvent.stepStatus,
						tempEvent.stepCode,
						tempEvent.stepMsg,
						tempEvent.networkType,
						tempEvent.stepTime,
						(int) tempEvent.stepSpanTime,
						tempEvent.stepRandom,
						tempEvent.sessionId,
						tempEvent.uniqueSessionId,
						tempEvent.linkedSessionId,
						tempEvent.extDefinedKey);
			} catch (Exception e) {
				// A failed send is logged and the loop continues with the next event.
				GPMLogger.e("StepEvent error: " + e.getMessage());
			}
		}
	}

}
