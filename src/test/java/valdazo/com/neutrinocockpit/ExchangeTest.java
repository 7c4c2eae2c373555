/*
 * Checks the frame exchange between SessionController and the Rig box. The handshake after
 * connecting fills DISTIData and the dashboard from the box's stored values. Status polls carry
 * live readings to the dashboard and status screen, and set points switch circuits on the box.
 * processInputData drops frames shorter than their command needs.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdazo.com.neutrinocockpit.Rig.text;
import static valdazo.com.neutrinocockpit.Rig.waitFor;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    @Rule
    public Rig rig = new Rig();

    @Test
    public void handshakeBringsNamesVersionAndSetPoints() {
        rig.box.setName(0, "Pump");
        rig.box.levels[1] = 45;
        rig.box.limits[2] = 0x1550;
        rig.box.delays[3] = 7;
        // This value is checked below through circuit 0's memory flag, the 24-hour clock and
        // Celsius.
        rig.box.memFlags = (byte) 0xC1;
        rig.box.alarm = 0x1200;
        rig.box.version = new byte[]{'2', '.', '1', '0'};
        rig.box.setPoints[4] = 0x0A5A;
        HomeActivity home = rig.connect();

        assertEquals("Pump", text(home, R.id.circuit1NameTextView).trim());
        assertEquals(45, ((ProgressBar) home.findViewById(R.id.circuit2ProgressBar)).getProgress());
        assertEquals(0x1550, DISTIData.getCurrentLimitBCD(2));
        assertEquals(7, DISTIData.getDelayValueIndex(3));
        assertTrue(DISTIData.isCircuitMemoryFlag(0));
        assertTrue(DISTIData.isClock24mode());
        assertFalse(DISTIData.istempFahrenheit());
        assertEquals("12.00 V", DISTIData.getAlarmVoltageString());
        assertEquals(0x0A5A, DISTIData.getTemperatureIndexSetPoint(4));
        // High byte 0x0A is PWM entry 10, which reads as 55%.
        assertEquals(55, DISTIData.getTemperaturePwmSetPoint(4));

        Rig.click(home, "Settings");
        EnvironmentalSettingsActivity settings = rig.opened(home, EnvironmentalSettingsActivity.class);
        // The four version bytes are shown after "DISTI ".
        assertEquals("DISTI 2.10", text(settings, R.id.Version_DISTI));
    }

    @Test
    public void readingsReachTheDashboardAndTheStatusScreen() {
        rig.box.volts = 13.1;
        rig.box.celsius = 30;
        rig.box.amps[0] = 4.5;
        rig.box.amps[3] = 12.25;
        // Circuit 2 in steady fault, circuit 6 blinking, the voltage in steady fault.
        rig.box.faults = 0x1804;
        HomeActivity home = rig.connect();
        waitFor(() -> "13.10V".equals(text(home, R.id.voltageTextView)));
        // 30 C is 30 × 9/5 + 32 = 86.0 F, kept as BCD 0x0860.
        assertEquals("86.0 F", text(home, R.id.temperatureTextView).trim());
        assertEquals(0x0860, DISTIData.temperatureBCD);
        int red = home.getResources().getColor(R.color.Red);
        int gold = home.getResources().getColor(R.color.Gold);
        assertEquals(red, ((TextView) home.findViewById(R.id.circuit2NameTextView)).getCurrentTextColor());
        assertEquals(gold, ((TextView) home.findViewById(R.id.circuit1NameTextView)).getCurrentTextColor());
        assertEquals(red, ((TextView) home.findViewById(R.id.voltageTextView)).getCurrentTextColor());
        View circuit6 = home.findViewById(R.id.circuit6NameTextView);
        // Blinking means the name goes invisible and comes back, while circuit 2's steady fault
        // only turns it red.
        waitFor(() -> circuit6.getVisibility() == View.INVISIBLE);
        waitFor(() -> circuit6.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.circuit2NameTextView).getVisibility());

        Rig.click(home, "Status");
        CircuitStatusActivity status = rig.opened(home, CircuitStatusActivity.class);
        // The total is the sum of circuit currents: 4.5 + 12.25 = 16.75 A.
        waitFor(() -> "16.75 A".equals(text(status, R.id.totalCurrentTextView)));
        assertEquals("04.50 A", text(status, R.id.circuit1AmperageTextView).trim());
        assertEquals("12.25 A", text(status, R.id.circuit4AmperageTextView).trim());
        assertEquals(red, ((TextView) status.findViewById(R.id.circuit2NameTextView)).getCurrentTextColor());
    }

    @Test
    public void setPointSwitchesCircuitsByTemperatureAndPolarity() {
        // 20 C is 68 F, which is below 77.0 F but above 59.0 F.
        rig.box.celsius = 20;
        // Circuit 1 at level 0 with "on below 77.0 F" at PWM entry 9 (50 %) goes on.
        rig.box.setPoints[0] = 0x091A;
        // Circuit 2 running with the reversed polarity goes off below the same temperature.
        rig.box.setPoints[1] = 0x095A;
        rig.box.levels[1] = 30;
        // Circuit 3 at level 0, "on below 59.0 F", stays off at 68 F.
        rig.box.setPoints[2] = 0x0910;
        HomeActivity home = rig.connect();
        // The levels change with no slider move: circuit 1 goes to 50 and circuit 2 to 0.
        waitFor(() -> rig.box.levels[0] == 50 && rig.box.levels[1] == 0);
        assertEquals(0, rig.box.levels[2]);
        // The dashboard bar then shows the new level.
        waitFor(() -> ((ProgressBar) home.findViewById(R.id.circuit1ProgressBar)).getProgress() == 50);
    }

    @Test
    public void framesShorterThanTheirCommandNeedsAreIgnored() {
        // Frames of 70 and 127 zero-filled bytes with only sync and command set; copyOf keeps the
        // first 70 bytes and pads the rest with zeros.
        byte[] status = new byte[70];
        status[0] = (byte) 0xBD;
        status[1] = (byte) 0xDB;
        status[3] = SessionController.CommandState.STATUSREQCMD.getVal();
        SessionController.processInputData(status);
        byte[] names = java.util.Arrays.copyOf(status, 127);
        names[3] = SessionController.CommandState.CKTNAMESREQCMD.getVal();
        SessionController.processInputData(names);
        // Nothing changed: voltage, name and update flag keep their defaults.
        assertEquals("-NA-", DISTIData.getVoltageValueString());
        assertEquals("Port 1111", DISTIData.getCircuitNameSettingString(0));
        assertFalse(DISTIData.isUpdateReceivedFlag());
    }
}
