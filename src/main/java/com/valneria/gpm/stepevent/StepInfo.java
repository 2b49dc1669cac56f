/*
 * One queued step event, filled by StepEventPortal; a link record sets only eventCategory and
 * isLinked.
 */
package com.valneria.gpm.stepevent;

class StepInfo {
    String eventCategory;
    int stepId;
    int stepStatus;
    int stepCode;
    String stepMsg;
    int networkType;
    long stepTime;
    long stepSpanTime;
    int stepRandom;
    String sessionId;
    String uniqueSessionId;
    String linkedSessionId;
    boolean isLinked;
    String extDefinedKey;
}
