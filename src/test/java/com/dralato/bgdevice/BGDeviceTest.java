/*
 * Tests the controller service and BGControllerInterface under Robolectric with a shadow Bluetooth
 * adapter. setUp bonds two devices, takes the input-stream feeder of the controller's RFCOMM
 * socket, resets static fields, creates ControllerService and registers its binder for
 * bindService; send then writes 7-byte packets into that feeder for the service's reading thread.
 * Results are checked through Rec callbacks, the cb lines in got, and Unity or native log lines.
 * The service delivers on the main looper, so await and pause idle it while polling. tearDown
 * unregisters callbacks, breaks the link and destroys the service so the next test starts from the
 * same state.
 */
package com.dralato.bgdevice;

import static com.dralato.bgdevice.BGControllerInterface.DiscoveryMode.*;
import static com.dralato.bgdevice.ControllerEvent.Action.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.unity3d.player.UnityPlayer;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BGDeviceTest {
    /**
     * The service counts spp as a controller by its name, spp demo, while other's name does not
     * count (see countsAndClearsBondedControllers).
     */
    static final String SPP = "00:11:22:33:44:55";
    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice spp, other;
    ServiceController<ControllerService> svc;
    IControllerService service;
    PipedOutputStream feeder;
    /**
     * Filled by reg and unregistered in tearDown, so no callback outlives its test.
     */
    final List<IControllerServiceCallback> regs = new ArrayList<>();
    /**
     * Written from service threads and read by await on the test thread, hence synchronized.
     */
    final List<String> got = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each IBGDeviceCallback call as one line, e.g. onAxis(10, 20, 0) as "axis 10.0 20.0
     * 0.0", which the tests match exactly.
     */
    final IBGDeviceCallback cb = new IBGDeviceCallback() {
        public void onButton(boolean p, int id) { got.add("button " + p + " " + id); }
        public void onAxis(float x, float y, float z) { got.add("axis " + x + " " + y + " " + z); }
        public void onStep(float x) { got.add("step " + x); }
        public void onBattery(float m, float l, float r) { got.add("battery " + m + " " + l + " " + r); }
        public void onIntensity(int v) { got.add("intensity " + v); }
        public void onServiceMessage(String s) { got.add("msg " + s); }
        public void onConnection(boolean c) { got.add("conn " + c); }
    };

    /**
     * A real callback Stub: passed directly the service finds it in-process, wrapped in remote its
     * calls are parceled; onEvent lines use str's code, action, value format.
     */
    static class Rec extends IControllerServiceCallback.Stub {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        public void onDiscoverStatus(String s) { got.add("disc " + s); }
        public void onServiceMessage(String s) { got.add("msg " + s); }
        public void onConnection(boolean c) { got.add("conn " + c); }
        public void onEvent(ControllerEvent e) { got.add(str(e)); }
    }

    @Before
    public void setUp() throws Exception {
        // Reading a static field forces UnityPlayer's class to initialize here, before any test
        // drives the Unity route.
        Object loadsNative = UnityPlayer.currentActivity;
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        spp = device(SPP, "spp demo");
        other = device("00:11:22:33:44:66", "other");
        bond(spp, other);
        // The null UUID matters: NoSocket lets it through while refusing the service's own call.
        // Bytes written to this feeder are what the service reads from spp's socket.
        feeder = shadowOf(spp.createRfcommSocketToServiceRecord(null)).getInputStreamFeeder();
        set("mInterface", BGControllerInterface.class, null);
        set("mLastIntensity", ControllerService.class, 0);
        set("mCurrentIntensity", ControllerService.class, 0);
        // create runs only onCreate; the binder is then taken from onBind directly, so the test
        // can call the service without a bound client.
        svc = Robolectric.buildService(ControllerService.class).create();
        Intent i = new Intent(BGControllerInterface.CONTROLLERSERVICE).setPackage(app.getPackageName());
        IBinder b = svc.get().onBind(i);
        // asInterface finds the Stub itself here, so calls on service run without parceling; tests
        // that need parceling wrap the binder in remote.
        service = IControllerService.Stub.asInterface(b);
        // A bindService for an Intent equal to i, with the CONTROLLERSERVICE action and this
        // package, now gets this same binder, so BGControllerInterface and the test share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, ControllerService.class), b);
    }

    @After
    public void tearDown() throws Exception {
        BGControllerInterface i = BGControllerInterface.inst();
        if (i != null) {
            i.setDiscoveryMode(NONE);
            i.UnbindControllerService();
        }
        for (IControllerServiceCallback c : regs) service.unregisterCallback(c);
        // The reading thread is held in a static field, so it is ended here rather than left
        // running into the next test.
        drop();
        svc.unbind().destroy();
    }

    @Test
    public void serviceReadsBondedControllerForEveryCallback() throws Exception {
        // remote hides the local Stub, so asInterface builds a Proxy, and every call below crosses
        // Parcels with its arguments and results.
        IControllerService s = IControllerService.Stub.asInterface(remote(service.asBinder()));
        Rec a = new Rec(), b = new Rec();
        reg(s, a);
        // a is handed over as itself and b behind remote, so the service calls one callback
        // in-process and the other through a callback Proxy; both must see the same events.
        reg(s, IControllerServiceCallback.Stub.asInterface(remote(b)));
        s.connectToBondedDevice();
        await(() -> a.got.contains("conn true") && b.got.contains("conn true"));
        // Button mask 0b0101 (buttons 1 and 3), axes 10, -20, 3, then left 255, right 0x80, leg
        // 0x80. (byte) 255 is -1 and (byte) 0x80 is -128, yet the expected 1.0 and 128/255 show
        // battery bytes are read unsigned, while -20 stays signed.
        send(0b0101, 10, -20, 3, 255, 0x80, 0x80);
        String batt = " ACTION_DOWN " + 128 / 255f;
        // BATT_RIGHT is the packet's last event, so once it arrives both lists hold the whole
        // packet.
        await(() -> a.got.contains("BATT_RIGHT" + batt) && b.got.contains("BATT_RIGHT" + batt));
        List<String> ev = Arrays.asList("BUTTON_1 ACTION_DOWN 0.0", "BUTTON_3 ACTION_DOWN 0.0", "AXIS_X ACTION_DOWN 10.0",
                "AXIS_Y ACTION_DOWN -20.0", "AXIS_Z ACTION_DOWN 3.0", "BATT_LEG" + batt, "BATT_LEFT ACTION_DOWN 1.0", "BATT_RIGHT" + batt);
        assertEquals(ev, events(a.got));
        assertEquals(ev, events(b.got));
        assertTrue(s.isConnected());
        assertEquals(SPP, s.getUniqueId());
        // Buttons count from 1, matching bits 0 and 2 of the mask; axes 1 to 3 are x, y and z.
        assertTrue(s.getButton(1) && !s.getButton(2) && s.getButton(3) && !s.getButton(4));
        assertEquals(10f, s.getAxis(1), 0);
        assertEquals(-20f, s.getAxis(2), 0);
        assertEquals(3f, s.getAxis(3), 0);
        assertEquals(128 / 255f, s.getBatteryMotion(), 0);
        assertEquals(1f, s.getBatteryLeft(), 0);
        assertEquals(128 / 255f, s.getBatteryRight(), 0);
        assertEquals(0, s.getIntensity());
    }

    @Test
    public void discoveryScanConnectsFoundController() throws Exception {
        BGControllerInterface i = start();
        // Scan mode starts adapter discovery, and each ACTION_FOUND broadcast is judged on its
        // own.
        i.setDiscoveryMode(DISCOVERY_SCAN);
        await(() -> adapter.isDiscovering() && got.contains("msg autoconnect: scanning for bg device"));
        // other's name is not a controller name, so it is only logged and no socket is made.
        found(other);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        await(() -> got.contains("msg discovery finished, no longer trying to connect"));
        assertTrue(got.contains("msg discovered device. name: other address: 00:11:22:33:44:66"));
        assertFalse(got.contains("msg creating rfcomm socket..."));
        // Even after the finished message, a found controller is connected and discovery stays
        // off.
        found(spp);
        await(() -> got.contains("conn true"));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void countsAndClearsBondedControllers() throws Exception {
        BluetoothDevice spp2 = device("00:11:22:33:44:77", "SPP Demo");
        bond(spp, other, spp2, device("00:11:22:33:44:88", null));
        BGControllerInterface i = start();
        // Name matching ignores case: spp demo and SPP Demo count, while other and the null-named
        // device do not, and the null name causes no failure.
        assertEquals(2, i.GetNumBondedDevices());
        // Only the counted devices are unbonded; other keeps BOND_BONDED.
        i.ClearBondedDevice();
        assertEquals(BluetoothDevice.BOND_NONE, spp.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, spp2.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
    }

    @Test
    public void movingControllerGivesStepsAndIntensityIdleNone() throws Exception {
        start().ConnectBondedDevice();
        await(() -> got.contains("conn true"));
        // 1.6 s with the controller still must produce neither step nor intensity events.
        pause(1600);
        assertFalse(got.stream().anyMatch(s -> s.startsWith("step") || s.startsWith("intensity")));
        // Swings x between 100 and -100 until a step of 1.0 and some intensity value have reached
        // cb.
        wiggle(() -> got.contains("step 1.0") && got.stream().anyMatch(s -> s.startsWith("intensity")));
        // Re-creating the instance with an Activity moves delivery to Unity log lines, so the next
        // steps must appear as BGController.devStep(1.0).
        BGControllerInterface.inst(Robolectric.buildActivity(Activity.class).get());
        wiggle(() -> unity("devStep(1.0)"));
        await(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.startsWith("BGController.devIntensity(")));
    }

    @Test
    public void appRouteDeliversToCallback() throws Exception {
        BGControllerInterface i = BGControllerInterface.inst(app, cb);
        // CONNECT_PAIRED, set before the service starts, makes it connect to the bonded controller
        // without ConnectBondedDevice.
        i.setDiscoveryMode(CONNECT_PAIRED);
        i.StartControllerService();
        await(() -> got.contains("conn true"));
        assertTrue(got.contains("msg attempt connecting to bonded"));
        // 0b1111 presses buttons 1 to 4 and sets x to 10; onAxis always reports all three axes.
        send(0b1111, 10);
        await(() -> got.contains("axis 10.0 0.0 0.0"));
        assertTrue(i.getButton(4));
        // Clearing the mask releases all four buttons; the expected list has the presses in order
        // 1 to 4, then the releases in the same order.
        send(0, 10, 20);
        await(() -> got.contains("axis 10.0 20.0 0.0"));
        // Left 255, right 0, leg 0x40: onBattery and getBatteryInfo give the leg value first, as
        // motion, 64/255, then 1.0 and 0.0.
        send(0, 10, 20, 0, 255, 0, 0x40);
        await(() -> got.contains("battery " + 64 / 255f + " 1.0 0.0"));
        assertEquals(Arrays.asList("button true 1", "button true 2", "button true 3", "button true 4",
                "button false 1", "button false 2", "button false 3", "button false 4"),
                got.stream().filter(s -> s.startsWith("button")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(64 / 255f, 1f, 0f), i.getBatteryInfo());
        assertTrue(i.isBatteryLow());
        assertTrue(i.isConnected());
        assertFalse(i.getButton(1));
        assertEquals(20f, i.getAxis(2), 0);
        assertEquals(SPP, i.GetUniqueId());
        assertEquals(0, i.getIntensity());
        // drop idles the main looper, so conn false is already recorded without await.
        drop();
        assertTrue(got.contains("conn false"));
        assertFalse(i.isConnected());
        // In CONNECT_PAIRED mode a lost link leads to a second connection attempt.
        await(() -> Collections.frequency(got, "msg attempt connecting to bonded") == 2);
        i.StopControllerService();
        // The shadow records the stop, and its Intent must carry the CONTROLLERSERVICE action.
        assertEquals(BGControllerInterface.CONTROLLERSERVICE, shadowOf(app).getNextStoppedService().getAction());
        // A test event sent after StopControllerService must not reach cb: button true 1 stays at
        // the single press from the first packet.
        service.testEvent();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Collections.frequency(got, "button true 1"));
    }

    @Test
    public void unityRouteSendsToBGController() throws Exception {
        // Only other is bonded, so there is no controller to connect, and the service reports this
        // through Unity's devicelog.
        bond(other);
        BGControllerInterface i = BGControllerInterface.inst(Robolectric.buildActivity(Activity.class).get());
        i.setDiscoveryMode(CONNECT_PAIRED);
        i.StartControllerService();
        await(() -> unity("devicelog(autoconnect bonded: no paired devices)"));
        // Going to NONE and back to CONNECT_PAIRED after bonding spp starts a new attempt without
        // restarting the service.
        i.setDiscoveryMode(NONE);
        bond(spp, other);
        i.setDiscoveryMode(CONNECT_PAIRED);
        await(() -> unity("devConnection(1)"));
        assertTrue(unity("devicelog(attempt connecting to bonded)"));
        // Unity lines give the pressed state as 1 or 0 before the button id, and the axes as
        // floats.
        send(1, 10, 0, -5);
        await(() -> unity("devAxis(10.0,0.0,-5.0)"));
        assertTrue(unity("devButton(1,1)"));
        send(0, 10, 0, -5);
        await(() -> unity("devButton(0,1)"));
        drop();
        assertTrue(unity("devConnection(0)"));
    }

    @Test
    public void gamepadPacketsGiveButtonEdges() {
        ControllerGT gt = new ControllerGT();
        // ControllerGT takes 12-byte packets with a header in byte 0 and a button mask in byte 2;
        // header 0xab with mask 0x91 presses three buttons.
        assertEquals("[A_BUTTON ACTION_DOWN 0.0, DPAD_UP ACTION_DOWN 0.0, DPAD_RIGHT ACTION_DOWN 0.0]", gt(gt, 0xab, 0x91));
        // Header 0 is rejected: no events, and the button state stays as the previous packet left
        // it, which the next assertion relies on.
        assertEquals("[]", gt(gt, 0, 0x6e));
        // 0x91 and 0x6e share no bits, so moving from one to the other releases the three held
        // buttons and presses the other five.
        assertEquals("[A_BUTTON ACTION_UP 0.0, B_BUTTON ACTION_DOWN 0.0, X_BUTTON ACTION_DOWN 0.0, Y_BUTTON ACTION_DOWN 0.0, "
                + "DPAD_UP ACTION_UP 0.0, DPAD_DOWN ACTION_DOWN 0.0, DPAD_LEFT ACTION_DOWN 0.0, DPAD_RIGHT ACTION_UP 0.0]", gt(gt, 0xab, 0x6e));
    }

    @Test
    public void jniCallbackPassesButtonAndConnectionToNative() throws Exception {
        // With DeviceJNICallback as the callback, connection and button events are checked as log
        // lines under the native tag.
        BGControllerInterface i = BGControllerInterface.inst(app, new DeviceJNICallback());
        i.StartControllerService();
        // Idles the main looper so the pending bind is delivered before ConnectBondedDevice.
        ShadowLooper.idleMainLooper();
        i.ConnectBondedDevice();
        await(() -> nativeLog("BGDeviceJNI.onConnection(true)"));
        send(1);
        await(() -> nativeLog("BGDeviceJNI.onButton(true, 1)"));
    }

    @Test
    public void packetEventAndLogRules() throws Exception {
        ControllerBG bg = new ControllerBG();
        // The length argument is 6 though seven bytes are given: a packet shorter than 7 bytes
        // yields no events and leaves button 1 unset.
        assertEquals("[]", bg(bg, 6, 1, 50, 0, 0, 0, 0, 9));
        assertFalse(bg.getButton1());
        // From zero, axis y 3 and z -3 give events, but x 2 does not.
        assertEquals("[BUTTON_1 ACTION_DOWN 0.0, BUTTON_3 ACTION_DOWN 0.0, AXIS_Y ACTION_DOWN 3.0, AXIS_Z ACTION_DOWN -3.0]",
                bg(bg, 7, 0b0101, 2, 3, -3, 0, 0, 0));
        // x moves 4 from its last reported 0 and gives an event, y moves 2 from 3 and gives none,
        // so getAxisY keeps 3; button 3 stays held and gives no event. Bytes 4, 5 and 6 are left,
        // right and leg.
        assertEquals("[BUTTON_1 ACTION_UP 0.0, BUTTON_2 ACTION_DOWN 0.0, AXIS_X ACTION_DOWN 4.0, BATT_LEG ACTION_DOWN " + 128 / 255f
                + ", BATT_LEFT ACTION_DOWN " + 10 / 255f + ", BATT_RIGHT ACTION_DOWN " + 20 / 255f + "]", bg(bg, 7, 0b0110, 4, 5, -3, 10, 20, 0x80));
        assertEquals(3f, bg.getAxisY(), 0);
        // A battery change of 1/255, from 0x80 to 0x81, gives no event.
        assertEquals("[]", bg(bg, 7, 0b0110, 4, 5, -3, 10, 20, 0x81));
        // After a disconnect and reconnect the same packet's leg byte is taken, so the battery
        // motion becomes 129/255.
        bg.setConnected(false);
        bg.setConnected(true);
        bg(bg, 7, 0b0110, 4, 5, -3, 10, 20, 0x81);
        assertEquals(129 / 255f, bg.getBatteryMotion(), 0);
        StepFilter f = new StepFilter();
        // i / 2 % 2 * 200 - 100 gives -100, -100, 100, 100 and repeats: a swing of 100 each way
        // every four samples, which must raise the intensity above 0.
        for (int i = 0; i < 100; i++) f.addAccel(i / 2 % 2 * 200 - 100, 0, 0);
        assertTrue(f.getIntensity() > 0);

        Rec r = new Rec();
        IBinder remote = remote(r);
        // Through remote the event is parceled and read back with its code, action and negative
        // value intact.
        IControllerServiceCallback.Stub.asInterface(remote).onEvent(new ControllerEvent(ACTION_UP, ControllerEvent.CommonCodes.DPAD_LEFT, -1.5f));
        Parcel d = Parcel.obtain();
        // A hand-built oneway transaction with no reply Parcel: the ints 12 and 999 both come back
        // as RESERVED, while the float 2.0 passes through.
        d.writeInterfaceToken("com.dralato.bgdevice.IControllerServiceCallback");
        d.writeInt(1);
        d.writeInt(12);
        d.writeInt(999);
        d.writeFloat(2f);
        remote.transact(IControllerServiceCallback.Stub.TRANSACTION_onEvent, d, null, IBinder.FLAG_ONEWAY);
        assertEquals(Arrays.asList("DPAD_LEFT ACTION_UP -1.5", "RESERVED RESERVED 2.0"), r.got);

        // The AXIS_X event is left out of the text, and the remaining lines are joined by newlines
        // with no trailing one.
        assertEquals("event: BUTTON_2 action: ACTION_UP value: 0.0\nevent: BATT_LEG action: ACTION_DOWN value: 0.5",
                ControllerService.EventsToStr(new ArrayList<>(Arrays.asList(new ControllerEvent(ACTION_DOWN, ControllerEvent.CommonCodes.AXIS_X, 5),
                        new ControllerEvent(ACTION_UP, ControllerEvent.CommonCodes.BUTTON_2), new ControllerEvent(ACTION_DOWN, ControllerEvent.CommonCodes.BATT_LEG, 0.5f)))));
    }

    @Test
    public void readLoopKeepsEachPacketAndEndsAtEndOfStream() throws Exception {
        Rec a = new Rec();
        reg(service, a);
        service.connectToBondedDevice();
        await(() -> a.got.contains("conn true"));
        // This loop does not idle the main looper, so the first packet's DEV_READ message is still
        // pending when the second packet is written; the expected events show each pending message
        // keeps its own bytes.
        send(1);
        while (!((Handler) get("mDeviceMessageHandler")).hasMessages(ControllerService.DEV_READ)) Thread.sleep(5);
        send(2);
        // End of stream must end the reading thread within a second and report the lost
        // connection.
        feeder.close();
        Thread t = (Thread) get("mConnectedThread");
        t.join(1000);
        boolean ended = !t.isAlive();
        set("mConnectedThreadShouldContinue", ControllerService.class, false); // stops a reader that never ends
        assertTrue(ended);
        await(() -> a.got.contains("conn false"));
        assertEquals(Arrays.asList("BUTTON_1 ACTION_DOWN 0.0", "BUTTON_1 ACTION_UP 0.0", "BUTTON_2 ACTION_DOWN 0.0"), events(a.got));
    }

    @Test
    @Config(shadows = NoSocket.class)
    public void socketNotMadeEndsTheAttempt() throws Exception {
        Rec a = new Rec();
        reg(service, a);
        // Socket creation fails here, so the attempt must end with a finished discover status and
        // a could-not-create-socket message.
        service.connectToBondedDevice();
        await(() -> a.got.contains("disc finished"));
        assertTrue(a.got.contains("msg could not create socket"));
    }

    // a device whose RFCOMM socket cannot be created (the feeder's own call passes no UUID)
    @Implements(BluetoothDevice.class)
    public static class NoSocket extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID u) throws IOException {
            if (u != null) throw new IOException();
            return super.createRfcommSocketToServiceRecord(u);
        }
    }

    /**
     * A check for await and wiggle that may call the service and so may throw.
     */
    interface Cond { boolean ok() throws Exception; }

    /**
     * Format shared by Rec and the expected lists: code, action and value separated by spaces.
     */
    static String str(ControllerEvent e) { return e.getCode() + " " + e.getAction() + " " + e.getValue(); }

    static String gt(ControllerGT c, int head, int buttons) {
        // Builds a 12-byte ControllerGT packet with only the header and the button byte set.
        byte[] p = new byte[12];
        p[0] = (byte) head;
        p[2] = (byte) buttons;
        return c.ParseControllerData(p, 12).stream().map(BGDeviceTest::str).collect(Collectors.toList()).toString();
    }

    /**
     * len is the length handed to the parser and may be less than the bytes given; each int is
     * cast to a byte, so 255 becomes -1.
     */
    static String bg(ControllerBG c, int len, int... b) {
        byte[] p = new byte[b.length];
        for (int i = 0; i < b.length; i++) p[i] = (byte) b[i];
        return c.ParseControllerData(p, len).stream().map(BGDeviceTest::str).collect(Collectors.toList()).toString();
    }

    static List<String> events(List<String> l) {
        // Keeps only event lines, dropping conn, disc and msg lines and the timing-dependent step
        // and intensity events.
        return l.stream().filter(s -> s.contains(" ACTION") && !s.startsWith("STEP") && !s.startsWith("INTENSITY")).collect(Collectors.toList());
    }

    // a binder from another process: calls cross through Parcels to b
    static IBinder remote(IBinder b) {
        // A plain Binder with no attached interface: queryLocalInterface gives null, so
        // asInterface wraps it in a Proxy.
        return new Binder() {
            @Override
            protected boolean onTransact(int c, Parcel d, Parcel r, int f) throws RemoteException { return b.transact(c, d, r, f); }
        };
    }

    /**
     * Sets a static field whatever its access; the null target fails for instance fields.
     */
    static void set(String f, Class<?> c, Object v) throws Exception {
        Field x = c.getDeclaredField(f);
        x.setAccessible(true);
        x.set(null, v);
    }

    /**
     * Reads a static field of ControllerService, here its reading thread or message handler.
     */
    static Object get(String f) throws Exception {
        Field x = ControllerService.class.getDeclaredField(f);
        x.setAccessible(true);
        return x.get(null);
    }

    static boolean unity(String s) {
        // Unity-route calls are logged under the tag Unity as BGController. followed by the call;
        // the match is exact.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("BGController." + s));
    }

    static boolean nativeLog(String s) {
        return ShadowLog.getLogsForTag("native").stream().anyMatch(l -> l.msg.equals(s));
    }

    static void await(Cond c) throws Exception {
        // Polls every 5 ms for up to 10 s, idling the main looper before each check so posted
        // messages and broadcasts are delivered. The check runs before the deadline test, so a
        // condition met at the last moment still passes.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            ShadowLooper.idleMainLooper();
            if (c.ok()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    static void pause(long ms) throws Exception {
        // Lets time pass while still delivering main-looper messages every 10 ms, unlike a plain
        // sleep.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) ShadowLooper.idleMainLooper();
    }

    // the controller swings on its x axis, one packet each 100 ms
    void wiggle(Cond done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // x flips between 100 and -100 each round, and done is checked before each packet.
        for (int x = 100; !done.ok(); x = -x) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A copy, since the lambda cannot capture x, which changes each round.
            float v = x;
            send(0, x);
            // Waiting until the service reports the new axis value ties the 100 ms spacing to
            // packets actually read.
            await(() -> service.getAxis(1) == v);
            pause(100);
        }
    }

    void reg(IControllerService s, IControllerServiceCallback c) throws Exception {
        s.registerCallback(c);
        // Remembered so tearDown can unregister it.
        regs.add(c);
    }

    BGControllerInterface start() throws Exception {
        BGControllerInterface i = BGControllerInterface.inst(app, cb);
        i.StartControllerService();
        // Waits for the service's test message to reach cb, which shows the service is bound and
        // delivering.
        await(() -> got.contains("msg saySomething: testing dana"));
        return i;
    }

    BluetoothDevice device(String address, String name) {
        // Every device made here is already bonded, with the given address and a name that may be
        // null.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(d).setCreatedBond(true);
        return d;
    }

    /**
     * Replaces the whole bonded set, so bond(other) leaves spp unbonded.
     */
    void bond(BluetoothDevice... d) { shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(d))); }

    void found(BluetoothDevice d) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    void send(int... b) throws Exception {
        // Always 7 bytes: missing values are 0, more than 7 arguments throw, and each int is cast
        // to a byte.
        byte[] p = new byte[7];
        for (int i = 0; i < b.length; i++) p[i] = (byte) b[i];
        feeder.write(p);
        feeder.flush();
    }

    // the link to the controller breaks: the reading thread's blocked read fails
    void drop() throws Exception {
        Field f = ControllerService.class.getDeclaredField("mConnectedThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(null);
        // With no reading thread there is nothing to break.
        if (t != null) {
            t.interrupt();
            // Waits up to 2 s for the thread to stop, then idles the main looper so the disconnect
            // is delivered before the caller checks.
            t.join(2000);
        }
        ShadowLooper.idleMainLooper();
    }
}
