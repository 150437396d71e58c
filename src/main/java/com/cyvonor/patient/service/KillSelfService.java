/*
 * Restarts the app. After a delay it launches the package's own launcher activity and then stops
 * itself.
 */
package com.cyvonor.patient.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * <p>Title: KillSelfService</p>
 * <p>Description: 重启应用的服务</p>
 */
public class KillSelfService extends Service {
	private static long stopDelayed = 2 * 1000;
	private String PackageName;
	private  Handler handler = new Handler();


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent (for example after the system restarts the service) or a missing "Delayed"
		// extra both give a 1000 ms delay.
		long time = intent == null ? 1000L : intent.getLongExtra("Delayed", 1000L);
		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Resolves the launcher intent of this app's own package, and CLEAR_TOP clears
					// any activities stacked above it.
					Intent intent = getPackageManager().getLaunchIntentForPackage( getApplication().getPackageName() );
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Stops only after startActivity, so one start command produces one relaunch.
					KillSelfService.this.stopSelf();
				}
			}, time);
		return super.onStartCommand(intent, flags, startId);

	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
