// Stand-in for the phone's system MIDI service: virtual loopback devices, so that Android's own
// MidiManager, MidiDevice, MidiInputPort and MidiOutputPort code runs unchanged.
package tr.com.drasania.helios.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

/** A device's input port i is wired to its output port i through one FIFO, so what is sent to it comes back. */
public class LoopbackMidi extends IMidiManager.Stub {
  private final Map<Integer, MidiDeviceInfo> devices = new ConcurrentHashMap<>();
  private final Map<Integer, IMidiDeviceServer> servers = new ConcurrentHashMap<>();
  private final Map<IBinder, int[]> openPorts = new ConcurrentHashMap<>();  // open port's token → {device id, 0 input or 1 output, port}
  private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
  private final File fifos;
  private int nextId = 1;

  private LoopbackMidi() throws IOException { fifos = Files.createTempDirectory("midi").toFile(); }

  /** Registers a new service as Context.MIDI_SERVICE; call it before the activity starts. */
  public static LoopbackMidi register() throws IOException {
    LoopbackMidi m = new LoopbackMidi();
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, m);
    return m;
  }

  /** Adds a device with the given number of ports each way and tells the registered listeners. */
  public synchronized MidiDeviceInfo add(String name, int ports) throws Exception {
    int id = nextId++;
    File[] fifo = new File[ports];
    for (int i = 0; i < ports; i++) {
      fifo[i] = new File(fifos, id + "-" + i);
      if (new ProcessBuilder("mkfifo", fifo[i].getPath()).inheritIO().start().waitFor() != 0) throw new IOException("mkfifo");
    }
    Bundle p = new Bundle(); p.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL, id, ports, ports, new String[ports], new String[ports], p, false, -1);
    servers.put(id, new IMidiDeviceServer.Stub() {
      FileDescriptor open(int port) throws RemoteException {
        try { return new RandomAccessFile(fifo[port], "rw").getFD(); } catch (IOException e) { throw new RemoteException(e.toString()); }
      }
      @Override public FileDescriptor openInputPort(IBinder token, int port) throws RemoteException { openPorts.put(token, new int[] {id, 0, port}); return open(port); }
      @Override public FileDescriptor openOutputPort(IBinder token, int port) throws RemoteException { openPorts.put(token, new int[] {id, 1, port}); return open(port); }
      @Override public void closePort(IBinder token) { openPorts.remove(token); }
      @Override public void closeDevice() {}
      // Nothing is linked here, so MidiDevice.connectPorts joins no ports, unlike a real device
      // server.
      @Override public int connectPorts(IBinder token, FileDescriptor fd, int port) { return 0; }
      @Override public MidiDeviceInfo getDeviceInfo() { return info; }
      @Override public void setDeviceInfo(MidiDeviceInfo i) {}
    });
    devices.put(id, info);
    for (IMidiDeviceListener l : listeners) l.onDeviceAdded(info);
    return info;
  }

  /** Removes a device and tells the registered listeners. */
  public void remove(MidiDeviceInfo info) throws RemoteException {
    devices.remove(info.getId()); servers.remove(info.getId());
    for (IMidiDeviceListener l : listeners) l.onDeviceRemoved(info);
  }

  @Override public MidiDeviceInfo[] getDevices() { return devices.values().toArray(new MidiDeviceInfo[0]); }
  @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) {
    return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
  }
  @Override public void registerListener(IBinder token, IMidiDeviceListener l) { listeners.add(l); }
  @Override public void unregisterListener(IBinder token, IMidiDeviceListener l) { listeners.remove(l); }
  @Override public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback cb) throws RemoteException {
    cb.onDeviceOpened(servers.get(info.getId()), new Binder());
  }
  /**
   * The callback is never called, whereas the system service opens the Bluetooth device and
   * reports it.
   */
  @Override public void openBluetoothDevice(IBinder token, BluetoothDevice d, IMidiDeviceOpenCallback cb) {}
  @Override public void closeDevice(IBinder client, IBinder device) {}
  /**
   * Always gives null, where the system service returns the new device's info.
   */
  @Override public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer s, int ins, int outs, String[] inNames, String[] outNames, Bundle p, int type, int protocol) { return null; }
  @Override public void unregisterDeviceServer(IMidiDeviceServer s) {}
  @Override public MidiDeviceInfo getServiceDeviceInfo(String pkg, String cls) { return null; }
  /** Which of the device's ports the clients hold open, as its server counts them. */
  @Override public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo info) {
    boolean[] in = new boolean[info.getInputPortCount()]; int[] out = new int[info.getOutputPortCount()];
    for (int[] p : openPorts.values()) if (p[0] == info.getId()) { if (p[1] == 0) in[p[2]] = true; else out[p[2]]++; }
    return new MidiDeviceStatus(info, in, out);
  }
  /**
   * Reported statuses are ignored. Instead, getDeviceStatus counts the port opens seen here, where
   * the system service returns what the device server reported.
   */
  @Override public void setDeviceStatus(IMidiDeviceServer s, MidiDeviceStatus status) {}
  @Override public void updateTotalBytes(IMidiDeviceServer s, int in, int out) {}
}
