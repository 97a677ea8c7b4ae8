/*
 * Checks under Robolectric that building MainActivity through its lifecycle records a start
 * request for AndroidCloudMessaggingService.
 */
package com.belmedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher opens MainActivity, which starts the registration service.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void avvioApreIlServizioDiRegistrazione() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric does not run started services; it only queues their intents on the
		// application shadow, where the test reads this one back.
		Intent servizio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AndroidCloudMessaggingService.class.getName(), servizio.getComponent().getClassName());
	}
}
