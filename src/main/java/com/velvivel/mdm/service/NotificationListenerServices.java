/*
 * Cancels posted notifications while kiosk mode is active when their package is not on the allowed
 * list, and presses Yes on one system network notification. onCreate registers a broadcast
 * receiver and loads the kiosk flag and allowed list. The receiver later reloads the list or
 * updates the flag. onNotificationPosted reads both.
 */
package com.velvivel.mdm.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import app.agent.task.AppManager;
import app.util.KioskUtil;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListenerServices extends NotificationListenerService {

	public Context context;
	public AppManager kioskHelper;
	/**
	 * This list is static, so it is shared by every instance. It is reloaded when
	 * "com.velvivel.launcher.stop" arrives.
	 */
	public static List<String> allowedPackages;
	/**
	 * Static, so it reports whether any instance is between onCreate and onDestroy.
	 */
	public static boolean listenerConnected = false;
	/**
	 * Null until onCreate sets it; if still null, unboxing in onNotificationPosted throws, the
	 * catch swallows it and the notification stays.
	 */
	public Boolean kioskActive;

	public BroadcastReceiver kioskStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d("NotificationServices", "onReceive " + intent.getAction());
				if (intent.getAction().equals("com.velvivel.launcher.stop")){
					allowedPackages = kioskHelper.getWhiteList(context, false);
				} else if (intent.getAction().equals("com.velvivel.mdm.KIOSK_STATE")) {
					// Missing extras throw and are swallowed below; a missing key reads as false.
					kioskActive = intent.getExtras().getBoolean("isKioskActive");
				}
			}  catch (Exception e) {}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("NotificationServices", "onCreate");
		try {
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.velvivel.launcher.stop");
			intentFilter.addAction("com.velvivel.mdm.KIOSK_STATE");
			// From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED
			// limits delivery to this app and the system.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(kioskStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(kioskStateReceiver, intentFilter);
			}
		} catch (Exception e) {}

		try {
			this.context = this;
			listenerConnected = true;
			kioskHelper = new AppManager(context);
			kioskActive = KioskUtil.getInstance().isKioskModeEnabled2(context);
			allowedPackages = kioskHelper.getWhiteList(context, false);
		}catch (Exception ignored) {}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try {
			Log.d("NotificationServices", "onDestroy");
			listenerConnected = false;
			if (kioskStateReceiver != null){
				unregisterReceiver(kioskStateReceiver);
			}
		}catch (Exception ignored){}
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Set when the network notification matched, so the kiosk filter below leaves it in place.
		boolean isModifiedStorageEncryptionSbar = false;
		try {
			Notification notification = sbn.getNotification();
			// Matches only after P, from package android, on channel NETWORK_STATUS, with text
			// naming the fixed agent name; a null channel id throws into the catch.
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P) && sbn.getPackageName().equals("android")
					&& notification.getChannelId().equals("NETWORK_STATUS")) {
				Bundle bundle = notification.extras;
				if (bundle != null && bundle.getString(Notification.EXTRA_TEXT) != null
						&& bundle.getString(Notification.EXTRA_TEXT).contains("Examplecorp Device Agent")) {
					isModifiedStorageEncryptionSbar = true;
					// confirm the system network notification raised for this app
					Notification.Action[] actions = notification.actions;
					if (actions != null) {
						for (Notification.Action action : actions) {
							// Sends every action whose title is exactly Yes.
							if (action.title.equals("Yes")) {
								action.actionIntent.send();
							}
						}
					}
				}
			}
		}catch (Exception ignored){}
		try {
			if (kioskActive && !isModifiedStorageEncryptionSbar) {
				String packageName = sbn.getPackageName();
				Log.d("NotificationServices", "notification from " + packageName);

				// A null allowedPackages throws here and the notification is left in place.
				if (!allowedPackages.contains(packageName)){
					// Lollipop and later cancel by key; older releases use the package, tag and id
					// triple.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						cancelNotification(sbn.getKey());
					} else {
						cancelNotification(packageName, sbn.getTag(), sbn.getId());
					}
				}
			}
		} catch (Exception ignored){}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d("NotificationServices", "notification cancelled");
	}
}
