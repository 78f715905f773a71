/*
 * Checks that post() reports the site's HTTP status and body text as a JSON object to the
 * callback, so SiteStub's 403 and its endpoint echo come through. The endpoint Activate, with a
 * capital letter, is answered with code 0 and an empty body, which the stub never sends.
 */
package tr.com.drasania.helios;

import static org.junit.Assert.*;
import static tr.com.drasania.helios.Launch.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.drasania.helios.stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
  @Test public void postAnswersWithTheSitesCodeAndBody() throws Exception {
    System.setProperty("helios.api", SiteStub.start());
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge(a).post("lisans", "activate", "{\"device\":\"x\"}");
    JSONObject r = new JSONObject(awaitCb(a, "lisans"));
    assertEquals(403, r.getInt("code"));
    assertEquals("activate", new JSONObject(r.getString("body")).getString("endpoint"));
    bridge(a).post("kotu", "Activate", "{}");
    assertEquals("{\"code\":0,\"body\":\"\"}", awaitCb(a, "kotu"));
  }
}
