/*
 * Registers the device for cloud messaging when it is not already marked as registered, then stops
 * itself. onStart reads the "regBoolean" flag from the "reg" preferences and calls registrazione
 * only while that flag is false. registrazione proceeds only when a network is connected or
 * connecting. With no local registration id it asks GCMRegistrar to register. With an id the
 * server already knows, it stores the flag so later starts skip straight to stopSelf. With an id
 * the server does not know, it sends the id to the server on a background task.
 */
package com.belmedor;

import static com.belmedor.CommonUtilities.SENDER_ID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class AndroidCloudMessaggingService extends Service {
	AsyncTask<Void, Void, Void> mRegisterTask;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	
	public void onCreate(){
		Log.e("SER", "SER");
		
	}

	
	
	public void onStart(Intent intent, int startid) {
		// MODE_MULTI_PROCESS is used so that a flag written by another process is read here.
		if (getSharedPreferences("reg", MODE_MULTI_PROCESS).getBoolean("regBoolean", false)){
			stopSelf();
		}else{
			registrazione();
			Log.e("REG", "REG");
			// stopSelf runs right after registrazione returns, without waiting for the background
			// task it may have started.
			stopSelf();
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	protected void registrazione(){
		
		boolean connessioneDisponibile=false;
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null){
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    
		    if (netInfo!=null){
		        if (netInfo.isConnectedOrConnecting())
		        	connessioneDisponibile=true;
		    }
		}
		if (connessioneDisponibile){
		//Inizio operazioni 
		GCMRegistrar.checkDevice(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means there is no local registration yet, so registration is requested
		// instead of a server upload.
		if (regId.equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		}else{
			
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				Log.e("REG","GIA REGISTRATO");
				SharedPreferences salvaReg	= getSharedPreferences("reg", MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit=salvaReg.edit();
				edit.putBoolean("regBoolean", true);
				edit.commit();
				
			}else{
				final Context context = this;
				// The server upload does network work, so it runs on an AsyncTask; onPostExecute
				// clears the field once the task ends.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						
						ServerUtilities.register(context,getApplicationContext().getPackageName(),regId);
						Log.e("REG", "partita");
						return null;
					}	

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}
						
				};
				mRegisterTask.execute(null, null, null);	
			}
		}
		//Fine operazioni
		}
		
	}
	
}
