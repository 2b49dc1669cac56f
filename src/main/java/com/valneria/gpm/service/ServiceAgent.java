/*
 * Binds to DaemonService and ResidentService when the cloud strategy enables the
 * PROCESS_ALIVE_MONITOR feature; the shared connection callbacks ignore connect and disconnect
 * events.
 */
package com.valneria.gpm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.utils.GPMLogger;

public class ServiceAgent {

	/**
	 * One connection object is used for both binds; its callbacks are empty, so the returned
	 * binders are never used here.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public void init(Context context, APMCCStrategy cc) {
		GPMLogger.i("process alive monitor msg");
		if (cc.isFeatureEnabled("PROCESS_ALIVE_MONITOR")) {
			GPMLogger.e("process alive monitor enabled");
			GPMLogger.v("enabled process alive monitor");
			Intent intent = new Intent(context, DaemonService.class);
			// BIND_AUTO_CREATE creates the service if needed; DaemonService starts its native
			// setup in onCreate, and ResidentService starts it in onBind.
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

			Intent intent1 = new Intent(context, ResidentService.class);
			context.bindService(intent1, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			GPMLogger.v("end process alive monitor init");
		} else {
			GPMLogger.e("disabled process alive monitor");
		}
	}

}
