/*
 * Covers start-up and the dashboard under Robolectric: the launcher entry and Application class,
 * location and sunset defaults, and the BLE scan, connect and reconnect cycle with the Rig box. It
 * also covers the Bluetooth-enable prompt, device-name filtering, compass sectors, the clock's 12-
 * and 24-hour modes, and GPS speed and altitude units. Most checks wait with waitFor, since the
 * screen updates from timers, sensors and BLE callbacks.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valdazo.com.neutrinocockpit.Rig.text;
import static valdazo.com.neutrinocockpit.Rig.waitFor;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public Rig rig = new Rig();

    @Test
    public void launcherOpensDashboardWithDefaultsGpsAndSunsetArmed() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        // The Application is SessionController, which registers the single GPS listener checked
        // next.
        assertTrue(app instanceof SessionController);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(DISTIData.isCalculateSunSet());

        // Before any advertisement, the dashboard shows the default names, a -NA- voltage and MPH.
        HomeActivity home = rig.start(HomeActivity.class);
        waitFor(() -> "No Connection".equals(text(home, R.id.connectionStatus)));
        assertEquals("Port 1111", text(home, R.id.circuit1NameTextView));
        assertEquals("Port 6666", text(home, R.id.circuit6NameTextView));
        assertEquals("-NA-", text(home, R.id.voltageTextView));
        assertEquals("MPH", text(home, R.id.speedUnitTextView));
    }

    @Test
    public void startsWithNoEnabledLocationProvider() {
        SessionController app = (SessionController) RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are disabled, then onCreate is run again by hand with the sunset flag
        // cleared; the flag must still end up set.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        DISTIData.setCalculateSunSet(false);
        app.onCreate();
        assertTrue(DISTIData.isCalculateSunSet());
    }

    @Test
    public void linksWithTheBoxAndScansAgainWhenTheLinkDrops() {
        HomeActivity home = rig.start(HomeActivity.class);
        TextView status = home.findViewById(R.id.connectionStatus);
        List<String> shown = new ArrayList<>();
        // Records every status text so the order can be checked: "Connecting" must come right
        // before "Connected".
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        rig.box.advertise();
        waitFor(() -> "Connected".equals(status.getText().toString()));
        assertTrue(rig.box.isConnected());
        assertEquals("Connecting", shown.get(shown.indexOf("Connected") - 1));
        // The box has another service after the control one, which must not take the frames.
        assertEquals(HomeActivity.UUID_NEUTRINO_DISTI_CONTROL, HomeActivity.BleGattCharacteristic.getUuid());

        rig.box.dropLink();
        waitFor(() -> "No Connection".equals(status.getText().toString()));
        // A registered LE scan callback means scanning restarted after the drop.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // A reconnection that fails before discovery is a second disconnect; the app scans again.
        rig.box.failNextConnection = true;
        rig.box.advertise();
        // The failed connection leaves no Gatt and a scan running, and the next advertisement
        // connects.
        waitFor(() -> HomeActivity.BleGatt == null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        rig.box.advertise();
        waitFor(() -> "Connected".equals(status.getText().toString()));
    }

    @Test
    public void bluetoothTurnedOnAtThePromptStartsTheScan() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity home = rig.start(HomeActivity.class);
        // With Bluetooth off, the dashboard asks to enable it through startActivityForResult;
        // delivering RESULT_OK after enabling starts the scan.
        Intent prompt = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(home).receiveResult(prompt, Activity.RESULT_OK, null);
        rig.box.advertise();
        waitFor(() -> "Connected".equals(text(home, R.id.connectionStatus)));
    }

    @Test
    public void anotherNameIsNotConnectedTo() {
        rig.start(HomeActivity.class);
        // Both the short prefix "Neut" and an unrelated name are ignored.
        rig.box.advertise(new byte[]{'N', 'e', 'u', 't'});
        rig.box.advertise(new byte[]{'O', 't', 'h', 'e', 'r', ' ', 'B', 'o', 'x'});
        Rig.idle();
        assertNull(HomeActivity.BleGatt);
        assertFalse(rig.box.isConnected());
    }

    @Test
    public void headingShowsTheLabelOfItsSector() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        HomeActivity home = rig.start(HomeActivity.class);
        // These are heading and label pairs: 230 and 240 give SW, 250 and 260 give W, and 300
        // gives NW, so the SW/W boundary lies between 240 and 250.
        String[][] cases = {{"260", "W"}, {"230", "SW"}, {"300", "NW"}, {"240", "SW"}, {"250", "W"}};
        for (String[] c : cases) {
            // Lying flat, the azimuth is the heading less the 90 that the rotation correction adds.
            double azimuth = Math.toRadians(Integer.parseInt(c[0]) - 90);
            // Gravity along z alone means the device lies flat, and the magnetic vector is then
            // turned in the x-y plane by the azimuth.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                    .setValues(new float[]{(float) (-30 * Math.sin(azimuth)), (float) (30 * Math.cos(azimuth)), -40f}).build());
            waitFor(() -> c[1].equals(text(home, R.id.headingTextView)));
        }
    }

    @Test
    public void clockFollowsTheTwelveOrTwentyFourHourMode() {
        HomeActivity home = rig.start(HomeActivity.class);
        // In 12-hour mode there is an AM or PM label, and the hour runs 1 to 12 without a leading
        // zero.
        waitFor(() -> text(home, R.id.onScreenAMview).matches("AM|PM"));
        assertTrue(text(home, R.id.onScreenClockTextView).matches("(1[0-2]|[1-9]):[0-5][0-9]"));
        DISTIData.setClock24mode(true);
        // 24-hour mode hides the label and shows hours 00 to 23.
        waitFor(() -> home.findViewById(R.id.onScreenAMview).getVisibility() == View.INVISIBLE);
        assertTrue(text(home, R.id.onScreenClockTextView).matches("([01][0-9]|2[0-3]):[0-5][0-9]"));
    }

    @Test
    public void speedAndElevationFromGpsInTheChosenUnits() {
        HomeActivity home = rig.start(HomeActivity.class);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setSpeed(10f);
        fix.setAltitude(100.0);
        shadowOf(lm).simulateLocation(fix);
        // 10 m/s is 22.37 mph, shown to one decimal as 22.4; 100 m is 328.08 ft, shown as 328 FT.
        waitFor(() -> "22.4".equals(text(home, R.id.onScreenSpeedTextView)));
        assertEquals("328 FT", text(home, R.id.altitudeTextView));

        DISTIData.setMilesPerHour(false);
        DISTIData.setElevationMode(true);
        // The listener asks for fixes at least 1 s and 3 m apart.
        fix.setLatitude(1.0);
        fix.setTime(fix.getTime() + 2000);
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L);
        shadowOf(lm).simulateLocation(fix);
        // In metric units, 10 m/s is 36.0 km/h and the altitude shows as 100 M.
        waitFor(() -> "36.0".equals(text(home, R.id.onScreenSpeedTextView)));
        assertEquals("KPH", text(home, R.id.speedUnitTextView));
        assertEquals("100 M", text(home, R.id.altitudeTextView));
        // With no further fix the speed falls back to 0.0 after seven ticks.
        waitFor(() -> "0.0".equals(text(home, R.id.onScreenSpeedTextView)));
    }
}
