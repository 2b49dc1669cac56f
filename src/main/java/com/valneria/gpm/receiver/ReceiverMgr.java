/*
 * Listens for battery-change and connectivity broadcasts and forwards their readings to native
 * code while the app is in the foreground. registerStatusReceiver attaches the anonymous receiver
 * to the application context once. foreground and backgroud flip a volatile flag that the receiver
 * checks on every intent. setCurrentSceneName, under a lock, decides whether battery readings are
 * posted natively, and onDestroy unregisters the receiver.
 */
package com.valneria.gpm.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.valneria.gpm.apm.ActivityStatusChangedInterface;
import com.valneria.gpm.apm.ApmInfoMgr;
import com.valneria.gpm.apm.Constant;
import com.valneria.gpm.apm.NetworkUtil;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

@SuppressLint("NewApi")
public class ReceiverMgr implements ActivityStatusChangedInterface {
	private volatile boolean mIsRegistered = false;
	/**
	 * The receiver drops every intent while this is false, so it must start true for broadcasts
	 * that arrive before any foreground call to be handled.
	 */
	private volatile boolean mIsForeground = true; // 初始值必须为true
	private String mCurrentSceneName = null;
	/**
	 * Guards mCurrentSceneName, which the broadcast thread reads while callers set it.
	 */
	private final Object mLockObject = new Object();
	
	private Context mContext = null;
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (mIsForeground) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						// A missing extra falls back to 0, so a sparse intent still produces a
						// full set of readings.
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
						int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
						int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
						int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
						int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
						// These values are stored in ApmInfoMgr before the scene check, so they
						// stay current even when nothing is posted natively.
						ApmInfoMgr.getInstance().setStatus(status);
						ApmInfoMgr.getInstance().setVoltage(voltage);
						ApmInfoMgr.getInstance().setBatteryTemp(temperature);
						synchronized (mLockObject) {
							// The lock covers only this null check, and the native post below runs
							// outside it.
							if (mCurrentSceneName == null) {
								GPMLogger.d("postBatteryInfo by BroadcastReceiver, no scene marked");
								return;
							}
						}
						GPMNativeHelper.postBatteryInfo(Constant.BATTREY_INFO_TYPE_NOTIFICATION, status, health, level, scale, plugged, voltage, temperature);
						GPMLogger.d(String.format("Receivce Battery msg: %d %d %d %d %d %d %d", status, health, level, scale,
							plugged, voltage, temperature));
						
					} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						if (null == context) {
							GPMLogger.e("Context is null, network type changed");
							return;
						}
						
						// The network state is recomputed from the context, not read from the
						// intent's extras.
						int ret = NetworkUtil.getNetworkState(context);
						GPMNativeHelper.postNetworkState(ret);
					}
				} else {
					GPMLogger.d("receive intent, but background");
				}
			} catch (Exception e) {
				GPMLogger.e("Broadcast error: " + e.getMessage());
			}
		}
	};
	
	public void setCurrentSceneName(String sceneName) {
		synchronized (mLockObject) {
			mCurrentSceneName = sceneName;
		}
	}

	public void registerStatusReceiver(Context context) {
		if (context == null) {
			return;
		}

		try {
			if (!mIsRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

				// The application context outlives the caller's component, so the registration is
				// not tied to an activity's lifetime.
				mContext = context.getApplicationContext();

				if (mContext != null) {
					mContext.registerReceiver(mBroadcastReceiver, intentFilter);
				}
				mIsRegistered = true;
				GPMLogger.i("register receiver");
			} else {
				GPMLogger.e("receiver already registered");
			}
		} catch (Exception e) {
			GPMLogger.e("Register status receiver failed: " + e.getMessage());
		}
	}

	public void unregisterStatusReceiver() {
		if (mContext != null && mBroadcastReceiver != null) {
			try {
				if (mIsRegistered) {
					mContext.unregisterReceiver(mBroadcastReceiver);
					mIsRegistered = false;
					// Once unregistered, the receiver is dropped, so repeated unregister or
					// onDestroy calls skip the outer check and do nothing.
					mBroadcastReceiver = null;
				}
			} catch (Exception e) {
				GPMLogger.e("unregister error: " + e.getMessage());
			}
		}
	}

	@Override
	public void backgroud() {
		mIsForeground = false;
	}

	@Override
	public void foreground() {
		mIsForeground = true;
	}

	@Override
	public void onDestroy() {
		unregisterStatusReceiver();
	}
}
