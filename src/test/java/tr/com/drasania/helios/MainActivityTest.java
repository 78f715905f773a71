/*
 * Robolectric tests of MainActivity's web shell. They cover the start page it loads, how its
 * WebViewClient serves /app, /res and /user paths under ORIGIN, and how it hands other links to
 * the system. They also cover the file, style scan, preference, device id and back-button calls of
 * the HeliosNative bridge. Each test builds a fresh activity and takes the bridge from its
 * WebView, and JSON listings are sorted before they are compared.
 */
package tr.com.drasania.helios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.drasania.helios.Launch.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  MainActivity a;
  MainActivity.Bridge b;

  @Before public void start() {
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    b = bridge(a);
  }
  /**
   * File contents go to writeFile as Base64 of their UTF-8 bytes.
   */
  static String b64(String s) { return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT); }
  static String body(WebResourceResponse r) throws Exception { return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8); }

  @Test public void startsOnTheLocalWebApp() throws Exception {
    assertEquals(MainActivity.ORIGIN + "/app/index.html", shadowOf(web(a)).getLastLoadedUrl());
    WebResourceResponse r = request(a, MainActivity.ORIGIN + "/app/index.html");
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertTrue(body(r).contains("<title>Helios</title>"));
    // A missing asset under /app answers 404, not null, so the WebView does not load the URL
    // itself.
    assertEquals(404, request(a, MainActivity.ORIGIN + "/app/none.js").getStatusCode());
  }

  @Test public void servesResAndUserFiles() throws Exception {
    // Temel.sty holds "Temel stil\n", which is 11 bytes, the size the scan test reports for it.
    WebResourceResponse r = request(a, MainActivity.ORIGIN + "/res/styles/Temel.sty");
    assertEquals(200, r.getStatusCode());
    assertEquals("Temel stil\n", body(r));
    assertTrue(b.writeFile("/user/notlar/a.txt", b64("merhaba")));
    r = request(a, MainActivity.ORIGIN + "/user/notlar/a.txt");
    assertEquals("text/plain", r.getMimeType());
    assertEquals("merhaba", body(r));
    assertEquals(404, request(a, MainActivity.ORIGIN + "/user/yok.txt").getStatusCode());
    // A path containing .. is refused with 404 even when it leads to an existing file. A URL on
    // another host gives null, which leaves the request to the WebView.
    assertEquals(404, request(a, MainActivity.ORIGIN + "/user/notlar/../notlar/a.txt").getStatusCode());
    assertNull(request(a, "https://example.com/user/notlar/a.txt"));
  }

  @Test public void keepsSameOriginLinksAndHandsOthersOn() {
    WebView w = web(a);
    // False keeps a same-origin link in the WebView. True means the client handled the link, here
    // by starting ACTION_VIEW for the URL.
    assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, get(MainActivity.ORIGIN + "/app/x.html")));
    assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, get("https://example.com/")));
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://example.com/", i.getDataString());
  }

  @Test public void fileBridge() throws Exception {
    assertTrue(b.writeFile("/user/Belgeler/a.txt", b64("çalgı")));
    assertEquals("çalgı", b.readText("/user/Belgeler/a.txt"));
    assertTrue(b.exists("/user/Belgeler/a.txt"));
    assertFalse(b.exists("/user/Belgeler/b.txt"));
    assertTrue(b.mkdir("/user/Belgeler/Alt"));
    List<String> l = list(new JSONArray(b.listDir("/user/Belgeler")));
    // listDir gives a JSON array of the folder's entry names, subfolders included.
    assertEquals(List.of("Alt", "a.txt"), l);
    assertTrue(b.exists("/res/styles"));
    assertTrue(b.exists("/res/styles/Pop/Disko.sty"));
    assertFalse(b.exists("/res/styles/yok.sty"));
    assertTrue(b.listDir("/res/styles").contains("\"Temel.sty\""));
    // Writes are refused with false under /res and outside /user.
    assertFalse(b.writeFile("/res/styles/x.sty", b64("x")));
    assertFalse(b.writeFile("/etc/x", b64("x")));
  }
  static List<String> list(JSONArray a) throws Exception {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) {
      Object o = a.get(i);
      // scanStyles rows are JSON objects, which row flattens; the other entries become their
      // string.
      l.add(o instanceof JSONObject ? row((JSONObject) o) : o.toString());
    }
    Collections.sort(l);
    return l;
  }
  /**
   * Gives path, base name, parent folder name, whether the parent is the scanned root, the root's
   * index in the list passed in, and the size in bytes.
   */
  static String row(JSONObject o) throws Exception {
    return o.getString("path") + " " + o.getString("base") + " " + o.getString("parent") + " "
      + o.getBoolean("parentIsRoot") + " " + o.getInt("root") + " " + o.getLong("size");
  }

  @Test public void scanStylesListsAssetAndUserRoots() throws Exception {
    b.writeFile("/user/Stiller/Benim/a.sty", b64("aa"));
    b.writeFile("/user/Stiller/Benim/Alt/B.STY", b64("bbb"));
    b.writeFile("/user/Stiller/Benim/.gizli.sty", b64("x"));
    b.writeFile("/user/Stiller/Benim/c.txt", b64("x"));
    // Roots that lie inside another root add no duplicates, and their files count under the outer
    // root. For example, B.STY is reported with root 1 and parentIsRoot false. Extension matching
    // ignores letter case, and dot files and other extensions are skipped.
    String out = b.scanStyles("[\"/res/styles\",\"/user/Stiller/Benim\",\"/user/Stiller/Benim/Alt\",\"/res/styles/Pop\"]", "[\"STY\"]");
    assertEquals(List.of(
      "/res/styles/Pop/Disko.sty Disko.sty Pop false 0 10",
      "/res/styles/Temel.sty Temel.sty styles true 0 11",
      "/user/Stiller/Benim/Alt/B.STY B.STY Alt false 1 3",
      "/user/Stiller/Benim/a.sty a.sty Benim true 1 2"), list(new JSONArray(out)));
  }

  @Test public void prefs() {
    b.prefSet("tema", "koyu");
    assertEquals("koyu", b.prefGet("tema"));
    // Setting null removes the key, so a later get returns null.
    b.prefSet("tema", null);
    assertNull(b.prefGet("tema"));
  }

  @Test public void deviceIdStaysAcrossStarts() {
    String id = b.deviceId();
    // The id is 32 lowercase hex digits. A second activity reads the same id, so it is kept across
    // starts.
    assertTrue(id, id.matches("[0-9a-f]{32}"));
    assertEquals(id, bridge(Robolectric.buildActivity(MainActivity.class).setup().get()).deviceId());
    assertFalse(b.deviceName().isEmpty());
  }

  @Test public void backAsksBeforeFinishing() {
    // Back opens a confirming dialog instead of finishing. The activity finishes only after the
    // positive button is clicked and the looper has run.
    a.onBackPressed();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(d.isShowing());
    assertFalse(a.isFinishing());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(a.isFinishing());
  }
}
