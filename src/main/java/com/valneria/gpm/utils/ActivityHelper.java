package com.valneria.gpm.utils;

import android.app.Activity;

import com.valneria.gpm.apm.Constant;

import java.util.Map;

public class ActivityHelper {
    /**
     * Class name of the game's main activity: the activity in front when the name was last looked
     * up. LifeCycleMgr moves the listeners to background and foreground only for this one.
     */
    public static String sMainActivity = null;

    /**
     * Finds the activity in front (the one not paused) among the process's activities, through
     * the framework's ActivityThread, and keeps its class name in sMainActivity. When none is
     * found, the last name found is returned, or "N/A".
     */
    public static String getCurrentActivityName() {
        try {
            Object activityThread = RefInvoke.invokeStaticMethod("android.app.ActivityThread",
                    "currentActivityThread", new Class[]{}, new Object[]{});
            Map<?, ?> activities = (Map<?, ?>) RefInvoke.getFieldObject("android.app.ActivityThread",
                    activityThread, "mActivities");
            String recordClass = "android.app.ActivityThread$ActivityClientRecord";
            for (Object record : activities.values()) {
                if (!(Boolean) RefInvoke.getFieldObject(recordClass, record, "paused")) {
                    Activity activity = (Activity) RefInvoke.getFieldObject(recordClass, record, "activity");
                    sMainActivity = activity.getComponentName().getClassName();
                    break;
                }
            }
        } catch (Exception e) {
            GPMLogger.e("getCurrentActivityName error: " + e.getMessage());
        }

        return sMainActivity != null ? sMainActivity : Constant.STR_ERROR;
    }
}
