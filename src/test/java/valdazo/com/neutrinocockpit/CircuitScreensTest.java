/*
 * Exercises the circuit screens under Robolectric against the Rig rule's simulated box. Each test
 * starts or opens screens, drives spinners, the slider and buttons, then checks the views,
 * DISTIData, and the frames and values the box recorded. Setting screens only store values and
 * raise flags, so tests go back with rig.back to the status or control screen, whose tick sends
 * them, before waiting on the box. waitFor polls until the timer-driven exchange reaches the
 * expected state.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valdazo.com.neutrinocockpit.Rig.idle;
import static valdazo.com.neutrinocockpit.Rig.text;
import static valdazo.com.neutrinocockpit.Rig.waitFor;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircuitScreensTest {
    @Rule
    public Rig rig = new Rig();

    /**
     * The spinner's listener call is posted, so idle runs the looper until it has fired and
     * DISTIData holds the pick.
     */
    private static void pick(android.app.Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle();
    }

    /** The command bytes of the frames the box received, status polls left out. */
    private static List<Byte> settingCommands(List<byte[]> frames) {
        List<Byte> commands = new ArrayList<>();
        for (byte[] frame : frames) {
            // Byte 3 is the command, after the two sync bytes and the length.
            if (frame[3] != SessionController.CommandState.STATUSREQCMD.getVal()) {
                commands.add(frame[3]);
            }
        }
        return commands;
    }

    private static int color(TextView view) {
        return view.getCurrentTextColor();
    }

    @Test
    public void statusScreenShowsTotalsAndSendsAChangedAlarmAndLimit() {
        // These are BCD limits: 0x2000 shows as 20.00 A and 0x0000 as OFF, and together they add
        // up to 20 + 10 + 12 + 10 + 10 = 62.00 A.
        short[] limits = {0x2000, 0x1000, 0x1200, 0x1000, 0x1000, 0x0000};
        System.arraycopy(limits, 0, rig.box.limits, 0, 6);
        rig.box.amps[1] = 7.5;
        rig.box.amps[5] = 0.25;
        HomeActivity home = rig.connect();
        Rig.click(home, "Status");
        CircuitStatusActivity status = rig.opened(home, CircuitStatusActivity.class);
        int red = status.getResources().getColor(R.color.Red);
        int gold = status.getResources().getColor(R.color.Gold);
        assertEquals("20.00 A", text(status, R.id.circuit1BreakerButton));
        assertEquals("OFF", text(status, R.id.circuit6BreakerButton));
        assertEquals("62.00 A", text(status, R.id.totalBreakerTextView));
        // 62 A is over the 60 A budget, so the total shows red.
        assertEquals(red, color(status.findViewById(R.id.totalBreakerTextView)));
        assertEquals("10.50 V", text(status, R.id.alarmVoltageButton));
        assertEquals("09.50 V", text(status, R.id.shutDownVoltage));
        // Currents come in with status polls, hence the wait: 7.5 + 0.25 = 7.75 A.
        waitFor(() -> "07.75 A".equals(text(status, R.id.totalCurrentTextView)));

        status.findViewById(R.id.alarmVoltageButton).performClick();
        VoltageAlarmSetActivity alarm = rig.opened(status, VoltageAlarmSetActivity.class);
        // Entry 7 of the alarm list, which the box receives as 0x1200 and the button shows as
        // 12.00 V.
        pick(alarm, R.id.alarmSpinner, 7);
        rig.back(status);
        waitFor(() -> rig.box.alarm == 0x1200);
        assertEquals("12.00 V", text(status, R.id.alarmVoltageButton));

        status.findViewById(R.id.circuit3BreakerButton).performClick();
        CircuitBreakerSetActivity breaker = rig.opened(status, CircuitBreakerSetActivity.class);
        pick(breaker, R.id.amperageSpinner, 4);
        rig.back(status);
        // Circuit 3 drops from 12 A to entry 4's 10 A, so the total becomes 62 - 12 + 10 = 60 A,
        // shown gold: exactly 60 does not count as over.
        waitFor(() -> rig.box.limits[2] == 0x1000);
        assertEquals("60.00 A", text(status, R.id.totalBreakerTextView));
        assertEquals(gold, color(status.findViewById(R.id.totalBreakerTextView)));
    }

    @Test
    public void breakerOffOnARunningCircuitFirstSendsLevelZero() {
        // Circuit 1 is running at level 40 before its breaker is turned off.
        rig.box.levels[0] = 40;
        HomeActivity home = rig.connect();
        Rig.click(home, "Status");
        CircuitStatusActivity status = rig.opened(home, CircuitStatusActivity.class);
        status.findViewById(R.id.circuit1BreakerButton).performClick();
        CircuitBreakerSetActivity breaker = rig.opened(status, CircuitBreakerSetActivity.class);
        // Entry 21 sets the limit to 0 (OFF), as the wait below confirms.
        pick(breaker, R.id.amperageSpinner, 21);
        // Cleared after the pick, so only frames sent from the status screen are counted.
        rig.box.received.clear();
        rig.back(status);
        waitFor(() -> rig.box.limits[0] == 0);
        assertEquals(0, rig.box.levels[0]);
        // Level 0 must reach the box before the zero limit does.
        assertEquals(List.of(SessionController.CommandState.P1VSETCMD.getVal(), SessionController.CommandState.P1CSETCMD.getVal()),
                settingCommands(rig.box.received).subList(0, 2));
    }

    @Test
    public void breakerScreenKeepsTheTotalWithinSixtyAmps() {
        // Switch state 2 is circuit index 1, whose limit starts at 0x1000 (10.00 A).
        DISTIData.setSwitchState(2);
        CircuitBreakerSetActivity breaker = rig.start(CircuitBreakerSetActivity.class);
        idle();
        TextView amperage = breaker.findViewById(R.id.circuitAmperageTextView);
        assertEquals("10.00 A", amperage.getText().toString());
        // Entry 0 (20 A) is shown in red with the warning, but the stored limit stays 0x1000, so
        // the total is not pushed past 60 A.
        pick(breaker, R.id.amperageSpinner, 0);
        assertEquals("20.00 A", amperage.getText().toString());
        assertEquals(View.VISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(breaker.getResources().getColor(R.color.Red), color(amperage));
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(1));

        // Entry 22 is 9 A (0x0900), which fits, so it is stored and the warning hides.
        pick(breaker, R.id.amperageSpinner, 22);
        assertEquals(View.INVISIBLE, breaker.findViewById(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x0900, DISTIData.getCurrentLimitBCD(1));
        // Without a link the new limit is kept but not queued for sending.
        assertFalse(DISTIData.isCurrentLimitFlag());
        DISTIData.setBleReadyFlag(true);
        pick(breaker, R.id.amperageSpinner, 23);
        assertTrue(DISTIData.isCurrentLimitFlag());
    }

    @Test
    public void alarmScreenShowsAndSetsTheAlarm() {
        VoltageAlarmSetActivity alarm = rig.start(VoltageAlarmSetActivity.class);
        idle();
        // Stored index 13 shows 10.50 V, and opening the screen must not raise the flag.
        assertEquals(13, ((Spinner) alarm.findViewById(R.id.alarmSpinner)).getSelectedItemPosition());
        assertEquals("10.50 V", text(alarm, R.id.alarmVoltageTextView));
        assertFalse(DISTIData.isAlarmValueFlag());
        pick(alarm, R.id.alarmSpinner, 0);
        assertEquals("13.75 V", text(alarm, R.id.alarmVoltageTextView));
        assertEquals("12.75 V", text(alarm, R.id.shutDownVoltageTextView));
        assertEquals(0x1375, DISTIData.getAlarmValueBCD());
        assertEquals(0, DISTIData.getalarmVoltageIndex());
        assertTrue(DISTIData.isAlarmValueFlag());
    }

    @Test
    public void controlScreenSendsPendingSettingsThenTheLevelInOrder() {
        // Pending settings are queued for circuit index 2 (circuit 3) before its control screen
        // opens, so the first ticks drain them.
        HomeActivity home = rig.connect();
        DISTIData.setCircuitNameSettingString(2, "Lights");
        DISTIData.setCircuitNameFlag(true);
        DISTIData.setCurrentLimitBCD(2, (short) 0x0800);
        DISTIData.setCurrentLimitFlag(true);
        DISTIData.setDelayValueIndex(2, (byte) 5);
        DISTIData.setDelayTimeFlag(true);
        DISTIData.setTemperatureIndexSetPoint(2, (short) 0x091A);
        DISTIData.setTemperatureSetPointFlag(true);
        // A tap on the circuit's row.
        ((View) home.findViewById(R.id.circuit3NameTextView).getParent()).performClick();
        CircuitControlActivity control = rig.opened(home, CircuitControlActivity.class);
        assertEquals("Lights", text(control, R.id.circuitNameTextView));
        // Cleared after opening, so the list holds only this screen's frames.
        rig.box.received.clear();
        SeekBar level = control.findViewById(R.id.circuitLevelSeekBar);
        // A key press moves the slider as a user change, so the listener stores the level and sets
        // levelFlag.
        level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(level.getProgress(), DISTIData.getSliderValue(2));
        // Once nothing is pending the screen polls the status.
        waitFor(() -> rig.box.received.size() > 5 && rig.box.received.get(rig.box.received.size() - 1)[3] == (byte) 0xA1);

        for (byte[] frame : rig.box.received) {
            // Byte 2 of each frame is the frame's full length.
            assertEquals(frame.length, frame[2]);
        }
        // The commands follow checkConnection's chain order: name, limit, delay, set points,
        // level. Each circuit command is offset by 2 (0xB2, 0xCA, 0xBA, 0xC2), while the set-point
        // save 0xA8 is not.
        assertEquals(List.of((byte) 0xB2, (byte) 0xCA, (byte) 0xBA, (byte) 0xA8, (byte) 0xC2), settingCommands(rig.box.received));
        assertEquals("Lights", rig.box.name(2));
        assertEquals(0x0800, rig.box.limits[2]);
        assertEquals(5, rig.box.delays[2]);
        assertEquals(0x091A, rig.box.setPoints[2]);
        assertEquals(level.getProgress(), rig.box.levels[2]);
        // The level frame comes just before the final poll: sync bytes 0xBD 0xDB, length 6,
        // P1VSETCMD + 2, the level, then EOM 0xFE.
        assertArrayEquals(new byte[]{(byte) 0xBD, (byte) 0xDB, 6, (byte) 0xC2, (byte) level.getProgress(), (byte) 0xFE},
                rig.box.received.get(rig.box.received.size() - 2));
    }

    @Test
    public void editScreenRenamesAndDimsTimerAndAutoWhenTheBreakerIsOff() {
        // Switch state 4 is index 3, whose name starts as "Port 4444", with breaker 10.00 A and
        // timer "No Delay".
        DISTIData.setSwitchState(4);
        CircuitControlActivity control = rig.start(CircuitControlActivity.class);
        control.findViewById(R.id.circuitEditButton).performClick();
        CircuitEditActivity edit = rig.opened(control, CircuitEditActivity.class);
        assertEquals("10.00 A", text(edit, R.id.circuitBreakerSettingButton));
        assertEquals("No Delay", text(edit, R.id.OffTimerSettingButton));
        assertEquals("OFF", text(edit, R.id.autoCircuitButton));

        EditText name = edit.findViewById(R.id.circuitNameEditText);
        // A 17-character name is refused: it is shown red and not stored, and the flag stays
        // clear.
        name.setText("Seventeen letters");
        assertEquals(edit.getResources().getColor(R.color.Red), color(name));
        assertEquals("Port 4444", DISTIData.getCircuitNameSettingString(3));
        assertFalse(DISTIData.isCircuitNameFlag());
        name.setText("Winch");
        assertEquals(edit.getResources().getColor(R.color.Gold), color(name));
        assertEquals("Winch", DISTIData.getCircuitNameSettingString(3));
        assertTrue(DISTIData.isCircuitNameFlag());
        // Recreated, as on rotation, the screen restores the typed name for the same circuit.
        edit = rig.recreate(edit);
        assertEquals("Winch", DISTIData.getCircuitNameSettingString(3));

        edit.findViewById(R.id.circuitBreakerSettingButton).performClick();
        CircuitBreakerSetActivity breaker = rig.opened(edit, CircuitBreakerSetActivity.class);
        idle();
        // Entry 27 turns the breaker OFF; back on the edit screen, the timer and auto rows dim to
        // half alpha and stop taking clicks.
        pick(breaker, R.id.amperageSpinner, 27);
        rig.back(edit);
        assertEquals("OFF", text(edit, R.id.circuitBreakerSettingButton));
        assertEquals(0.5f, edit.findViewById(R.id.offTimer).getAlpha(), 0.01);
        assertEquals(0.5f, edit.findViewById(R.id.autoCircuit).getAlpha(), 0.01);
        assertFalse(edit.findViewById(R.id.OffTimerSettingButton).isClickable());
        assertFalse(edit.findViewById(R.id.autoCircuitButton).isClickable());
    }

    @Test
    public void timerEntry26ShowsTheShutdownVoltage() {
        DISTIData.setSwitchState(1);
        // Delay entry 26 is shown as the shutdown voltage rather than as a delay.
        DISTIData.setDelayValueIndex(0, (byte) 26);
        CircuitEditActivity edit = rig.start(CircuitEditActivity.class);
        assertEquals("09.50 V", text(edit, R.id.OffTimerSettingButton));
        edit.findViewById(R.id.OffTimerSettingButton).performClick();
        CircuitTimerDelaySetActivity timer = rig.opened(edit, CircuitTimerDelaySetActivity.class);
        idle();
        assertEquals("09.50 V", text(timer, R.id.circuitDelayTextView));
        // Entry 3 is shown as "Delay 3", stored at index 0 and flagged.
        pick(timer, R.id.delaySpinner, 3);
        assertEquals("Delay 3", text(timer, R.id.circuitDelayTextView));
        assertEquals(3, DISTIData.getDelayValueIndex(0));
        assertTrue(DISTIData.isDelayTimeFlag());
    }

    @Test
    public void autoSetPointFollowsThePwmAndPolarityRules() {
        DISTIData.setSwitchState(1);
        DISTIData.setCircuitPWMFlag(0, true);
        CircuitEditActivity edit = rig.start(CircuitEditActivity.class);
        edit.findViewById(R.id.autoCircuitButton).performClick();
        AutoSetActivity auto = rig.opened(edit, AutoSetActivity.class);
        idle();
        // A switched circuit always takes PWM entry 19, whatever is picked.
        pick(auto, R.id.autoSpinner, 26);
        assertEquals("100%", text(auto, R.id.PWMsettingTextView));
        assertEquals(0x131A, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(100, DISTIData.getTemperaturePwmSetPoint(0));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        // A PWM pick is ignored for a switched circuit, so the word stays 0x131A.
        pick(auto, R.id.pwmSpinner, 3);
        assertEquals(0x131A, DISTIData.getTemperatureIndexSetPoint(0));
        // Unchecked polarity sets bit 6: the circuit turns off below the temperature.
        ((Switch) auto.findViewById(R.id.circuitActivityPolarity)).setChecked(false);
        // 0x131A with bit 6 set gives 0x135A.
        assertEquals(0x135A, DISTIData.getTemperatureIndexSetPoint(0));
        assertTrue(text(auto, R.id.circuitActivity).contains("OFF"));
        // Entry 0 (OFF) forces PWM 0.
        pick(auto, R.id.autoSpinner, 0);
        assertEquals("0%", text(auto, R.id.PWMsettingTextView));
        // Entry 0 clears PWM and temperature but keeps the polarity bit, leaving 0x0040.
        assertEquals(0x0040, DISTIData.getTemperatureIndexSetPoint(0));

        // A dimmed circuit with PWM 0 is raised to entry 1 when a temperature is picked.
        rig.back(auto);
        DISTIData.setSwitchState(2);
        AutoSetActivity second = rig.start(AutoSetActivity.class);
        idle();
        pick(second, R.id.autoSpinner, 5);
        assertEquals("10%", text(second, R.id.PWMsettingTextView));
        // Circuit index 1 is not switched, so it gets PWM entry 1 (10%) with temperature 5:
        // 0x0105.
        assertEquals(0x0105, DISTIData.getTemperatureIndexSetPoint(1));
        // A PWM picked on its spinner stays when another temperature is picked.
        pick(second, R.id.pwmSpinner, 7);
        pick(second, R.id.autoSpinner, 6);
        // PWM 7 survives the next temperature pick, giving 0x0706.
        assertEquals(0x0706, DISTIData.getTemperatureIndexSetPoint(1));
    }
}
