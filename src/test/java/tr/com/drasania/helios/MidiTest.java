/*
 * Robolectric tests of the bridge's MIDI calls over LoopbackMidi, with one one-port device, Synth,
 * registered before the activity starts. Input ids take the form device id, colon, port, and
 * output ids add an o before the port. A device with several ports numbers its port names, as in
 * Duo 1 and Duo 2. Each loopback device returns what it is sent, so bytes sent to 1:o0 come back
 * from 1:0 and reach the page through window.__heliosMidiIn.
 */
package tr.com.drasania.helios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.drasania.helios.Launch.*;

import android.media.midi.MidiDeviceInfo;
import android.os.Looper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.drasania.helios.stubs.LoopbackMidi;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
  LoopbackMidi midi;
  MidiDeviceInfo synth;
  MainActivity a;
  MainActivity.Bridge b;

  @Before public void start() throws Exception {
    // Registered before the activity is built, as LoopbackMidi asks.
    midi = LoopbackMidi.register();
    synth = midi.add("Synth", 1);
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    b = bridge(a);
  }
  /** The ports that midiPorts() lists as inputs or outputs, "id name" each. */
  List<String> ports(String kind) throws Exception {
    JSONArray p = new JSONObject(b.midiPorts()).getJSONArray(kind);
    List<String> l = new ArrayList<>();
    for (int i = 0; i < p.length(); i++) l.add(p.getJSONObject(i).getString("id") + " " + p.getJSONObject(i).getString("name"));
    l.sort(null);
    return l;
  }
  void send(String port, int... bytes) {
    byte[] d = new byte[bytes.length];
    for (int i = 0; i < d.length; i++) d[i] = (byte) bytes[i];
    // Values are narrowed to Java bytes, so 0x90 becomes -112, and then sent as Base64.
    b.midiSend(port, Base64.encodeToString(d, Base64.DEFAULT));
  }

  @Test public void portsFollowTheDevices() throws Exception {
    assertEquals(List.of("1:0 Synth"), ports("inputs"));
    assertEquals(List.of("1:o0 Synth"), ports("outputs"));
    midi.add("Duo", 2);
    // Idling lets the activity handle the device-added notice before the ports are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("1:0 Synth", "2:0 Duo 1", "2:1 Duo 2"), ports("inputs"));
    assertEquals(List.of("1:o0 Synth", "2:o0 Duo 1", "2:o1 Duo 2"), ports("outputs"));
    // The activity holds each port of each device open, and the service's counts show it. Removing
    // the device closes them.
    assertTrue(midi.getDeviceStatus(synth).isInputPortOpen(0));
    assertEquals(1, midi.getDeviceStatus(synth).getOutputPortOpenCount(0));
    midi.remove(synth);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("2:0 Duo 1", "2:1 Duo 2"), ports("inputs"));
    assertEquals(List.of("2:o0 Duo 1", "2:o1 Duo 2"), ports("outputs"));
    assertFalse("the removed device's ports are closed", midi.getDeviceStatus(synth).isInputPortOpen(0));
    assertEquals(0, midi.getDeviceStatus(synth).getOutputPortOpenCount(0));
  }

  @Test public void sentMessagesComeBackThroughTheLoopback() throws Exception {
    send("1:o0", 0x90, 60, 100);
    // Incoming messages reach the page as an array of [input id, bytes] pairs. The && guard makes
    // the call do nothing when the page has no handler.
    assertEquals("window.__heliosMidiIn && window.__heliosMidiIn([[\"1:0\",[144,60,100]]])", awaitJs(a, "[144,60,100]"));
    send("1:o0", 0x80, 60, 0);
    awaitJs(a, "[[\"1:0\",[128,60,0]]]");
    send("9:o0", 0x90, 61, 100);
    midi.remove(synth);
    assertEquals("window.__heliosMidiChanged && window.__heliosMidiChanged()", awaitJs(a, "__heliosMidiChanged"));
    // With the device gone, this send adds no MIDI-in script, so the last script is still the
    // change notice.
    send("1:o0", 0x90, 62, 100);
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("__heliosMidiChanged"));
  }
}
