/*
 * Robolectric tests of the settings screen, each with a fresh Rig. The first checks that the unit
 * switches change the DISTIData flags and, after going back to the dashboard, the flag bytes
 * DistiBox holds. The second checks calculateSunrise against almanac times for Denver. The third
 * sends a GPS fix at 0,0 and checks the sun and date fields on the settings screen.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valdazo.com.neutrinocockpit.Rig.text;
import static valdazo.com.neutrinocockpit.Rig.waitFor;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public Rig rig = new Rig();

    @Test
    public void unitSwitchesReachTheBoxFlagBytes() {
        // Set before connect, so the names reply carries this value at payload offset 121.
        rig.box.pwmFlags = (byte) 0x80;
        HomeActivity home = rig.connect();
        Rig.click(home, "Settings");
        EnvironmentalSettingsActivity settings = rig.opened(home, EnvironmentalSettingsActivity.class);
        // The DISTI version comes from the box's version bytes in its version reply.
        assertEquals("APP 1.05", text(settings, R.id.Version_APP));
        assertEquals("DISTI 1.02", text(settings, R.id.Version_DISTI));
        ((Switch) settings.findViewById(R.id.tempUnitSettingSwitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.clockTypeSettingSwitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.heightUnitSettingSwitch)).setChecked(true);
        ((Switch) settings.findViewById(R.id.speedUnitSettingSwitch)).setChecked(true);
        // With every switch checked, Fahrenheit and miles per hour are off, and 24-hour clock and
        // elevation are on.
        assertFalse(DISTIData.istempFahrenheit());
        assertTrue(DISTIData.isClock24mode());
        assertTrue(DISTIData.isElevationMode());
        assertFalse(DISTIData.isMilesPerHour());
        // These update flags are raised here, but the box only receives the frames after the
        // dashboard resumes.
        assertTrue(DISTIData.isCktMemoryUpdateFlag());
        assertTrue(DISTIData.isCktPWMUpdateFlag());

        rig.back(home);
        // The box copies frame[4] of each flag command, e.g. 0xC0. That value has 0x80 set, so
        // status() reports Celsius, which the next line checks.
        waitFor(() -> rig.box.memFlags == (byte) 0xC0 && rig.box.pwmFlags == 0x40);
        waitFor(() -> text(home, R.id.temperatureTextView).trim().endsWith("C"));
        assertEquals("KPH", text(home, R.id.speedUnitTextView));
    }

    @Test
    public void sunriseAndSunsetMatchTheAlmanac() {
        // The application object is the app's SessionController.
        SessionController session = (SessionController) RuntimeEnvironment.getApplication();
        // Denver (39.74 N, 104.99 W) on 21 June 2024, MDT: sunrise 5:32, sunset 20:31.
        double rise = session.calculateSunrise(2024, 6, 21, 39.74, -104.99, -7, 1, false);
        // The last argument picks sunset instead of sunrise.
        double set = session.calculateSunrise(2024, 6, 21, 39.74, -104.99, -7, 1, true);
        // The listener brings the result into 0 to 24 h, as here.
        assertEquals(5 + 32 / 60.0, (rise + 24) % 24, 3 / 60.0);
        assertEquals(20 + 31 / 60.0, (set + 24) % 24, 3 / 60.0);
    }

    @Test
    public void gpsFixShowsSunriseSunsetAndDateOnTheSettingsScreen() {
        HomeActivity home = rig.start(HomeActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.0);
        fix.setLongitude(0.0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Runs the tasks the location update posted before the screen is opened.
        Rig.idle();
        Rig.click(home, "Settings");
        EnvironmentalSettingsActivity settings = rig.opened(home, EnvironmentalSettingsActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sunViewLayout).getVisibility());
        // On the equator the sun rises near 6 and sets near 18 local mean time all year.
        assertTrue(text(settings, R.id.sunriseTV).matches("Sunrise (5:[3-5][0-9]|6:[0-2][0-9]) AM"));
        assertTrue(text(settings, R.id.sunsetTV).matches("Sunset (5:[3-5][0-9]|6:[0-2][0-9]) PM"));
        Calendar today = Calendar.getInstance();
        // MONTH is zero-based, hence +1, and nothing is zero-padded: 5 June 2024 gives "6/5/2024".
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE) + "/" + today.get(Calendar.YEAR),
                text(settings, R.id.dateTV));
    }
}
