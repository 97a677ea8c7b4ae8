/*
 * Receives cloud messaging callbacks and turns each incoming message into a system notification.
 * Registration and unregistration ids are passed on to ServerUtilities. For a message,
 * generateNotification first downloads the icon named by the "icona" extra on a background task.
 * Only in that task's onPostExecute, back on the main thread, does it fill the builder from the
 * intent's extras and post the notification. loadBitmap is a separate, blocking download helper
 * that nothing here calls.
 */
package com.belmedor;

import static com.belmedor.CommonUtilities.SENDER_ID;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The sender id given to the base class is the same one AndroidCloudMessaggingService passes
	 * to GCMRegistrar.register.
	 */
	public GCMIntentService() {
        super(SENDER_ID);
    }
	
	/**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	// The new id is sent together with this app's package name.
    	ServerUtilities.register(context,getApplicationContext().getPackageName(),registrationId);
    }


    /**
     * Method called on device unregistred
     * */
  
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        
    	ServerUtilities.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected void onMessage(Context context, Intent intent) {
    	
    	generateNotification(context,intent);
    	 
    	
    }


    
    /**
     * Method called on receiving a deleted message
     * */
    
    @Override
    protected void onDeletedMessages(Context context, int total) {
    	
    }

    /**
     * Method called on Error
     * */
    @Override
    public void onError(Context context, String errorId) { 

        
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("GCMBaseIntentService", "Received recoverable error: " + errorId);

        // Only logs the error, then leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Builds and shows the notification once the large icon has been downloaded.
     */
    protected void generateNotification(final Context context, final Intent intent) {
        // The builder is final so the anonymous task below can fill it after the download
        // finishes.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        
        new LoadImagefromUrl(){
        	  @Override
              protected void onPostExecute(Bitmap result) {
                  super.onPostExecute(result);
                  
                 	  
            // The regex "\\\\" matches one literal backslash, so every backslash is stripped from
            // the text. This block needs the extras titolo, testo, info, subTxt, ticker and url. A
            // missing one makes getString return null, and replaceAll on it throws.
            notificationBuilder.setContentTitle(intent.getExtras().getString("titolo").replaceAll("\\\\",""));
           notificationBuilder.setContentText(intent.getExtras().getString("testo").replaceAll("\\\\",""));
            
            notificationBuilder.setContentInfo(intent.getExtras().getString("info").replaceAll("\\\\",""));
            
           notificationBuilder.setSubText(intent.getExtras().getString("subTxt").replaceAll("\\\\",""));
            notificationBuilder.setTicker(intent.getExtras().getString("ticker").replaceAll("\\\\","")); 
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            // The result is null when the download failed, so the notification then has no large
            // icon.
            notificationBuilder.setLargeIcon(result);
            notificationBuilder.setSmallIcon(R.drawable.icon);
            notificationBuilder.setAutoCancel(true);
            Intent notificationIntent;
        	
            
        // A blank url opens MainActivity. Anything else opens the url through ACTION_VIEW in a new
        // task.
        if (intent.getExtras().getString("url").trim().equals("")){
            notificationIntent = new Intent(context, MainActivity.class);
       }else{
            notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("url")));	
    	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       } 
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(contentIntent);
        // Every notification uses id 0, so a new message replaces the one already shown.
        mNotificationManager.notify(0, notificationBuilder.build());

              }
        	  
        }.execute(intent.getExtras().getString("icona").replaceAll("\\\\",""));
        
        
    
    }
    
    /**
     * Downloads one image from the first url argument and decodes it into a Bitmap.
     */
    private class LoadImagefromUrl extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap icona = null;
                // try-with-resources closes the stream even if decoding fails.
                try (InputStream in = new URL(url).openStream()) {
                    icona = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // Any exception is logged and null is returned, which the caller uses as a
                    // missing icon.
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
           
            return icona;
        }
    }
    
    /**
     * Blocks while it downloads, so it must run off the main thread. The connection is always
     * disconnected in finally, and null is returned on an IOException.
     */
    public Bitmap loadBitmap(String url) {
        //Create a new image bitmap and attempt to get the image from the web
        Bitmap bmp = null;
        HttpURLConnection conn = null;
     try {
     URL aURL = new URL(url);
     conn = (HttpURLConnection)aURL.openConnection();
     conn.setDoInput(true);
     conn.connect();
     InputStream is = conn.getInputStream();
     bmp = BitmapFactory.decodeStream(is);
     } catch (IOException e) {
     e.printStackTrace();
     } finally {
     if (conn!=null)
     conn.disconnect();
     }
     return bmp;

     }

}
