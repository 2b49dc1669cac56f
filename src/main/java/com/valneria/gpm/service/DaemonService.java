package com.valneria.gpm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

import java.io.File;
import java.util.Random;

public class DaemonService extends Service {
	private final Random generator = new Random();

	@Override
	public void onCreate() {
		GPMLogger.i("DaemonService -> onCreate, Thread: " + Thread.currentThread().getName());
		super.onCreate();
		final Context ctx = this;
		// getDir and the native init run on a new thread, so onCreate on the main thread returns
		// without waiting for them.
		Thread t = new Thread() {
			@Override
			public void run() {
				File indicatorDir = ctx.getDir("indicators", Context.MODE_PRIVATE);
				// The order here is indicator_d, indicator_p, observer_d, observer_p.
				// ResidentService passes the same four files with d and p swapped, so the two
				// calls must stay mirrored.
				GPMNativeHelper.nativeDaemonInit(new File(indicatorDir, "indicator_d").getAbsolutePath(), new File(indicatorDir, "indicator_p").getAbsolutePath(),
						new File(indicatorDir, "observer_d").getAbsolutePath(), new File(indicatorDir, "observer_p").getAbsolutePath());
			}
		};
		t.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate this service after killing it unless start intents are
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * getInteger returns a fresh random int on each call; basicTypes ignores its arguments.
	 */
	IMonitorService.Stub mIbinder = new IMonitorService.Stub() {

		@Override
		public int getInteger() throws RemoteException {
			return generator.nextInt();
		}

		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		GPMLogger.i("DaemonService -> onBind");
		return mIbinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		GPMLogger.i("DaemonService -> onUnbind");
		return false;
	}

	@Override
	public void onDestroy() {
		GPMLogger.i("DaemonService -> onDestroy");
		super.onDestroy();
	}
}
