/*
 * The start: Robolectric stands in as the host. It does the host's part only: the launcher
 * activity with SessionController as the Application and, through Rig, the adapter on with BLE,
 * the permissions granted and the stand-in box; then the box advertising and a compass reading,
 * the app's own 333 ms ticks for some seconds of real time with one GPS fix near the end; it prints
 * what the dashboard shows.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package valdazo.com.neutrinocockpit;

import static org.robolectric.Shadows.shadowOf;
import static valdazo.com.neutrinocockpit.Rig.text;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static final int SECONDS = Integer.getInteger("seconds", 8);

    @Rule
    public Rig rig = new Rig();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);

        DistiBox box = rig.box;
        box.amps[0] = 4.5;
        box.amps[2] = 12.25;
        box.levels[1] = 60;
        HomeActivity activity = rig.start(HomeActivity.class);
        box.advertise();
        run(sensors, gravity, magnetic, SECONDS * 1000L - 1000L);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0);
        fix.setLongitude(-105.0);
        fix.setAltitude(1600.0);
        fix.setSpeed(20.0f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        run(sensors, gravity, magnetic, 1000L);

        int[] names = {R.id.circuit1NameTextView, R.id.circuit2NameTextView, R.id.circuit3NameTextView,
                R.id.circuit4NameTextView, R.id.circuit5NameTextView, R.id.circuit6NameTextView};
        int[] bars = {R.id.circuit1ProgressBar, R.id.circuit2ProgressBar, R.id.circuit3ProgressBar,
                R.id.circuit4ProgressBar, R.id.circuit5ProgressBar, R.id.circuit6ProgressBar};
        System.out.println("Dashboard after " + SECONDS + " s:");
        System.out.println("  connection:  " + text(activity, R.id.connectionStatus));
        for (int i = 0; i < 6; i++) {
            System.out.println("  circuit " + (i + 1) + ":   " + text(activity, names[i]).trim() + ", level "
                    + ((ProgressBar) activity.findViewById(bars[i])).getProgress() + "%");
        }
        System.out.println("  voltage:     " + text(activity, R.id.voltageTextView));
        System.out.println("  temperature: " + text(activity, R.id.temperatureTextView).trim());
        System.out.println("  speed:       " + text(activity, R.id.onScreenSpeedTextView) + " " + text(activity, R.id.speedUnitTextView));
        System.out.println("  elevation:   " + text(activity, R.id.altitudeTextView));
        System.out.println("  heading:     " + text(activity, R.id.headingTextView));
        System.out.println("  clock:       " + text(activity, R.id.onScreenClockTextView) + ":" + text(activity, R.id.onScreenSECview)
                + " " + text(activity, R.id.onScreenAMview));
    }

    /** Lets the app's ticks run for the given time, with the compass of a phone lying flat. */
    private static void run(SensorManager sensors, Sensor gravity, Sensor magnetic, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[]{-20f, 0f, -40f}).build());
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
