package com.valneria.gpm.stepevent;

import android.content.Context;

import com.valneria.gpm.portal.SessionState;

public class StepEventPortal {
    public StepEventPortal(Context context, SessionState sessionState) {
    }

    public void postStepEvent(String eventCategory, int stepId, int status, int code, String msg, String extraKey) {
    }

    public void linkSession(String category) {
    }
}
