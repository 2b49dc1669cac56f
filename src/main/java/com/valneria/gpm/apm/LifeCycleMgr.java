/*
 * Registers one set of activity lifecycle callbacks on the Application, and each callback reports
 * its event and the activity's class name to native code. Resume and pause of the activity whose
 * class name equals ActivityHelper.sMainActivity call foreground or backgroud on every listener in
 * the list passed to registerLifeCycle. The destroy of any activity calls onDestroy on all of
 * them. addNotifier appends to that same list, so registerLifeCycle must have supplied it first.
 */
package com.valneria.gpm.apm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.ActivityHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.util.List;

public class LifeCycleMgr {
	/**
	 * Set by the resume and pause of any activity, not only the main one.
	 */
	public static volatile boolean sIsForeground = true;
	private static List<ActivityStatusChangedInterface> sActivityStatusChangedList = null;
	private static Application.ActivityLifecycleCallbacks sCallbacks = null;

	public static void addNotifier(ActivityStatusChangedInterface instance) {
		synchronized (sActivityStatusChangedList) {
			sActivityStatusChangedList.add(instance);
		}
	}

	/**
	 * Returns the literal "NULL" when the activity has no component name, and that never matches
	 * the main activity name.
	 */
	private static String getComponentClassName(Activity activity) {
		ComponentName componentName = activity.getComponentName();
		String componentClassName = "NULL";
		if (componentName != null) {
			componentClassName = componentName.getClassName();
		}

		return componentClassName;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static synchronized void registerLifeCycle(Context appContext, List<ActivityStatusChangedInterface> list) {
		// The list is stored before the SDK check, so addNotifier works even where callbacks
		// cannot be registered. The callbacks read this field at event time, so a later call swaps
		// in the newest list.
		sActivityStatusChangedList = list;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		Application application = null;
		// Registration needs getApplicationContext to be an Application instance, and fails with a
		// log entry otherwise.
		if (appContext.getApplicationContext() instanceof Application) {
			GPMLogger.d("Get ApplicationContext");
			application = (Application) appContext.getApplicationContext();
		}

		if (application == null) {
			GPMLogger.e("Get ApplicationContext error, lifecycle register failed");
			return;
		}

		// The callbacks object is created once and reused on every call.
		if (sCallbacks == null) {
			sCallbacks = new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityStopped(Activity activity) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========Stopped: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_STOPPED, "stopped", className);
					GPMLogger.d("=========Stopped processed");
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle b) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========started: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_START, "started", className);
					GPMLogger.d("=========started processed");
				}

				@Override
				public void onActivityResumed(Activity activity) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========resumed: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_RESUMED, "resumed", className);
					// Network state is posted on every resume, whichever activity it is.
					int status = NetworkUtil.getNetworkState(activity);
					GPMNativeHelper.postNetworkState(status);
					synchronized (sActivityStatusChangedList) {
						if (sActivityStatusChangedList != null
								&& className.equals(ActivityHelper.sMainActivity)) {
							for (ActivityStatusChangedInterface listener : sActivityStatusChangedList) {
								listener.foreground();
							}
						}
					}
					GPMLogger.d("=========resumed processed");
					// Set after the listeners run, so during foreground() the flag still holds its
					// old value.
					sIsForeground = true;
				}

				@Override
				public void onActivityPaused(Activity activity) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========paused: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_PAUSED, "paused", className);
					synchronized (sActivityStatusChangedList) {
						if (sActivityStatusChangedList != null
								&& className.equals(ActivityHelper.sMainActivity)) {
							for (ActivityStatusChangedInterface listener : sActivityStatusChangedList) {
								listener.backgroud();
							}
						}
					}
					GPMLogger.d("=========paused processed");
					sIsForeground = false;
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========destroyed=========: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_DESTROYED, "destroyed", className);
					GPMLogger.d("=========destroyed processed=========");

					// Runs for every destroyed activity, not only the main one. An exception from
					// one listener skips the listeners after it and is logged as a warning.
					try {
						synchronized (sActivityStatusChangedList) {
							if (sActivityStatusChangedList != null) {
								for (ActivityStatusChangedInterface listener : sActivityStatusChangedList) {
									listener.onDestroy();
								}
							}
						}
					} catch (Exception e) {
						GPMLogger.w("ActivityLifecycleCallbacks:onActivityDestroyed exception: " + e.getMessage());
					}
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle b) {
					String className = LifeCycleMgr.getComponentClassName(activity);
					GPMLogger.d("=========created: " + className);
					GPMNativeHelper.postFbStatus(Constant.ACTIVITY_CREATED, "created", className);
					GPMLogger.d("=========created processed");
				}
			};
		}

		try {
			// Unregistering first means repeated calls leave exactly one registration rather than
			// duplicate events.
			application.unregisterActivityLifecycleCallbacks(sCallbacks);
			application.registerActivityLifecycleCallbacks(sCallbacks);
		} catch (Exception e) {
			GPMLogger.e("register lifecycle error: " + e.getMessage());
		}
	}
}
