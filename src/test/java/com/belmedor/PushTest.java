/*
 * Drives the app's push flow under Robolectric by sending the broadcasts the device's GCM service
 * would send, then running by hand each service they start. Setup installs a
 * com.google.android.gsf package so GCMRegistrar.checkDevice passes. It starts a
 * ServerRegistrazione on a free loopback port and points the JVM-wide HTTP proxy at it, so the
 * app's posts to SERVER_URL land there. It also serves the app icon from a second loopback server
 * for notification images. Tests read the outcome from GCMRegistrar's preferences, the "reg"
 * preferences, the server's map or the NotificationManager shadow.
 */
package com.belmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import pushserver.ServerRegistrazione;

/**
 * Registration, messages and icon downloads, through the GCM stand-in, the app's services and the
 * registration server stand-in. The test plays the device's GCM service: it sends GCM's broadcasts
 * and, since Robolectric does not run started services, runs the service that each broadcast starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Package GCMRegistrar.checkDevice looks up and GCMRegistrar.register addresses its request
	 * to.
	 */
	private static final String GSF = "com.google.android.gsf";
	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	/**
	 * GCM's answer to REGISTER, carrying an id, an unregistered marker or an error.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private Application app;
	private ServerRegistrazione server;
	private HttpServer immagini;
	/**
	 * Uses the host localhost, which the JVM's default http.nonProxyHosts exempts from the proxy.
	 * Image downloads therefore go straight to this server, while form posts go through the proxy.
	 */
	private String urlIcona;

	@Before
	public void prepara() throws IOException {
		app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Port 0 lets the system pick a free port, read back with porta.
		server = new ServerRegistrazione(0);
		proxy(server.porta());
		// Serves the app's own icon as the pushed image; any other path answers 404.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		immagini = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		immagini.createContext("/icona.png", scambio -> {
			scambio.sendResponseHeaders(200, png.length);
			scambio.getResponseBody().write(png);
			scambio.close();
		});
		immagini.start();
		urlIcona = "http://localhost:" + immagini.getAddress().getPort() + "/icona.png";
	}

	@After
	public void chiudi() {
		server.ferma();
		immagini.stop(0);
		// These properties are JVM-wide, so leaving them set would send the next test's requests
		// to this test's stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Sends every plain-HTTP request in the JVM, except those to hosts in http.nonProxyHosts, to
	 * this local port.
	 */
	private static void proxy(int porta) {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(porta));
	}

	private void avviaServizio() {
		// Runs onCreate and one onStartCommand, with flags 0 and start id 1, on the test thread.
		Robolectric.buildService(AndroidCloudMessaggingService.class).create().startCommand(0, 1);
	}

	/** Sends a GCM broadcast and runs GCMIntentService on the intent that the receiver starts. */
	private void consegna(Intent gcm) {
		// GCM tags broadcasts for one app with that app's package as category, so the test does
		// the same.
		app.sendBroadcast(gcm.addCategory("com.belmedor"));
		// Broadcast delivery is posted to the main looper; idling it runs the receiver, which only
		// queues the service start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent servizio = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), servizio.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, servizio).create().startCommand(0, 1);
		// IntentService runs onHandleIntent on a worker looper whose thread name begins with
		// IntentService. Idling that looper finishes the handling before consegna returns.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().startsWith("IntentService"))
				shadowOf(looper).idle();
	}

	private void registrazione(String regId) {
		consegna(new Intent(REGISTRATION).putExtra("registration_id", regId));
	}

	/** Runs the main looper until the condition holds: AsyncTasks work on threads of their own. */
	private static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, about five seconds. It idles the main looper
		// each round so work posted back to it can run. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !condizione.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condizione.getAsBoolean());
	}

	/**
	 * Matches what GCMRegistrar.register builds: the action, the GCM package, SENDER_ID as the
	 * sender string, and a non-null app extra.
	 */
	private void assertRegister(Intent intent) {
		assertEquals(REGISTER, intent.getAction());
		assertEquals(GSF, intent.getPackage());
		assertEquals(CommonUtilities.SENDER_ID, intent.getStringExtra("sender"));
		assertNotNull(intent.getParcelableExtra("app"));
	}

	private boolean regBoolean() {
		// Reads a flag the app keeps apart from GCMRegistrar's preferences; it is false when never
		// written.
		return app.getSharedPreferences("reg", Context.MODE_MULTI_PROCESS).getBoolean("regBoolean", false);
	}

	@Test
	public void registraIlDispositivoSoloConLaRete() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo rete = cm.getActiveNetworkInfo();
		// The original network is kept so it can be restored; null is the offline case.
		shadowOf(cm).setActiveNetworkInfo(null);
		avviaServizio();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(regBoolean());

		// Same start with the network back: a REGISTER is now expected.
		shadowOf(cm).setActiveNetworkInfo(rete);
		avviaServizio();
		assertRegister(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrazioneFinitaVieneRicordata() {
		// The id arrives first and onRegistered posts it to the server. The start that follows
		// therefore finds the device fully registered, sets regBoolean and asks for no id.
		registrazione("id-3");
		avviaServizio();
		assertTrue(regBoolean());
		assertNull(shadowOf(app).getNextStartedService());

		// Later starts skip registration: without the GCM service checkDevice would throw.
		shadowOf(app.getPackageManager()).deletePackage(GSF);
		avviaServizio();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void idNonSulServerVieneInviatoDalServizio() throws Exception {
		// Closing the socket leaves a port with nothing listening, so the proxy connection is
		// refused and the post made in onRegistered fails.
		try (ServerSocket libera = new ServerSocket(0)) {
			proxy(libera.getLocalPort());
		}
		registrazione("id-3b");
		// The id is stored even though the server never got it.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("id-3b", GCMRegistrar.getRegistrationId(app));

		proxy(server.porta());
		// This start is expected to find an id missing from the server and send it in the
		// background, hence the wait.
		avviaServizio();
		aspetta(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("com.belmedor", server.registrazioni().get("id-3b"));
		// regBoolean is set only by the next start, which finds the on-server flag already true.
		assertFalse(regBoolean());
		avviaServizio();
		assertTrue(regBoolean());
	}

	@Test
	public void inviaIdAlServer() {
		// No waiting is needed: the post runs inside onRegistered, which consegna has already run
		// to the end.
		registrazione("id-4");
		assertEquals("com.belmedor", server.registrazioni().get("id-4"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void togliIdDalServer() {
		registrazione("id-5");
		// The unregistered extra makes the base service clear the stored id and pass the old one
		// to onUnregistered, which is expected to post it to /unregister.
		consegna(new Intent(REGISTRATION).putExtra("unregistered", "com.belmedor"));
		assertTrue(server.registrazioni().isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	/**
	 * Each text extra holds backslashes the app is expected to drop. For example, the Java literal
	 * "l\\'ora" sends l\'ora, which must show as l'ora.
	 */
	private Intent messaggio(String url) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("titolo", "l\\'ora").putExtra("testo", "testo\\").putExtra("info", "in\\fo")
				.putExtra("subTxt", "sotto").putExtra("ticker", "tic\\ker").putExtra("icona", urlIcona)
				.putExtra("url", url);
	}

	@Test
	public void mostraIlMessaggio() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A url of one space is expected to count as no url, so the notification opens
		// MainActivity.
		consegna(messaggio(" "));
		aspetta(() -> shadowOf(nm).getNotification(0) != null);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("l'ora", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("testo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("info", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		assertEquals("sotto", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals("ticker", n.tickerText.toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// 48 is the width loadBitmap gives for this file in scaricaUnaBitmap, so the large icon is
		// the downloaded image.
		assertEquals(48, n.getLargeIcon().getBitmap().getWidth());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent apre = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), apre.getComponent().getClassName());

		// A new message replaces the old; a url opens a VIEW intent for it.
		consegna(messaggio("http://push.example/pagina"));
		// Notification 0 already exists from the first message, so the wait is for its intent to
		// become a VIEW.
		aspetta(() -> Intent.ACTION_VIEW.equals(
				shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getAction()));
		// Both messages land on id 0, so only one notification stays posted.
		assertEquals(1, shadowOf(nm).size());
		apre = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, apre.getAction());
		assertEquals("http://push.example/pagina", apre.getDataString());
		assertTrue((apre.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void riprovaDopoErroreRecuperabile() {
		// The test expects a new REGISTER at once, which holds only while the app's
		// onRecoverableError answers true.
		consegna(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertRegister(shadowOf(app).getNextStartedService());
	}

	@Test
	public void scaricaUnaBitmap() {
		// Built without a context or onCreate, so loadBitmap is expected to need neither.
		GCMIntentService servizio = new GCMIntentService();
		Bitmap bitmap = servizio.loadBitmap(urlIcona);
		assertEquals(48, bitmap.getWidth());
		// The image server answers 404 for this path, and loadBitmap is expected to return null
		// for it.
		assertNull(servizio.loadBitmap(urlIcona.replace("icona", "manca")));
	}
}
