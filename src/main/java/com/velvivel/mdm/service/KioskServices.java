/*
 * Runs a started, unbound service that keeps a kiosk watcher thread alive and, on request,
 * registers a receiver for system dialogs. onCreate initializes the shared KioskServiceUtil
 * instance and starts a thread running KioskWatcher. onStartCommand may register the receiver
 * once. onDestroy undoes these steps: it terminates the manager, unregisters the receiver, clears
 * running and interrupts the thread. Swiping the task away starts the service again.
 */
package com.velvivel.mdm.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.log.AppLogger;
import app.receiver.CloseDialogsReceiver;
import app.service.KioskWatcher;
import app.util.KioskServiceUtil;
import app.util.KioskUtil;

import java.util.concurrent.TimeUnit;

public class KioskServices extends Service {
	public static final String TAG = KioskServices.class.getSimpleName();
	public CloseDialogsReceiver kioskEventReceiver;
	public KioskServiceUtil kioskManager;
	public Thread usageThread = null;
	/**
	 * toMillis on a value already in milliseconds returns it unchanged, so this is 300 ms.
	 */
	public static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.toMillis(300L);
	/**
	 * Set true in onCreate and false in onDestroy, just before the watcher thread is interrupted.
	 */
	public boolean running = false;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		AppLogger.debug(TAG, "onCreate");
		running = true;
		kioskManager = KioskServiceUtil.getInstance(this);
		kioskManager.initialize();

		usageThread = new Thread(new KioskWatcher(this));
		usageThread.start();

		AppLogger.debug(TAG, "runKioskUsageThread: started");
	}

	@Override
	public void onDestroy(){
		AppLogger.debug(TAG, "onDestroy");

		try {
			kioskManager.terminate();

			if (kioskEventReceiver != null)
				unregisterReceiver(kioskEventReceiver);

			running = false;

			if (usageThread != null) {
				usageThread.interrupt();
			}
		} catch(Exception ex){
			AppLogger.warn(TAG, "onDestroy", ex);
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (final Intent intent, int flags, int startId){
		try {
			// Stays null when the intent has no extras, and then no receiver is registered;
			// present extras without the key read as false.
			Boolean haveRecentClasses = null;
			if (intent.getExtras() != null)
				haveRecentClasses = intent.getExtras().getBoolean("haveRecentClass");

			// Registers only when the extra is explicitly false and no receiver exists yet, so
			// repeated start commands do not register duplicates.
			if ((haveRecentClasses != null) && (!haveRecentClasses) && (kioskEventReceiver == null)) {
				kioskEventReceiver = new CloseDialogsReceiver();
				KioskUtil.registerSystemDialogReceiver(this, kioskEventReceiver, KioskUtil.isKioskLockDownEnabled(this));
				AppLogger.debug(TAG, "onStartCommand: registered kioskEventReceiver");
			}
		} catch (Exception e){
			AppLogger.warn(TAG, "onStartCommand", e);
		}

		// Asks the system to recreate the service and redeliver the last intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		try {
			// When the task is swiped away, this restarts the service with an intent that targets it.
			startService(new Intent(this, KioskServices.class));
			AppLogger.debug(TAG, "onTaskRemoved: starting again");
		} catch (Exception e){
			AppLogger.warn(TAG, "onTaskRemoved", e);
		}
	}
}
