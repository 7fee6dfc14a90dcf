/*
 * Drives MainActivity under Robolectric against Vehicle objects that advertise and answer over the
 * shadow Bluetooth adapter. Devices saved with remember() before start() are what the activity
 * lists. Bluetooth work and EnjetManager's link run off the main thread, so tests poll with
 * waitFor or idleFor, which sleep in real time and idle the main looper between checks. Views,
 * dialogs and the scan fragment are driven through clicks, item clicks and touch events, and
 * results are read from views, toasts, HistoryManager and the vehicle's counters. The teardown
 * reads activity, so each test calls start().
 */
package com.calmetia.ble.sunde;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bob.libs.utils.MyBaseActivity;
import com.calmetia.ble.sunde.model.DeviceModel;
import com.calmetia.ble.sunde.utils.EnjetManager;
import com.calmetia.ble.sunde.utils.EnjetManagerCallback;
import com.calmetia.ble.sunde.utils.HistoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import vehicle.Vehicle;

/** MainActivity over Bluetooth, with the stand-in vehicle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ADDRESS is the vehicle most tests connect; OTHER is a second remembered or advertising
     * device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String OTHER = "00:11:22:33:44:66";
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void close() {
        // A test may already have destroyed the activity, so the teardown is skipped then.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup() runs create, start, resume and makes the activity visible, so views and the
        // first queued handler messages exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, idling the main looper each round, and fails after 500 rounds, about
        // five seconds of sleep.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static void idleFor(long ms) throws InterruptedException {
        // Advances the looper clock by ms so delayed posts fire, sleeps 100 ms for other threads,
        // then idles again to run what they posted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(100);
        shadowOf(getMainLooper()).idle();
    }

    private static void remember(String address, String name) {
        DeviceModel model = new DeviceModel();
        model.setAddress(address);
        model.setName(name);
        HistoryManager.saveDeviceInfo(RuntimeEnvironment.getApplication(), model);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.tvConnectState)).getText().toString();
    }

    private boolean[] pad() {
        // Two groups of four, each up, down, left, right, so i % 4 < 2 picks the up/down views.
        int[] ids = {R.id.ltbUp, R.id.ltbDown, R.id.ltbLeft, R.id.ltbRight, R.id.ivUp, R.id.ivDown, R.id.ivLeft, R.id.ivRight};
        boolean[] enabled = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            enabled[i] = activity.findViewById(ids[i]).isEnabled();
        }
        return enabled;
    }

    private void assertPad(boolean upDown, boolean leftRight) {
        boolean[] pad = pad();
        for (int i = 0; i < pad.length; i++) {
            // For example i = 6 (ivLeft): 6 % 4 = 2, so it must equal leftRight.
            assertEquals("pad " + i, i % 4 < 2 ? upDown : leftRight, pad[i]);
        }
    }

    private ListView scanList() {
        // The tag under which the new-device entry shows its scan dialog.
        DialogFragment scan = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("scan_fragment");
        return scan.getDialog().findViewById(android.R.id.list);
    }

    /** Picks the vehicle in the new-device dialog and waits for the link. */
    private Vehicle connectByScan(String name, int mode) throws InterruptedException {
        Vehicle vehicle = new Vehicle(ADDRESS, name, mode, true);
        click(R.id.llNew);
        vehicle.advertise();
        // Only this vehicle advertises, so it is item 0.
        scanList().performItemClick(null, 0, 0);
        // The link is set up on other threads, so the test polls for it.
        waitFor(() -> EnjetManager.getInstance().isConnect());
        return vehicle;
    }

    private String name(int position) {
        ListView list = activity.findViewById(R.id.lvList);
        return ((DeviceModel) list.getAdapter().getItem(position)).getName();
    }

    /** Taps the known device of that name and clicks one of its dialog's items. */
    private void manage(String name, int item) {
        ListView list = activity.findViewById(R.id.lvList);
        int position = 0;
        // The name must be listed; the search runs by position from 0.
        while (!name.equals(name(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        // The latest dialog is the one the tap on the entry opened.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Renames through the dialog, whose field starts with the old name. */
    private void rename(String from, String to) {
        manage(from, R.id.tvRename);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is the edit field, which must start with the old name.
        EditText field = (EditText) shadowOf(edit).getView();
        assertEquals(from, field.getText().toString());
        field.setText(to);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Robolectric never draws, so the drawer's slide is stepped frame by frame. */
    private static void animate(DrawerLayout drawer, BooleanSupplier done) {
        // At most 100 frames of 16 ms, about 1.6 s of looper time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void press(int id, int action) {
        // A single-pointer event at (0,0) with the given action, delivered straight to the view.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void mainScreenListsKnownDevicesWithThePadDisabled() {
        remember(ADDRESS, "Car");
        remember(OTHER, "Boat");
        start();
        assertEquals(app.getString(R.string.connect_state_disconnect), label());
        // Both remembered devices are listed before any scan; Boat, saved second, sits at position
        // 1.
        assertEquals(2, ((ListView) activity.findViewById(R.id.lvList)).getAdapter().getCount());
        assertEquals("Boat", name(1));
        assertPad(false, false);
        // With Bluetooth on, no enable request is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void bluetoothOffAsksTheSystemToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void destroyStopsTheTouchCheck() throws Exception {
        start();
        // mHandler is private, so it is read through reflection.
        Field field = MainActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(activity);
        // The touch check is queued once the activity is set up and must be gone after destroy.
        assertTrue(handler.hasMessages(MainActivity.MSG_TOUCH_CHECK));
        controller.pause().stop().destroy();
        assertFalse(handler.hasMessages(MainActivity.MSG_TOUCH_CHECK));
    }

    @Test
    public void menuOpensTheDrawerAndHomeClosesIt() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.dlMenu);
        click(R.id.ivMenu);
        // The drawer only reports open once its slide has been stepped through.
        animate(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.llHome);
        animate(drawer, () -> !drawer.isDrawerVisible(Gravity.LEFT));
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
    }

    @Test
    public void newDeviceListsOnlyVehiclesAndIsRefusedWhileConnected() throws InterruptedException {
        start();
        click(R.id.llNew);
        // Of three advertisements only one entry may be listed: one has another name, one passes
        // another advertise argument.
        new Vehicle(OTHER, "Phone", 1, true).advertise();
        new Vehicle("00:11:22:33:44:77", "xinDer_Ctrl", 1, true).advertise((byte) 0xAA);
        new Vehicle(ADDRESS, "xinDer_Ctrl", 1, true).advertise();
        ListView list = scanList();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        waitFor(() -> EnjetManager.getInstance().isConnect());
        // While connected, the new-device tap only shows a toast and opens no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.llNew);
        assertEquals(app.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanButtonRescansAfterTheScanAndCancelsDuringIt() {
        start();
        click(R.id.llNew);
        ListView list = scanList();
        TextView button = list.getRootView().findViewById(R.id.action_cancel);
        new Vehicle(ADDRESS, "xinDer_Ctrl", 1, true).advertise();
        // A very long looper span lets the scan end, so the button reads scan again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100000000));
        assertEquals(app.getString(R.string.scanner_action_scan), button.getText().toString());
        // After a scan the button starts a new one with an empty list; during the scan the same
        // button cancels it and removes the fragment.
        button.performClick();
        assertEquals(0, list.getAdapter().getCount());
        new Vehicle(ADDRESS, "xinDer_Ctrl", 1, true).advertise();
        assertEquals(1, list.getAdapter().getCount());
        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("scan_fragment"));
    }

    @Test
    public void connectStoresTheDeviceShowsItsNameAndSendsHeartbeats() throws InterruptedException {
        start();
        Vehicle vehicle = connectByScan("xinDer_Ctrl_7", 1);
        // The stored and shown name is Vehicle Device, not the advertised name.
        assertEquals("Vehicle Device", HistoryManager.getDeviceInfo(app, ADDRESS).getName());
        assertEquals("Vehicle Device", label());
        assertEquals(app.getString(R.string.connect_success), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.lvList);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.vConnectState).getVisibility());
        idleFor(1000);
        // One second of looper time must carry at least three heartbeats.
        assertTrue(vehicle.heartbeats.get() >= 3);
    }

    @Test
    public void vehicleWithoutASystemNameConnectsAndIsStored() throws InterruptedException {
        start();
        Vehicle vehicle = new Vehicle(ADDRESS, "xinDer_Ctrl", 1, true);
        // With no system name the device must still connect and be stored by its address.
        shadowOf(vehicle.device).setName(null);
        click(R.id.llNew);
        vehicle.advertise();
        scanList().performItemClick(null, 0, 0);
        waitFor(() -> EnjetManager.getInstance().isConnect());
        assertEquals(ADDRESS, HistoryManager.getDeviceInfo(app, ADDRESS).getAddress());
    }

    @Test
    public void sendThreadStoppedBeforeItRunsEnds() throws InterruptedException {
        start();
        // An inner class, so it needs EnjetManager's instance; stopped before start, its run must
        // end within the 2 s join.
        EnjetManager.ThreadUnpackSend thread = EnjetManager.getInstance().new ThreadUnpackSend();
        thread.stopSendThread();
        thread.start();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void vehicleWithoutTheServiceGivesTheErrorToast() throws InterruptedException {
        remember(ADDRESS, "Car");
        start();
        // Built with false, this vehicle makes the connect fail with the remote error code shown
        // in the toast.
        new Vehicle(ADDRESS, "Car", 1, false);
        manage("Car", R.id.tvConnect);
        String error = app.getString(R.string.failed_to_connect_remote, "" + EnjetManager.ERROR_CODE_ERROR_REMOTE);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EnjetManager.getInstance().isConnect());
    }

    @Test
    public void modeSetsThePadAndIsRestoredOnTheNextConnection() throws InterruptedException {
        start();
        Vehicle vehicle = connectByScan("xinDer_Ctrl", 1);
        // Mode 1 enables all four directions, mode 0 only up and down, mode 2 none.
        waitFor(() -> pad()[2]);
        assertPad(true, true);
        vehicle.changeMode(0);
        waitFor(() -> !pad()[2]);
        assertPad(true, false);
        vehicle.changeMode(2);
        waitFor(() -> !pad()[0]);
        assertPad(false, false);
        vehicle.send((byte) 0x11, (byte) 0x60);
        vehicle.send((byte) 0x00);
        // After the two raw frames the up button is enabled again.
        waitFor(() -> pad()[0]);
        // Connect on the connected entry disconnects; the second tap reconnects.
        manage("Vehicle Device", R.id.tvConnect);
        assertFalse(EnjetManager.getInstance().isConnect());
        manage("Vehicle Device", R.id.tvConnect);
        waitFor(() -> EnjetManager.getInstance().isConnect());
        assertPad(true, false);
        // On reconnect the pad shows up/down only and the mode was queried just once, so the
        // stored mode is used.
        assertEquals(1, vehicle.modeQueries.get());
    }

    @Test
    public void padSendsDirectionsAndPausesHeartbeatsWhileHeld() throws InterruptedException {
        start();
        Vehicle vehicle = connectByScan("xinDer_Ctrl", 1);
        waitFor(() -> pad()[2]);
        int[] buttons = {R.id.ltbUp, R.id.ltbLeft, R.id.ltbDown, R.id.ltbRight};
        // Order up, left, down, right, matching the direction index the vehicle must report, 0 to
        // 3.
        int[] highlights = {R.mipmap.upback_circle, R.mipmap.leftback_circle, R.mipmap.downback_circle, R.mipmap.rightback_circle};
        View highlight = activity.findViewById(R.id.ivPressBack);
        for (int direction = 0; direction < 4; direction++) {
            final int expected = direction;
            press(buttons[direction], MotionEvent.ACTION_DOWN);
            assertEquals(highlights[direction], shadowOf(highlight.getBackground()).getCreatedFromResId());
            waitFor(() -> vehicle.lastDirection != null && vehicle.lastDirection == expected);
            int beats = vehicle.heartbeats.get();
            idleFor(1000);
            // While a button is held, one second passes without a heartbeat; they resume after
            // release.
            assertEquals(beats, vehicle.heartbeats.get());
            press(buttons[direction], MotionEvent.ACTION_UP);
            waitFor(() -> vehicle.heartbeats.get() > beats);
        }
    }

    @Test
    public void knownDeviceDialogDisconnectsConnectsRenamesAndRemoves() throws InterruptedException {
        remember(OTHER, "Boat");
        start();
        Vehicle boat = new Vehicle(OTHER, "Boat", 1, true);
        connectByScan("xinDer_Ctrl", 1);
        manage("Vehicle Device", R.id.tvConnect);
        assertFalse(EnjetManager.getInstance().isConnect());
        manage("Boat", R.id.tvConnect);
        // Waits for both ends of the link and for the pad to follow Boat's mode.
        waitFor(() -> boat.isConnected() && EnjetManager.getInstance().isConnect(OTHER) && pad()[2]);
        rename("Boat", "Yacht");
        assertEquals("Yacht", HistoryManager.getDeviceInfo(app, OTHER).getName());
        // The key mode of the connection is kept in the stored entry after the rename.
        assertEquals(Integer.valueOf(1), HistoryManager.getDeviceInfo(app, OTHER).getLastKeyModel());
        // Removing the connected entry disconnects it and deletes it from history.
        manage("Yacht", R.id.tvRemove);
        assertFalse(EnjetManager.getInstance().isConnect());
        assertNull(HistoryManager.getDeviceInfo(app, OTHER));
        assertEquals("Vehicle Device", name(0));
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvList)).getAdapter().getCount());
    }

    @Test
    public void renameChangesTheTappedEntryOnly() {
        remember(ADDRESS, "Car");
        remember(OTHER, "Boat");
        start();
        rename("Boat", "Yacht");
        // Only the tapped entry changes; Car at position 0 keeps its name.
        assertEquals("Car", name(0));
        assertEquals("Yacht", name(1));
    }

    @Test
    public void bluetoothOnRestartsAutoConnectAndLinkLossIsShown() throws InterruptedException {
        remember(ADDRESS, "Car");
        start();
        // Opens the scan dialog and cancels it, so no LE scan is left running.
        click(R.id.llNew);
        ((TextView) scanList().getRootView().findViewById(R.id.action_cancel)).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // A STATE_ON broadcast must restart the auto-connect scan.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idle();
        Vehicle stranger = new Vehicle(OTHER, "xinDer_Ctrl", 1, true);
        stranger.advertise();
        // A device absent from history is not connected.
        assertTrue(shadowOf(stranger.device).getBluetoothGatts().isEmpty());
        Vehicle vehicle = new Vehicle(ADDRESS, "Car", 1, true);
        vehicle.advertise();
        // The remembered device is connected on its own and shown by its stored name.
        waitFor(() -> EnjetManager.getInstance().isConnect());
        assertEquals("Car", label());
        // Dropping the link must show the error toast and reset the label.
        vehicle.dropLink();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_disconnect), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.connect_state_disconnect), label());
    }

    @Test
    public void renameOverTheAirSendsTheCommandAndTimesOut() throws InterruptedException {
        start();
        Vehicle vehicle = connectByScan("xinDer_Ctrl", 1);
        boolean[] error = {false};
        EnjetManager.getInstance().registerCallback(new EnjetManagerCallback() {
            @Override
            public void onChangeNameError() {
                error[0] = true;
            }
        });
        EnjetManager.getInstance().sendChangeName("Rover-Explorer");
        // The rename goes to the vehicle as one command carrying the new name.
        waitFor(() -> vehicle.command.equals("Reset,BLE=Rover-Explorer"));
        // The error must not fire within 4.5 s but must have fired by 5 s.
        idleFor(4500);
        assertFalse(error[0]);
        idleFor(500);
        assertTrue(error[0]);
    }

    @Test
    public void progressTimeoutShowsAToastAndClosesTheLink() throws InterruptedException {
        remember(ADDRESS, "Car");
        start();
        manage("Car", R.id.tvConnect);
        // Connecting to a device that never answers runs past the progress timeout.
        idleFor(MyBaseActivity.PROGRESS_TIMEOUT);
        assertEquals(app.getString(R.string.progress_bar_timeout), ShadowToast.getTextOfLatestToast());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The timeout must also close the GATT the connect opened.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        start();
        // The first back only warns; a second within three seconds finishes the activity.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.main_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
