package com.belmedor;

/**
 * Push constants. SENDER_ID feeds both GCMRegistrar.register and the GCMIntentService constructor,
 * so both use one value.
 */
public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = "http://push.example/AndroidGoogleCloudMessaging/register.php"; 

    
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID"; 

    /**
     * Intent used to display a message in the screen.
     */
    static final String DISPLAY_MESSAGE_ACTION = "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

   
}
