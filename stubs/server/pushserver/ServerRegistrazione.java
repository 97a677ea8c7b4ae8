/*
 * Stand-in for the app's push registration server (CommonUtilities.SERVER_URL, a register.php),
 * which can't be had here. A POST to a path ending in register.php stores regId under its name;
 * a POST to .../register.php/unregister removes it. The app reaches it through the JVM's proxy
 * setting (http.proxyHost, http.proxyPort). Runs by itself with: java pushserver.ServerRegistrazione PORT
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerRegistrazione {

	private final HttpServer server;
	/** regId -> name */
	private final Map<String, String> registrazioni = new ConcurrentHashMap<>();

	public ServerRegistrazione(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.createContext("/", this::gestisci);
		server.start();
	}

	public int porta() {
		return server.getAddress().getPort();
	}

	public Map<String, String> registrazioni() {
		return registrazioni;
	}

	public void ferma() {
		server.stop(0);
	}

	private void gestisci(HttpExchange scambio) throws IOException {
		String percorso = scambio.getRequestURI().getPath();
		Map<String, String> campi = campi(new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String regId = campi.get("regId");
		int stato = 200;
		if (!"POST".equals(scambio.getRequestMethod()) || regId == null) {
			stato = 400;
		} else if (percorso.endsWith("register.php") && campi.get("name") != null) {
			registrazioni.put(regId, campi.get("name"));
			System.out.println("registrato " + regId + " per " + campi.get("name"));
		} else if (percorso.endsWith("register.php/unregister")) {
			registrazioni.remove(regId);
			System.out.println("rimosso " + regId);
		} else {
			stato = 404;
		}
		scambio.sendResponseHeaders(stato, -1);
		scambio.close();
	}

	private static Map<String, String> campi(String corpo) {
		Map<String, String> campi = new HashMap<>();
		for (String coppia : corpo.split("&")) {
			int uguale = coppia.indexOf('=');
			if (uguale > 0)
				campi.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
						URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
		}
		return campi;
	}

	public static void main(String[] args) throws IOException {
		ServerRegistrazione server = new ServerRegistrazione(Integer.parseInt(args[0]));
		System.out.println("in ascolto su " + server.porta());
	}
}
