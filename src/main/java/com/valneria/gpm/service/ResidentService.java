/*
 * Bound service whose first bind starts a thread that hands four paths under the private
 * "indicators" directory to the native daemon setup. The paths go in the opposite order to
 * DaemonService's, with the p names before the d names. Clients get a local binder that returns
 * the service instance itself.
 */
package com.valneria.gpm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;
import java.util.Random;

public class ResidentService extends Service {

	/**
	 * Static, so once it is set, the native setup is skipped for later binds, even by a recreated
	 * service instance in the same process.
	 */
	static boolean isNativeDaemonInit = false;
	private final Random generator = new Random();

	public class MyBinder extends Binder {
		public ResidentService getService() {
			return ResidentService.this;
		}
	}

	private MyBinder binder = new MyBinder();

	@Override
	public void onCreate() {
		GPMLogger.i("ResidentService -> onCreate, Thread: " + Thread.currentThread().getName());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		GPMLogger.i("ResidentService -> onBind, Thread: " + Thread.currentThread().getName());
		if (!isNativeDaemonInit) {
			// Set before the thread starts, so later binds skip the setup even while it is still
			// running.
			isNativeDaemonInit = true;
			final Context ctx = this;
			Thread t = new Thread() {
				@Override
				public void run() {
					File indicatorDir = ctx.getDir("indicators", Context.MODE_PRIVATE);
					GPMNativeHelper.nativeDaemonInit(new File(indicatorDir, "indicator_p").getAbsolutePath(), new File(indicatorDir, "indicator_d").getAbsolutePath(),
							new File(indicatorDir, "observer_p").getAbsolutePath(), new File(indicatorDir, "observer_d").getAbsolutePath());
				}
			};
			t.start();
		}

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		GPMLogger.w("ResidentService onUnbind");
		return false;
	}

	@Override
	public void onDestroy() {
		GPMLogger.w("ResidentService onDestroy");
		super.onDestroy();
	}
}
