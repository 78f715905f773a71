// Stand-in for the site's sign-in/licence service, which is not rebuilt: a local server that refuses
// every API call, so that post() runs end to end on this machine.
package tr.com.drasania.helios.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class SiteStub {
  static final String PREFIX = "/wp-json/helios/v1/";

  /** Starts the server on 127.0.0.1 and a free port; returns the API base that post() takes from helios.api. */
  public static String start() throws IOException {
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/", x -> {
      x.getRequestBody().readAllBytes();
      String p = x.getRequestURI().getPath();
      boolean api = "POST".equals(x.getRequestMethod()) && p.matches(PREFIX + "[^/]+");
      byte[] b = (api ? "{\"code\":\"forbidden\",\"endpoint\":" + JSONObject.quote(p.substring(PREFIX.length())) + "}" : "Not Found")
        .getBytes(StandardCharsets.UTF_8);
      x.getResponseHeaders().set("Content-Type", api ? "application/json" : "text/plain");
      x.sendResponseHeaders(api ? 403 : 404, b.length);
      try (OutputStream o = x.getResponseBody()) { o.write(b); }
    });
    s.start();
    return "http://127.0.0.1:" + s.getAddress().getPort() + PREFIX;
  }
}
