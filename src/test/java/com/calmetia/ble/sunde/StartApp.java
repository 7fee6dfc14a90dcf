/*
 * Starts the app the way a launcher would and prints the main screen. It enables the adapter,
 * resolves the package's launch intent to its activity class, and builds that activity with the
 * intent. A vehicle then advertises, and the test prints the application and activity names, how
 * many LE scans heard it, the connection label, the known devices and the enabled pad directions.
 * Nothing is asserted.
 */
package com.calmetia.ble.sunde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.calmetia.ble.sunde.model.DeviceModel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import vehicle.Vehicle;

/** The start (README): the app as a phone runs it, with the vehicle advertising; prints the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The launch intent names the start activity, so the class is not fixed in the test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Counts the LE scans running at launch, the ones that hear the advertisement.
        int scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
        // An address and name absent from history, advertised once.
        new Vehicle("AA:BB:CC:00:00:01", "xinDer_Ctrl_01", 1, true).advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter list = ((ListView) main.findViewById(R.id.lvList)).getAdapter();
        List<String> devices = new ArrayList<>(), enabled = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) devices.add(((DeviceModel) list.getItem(i)).getName());
        String[] names = {"up", "down", "left", "right"};
        int[] pad = {R.id.ltbUp, R.id.ltbDown, R.id.ltbLeft, R.id.ltbRight};
        // Only the four direction buttons are checked, in the order of names.
        for (int i = 0; i < pad.length; i++) if (main.findViewById(pad[i]).isEnabled()) enabled.add(names[i]);
        System.out.println("Started " + app.getClass().getSimpleName() + ", then " + main.getClass().getSimpleName() + " from " + launch);
        System.out.println("Vehicle xinDer_Ctrl_01 advertised to " + scans + " running LE scan(s)");
        System.out.println("Connection:    " + ((TextView) main.findViewById(R.id.tvConnectState)).getText());
        System.out.println("Known devices: " + devices);
        System.out.println("Pad enabled:   " + enabled);
    }
}
