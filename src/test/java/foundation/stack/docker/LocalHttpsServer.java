package foundation.stack.docker;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test stand-in for get.docker.com and api.github.com, which the test JVM's hosts file points at
 * 127.0.0.1: an HTTPS server on port 443 that serves the given bodies by path, with the test keystore.
 */
class LocalHttpsServer implements AutoCloseable {

	private final HttpsServer server;

	LocalHttpsServer(Map<String, byte[]> bodies) throws Exception {
		// The trust store file and password are reused as the key store, so that file must also
		// hold the server's private key.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source select the JDK defaults; no client certificate is
		// requested.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		// Backlog 0 leaves the queue length to the system default. Port 443 must be free for this
		// to bind.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			// Only the path is looked up, so a query string is ignored; /a?x=1 gets the body for
			// /a.
			byte[] body = bodies.get(exchange.getRequestURI().getPath());
			// -1 means no body for a 404. A 200 declares the exact body length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close() {
		// Stops at once without waiting for open exchanges to finish.
		server.stop(0);
	}
}
