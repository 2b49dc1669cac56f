/*
 * Robolectric tests that send battery and connectivity broadcasts to the application after a
 * GPMAgent is set up, then check what the agent passed on through NativeRecord, which records each
 * native call by name as an array of string arguments. setUp clears the record before initContext,
 * so each test sees only its own calls. send runs the main looper after every broadcast, so the
 * receivers have finished before anything is asserted. Battery posts are filtered to type "1", the
 * ones a broadcast produces.
 */
package com.valneria.gpm.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valneria.gpm.NativeRecord;
import com.valneria.gpm.portal.GPMAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverMgrTest {
    private Activity mActivity;
    private Application mApp;
    private GPMAgent mAgent;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mApp = mActivity.getApplication();
        // Cleared before initContext so that calls left over from an earlier test in the same JVM
        // do not count here.
        NativeRecord.reset();
        mAgent = new GPMAgent();
        // 0 means the agent started; the broadcasts below only have an effect through what
        // initContext sets up.
        assertEquals(0, mAgent.initContext(mActivity, "1001", "unity", false, 2));
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper, and idle drains that queue so the
        // receivers have run before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent battery(int status, int plugged) {
        // Health 2, level 42, scale 100, voltage 4123 and temperature 315 are fixed; only status
        // and plugged vary between tests.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, 2).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
    }

    /** postBatteryInfo calls of type 1, the broadcast's. */
    private static List<String[]> broadcastPosts() {
        List<String[]> posts = new ArrayList<>();
        for (String[] a : NativeRecord.calls("postBatteryInfo")) {
            // The first argument of a postBatteryInfo call is its type, so other kinds of battery
            // posts are dropped.
            if (a[0].equals("1")) {
                posts.add(a);
            }
        }
        return posts;
    }

    @Test
    public void batteryBroadcastsAreKeptAndPostedWhileASceneIsOpen() {
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        // With no scene open, a broadcast is not posted, but the agent still answers getApmInfo
        // from the broadcast it kept.
        assertEquals(0, broadcastPosts().size());
        assertEquals(4, mAgent.getApmInfo(3, true));

        // Opening scene "A" is what lets the next broadcast reach postBatteryInfo.
        mAgent.markLevelLoad("A");
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        // Traced: type 1, status CHARGING (2), health 2, level 42, scale 100, plugged AC (1),
        // voltage 4123, temperature 315, in that order.
        assertArrayEquals(new String[]{"1", "2", "2", "42", "100", "1", "4123", "315"}, broadcastPosts().get(0));
    }

    @Test
    public void batteryStatusComesFromTheStatusNotThePlug() {
        send(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // DISCHARGING with no plug gives 0, and CHARGING on USB gives 1, so the value follows the
        // status extra rather than the plug extra.
        assertEquals(0, mAgent.getApmInfo(4, true));
        send(battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(1, mAgent.getApmInfo(4, true));
    }

    @Test
    public void connectivityBroadcastsPostTheNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is posted as state "4".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertArrayEquals(new String[]{"4"}, NativeRecord.calls("postNetworkState").get(0));
    }

    @Test
    public void networkStateByGeneration() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile subtypes EDGE, HSPA, LTE and NR are expected to map to states 1, 2, 3 and 5 in
        // that order.
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        for (int subtype : subtypes) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED));
            send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // With no active network at all, the state posted is "0".
        shadowOf(cm).setActiveNetworkInfo(null);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<String> states = new ArrayList<>();
        for (String[] a : NativeRecord.calls("postNetworkState")) {
            states.add(a[0]);
        }
        assertEquals(Arrays.asList("1", "2", "3", "5", "0"), states);
    }
}
