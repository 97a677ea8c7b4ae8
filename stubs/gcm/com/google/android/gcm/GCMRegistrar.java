/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry
 * here serves. Written from this app's callers: it asks the device's GCM service (package
 * com.google.android.gsf) for an id and keeps the id and the on-server flag in its own preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENZE = "com.google.android.gcm";
	private static final String REG_ID = "regId";
	private static final String SUL_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Throws UnsupportedOperationException when the device has no GCM service. */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/** Asks the GCM service for an id; the answer comes back as a REGISTRATION broadcast. */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", String.join(",", senderIds));
		context.startService(intent);
	}

	/** The stored id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return preferenze(context).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferenze(context).edit().putString(REG_ID, regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferenze(context).getBoolean(SUL_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferenze(context).edit().putBoolean(SUL_SERVER, flag).commit();
	}

	private static SharedPreferences preferenze(Context context) {
		return context.getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
	}
}
