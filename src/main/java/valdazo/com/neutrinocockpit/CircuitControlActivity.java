/*
 * Runs one circuit's control screen. onResume reads the circuit from DISTIData's switch state,
 * fills in the name and slider, and starts a Timer whose task only posts an empty message to
 * timeHandler, so checkConnection and its view updates run on the main thread. The slider listener
 * writes the level into DISTIData and sets levelFlag. Each tick, checkConnection turns the first
 * pending flag into one frame and clears that flag. The pending flags and allReadySentCnt are
 * static DISTIData state shared with the setting screens. onPause cancels the timer, and only
 * onResume builds a new one.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import valdazo.com.neutrinocockpit.SessionController.CommandState;

/**
 * Control screen for one circuit, ckt = the switch state (1 to 6): shows its name and level, sets
 * the level with a SeekBar and opens CircuitEditActivity. While BLE is ready its 333 ms tick writes
 * at most one frame: what the circuit's setting screens left pending, a level moved here, or else a
 * status request.
 */
public class CircuitControlActivity extends Activity {
    /**
     * One-based circuit number; every DISTIData call and command offset uses ckt - 1, so circuit 3
     * reads index 2 and adds 2 to the circuit-1 command.
     */
    int ckt;
    /**
     * Pending-level mark, set by the slider listener and cleared when checkConnection builds the
     * level frame, both on the main thread.
     */
    boolean levelFlag = false;
    Timer updateTimer;
    TimerTask updateTask;
    Handler timeHandler;

    TextView circuitNameTextView;
    SeekBar circuitLevelSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_control);
        circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
        circuitLevelSeekBar = (SeekBar) findViewById(R.id.circuitLevelSeekBar);

        circuitLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a move by hand stores the level and queues its frame.
                if (fromUser) {
                    // Stored as a byte at index ckt - 1; the level frame later sends this same
                    // byte.
                    DISTIData.setSliderValue(ckt - 1, (byte) progress);
                    levelFlag = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Created in onCreate on the main thread, so the no-argument Handler uses that thread's
        // looper and the timer thread never touches views.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                checkConnection();
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer can't schedule again, so it is dropped here and onResume creates a
        // fresh one.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, not once in onCreate, so the screen follows whichever circuit the
        // switch state names when it comes back to the front.
        ckt = DISTIData.getSwitchState();
        setNameAndLevel();
        startTimer();
    }

    private void startTimer() {
        updateTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        // First tick after 333 ms, then every 333 ms on the Timer's own thread until onPause.
        updateTimer.schedule(updateTask, 333L, 333L);
    }

    private void setNameAndLevel() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        circuitLevelSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
    }

    /**
     * Sends, in this order, a new name, breaker limit, off-timer delay, the set points, a level,
     * or a status request. The command byte of circuit ckt is the circuit 1 value plus ckt - 1.
     */
    private void checkConnection() {
        if (DISTIData.isBleReadyFlag()) {
            // After a status request the counter is set to sentCount and counts down once per
            // tick, and no frame goes out until it reaches 0. With sentCount 3, a poll at tick t
            // is followed by silent ticks t+1 and t+2, and tick t+3 writes again. Setting frames
            // leave the counter at 0, so they go out on consecutive ticks.
            if (DISTIData.allReadySentCnt != 0) {
                DISTIData.allReadySentCnt--;
            }
            if (DISTIData.allReadySentCnt == 0) {
                byte[] data;
                if (DISTIData.isCircuitNameFlag()) {
                    byte[] name = SessionController.circuitNameToByteArray(ckt - 1);
                    data = new byte[name.length + 5];
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    // The length byte counts the whole frame: two sync bytes, the length, the
                    // command, the name bytes and EOM, hence name length + 5.
                    data[2] = (byte) data.length;
                    data[3] = (byte) (CommandState.CKT1NAMEUPDATECMD.getVal() + ckt - 1);
                    System.arraycopy(name, 0, data, 4, name.length);
                    data[data.length - 1] = SessionController.EOM;
                    // The flag is cleared as soon as the frame is built, so the next tick moves on
                    // to the next pending item.
                    DISTIData.setCircuitNameFlag(false);
                } else if (DISTIData.isCurrentLimitFlag()) {
                    short limit = DISTIData.getCurrentLimitBCD(ckt - 1);
                    // The BCD limit goes high byte first in a 7-byte frame; 0x0800 becomes 0x08,
                    // 0x00.
                    data = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, (byte) (CommandState.P1CSETCMD.getVal() + ckt - 1), (byte) ((limit >> 8) & 0xff), (byte) (limit & 0xff), SessionController.EOM};
                    DISTIData.setCurrentLimitFlag(false);
                } else if (DISTIData.isDelayTimeFlag()) {
                    data = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, (byte) (CommandState.P1TSETCMD.getVal() + ckt - 1), DISTIData.getDelayValueIndex(ckt - 1), SessionController.EOM};
                    DISTIData.setDelayTimeFlag(false);
                } else if (DISTIData.isTemperatureSetPointFlag()) {
                    // Each circuit's set point word goes high byte first, as the
                    // TEMPCTLSENDREQCMD reply carries it.
                    data = new byte[17];
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = 17;
                    data[3] = CommandState.TEMPCTLSAVEREQCMD.getVal();
                    for (int i = 0; i < 6; i++) {
                        data[4 + 2 * i] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xff);
                        data[5 + 2 * i] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xff);
                    }
                    data[16] = SessionController.EOM;
                    DISTIData.setTemperatureSetPointFlag(false);
                } else if (levelFlag) {
                    // Checked after the setting screens' flags, so a level moved here goes out
                    // only once nothing else is pending.
                    data = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, (byte) (CommandState.P1VSETCMD.getVal() + ckt - 1), DISTIData.getSliderValue(ckt - 1), SessionController.EOM};
                    levelFlag = false;
                } else {
                    // With nothing pending, this polls the status and restarts the countdown,
                    // which spaces polls sentCount ticks apart.
                    data = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, CommandState.STATUSREQCMD.getVal(), SessionController.EOM};
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                }
                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
            }
            // Checked on every ready tick, even while the countdown holds back writes, so a
            // received update redraws the name and slider promptly.
            if (DISTIData.isUpdateReceivedFlag()) {
                DISTIData.setUpdateReceivedFlag(false);
                setNameAndLevel();
            }
        }
    }

    /**
     * Public and taking a View, as a layout onClick handler needs; the intent carries no extras.
     */
    public void goToCircuitEditView(View v) {
        Intent intent = new Intent(this, CircuitEditActivity.class);
        startActivity(intent);
    }
}
