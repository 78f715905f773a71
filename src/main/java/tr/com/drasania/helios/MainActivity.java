/*
 * Runs a local HTML/JS app in a full-screen WebView and gives its scripts a native bridge for file
 * storage, preferences, HTTP posts, file and folder picking, and MIDI. Requests to the virtual
 * origin are answered by serve(): "/app/" paths come from bundled "web" assets, "/res/" paths from
 * bundled "res" assets, and "/user/" paths from a private folder under the files directory. Async
 * bridge calls keep a callback id and later answer through callback(), which evaluates
 * window.__heliosCb on the UI thread; the pickers share one pendingPick slot until
 * onActivityResult takes it. MIDI devices are opened at start and on hot-plug, and incoming bytes
 * are batched into one script call per UI-thread turn.
 */
package tr.com.drasania.helios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yerel HTML/JS uygulaması — WebView + köprü + MIDI.
 */
public class MainActivity extends Activity {

  /**
   * Virtual origin the page loads from; shouldOverrideUrlLoading compares scheme plus host against
   * it, while serve() checks only the host.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * Base for post(); the endpoint name is appended directly, and a "helios.api" system property,
   * when set, replaces this value.
   */
  static final String API = "https://helios-site.example/wp-json/helios/v1/";
  /**
   * Request codes passed to startActivityForResult; onActivityResult branches on them, and
   * REQ_FILES is the only one answered with an array rather than a string or null.
   */
  private static final int REQ_FILE = 11;
  private static final int REQ_FILES = 12;
  private static final int REQ_TREE = 13;

  private WebView web;
  /**
   * Root of every "/user/..." virtual path; userFile() resolves paths below it.
   */
  private File userRoot;
  private SharedPreferences prefs;
  /**
   * Main-thread handler; bridge methods and worker threads reach the WebView only through it,
   * because evaluateJavascript and the UI calls must run on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Callback id of the picker in flight; only one is held, so a new pick replaces the previous id.
   */
  private String pendingPick;
  /**
   * Lower-case extensions without the dot, compared with ext(); set by scanStyles or pickFolder
   * and read by walkUser and copyTree.
   */
  private Set<String> styleExts = new HashSet<>();

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    userRoot = new File(getFilesDir(), "user");
    // mkdirs also creates userRoot itself, so later writes under "/user" have an existing root.
    new File(userRoot, "Stiller").mkdirs();
    prefs = getSharedPreferences("helios", MODE_PRIVATE);

    WebView.setWebContentsDebuggingEnabled(false);
    web = new WebView(this);
    web.setBackgroundColor(0xFF6E520C);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // File and content URLs are turned off; all page content arrives through
    // shouldInterceptRequest instead.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setTextZoom(100);
    s.setUseWideViewPort(false);
    s.setLoadWithOverviewMode(false);
    // Caching is off here and serve() also sends no-store, so edited user files are always reread.
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setUserAgentString(s.getUserAgentString() + " CC-Helios-Arranger/" + versionName());
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Exposed to scripts as window.HeliosNative; its annotated methods run on a WebView background
    // thread, not the UI thread.
    web.addJavascriptInterface(new Bridge(), "HeliosNative");
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest r) { r.grant(r.getResources()); }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        // serve() returns null for other hosts, which lets the WebView load those requests
        // normally.
        return serve(req.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Same-origin navigation stays in the WebView; anything else goes to an outside app and
        // returning true cancels the load here.
        if (ORIGIN.equals(u.getScheme() + "://" + u.getHost())) return false;
        openExternal(u.toString());
        return true;
      }
    });
    setContentView(web);
    immersive(true);
    web.loadUrl(ORIGIN + "/app/index.html");
    // MIDI starts after the page load is queued; device callbacks later notify the page through
    // js().
    initMidi();
  }

  /**
   * Returns "?" when package info can't be read; the value appears in the user agent, in
   * version(), and in the post() header.
   */
  private String versionName() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { return "?"; }
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Bars can reappear after dialogs or swipes, so regaining focus hides them again.
    if (hasFocus) immersive(true);
  }
  @Override public void onBackPressed() {
    // Back asks for confirmation and exits; it never navigates back in WebView history.
    new AlertDialog.Builder(this).setMessage("Programdan çıkılsın mı?")
      .setPositiveButton("Çık", (d,w) -> finish()).setNegativeButton("Vazgeç", null).show();
  }

  @Override protected void onDestroy() {
    // inPorts holds MidiOutputPort (device to page) and outPorts holds MidiInputPort (page to
    // device); ports close before their devices, and each close failure is ignored so the rest
    // still close.
    for (MidiOutputPort p : inPorts.values()) try { p.close(); } catch (Exception ignored) {}
    for (MidiInputPort p : outPorts.values()) try { p.close(); } catch (Exception ignored) {}
    for (MidiDevice d : openDevices.values()) try { d.close(); } catch (Exception ignored) {}
    if (web != null) web.destroy();
    super.onDestroy();
  }

  // ---- basit yardımcılar ----
  private void immersive(boolean on) {
    // API 30 and above use WindowInsetsController; older versions fall back to the system UI
    // visibility flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c == null) return;
      if (on) { c.hide(WindowInsets.Type.systemBars());
        // Hidden bars come back only briefly on an edge swipe.
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
      else c.show(WindowInsets.Type.systemBars());
    } else {
      // Turning immersive off keeps only LAYOUT_STABLE, so the bars show again.
      getWindow().getDecorView().setSystemUiVisibility(
        on ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
           : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  /**
   * Chooses the content type by the path's ending, ignoring case: "Index.HTML" gives text/html,
   * and any unknown ending gives application/octet-stream; also used for the type of openPath's
   * intent.
   */
  static String mime(String p) {
    p = p.toLowerCase(Locale.ROOT);
    if (p.endsWith(".html")) return "text/html";
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".wasm")) return "application/wasm";
    if (p.endsWith(".pdf")) return "application/pdf";
    if (p.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }

  // =========== KAYNAK YORDUMLAYICI ===========
  private WebResourceResponse serve(Uri u) {
    // Only the host is compared, so any scheme on this host is served here.
    if (!"appassets.androidplatform.net".equals(u.getHost())) return null;
    String p = u.getPath();
    if (p == null) return null;
    InputStream in = null;
    try {
      // "/app/js/x.js" maps to asset "web/js/x.js" by dropping the five characters of "/app/";
      // these paths skip clean().
      if (p.startsWith("/app/")) in = getAssets().open("web/" + p.substring(5));
      else in = openVirtual(p);
    } catch (Exception e) { in = null; }
    Map<String,String> h = new HashMap<>();
    // Every response, including 404s, allows any origin and forbids storing.
    h.put("Access-Control-Allow-Origin", "*");
    h.put("Cache-Control", "no-store");
    if (in == null) {
      return new WebResourceResponse("text/plain","utf-8", 404, "Not Found", h,
        new ByteArrayInputStream(new byte[0]));
    }
    String m = mime(p);
    // A charset is set only for text types and types ending in "json"; ".wasm" gives
    // application/wasm with a null charset.
    return new WebResourceResponse(m, m.startsWith("text/") || m.endsWith("json") ? "utf-8" : null, 200, "OK", h, in);
  }

  /**
   * Maps a cleaned path to an open stream: "/res/" from assets, "/user/" from a regular file,
   * otherwise null; a missing asset throws, and the caller must close the stream.
   */
  private InputStream openVirtual(String p) throws Exception {
    p = clean(p);
    if (p.startsWith("/res/")) return getAssets().open("res/" + p.substring(5));
    File f = userFile(p);
    if (f != null && f.isFile()) return new FileInputStream(f);
    return null;
  }
  private static String clean(String p) {
    if (p == null) return "";
    p = p.replace('\\', '/');
    while (p.contains("//")) p = p.replace("//", "/");
    if (p.contains("/../") || p.endsWith("/..")) return "";
    if (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
    return p;
  }
  /**
   * "/user" is the root itself and "/user/x/y" becomes userRoot plus "x/y"; every other path gives
   * null.
   */
  private File userFile(String p) {
    String c = clean(p);
    if (c.equals("/user")) return userRoot;
    if (!c.startsWith("/user/")) return null;
    return new File(userRoot, c.substring(6));
  }
  /**
   * Same scheme for assets: "/res" maps to asset folder "res", "/res/a" to "res/a", and anything
   * else to null.
   */
  private String assetPath(String p) {
    String c = clean(p);
    if (c.equals("/res")) return "res";
    if (c.startsWith("/res/")) return "res/" + c.substring(5);
    return null;
  }
  /**
   * Checks for an openable asset file first, then a non-empty asset folder; an empty folder
   * reports false.
   */
  private boolean assetExists(String path) {
    try { getAssets().open(path).close(); return true; } catch (Exception e) {}
    try { String[] l = getAssets().list(path); return l != null && l.length > 0; }
    catch (Exception e) { return false; }
  }

  /**
   * Reads until read() returns zero or less, closes the stream, and keeps the whole content in
   * memory.
   */
  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] b = new byte[65536]; int n;
    while ((n = in.read(b)) > 0) o.write(b, 0, n);
    in.close();
    return o.toByteArray();
  }

  // ---- JS geri çağrısı ----
  private void js(String code) {
    // Posted because callers run on bridge or worker threads; the null check skips the call if no
    // WebView exists.
    ui.post(() -> { if (web != null) web.evaluateJavascript(code, null); });
  }
  private void callback(String cb, Object res) {
    // Strings are JSON-quoted, so "/user/a.txt" arrives as a script string; JSONObject or
    // JSONArray results use toString() as a JSON literal, and null becomes the literal null.
    String r = res == null ? "null" : res instanceof String ? JSONObject.quote((String) res) : res.toString();
    // The existence guard turns the call into a no-op when the page has not installed its handler.
    js("window.__heliosCb && window.__heliosCb(" + JSONObject.quote(cb) + "," + r + ")");
  }

  private void openExternal(String url) {
    // Fails silently when no app can handle the URL.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
  }

  // =========== KÖPRÜ ===========
  class Bridge {
    /**
     * Methods below are called from page scripts; return values go back synchronously, while async
     * ones answer through callback().
     */
    @JavascriptInterface public String version() { return versionName(); }
    @JavascriptInterface public boolean exists(String p) {
      // "/res" paths are checked in assets and "/user" paths on disk; any other path reports
      // false.
      String ap = assetPath(p); if (ap != null) return assetExists(ap);
      File f = userFile(p); return f != null && f.exists();
    }
    /**
     * Returns the UTF-8 text, or null when the path is outside both roots, missing, or unreadable.
     */
    @JavascriptInterface public String readText(String p) {
      try { InputStream in = openVirtual(p); if (in == null) return null;
            return new String(readAll(in), StandardCharsets.UTF_8); }
      catch (Exception e) { return null; }
    }
    /**
     * Takes Base64 content from the page, creates parent folders, and overwrites any existing
     * file; paths outside "/user" return false.
     */
    @JavascriptInterface public boolean writeFile(String p, String b64) {
      try { File f = userFile(p); if (f == null) return false;
            f.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(f)) { o.write(Base64.decode(b64, Base64.DEFAULT)); }
            return true; } catch (Exception e) { return false; }
    }
    @JavascriptInterface public boolean mkdir(String p) {
      // True when the folder already exists or was just created.
      File f = userFile(p); return f != null && (f.isDirectory() || f.mkdirs());
    }
    /**
     * Returns only entry names as a JSON array; unknown paths and failures give "[]".
     */
    @JavascriptInterface public String listDir(String p) {
      JSONArray a = new JSONArray();
      try {
        String ap = assetPath(p);
        if (ap != null) { String[] l = getAssets().list(ap);
          if (l != null) for (String s : l) a.put(s); }
        else { File f = userFile(p); String[] l = f == null ? null : f.list();
          if (l != null) for (String s : l) a.put(s); }
      } catch (Exception e) {}
      return a.toString();
    }

    /** Stil ağacını tara: res stilleri + kullanıcı klasörleri → nesne dizisi JSON. */
    @JavascriptInterface public String scanStyles(String rootsJson, String extsJson) {
      // Each result holds path, base name, parent folder name, parentIsRoot, the index of its root
      // in the input list, and size; an exception stops the scan but returns what was collected.
      JSONArray out = new JSONArray();
      try {
        JSONArray roots = new JSONArray(rootsJson);
        JSONArray exts = new JSONArray(extsJson);
        Set<String> ex = new HashSet<>();
        for (int i=0;i<exts.length();i++) ex.add(exts.getString(i).toLowerCase(Locale.ROOT));
        // Saved for walkUser here and kept for later copyTree runs.
        styleExts = ex;
        // İç içe/aynı kökleri ele (çocuklar atlanır)
        List<String> used = new ArrayList<>();
        for (int ri=0; ri<roots.length(); ri++) {
          String r = clean(roots.getString(ri));
          boolean nested = false;
          // Only earlier roots are compared: with "/res/st" then "/res/st/pop" the second is
          // skipped, and cleaned-empty roots are dropped below.
          for (String u : used) if (r.equals(u) || r.startsWith(u + "/")) { nested = true; break; }
          if (nested || r.isEmpty()) continue;
          used.add(r);
          String ap = assetPath(r);
          if (ap != null) {
            // Asset folders are not walked; the prebuilt "res/styles-index.json" array lists each
            // file's path and optional size, and it is reread for each res root.
            JSONArray idx = new JSONArray(new String(readAll(getAssets().open("res/styles-index.json")), StandardCharsets.UTF_8));
            String prefix = r + "/";
            for (int i=0;i<idx.length();i++) {
              JSONObject s = idx.getJSONObject(i);
              String path = s.getString("path");
              if (!path.startsWith(prefix)) continue;
              if (!ex.contains(ext(path))) continue;
              String rel = path.substring(prefix.length());
              String[] seg = rel.split("/");
              JSONObject o = new JSONObject();
              o.put("path", path);
              o.put("base", seg[seg.length-1]);
              // With root "/res/st", "/res/st/pop/a.sty" gives base "a.sty" and parent "pop";
              // "/res/st/b.sty" has one segment, so its parent is the root's last name "st" and
              // parentIsRoot is true.
              o.put("parent", seg.length > 1 ? seg[seg.length-2] : r.substring(r.lastIndexOf('/') + 1));
              o.put("parentIsRoot", seg.length == 1);
              o.put("root", ri);
              // optLong yields 0 when an entry has no size.
              o.put("size", s.optLong("size"));
              out.put(o);
            }
          } else {
            File dir = userFile(r);
            // User roots are walked on disk; missing or non-folder roots add nothing.
            if (dir != null && dir.isDirectory()) walkUser(dir, dir, ri, 0, out);
          }
        }
      } catch (Exception e) {}
      return out.toString();
    }

    /**
     * Uses ANDROID_ID, or else a random UUID kept under pref "rid", hashes it with SHA-256 after
     * the "helios-v1|" prefix, and returns the first 32 hex digits; failure returns a fixed
     * string.
     */
    @JavascriptInterface public String deviceId() {
      try {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
          id = prefs.getString("rid", null);
          if (id == null) { id = UUID.randomUUID().toString(); prefs.edit().putString("rid", id).apply(); }
        }
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] h = md.digest(("helios-v1|" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // Each of the 32 hash bytes becomes two lower-case hex digits, giving 64 characters before
        // the cut to 32.
        for (byte x : h) sb.append(String.format("%02x", x));
        return sb.substring(0, 32);
      } catch (Exception e) { return "00000000000000000000000000000000"; }
    }
    @JavascriptInterface public String deviceName() {
      String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
      String d = Build.MODEL == null ? "Android" : Build.MODEL;
      // Manufacturer "Acme" and model "X1" give "Acme X1"; model "ACME X1" is left as is, and an
      // empty manufacturer always matches, so the model stands alone.
      if (!d.toLowerCase(Locale.ROOT).startsWith(m.toLowerCase(Locale.ROOT))) d = m + " " + d;
      return d.trim();
    }
    /**
     * Returns null for unset keys; shares storage with the "rid" key used by deviceId.
     */
    @JavascriptInterface public String prefGet(String k) { return prefs.getString(k, null); }
    @JavascriptInterface public void prefSet(String k, String v) {
      // A null value removes the key; apply() writes asynchronously.
      if (v == null) prefs.edit().remove(k).apply(); else prefs.edit().putString(k, v).apply();
    }

    /** Sitenin API'sine POST. Sonucu döner geri çağrı, {code, body}. */
    @JavascriptInterface public void post(String cb, String endpoint, String json) {
      // Runs on its own thread to keep networking off the bridge and UI threads; the callback
      // always fires, with code 0 and an empty body on any failure.
      new Thread(() -> {
        JSONObject r = new JSONObject();
        try {
          // Only lower-case ASCII letters are accepted, so the endpoint can't add path segments or
          // a query.
          if (!endpoint.matches("[a-z]+")) throw new Exception("bad");
          HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("helios.api", API) + endpoint).openConnection();
          c.setConnectTimeout(15000); c.setReadTimeout(20000);
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json");
          c.setRequestProperty("User-Agent", "CC-Helios-Arranger/" + versionName() + " (Android)");
          try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
          }
          int code = c.getResponseCode();
          // Status 400 and above is read from the error stream, which may be null and then gives
          // an empty body.
          InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
          String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
          r.put("code", code); r.put("body", body);
        } catch (Exception e) {
          try { r.put("code", 0); r.put("body", ""); } catch (Exception ignored) {}
        }
        callback(cb, r);
      }).start();
    }

    @JavascriptInterface public void openExternal(String url) {
      if (url == null) return;
      // Only URLs starting with the site's own prefix are forwarded; all others are ignored
      // without notice.
      if (!url.startsWith("https://helios-site.example/")) return;
      MainActivity.this.openExternal(url);
    }
    @JavascriptInterface public void fullscreen(boolean on) {
      // Window inset calls must run on the UI thread.
      ui.post(() -> immersive(on));
    }
    /**
     * Copies the virtual file into a cache folder under its own name, replacing any earlier copy,
     * then opens it with ACTION_VIEW on a content URI with read permission; a missing file does
     * nothing, and any failure shows a dialog.
     */
    @JavascriptInterface public void openPath(String p) {
      ui.post(() -> {
        try {
          InputStream in = openVirtual(p);
          if (in == null) return;
          File tmp = new File(getCacheDir(), "pdf"); tmp.mkdirs();
          File out = new File(tmp, new File(p).getName());
          try (OutputStream o = new FileOutputStream(out)) { o.write(readAll(in)); }
          Intent it = new Intent(Intent.ACTION_VIEW);
          it.setDataAndType(Uri.parse(
              "content://tr.com.drasania.helios.pdf/" + Uri.encode(out.getName())), mime(out.getName()));
          it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(it);
        } catch (Exception e) {
          new AlertDialog.Builder(MainActivity.this)
            .setMessage("Bu dosyayı açacak bir uygulama bulunamadı.")
            .setPositiveButton("Tamam", null).show();
        }
      });
    }
    @JavascriptInterface public void pickFile(String cb, boolean multi) {
      ui.post(() -> {
        // Set on the UI thread just before launch, so onActivityResult finds it; a failed launch
        // answers null at once.
        pendingPick = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        if (multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, multi ? REQ_FILES : REQ_FILE); }
        catch (Exception e) { callback(cb, null); }
      });
    }
    @JavascriptInterface public void pickFolder(String cb, String extsJson) {
      // Extensions are stored before the picker opens because copyTree filters with them after the
      // result; bad JSON keeps the previous set.
      try { JSONArray a = new JSONArray(extsJson); Set<String> ex = new HashSet<>();
            for (int i=0;i<a.length();i++) ex.add(a.getString(i).toLowerCase(Locale.ROOT)); styleExts = ex; }
      catch (Exception e) {}
      ui.post(() -> {
        pendingPick = cb;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try { startActivityForResult(i, REQ_TREE); }
        catch (Exception e) { callback(cb, null); }
      });
    }

    /**
     * Snapshot of the name maps as {"inputs":[{id,name}],"outputs":[...]}; output ids are the ones
     * midiSend accepts.
     */
    @JavascriptInterface public String midiPorts() {
      JSONObject o = new JSONObject();
      try {
        JSONArray ins = new JSONArray(), outs = new JSONArray();
        for (Map.Entry<String,String> e : inputNames.entrySet())
          ins.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        for (Map.Entry<String,String> e : outputNames.entrySet())
          outs.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
        o.put("inputs", ins); o.put("outputs", outs);
      } catch (Exception e) {}
      return o.toString();
    }
    /**
     * Unknown or closed port ids are ignored; the decoded bytes go out as one buffer with no
     * timestamp.
     */
    @JavascriptInterface public void midiSend(String id, String b64) {
      MidiInputPort p = outPorts.get(id);
      if (p == null) return;
      try { byte[] d = Base64.decode(b64, Base64.DEFAULT); p.send(d, 0, d.length); } catch (Exception e) {}
    }
  }

  /**
   * Recursion stops past depth 8, so at most nine levels below the root are read; hidden names are
   * skipped, and paths are relative to userRoot, so user/St/Pop/a.sty scanned from "/user/St"
   * gives path "/user/St/Pop/a.sty" and parent "Pop".
   */
  private void walkUser(File dir, File root, int ri, int depth, JSONArray out) throws Exception {
    if (depth > 8) return;
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File f : kids) {
      String n = f.getName();
      if (n.startsWith(".")) continue;
      // Folders are always entered, whatever their names.
      if (f.isDirectory()) walkUser(f, root, ri, depth + 1, out);
      else if (styleExts.contains(ext(n))) {
        JSONObject o = new JSONObject();
        o.put("path", "/user/" + userRoot.toURI().relativize(f.toURI()).getPath());
        o.put("base", n);
        o.put("parent", dir.getName());
        o.put("parentIsRoot", dir.equals(root));
        o.put("root", ri);
        o.put("size", f.length());
        out.put(o);
      }
    }
  }
  /**
   * Text after the last dot, lower-cased: "a.tar.GZ" gives "gz", and no dot gives "".
   */
  private static String ext(String n) {
    int i = n.lastIndexOf('.');
    return i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.ROOT);
  }

  // ---- Dosya seçme dönüşü ----
  private String displayName(Uri uri) {
    // Asks the provider for the display name, then falls back to the URI's last segment after its
    // last '/', or "dosya" when there is none.
    try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null,null,null)) {
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (Exception ignored) {}
    String p = uri.getLastPathSegment();
    return p == null ? "dosya" : p.substring(p.lastIndexOf('/') + 1);
  }
  /**
   * Replaces each of \ / : * ? " < > | with '_': "a:b?.txt" becomes "a_b_.txt".
   */
  private static String safeName(String n) { return n.replaceAll("[\\\\/:*?\"<>|]", "_"); }
  /**
   * Copies into dest under the cleaned display name, replacing any file with that name, and
   * returns the "/user/..." path; any exception goes to the caller, so in a multi-pick one failure
   * ends the whole batch with null.
   */
  private String importUri(Uri uri, File dest) throws Exception {
    dest.mkdirs();
    File out = new File(dest, safeName(displayName(uri)));
    try (InputStream in = getContentResolver().openInputStream(uri);
         OutputStream o = new FileOutputStream(out)) {
      byte[] b = new byte[65536]; int n;
      while ((n = in.read(b)) > 0) o.write(b, 0, n);
    }
    return "/user/" + userRoot.toURI().relativize(out.toURI()).getPath();
  }
  /** SAF klasör ağacındaki stil dosyalarını hedef klasöre kopyalar. Kopyalanan dosya sayısını döner. */
  private int copyTree(Uri tree, String docId, File dest, int depth) {
    // Same depth limit as walkUser; subfolders are mirrored, but dest is created only before a
    // copy, so folders without matching files never appear on disk.
    if (depth > 8) return 0;
    int copied = 0;
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
    try (Cursor c = getContentResolver().query(children,
        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                     DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                     DocumentsContract.Document.COLUMN_MIME_TYPE}, null,null,null)) {
      while (c != null && c.moveToNext()) {
        String cid = c.getString(0), nm = c.getString(1), mt = c.getString(2);
        // Nameless and hidden entries are skipped.
        if (nm == null || nm.startsWith(".")) continue;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mt)) {
          copied += copyTree(tree, cid, new File(dest, safeName(nm)), depth + 1);
        } else if (styleExts.contains(ext(nm))) {
          try {
            dest.mkdirs();
            Uri src = DocumentsContract.buildDocumentUriUsingTree(tree, cid);
            try (InputStream in = getContentResolver().openInputStream(src);
                 OutputStream o = new FileOutputStream(new File(dest, safeName(nm)))) {
              byte[] b = new byte[65536]; int n;
              while ((n = in.read(b)) > 0) o.write(b, 0, n);
            }
            // Only successful copies count; a failed file is skipped and the walk goes on.
            copied++;
          } catch (Exception e) {}
        }
      }
    } catch (Exception e) {}
    return copied;
  }

  /**
   * The slot is cleared first so a result is delivered only once; cancel answers [] for multi-pick
   * and null otherwise, and copying runs on a worker thread.
   */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    String cb = pendingPick; pendingPick = null;
    if (cb == null) return;
    if (res != RESULT_OK || data == null) { callback(cb, req == REQ_FILES ? new JSONArray() : null); return; }
    new Thread(() -> {
      try {
        // Every picked file lands in user/Secilen.
        File dest = new File(userRoot, "Secilen");
        if (req == REQ_FILE) {
          Uri u = data.getData(); callback(cb, u == null ? null : importUri(u, dest));
        } else if (req == REQ_FILES) {
          JSONArray arr = new JSONArray();
          // Multi-selection arrives as ClipData; a single choice may come only through getData().
          if (data.getClipData() != null) {
            for (int i=0;i<data.getClipData().getItemCount();i++)
              arr.put(importUri(data.getClipData().getItemAt(i).getUri(), dest));
          } else if (data.getData() != null) arr.put(importUri(data.getData(), dest));
          callback(cb, arr);
        } else if (req == REQ_TREE) {
          Uri tree = data.getData();
          if (tree == null) { callback(cb, null); return; }
          String docId = DocumentsContract.getTreeDocumentId(tree);
          // Folder name is the tree id's text after the last ':', then after the last '/':
          // "vol:A/B" gives "B", and an empty result falls back to "Ritimler".
          String base = docId.substring(docId.lastIndexOf(':') + 1);
          String preset = base.substring(base.lastIndexOf('/') + 1);
          if (preset.isEmpty()) preset = "Ritimler";
          File presetDir = new File(new File(userRoot, "Stiller"), safeName(preset));
          // Shows a busy message on the page before the possibly long copy.
          js("window.__heliosBusy && window.__heliosBusy('Ritimler kopyalanıyor…')");
          int count = copyTree(tree, docId, presetDir, 0);
          // Answers the new folder's "/user/..." path only when at least one file was copied,
          // otherwise null.
          callback(cb, count > 0 ? ("/user/" + userRoot.toURI().relativize(presetDir.toURI()).getPath()) : null);
        } else {
          callback(cb, null);
        }
      } catch (Exception e) { callback(cb, null); }
    }).start();
  }

  // =========== MIDI (cihaz ↔ WebView, çoklu port) ===========
  private MidiManager midi;
  /**
   * Keyed by device id; port maps use "id:n" for device outputs and "id:on" for device inputs, and
   * all are concurrent because they are written on the UI thread and read from bridge and MIDI
   * threads.
   */
  private final Map<String, MidiDevice> openDevices = new ConcurrentHashMap<>();
  private final Map<String, MidiInputPort> outPorts = new ConcurrentHashMap<>();   // WebView → cihaz
  private final Map<String, MidiOutputPort> inPorts = new ConcurrentHashMap<>();  // cihaz → WebView
  private final Map<String,String> inputNames = new ConcurrentHashMap<>();
  private final Map<String,String> outputNames = new ConcurrentHashMap<>();
  /**
   * Pending events as JSON text; it and midiFlushPosted are guarded by locking on midiQueue.
   */
  private final StringBuilder midiQueue = new StringBuilder();
  private boolean midiFlushPosted = false;

  private void initMidi() {
    // Without a MIDI service the bridge just reports no ports.
    midi = (MidiManager) getSystemService(MIDI_SERVICE);
    if (midi == null) return;
    for (MidiDeviceInfo d : midi.getDevices()) openMidi(d);
    // Existing devices open first; hot-plug callbacks arrive on the ui handler.
    midi.registerDeviceCallback(new MidiManager.DeviceCallback() {
      @Override public void onDeviceAdded(MidiDeviceInfo info) { openMidi(info); }
      @Override public void onDeviceRemoved(MidiDeviceInfo info) { closeMidi(info); }
    }, ui);
  }

  private String devName(MidiDeviceInfo di) {
    Bundle p = di.getProperties();
    String n = p.getString(MidiDeviceInfo.PROPERTY_NAME);
    if (n == null) n = p.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
    // Prefers the name, then the product, then "MIDI " plus the device id.
    return n == null ? "MIDI " + di.getId() : n;
  }

  private void openMidi(MidiDeviceInfo di) {
    // Devices without ports are never opened.
    if (di.getOutputPortCount() == 0 && di.getInputPortCount() == 0) return;
    midi.openDevice(di, (MidiDevice device) -> {
      if (device == null) return;
      String key = String.valueOf(di.getId());
      openDevices.put(key, device);
      String base = devName(di);
      int outs = di.getOutputPortCount(), ins = di.getInputPortCount();
      for (int i = 0; i < outs; i++) {                       // cihazın çıkış portu → WebView giriş
        MidiOutputPort op = device.openOutputPort(i);
        if (op == null) continue;
        String id = key + ":" + i;
        // Several ports are numbered from 1, so "Keys" with two outputs lists "Keys 1" and "Keys
        // 2".
        inputNames.put(id, outs > 1 ? base + " " + (i + 1) : base);
        inPorts.put(id, op);
        op.connect(new MidiReceiver() {
          @Override public void onSend(byte[] data, int off, int count, long timestamp) {
            // onSend runs on a MIDI thread, so bytes are only queued there.
            queueMidi(id, data, off, count);
          }
        });
      }
      for (int i = 0; i < ins; i++) {                        // WebView çıkış → cihaz giriş
        MidiInputPort ip = device.openInputPort(i);
        if (ip == null) continue;
        // The "o" keeps output ids apart from input ids of the same device: "5:0" versus "5:o0".
        String id = key + ":o" + i;
        outPorts.put(id, ip);
        outputNames.put(id, ins > 1 ? base + " " + (i + 1) : base);
      }
      // The page is told to query midiPorts again.
      js("window.__heliosMidiChanged && window.__heliosMidiChanged()");
    }, ui);
  }

  private void closeMidi(MidiDeviceInfo di) {
    String key = String.valueOf(di.getId());
    MidiDevice d = openDevices.remove(key);
    // Matching on "id:" keeps device 1 from removing entries of device 12.
    inputNames.keySet().removeIf(k -> k.startsWith(key + ":"));
    outputNames.keySet().removeIf(k -> k.startsWith(key + ":"));
    // ConcurrentHashMap allows removal while iterating its keys.
    for (String k : outPorts.keySet()) if (k.startsWith(key + ":")) try { outPorts.remove(k).close(); } catch (Exception ignored) {}
    for (String k : inPorts.keySet()) if (k.startsWith(key + ":")) try { inPorts.remove(k).close(); } catch (Exception ignored) {}
    if (d != null) try { d.close(); } catch (Exception ignored) {}
    js("window.__heliosMidiChanged && window.__heliosMidiChanged()");
  }

  // onSend yüksek frekanslı olabilir; geri çağrıyı seyreltip toplu yolla
  private void queueMidi(String portId, byte[] data, int off, int count) {
    StringBuilder ev = new StringBuilder("[\"").append(portId).append("\",[");
    // Masking with 0xFF makes bytes unsigned, so -112 becomes 144; an event looks like
    // ["5:0",[144,60,100]].
    for (int i = 0; i < count; i++) { if (i > 0) ev.append(','); ev.append(data[off + i] & 0xFF); }
    ev.append("]]");
    synchronized (midiQueue) {
      if (midiQueue.length() > 0) midiQueue.append(',');
      midiQueue.append(ev);
      // Only the first event since the last flush posts a new flush; later ones just append.
      if (midiFlushPosted) return;
      midiFlushPosted = true;
    }
    ui.post(() -> {
      final String events;
      // Takes and clears the queue and resets the flag under one lock, so events added later start
      // a fresh flush.
      synchronized (midiQueue) { events = midiQueue.toString(); midiQueue.setLength(0); midiFlushPosted = false; }
      if (web != null && !events.isEmpty())
        web.evaluateJavascript("window.__heliosMidiIn && window.__heliosMidiIn([" + events + "])", null);
    });
  }
}
