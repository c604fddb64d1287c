/*
 * Robolectric tests drive MainActivity through its screen: discovery, filtering found devices by
 * name, connecting over RFCOMM, sending and receiving text, and teardown. Every test begins with
 * Bluetooth enabled and fine location granted, builds the activity through start(), and fakes
 * found devices by broadcasting ACTION_FOUND. Connecting runs on the activity's client thread, so
 * tests join that thread, then drain the main looper and force a layout so that list rows exist as
 * children. Socket traffic is checked through the shadow socket's output sink and input feeder,
 * which relies on socketOf returning the same socket the activity used.
 */
package com.cymevan.newbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The test and the activity share this shadowed default adapter, so enabling or discovering on
     * it here is what the activity sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void bluetoothOnAndLocationGranted() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void leave() {
        // Tests that already destroyed the activity must not destroy it a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private void start() {
        // setup() runs the activity through create, start, resume and visible, so its views and
        // receivers exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is a case-insensitive substring search over the view tree; the first match in
        // traversal order is clicked, and get(0) throws if no view has the text.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void found(BluetoothDevice device) {
        // Delivery goes through the main looper, so the broadcast reaches the activity only once
        // idle() runs.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void idle() {
        // Running posted main-thread work first delivers broadcasts and results before the list is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rec = activity.findViewById(R.id.rec);
        // Without this measure and layout pass, the RecyclerView creates no child rows and
        // getChildAt would return null. The 480 by 800 size leaves room for the few rows the tests
        // add.
        rec.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rec.layout(0, 0, 480, 800);
    }

    private void joinClient() throws InterruptedException {
        Thread client = activity.client;
        // The five-second timeout keeps a hung connect from stalling the suite; a thread that is
        // still running then shows up as failed assertions.
        client.join(5000);
        // Results the client thread posts back, such as toasts and panel visibility, apply only
        // after the looper runs.
        idle();
    }

    private BluetoothSocket socketOf(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(MainActivity.uid);
    }

    private BluetoothSocket connect() throws Exception {
        start();
        BluetoothDevice device = device("00:11:22:33:44:55", "TL-7");
        found(device);
        ((RecyclerView) activity.findViewById(R.id.rec)).getChildAt(0).performClick();
        joinClient();
        return socketOf(device);
    }

    private void waitForMessage(String text) throws InterruptedException {
        TextView shown = activity.findViewById(R.id.messaseText);
        // Reading happens on a background thread and reaches the TextView through the main looper,
        // so this polls up to 500 times at 10 ms each, about five seconds.
        for (int i = 0; i < 500 && !text.contentEquals(shown.getText()); i++) {
            Thread.sleep(10);
            idle();
        }
        // This assert runs after a timeout too, giving a clear expected-versus-actual failure.
        assertEquals(text, shown.getText().toString());
    }

    private static byte[] written(BluetoothSocket socket) throws IOException {
        // available() counts only the bytes written so far, so this returns exactly what the
        // activity has sent up to now.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    @Test
    public void start_showsScreenAndAsksForBluetoothAndLocation() {
        // Both overrides come before start() so that the activity asks to enable Bluetooth and to
        // grant location.
        shadowOf(adapter).setEnabled(false);
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();

        assertTrue(activity.findViewById(R.id.rec).isShown());
        assertTrue(activity.findViewById(R.id.device_name).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.low_layout).getVisibility());
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request, started last
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Request code 1 is used for enabling at startup; the Find devices button uses 2.
        assertEquals(1, enable.requestCode);
        ShadowActivity.PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertEquals(111, location.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, location.requestedPermissions);
        assertTrue(shadowOf(application).getRegisteredReceivers().get(0).intentFilter.hasAction(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void findDevice_clearsListAndRestartsDiscovery_orAsksForBluetooth() {
        start();
        found(device("00:11:22:33:44:01", "TL-1"));
        // The panel is forced visible so the test can prove that Find devices hides it again.
        activity.findViewById(R.id.low_layout).setVisibility(View.VISIBLE);

        click("Find devices");
        assertEquals(0, activity.devicelistAdapter.getItemCount());
        assertTrue(adapter.isDiscovering());
        assertEquals(View.GONE, activity.findViewById(R.id.low_layout).getVisibility());

        // With Bluetooth off, Find devices asks to enable it instead of searching.
        shadowOf(adapter).setEnabled(false);
        click("Find devices");
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void foundDevices_listOnlyMatchingNames() {
        start();
        found(device("00:11:22:33:44:01", "TL-7"));
        found(device("00:11:22:33:44:02", "WL_door"));
        found(device("00:11:22:33:44:03", "TRACALAOCK"));
        found(device("00:11:22:33:44:04", "Phone"));
        found(device("00:11:22:33:44:05", "wl_x"));
        found(device("00:11:22:33:44:06", null));

        RecyclerView rec = activity.findViewById(R.id.rec);
        assertEquals(3, rec.getChildCount());
        assertEquals("TL-7", ((TextView) rec.getChildAt(0)).getText().toString());
        assertEquals("WL_door", ((TextView) rec.getChildAt(1)).getText().toString());
        assertEquals("TRACALAOCK", ((TextView) rec.getChildAt(2)).getText().toString());
    }

    @Test
    public void stopDiscovery_cancelsRunningSearch() {
        start();
        adapter.startDiscovery();
        click("Stop");
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void tappingDevice_connectsAndShowsMessagePanel() throws Exception {
        BluetoothSocket socket = connect();

        assertEquals("TL-7", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertTrue(socket.isConnected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.low_layout).getVisibility());
    }

    @Test
    public void failedConnect_keepsPanelHiddenAndToastsError() throws Exception {
        start();
        BluetoothDevice device = device("00:11:22:33:44:55", null);
        BluetoothSocket socket = socketOf(device);
        shadowOf(socket).setConnectException(new IOException("no service"));
        socket.close(); // the shadow throws that exception from connect on a closed socket
        ((TextView) activity.findViewById(R.id.device_name)).setText("old");

        // The device is handed to makeBond directly rather than through a list row, because a null
        // name would keep it out of the list.
        activity.makeBond(device);
        joinClient();

        // Failure clears the stale device name to empty and toasts the exception's own message.
        assertEquals("", ((TextView) activity.findViewById(R.id.device_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.low_layout).getVisibility());
        assertEquals("no service", ShadowToast.getTextOfLatestToast());
    }

    /** Refuses RFCOMM sockets as Android does when Bluetooth was turned off after the search. */
    @Implements(BluetoothDevice.class)
    public static class ShadowDeviceWithBluetoothOff extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // The exception has no message, so the activity must supply its own toast text.
            throw new IOException();
        }
    }

    /**
     * The Config annotation swaps in the shadow above for this test only; other tests keep the
     * normal shadow device.
     */
    @Test
    @Config(shadows = ShadowDeviceWithBluetoothOff.class)
    public void socketNotCreated_toastsErrorInsteadOfCrashing() throws Exception {
        start();
        activity.makeBond(device("00:11:22:33:44:55", "TL-7"));
        joinClient();

        assertEquals(View.GONE, activity.findViewById(R.id.low_layout).getVisibility());
        assertEquals("socket could not be created", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void send_writesTrimmedTextAndClearsField() throws Exception {
        BluetoothSocket socket = connect();
        TextView message = activity.findViewById(R.id.message);
        message.setText("  hello  ");

        click("Send");

        assertEquals("hello", new String(written(socket)));
        assertEquals("", message.getText().toString());
    }

    @Test
    public void send_blankTextOrNoConnection_sendsNothing() throws Exception {
        start();
        TextView message = activity.findViewById(R.id.message);
        message.setText("hello");
        // Called without a connection, send writes nothing and leaves the field untouched.
        activity.send(message);
        assertEquals("hello", message.getText().toString());

        // A second activity replaces the first; leave() only destroys the controller built last.
        activity.finish();
        BluetoothSocket socket = connect();
        message = activity.findViewById(R.id.message);
        message.setText("   ");
        click("Send");
        // Whitespace-only text is neither sent nor cleared.
        assertEquals(0, written(socket).length);
        assertEquals("   ", message.getText().toString());
    }

    @Test
    public void send_57Characters_goesOutRearrangedByGetCode() throws Exception {
        BluetoothSocket socket = connect();
        ((TextView) activity.findViewById(R.id.message)).setText("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTU");

        click("Send");

        // The expected bytes trace the rearrangement of indices 0 to 56. The last five characters,
        // QRSTU (52–56), come first, then efghi (14–18), then 01234 (0–4). Index 5 becomes a
        // comma, followed by 6789abcd (6–13). Index 19, j, becomes a second comma, and k through P
        // (20–51) close the string. The length stays 57.
        assertEquals("QRSTUefghi01234,6789abcd,klmnopqrstuvwxyzABCDEFGHIJKLMNOP", new String(written(socket)));
    }

    @Test
    public void receivedBytes_showInMessageText() throws Exception {
        BluetoothSocket socket = connect();

        // Bytes written to the feeder become input for the activity's read loop on its background
        // thread.
        shadowOf(socket).getInputStreamFeeder().write("hi there".getBytes());

        waitForMessage("hi there");
    }

    @Test
    public void failedRead_showsConnectionLostAndClosesSocket() throws Exception {
        BluetoothSocket socket = connect();
        final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    feeder.write("last".getBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        writer.start();
        // Joining only waits for the write itself; the on-screen result arrives later and is
        // polled by waitForMessage.
        writer.join();

        waitForMessage("connection lost");
        assertFalse(socket.isConnected());
    }

    @Test
    public void destroy_closesConnection() throws Exception {
        BluetoothSocket socket = connect();

        // Destroying must both close the connected socket and unregister the ACTION_FOUND
        // receiver.
        controller.destroy();

        assertFalse(socket.isConnected());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }
}
