/*
 * Helpers shared by the Robolectric tests, plus a start method that runs the app against
 * FolderDocuments, LoopbackMidi and SiteStub and prints its start page. The helpers reach
 * everything through the activity's shadow. The content view is the WebView, the bridge is the
 * JavaScript interface named HeliosNative, and page requests go straight to the WebViewClient's
 * shouldInterceptRequest. The native side answers by evaluating JavaScript in the page, so awaitJs
 * and awaitCb poll the last evaluated script.
 */
package tr.com.drasania.helios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tr.com.drasania.helios.stubs.FolderDocuments;
import tr.com.drasania.helios.stubs.LoopbackMidi;
import tr.com.drasania.helios.stubs.SiteStub;

/**
 * The start (not a test: `mvn -q test -Dtest=Launch`). Registers the stand-ins that a phone would
 * have, starts MainActivity and requests its start page through its own WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FolderDocuments.Query.class)
public class Launch {
  @Test public void start() throws Exception {
    FolderDocuments.register(Files.createTempDirectory("docs").toFile());
    // One loopback device with one port each way, so midiPorts has a device to list.
    LoopbackMidi.register().add("Loopback", 1);
    // Set before the activity is built, so post() goes to the local server.
    System.setProperty("helios.api", SiteStub.start());
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    String url = shadowOf(web(a)).getLastLoadedUrl();
    WebResourceResponse r = request(a, url);
    System.out.println(url + "\n" + r.getStatusCode() + " " + r.getMimeType() + "\n"
      + new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
    System.out.println("version: " + bridge(a).version() + "\nmidiPorts: " + bridge(a).midiPorts());
  }

  static WebView web(Activity a) { return (WebView) shadowOf(a).getContentView(); }
  static MainActivity.Bridge bridge(Activity a) {
    return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("HeliosNative");
  }
  /** A GET of url from the page's main frame, as a WebView would make it. */
  static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      // A new, empty map stands for a request without headers.
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }
  static WebResourceResponse request(Activity a, String url) {
    WebView w = web(a);
    return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, get(url));
  }
  /** Runs the main looper until the JavaScript that the activity last evaluated holds needle. */
  static String awaitJs(Activity a, String needle) throws InterruptedException {
    // Polls at most 500 times with a 10 ms sleep between tries, about five seconds in all. The
    // sleeps give work on other threads time to post its script.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web(a)).getLastEvaluatedJavascript();
      // Only the last evaluated script is checked, so a matching script that a later one overtook
      // is missed.
      if (js != null && js.contains(needle)) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("no JavaScript with " + needle + ", last: " + shadowOf(web(a)).getLastEvaluatedJavascript());
  }
  /** Waits for the page's callback cb and gives its result as JavaScript. */
  static String awaitCb(Activity a, String cb) throws InterruptedException {
    // For cb "k", the prefix is window.__heliosCb("k", and the result is what follows it, minus
    // the final character. So window.__heliosCb("k","\/user\/") gives "\/user\/".
    String call = "window.__heliosCb(\"" + cb + "\",", js = awaitJs(a, call);
    return js.substring(js.indexOf(call) + call.length(), js.length() - 1);
  }
}
