/*
 * Stand-in for the events feed server, which is not part of this repository. It is an https server
 * on this machine that answers a GET with the events JSON it was given, only when the request
 * carries "Authorization: Bearer <token>" with the token it was given, and 401 otherwise.
 *
 * By hand: java stubs/FeedServer.java PORT TOKEN EVENTS_FILE [KEYSTORE [PASSWORD]]
 * (the build makes target/feed.p12, password changeit, a self-signed certificate for localhost).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FeedServer {
  private FeedServer() {}

  public static HttpsServer start(int port, String token, byte[] events, String keystore, String password)
      throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      boolean allowed = "GET".equals(exchange.getRequestMethod())
        && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(allowed ? 200 : 401, allowed ? events.length : -1);
      if (allowed) exchange.getResponseBody().write(events);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(Integer.parseInt(args[0]), args[1], Files.readAllBytes(Paths.get(args[2])),
      args.length > 3 ? args[3] : "target/feed.p12", args.length > 4 ? args[4] : "changeit");
    System.out.println("Events feed on https://localhost:" + server.getAddress().getPort() + "/ (Ctrl-C stops it)");
  }
}
