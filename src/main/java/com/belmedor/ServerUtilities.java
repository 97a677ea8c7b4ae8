package com.belmedor;

import static com.belmedor.CommonUtilities.SERVER_URL;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the GCM id to the app's server, and marks in GCMRegistrar whether the server holds it.
 */
public final class ServerUtilities {

	/**
	 * Registers regId under name; on HTTP 200 the device is marked as registered on the server.
	 */
	static void register(final Context context, String name, final String regId) {
		String parametri = "name=" + URLEncoder.encode(name) + "&regId=" + URLEncoder.encode(regId);
		if (post(SERVER_URL, parametri)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Drops regId from the server; on HTTP 200 the on-server flag is cleared.
	 */
	static void unregister(final Context context, final String regId) {
		if (post(SERVER_URL + "/unregister", "regId=" + URLEncoder.encode(regId))) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	/**
	 * POSTs the form body to endpoint; true only when the server answers 200.
	 */
	private static boolean post(String endpoint, String parametri) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(parametri.getBytes("UTF-8"));
			out.close();
			int stato = conn.getResponseCode();
			if (stato != 200) {
				Log.e("SERVER", "Risposta " + stato + " da " + endpoint);
				return false;
			}
			return true;
		} catch (IOException e) {
			Log.e("SERVER", "Invio fallito a " + endpoint, e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
