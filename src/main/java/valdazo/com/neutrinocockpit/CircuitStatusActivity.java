/*
 * Shows live readings for six output circuits and runs a periodic Bluetooth LE command loop for
 * them, keeping its state in static DISTIData fields that other screens share. onResume starts a
 * Timer that every 333 ms posts an empty message to a Handler, and each message runs
 * updateCurrent, updateTickCount and checkConnection on the main thread where onCreate built the
 * Handler; onPause cancels that Timer. checkConnection sends at most one command per tick, in
 * priority order: alarm value, current limit, circuit-name request, then either an automatic
 * on/off command or a status request. checkAutoCircuit compares the reported temperature against
 * per-circuit thresholds and sets the autoON and autoOFF bit masks that later ticks turn into
 * commands, while checkFaults colors and blinks circuit names from the fault word.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import valdazo.com.neutrinocockpit.SessionController.CommandState;

public class CircuitStatusActivity extends Activity {
    private final static String TAG = "Neutrino";
    /**
     * Circuit selector copied from DISTIData.getSwitchState() in each onResume. checkConnection
     * treats 1 to 6 as circuits one to six and sends nothing for other values, so a change to the
     * switch state takes effect only after the next resume.
     */
    int ckt;
    /**
     * Fires the periodic tick and is null while paused. A cancelled Timer cannot take new tasks,
     * so onPause drops it and startTimer builds a new one on each resume.
     */
    Timer updateTimer;
    TimerTask updateTask;
    /**
     * Built in onCreate on the main thread, so handleMessage runs there and may touch views. The
     * message content is ignored: every message is one tick.
     */
    Handler timeHandler;

    /**
     * Each group of six views is numbered circuit 1 to 6, matching DISTIData slots 0 to 5.
     */
    TextView circuit1NameTextView, circuit2NameTextView, circuit3NameTextView, circuit4NameTextView,
            circuit5NameTextView, circuit6NameTextView;
    TextView circuit1CurrentTV, circuit2CurrentTV, circuit3CurrentTV, circuit4CurrentTV,
            circuit5CurrentTV, circuit6CurrentTV;
    ProgressBar circuit1ProgressBar, circuit2ProgressBar, circuit3ProgressBar, circuit4ProgressBar,
            circuit5ProgressBar, circuit6ProgressBar;
    Button circuit1BreakerButton, circuit2BreakerButton, circuit3BreakerButton, circuit4BreakerButton,
            circuit5BreakerButton, circuit6BreakerButton;
    TextView shutDownVoltageTextView, totalBreakerTextView, totalCurrentTextView;
    Button alarmVoltageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_status);

        circuit1NameTextView = (TextView) findViewById(R.id.circuit1NameTextView);
        circuit2NameTextView = (TextView) findViewById(R.id.circuit2NameTextView);
        circuit3NameTextView = (TextView) findViewById(R.id.circuit3NameTextView);
        circuit4NameTextView = (TextView) findViewById(R.id.circuit4NameTextView);
        circuit5NameTextView = (TextView) findViewById(R.id.circuit5NameTextView);
        circuit6NameTextView = (TextView) findViewById(R.id.circuit6NameTextView);

        circuit1CurrentTV = (TextView) findViewById(R.id.circuit1AmperageTextView);
        circuit2CurrentTV = (TextView) findViewById(R.id.circuit2AmperageTextView);
        circuit3CurrentTV = (TextView) findViewById(R.id.circuit3AmperageTextView);
        circuit4CurrentTV = (TextView) findViewById(R.id.circuit4AmperageTextView);
        circuit5CurrentTV = (TextView) findViewById(R.id.circuit5AmperageTextView);
        circuit6CurrentTV = (TextView) findViewById(R.id.circuit6AmperageTextView);

        circuit1ProgressBar = (ProgressBar) findViewById(R.id.circuit1ProgressBar);
        circuit2ProgressBar = (ProgressBar) findViewById(R.id.circuit2ProgressBar);
        circuit3ProgressBar = (ProgressBar) findViewById(R.id.circuit3ProgressBar);
        circuit4ProgressBar = (ProgressBar) findViewById(R.id.circuit4ProgressBar);
        circuit5ProgressBar = (ProgressBar) findViewById(R.id.circuit5ProgressBar);
        circuit6ProgressBar = (ProgressBar) findViewById(R.id.circuit6ProgressBar);

        circuit1BreakerButton = (Button) findViewById(R.id.circuit1BreakerButton);
        circuit2BreakerButton = (Button) findViewById(R.id.circuit2BreakerButton);
        circuit3BreakerButton = (Button) findViewById(R.id.circuit3BreakerButton);
        circuit4BreakerButton = (Button) findViewById(R.id.circuit4BreakerButton);
        circuit5BreakerButton = (Button) findViewById(R.id.circuit5BreakerButton);
        circuit6BreakerButton = (Button) findViewById(R.id.circuit6BreakerButton);

        shutDownVoltageTextView = (TextView) findViewById(R.id.shutDownVoltage);
        totalBreakerTextView = (TextView) findViewById(R.id.totalBreakerTextView);
        totalCurrentTextView = (TextView) findViewById(R.id.totalCurrentTextView);
        alarmVoltageButton = (Button) findViewById(R.id.alarmVoltageButton);

        // Each tick first refreshes currents and stores each circuit's BCD current in DISTIData,
        // then advances the shared tick counter, then runs the BLE and display logic.
        timeHandler = new Handler(){
            @Override
            public void handleMessage(Message m){
                updateCurrent();
                updateTickCount();
                checkConnection();
            }
        };

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers a pause with no running timer. cancel stops future runs, purge
        // drops the cancelled task from the queue, and clearing the reference makes the next
        // onResume start a fresh Timer.
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Read before the timer starts, so every tick after this resume uses the circuit chosen
        // through goToBreakerSet.
        ckt = DISTIData.getSwitchState();
        // The keep-screen-on flag is dropped on each resume, and checkConnection sets it again on
        // the first tick that finds the BLE link ready.
        if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The first tick comes 333 ms after this call, and tick handling runs on this same main
        // thread, so the refreshes below finish before any tick is handled.
        startTimer();
        populateBreakerButtons();
        setNamesAndProgress();
        // Paints fault colors once right away instead of waiting for a tick with the link ready.
        checkFaults();

    }

    private void startTimer()  {
        // The task runs on the Timer's own thread and only posts a message, which keeps every view
        // update on the Handler's thread.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        // First run after 333 ms, then about three per second. schedule uses fixed delay, so a
        // late run pushes later runs back instead of bunching them; updateTickCount relies on this
        // rate to count toward an hour.
        updateTimer.schedule(updateTask,333L, 333L);
    }

    /**
     * Copies each circuit's name and slider value from DISTIData slots 0 to 5 into the matching
     * row and shows the shutdown voltage. Called on resume and whenever checkConnection sees
     * updateReceivedFlag.
     */
    private void setNamesAndProgress(){
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));

        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());


    }

    /**
     * Sets each breaker button from its circuit's current-limit BCD and shows the sum of the six
     * breaker ratings in amps. Each rating comes from turning the BCD into a table index with
     * CircuitBreakerSetActivity.getBreakerValBCDindex and reading DISTIData.getBreakerVal at that
     * index. Runs only from onResume, so new limits appear after returning to this screen.
     */
    private void populateBreakerButtons(){

        double totalBreaker;
                totalBreaker = DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(0)))
                        +
                        DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(1)))
                        +
                        DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(2)))
                        +
                        DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(3)))
                        +
                        DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(4)))
                        +
                        DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(5)));

                // Index i picks both the button and the DISTIData slot, so each of the six buttons
                // is written once.
                for(int i =0; i<6; i++){
                    switch(i){
                        case 0:
                            circuit1BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(0)));
                            break;
                        case 1:
                            circuit2BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(1)));
                            break;
                        case 2:
                            circuit3BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(2)));
                            break;
                        case 3:
                            circuit4BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(3)));
                            break;
                        case 4:
                            circuit5BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(4)));
                            break;
                        case 5:
                            circuit6BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(5)));
                            break;
                        default:
                            break;
                    }
                }
                alarmVoltageButton.setText(DISTIData.getAlarmVoltageString());
                // Two decimals in a field at least four wide: 62.5 shows as "62.50 A" and 7.5 as
                // "7.50 A". String.format uses the default locale, so the decimal separator
                // follows the device setting.
                totalBreakerTextView.setText(String.format("%4.2f A", totalBreaker));

                // The sum turns red only above 60 A; exactly 60.00 stays gold.
                if(totalBreaker > 60.0){
                    totalBreakerTextView.setTextColor(getResources().getColor(R.color.Red));
                }else{
                    totalBreakerTextView.setTextColor(getResources().getColor(R.color.Gold));
                }



    }

   /**
    * Parses each circuit's current string into packed BCD, stores it back with setCurrentBCD,
    * shows the string and adds it to a total kept in hundredths of an amp. The string needs at
    * least five characters; the character at index 2 is skipped, and only the low four bits of the
    * others are kept, which for ASCII '0' to '9' equals the digit.
    */
   private void updateCurrent(){

       int totalHundredths =0;
       for (byte i = 0; i < 6; i++) {
           String current_string = DISTIData.getCircuitCurrentValuesString(i);
           // Example: "12.34" gives 0x1234, because '1' is 0x31, shifted it is 0x31000, and
           // masking with 0xF000 keeps just 0x1000.
           int currentBCD = (current_string.charAt(0) << 12) & 0x0000F000;              /* convert current value string to BCD value */
           currentBCD |= (current_string.charAt(1) << 8) & 0x00000F00;
           currentBCD |= (current_string.charAt(3) << 4) & 0x000000F0;
           currentBCD |= current_string.charAt(4) & 0x0000000F;
           // Weights each nibble by its decimal place: 0x1234 adds 4 + 30 + 200 + 1000 = 1234
           // hundredths, or 12.34 A.
           totalHundredths += (currentBCD & 0x0000000F) +
                   10 * (((currentBCD & 0x000000F0)) >>> 4) +
                   100 * (((currentBCD & 0x00000F00)) >>> 8) +
                   1000 * (((currentBCD & 0x0000F000)) >>> 12);
           // The cast keeps all 16 bits, so values from 0x8000 up read back as negative shorts.
           DISTIData.setCurrentBCD(i,(short) currentBCD);
           switch (i){
               case 0:
                   circuit1CurrentTV.setText(current_string);
                   break;
               case 1:
                   circuit2CurrentTV.setText(current_string);
                   break;
               case 2:
                   circuit3CurrentTV.setText(current_string);
                   break;
               case 3:
                   circuit4CurrentTV.setText(current_string);
                   break;
               case 4:
                   circuit5CurrentTV.setText(current_string);
                   break;
               case 5:
                   circuit6CurrentTV.setText(current_string);
                   break;
               default:
                   break;

           }
       }
       // Six four-digit readings total at most 6 × 9999 = 59994 hundredths, so this string has at
       // most five digits.
       String totalCstring = Integer.toString(totalHundredths);
       // Left-pads with zeros to at least four digits: 567 becomes "0567" and 0 becomes "0000".
       if(totalCstring.length() < 4) totalCstring = "0000".substring(totalCstring.length()) + totalCstring;

       // Inserts the decimal point before the last two digits, so a total of 1234 hundredths shows
       // as "12.34 A", 567 as "05.67 A" and 10000 as "100.00 A".
       int point = totalCstring.length() - 2;
       totalCstring = totalCstring.substring(0, point) + "." + totalCstring.substring(point) + " A";
       totalCurrentTextView.setText(totalCstring);

   }


    /**
     * Runs each tick. When the BLE link is ready it counts allReadySentCnt down, and once that
     * reaches zero it sends one command; the counter is reloaded from DISTIData.sentCount only
     * after a name or status request, so alarm, limit and auto commands can go out on back-to-back
     * ticks. Every packet is SYNC_BYTE_1, SYNC_BYTE_2, a length byte equal to the whole packet
     * size, the command byte, any payload and EOM.
     */
    private void checkConnection(){
        if(DISTIData.isBleReadyFlag()) {
            // The counter stops at zero. With sentCount of 3, for example, a request is followed
            // by two silent ticks and the next send comes on the third.
            if (DISTIData.allReadySentCnt != 0) {
                DISTIData.allReadySentCnt--;
            }
            if (DISTIData.allReadySentCnt == 0) {

                if (DISTIData.isAlarmValueFlag()) {
                    // Seven bytes with the alarm BCD high byte first, so a value of 0x1250 goes
                    // out as 0x12 then 0x50.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.ALARMUPDATECMD.getVal(), (byte) ((DISTIData.getAlarmValueBCD() >> 8) & 0x000000ff), (byte) (DISTIData.getAlarmValueBCD() & 0x000000ff), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    // Clearing the flag after the write sends a pending alarm once and lets
                    // lower-priority commands through on the next eligible tick.
                    DISTIData.setAlarmValueFlag(false);
                } else if (DISTIData.isCurrentLimitFlag()) {
                    // Only the circuit in ckt gets the new limit. Cases 1 to 6 map to DISTIData
                    // slots 0 to 5; any other ckt value sends nothing and leaves currentLimitFlag
                    // set.
                    switch (ckt) {
                        case 1:
                            // A zero limit while the output is still on takes two passes: this
                            // pass zeroes the slider, bar and temperature index set point and
                            // sends the slider-value command with 0 without clearing the flag; the
                            // next eligible pass finds the slider at 0 and sends the zero limit
                            // below, clearing the flag.
                            if (DISTIData.getCurrentLimitBCD(0) == 0 && DISTIData.getSliderValue(0) != 0) {
                                DISTIData.setSliderValue(0, (byte) 0);
                                circuit1ProgressBar.setProgress(0);
                                // With the low six bits at zero, checkAutoCircuit skips this
                                // circuit from then on.
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P1VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                // Seven bytes carrying the limit BCD high byte first; clearing the
                                // flag here ends the limit update for this circuit.
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P1CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(0) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        // Same two-pass handling as case 1, for circuit 2 in slot 1; the cases
                        // below repeat it for slots 2 to 5.
                        case 2:
                            if (DISTIData.getCurrentLimitBCD(1) == 0 && DISTIData.getSliderValue(1) != 0) {
                                DISTIData.setSliderValue(1, (byte) 0);
                                circuit2ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P2VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {

                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P2CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(1) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 3:
                            if (DISTIData.getCurrentLimitBCD(2) == 0 && DISTIData.getSliderValue(2) != 0) {
                                DISTIData.setSliderValue(2, (byte) 0);
                                circuit3ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P3VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P3CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(2) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 4:
                            if (DISTIData.getCurrentLimitBCD(3) == 0 && DISTIData.getSliderValue(3) != 0) {
                                DISTIData.setSliderValue(3, (byte) 0);
                                circuit4ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P4VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P4CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(3) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);

                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 5:
                            if (DISTIData.getCurrentLimitBCD(4) == 0 && DISTIData.getSliderValue(4) != 0) {
                                DISTIData.setSliderValue(4, (byte) 0);
                                circuit5ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P5VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {

                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P5CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(4) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 6:
                            if (DISTIData.getCurrentLimitBCD(5) == 0 && DISTIData.getSliderValue(5) != 0) {
                                DISTIData.setSliderValue(5, (byte) 0);
                                circuit6ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0); /* turn off auto update stuff*/
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, CommandState.P6VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            } else {
                                byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, CommandState.P6CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0x000000ff), (byte) (DISTIData.getCurrentLimitBCD(5) & 0x000000ff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        default:
                            break;
                    }
                } else if(DISTIData.isSendNameFlag()){
                    // The name request has no payload, so its length byte is 5. The countdown is
                    // reloaded, holding off the next command for sentCount ticks.
                    byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    // A version request is queued only when one was neither sent nor received;
                    // this only sets sendVersionReqFlag.
                    if(!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag()){
                        DISTIData.setSendVersionReqFlag(true); //trigger sending of Version request
                    }
                    DISTIData.setSendNameFlag(false);
                }else{
                    // With no pending auto bits the tick becomes a plain status request. In this
                    // class autoON and autoOFF only gain bits 0x01 to 0x20, so below 1 means zero
                    // here.
                    if(DISTIData.autoON <1 && DISTIData.autoOFF <1 ) {
                        requestStatusUpdate();
                    }else{
                        // One circuit is served per tick in round-robin order. autoMask holds one
                        // bit from 0x01 to 0x20 that picks the slider-value command and the slot;
                        // any other value leaves command 0 and slot 0.
                        byte mask = DISTIData.autoMask;
                        byte command = 0;
                        int cir = 0;
                        switch(mask) {
                            case 1:
                                    command = CommandState.P1VSETCMD.getVal();
                                    cir = 0;
                                break;
                            case 2:
                                  command = CommandState.P2VSETCMD.getVal();
                                  cir = 1;
                                 break;
                            case 4:
                                command = CommandState.P3VSETCMD.getVal();
                                cir = 2;
                                 break;
                            case 8:
                                command = CommandState.P4VSETCMD.getVal();
                                cir = 3;
                                 break;
                            case 16:
                                command = CommandState.P5VSETCMD.getVal();
                                cir = 4;
                                  break;
                            case 32:
                                command = CommandState.P6VSETCMD.getVal();
                                cir = 5;
                                break;
                            default:
                                break;
                        }
                        // If the selected circuit has nothing pending, this tick still sends a
                        // status request rather than moving on to a circuit that does.
                        if(((DISTIData.autoON & mask)) == 0 && (DISTIData.autoOFF & mask) == 0){
                            requestStatusUpdate();
                        }else {
                            // ON wins when both bits are set: the slider takes the circuit's
                            // temperature PWM set point and only the ON bit is cleared, leaving
                            // OFF for this circuit's next turn.
                            if ((DISTIData.autoON & mask) != 0) {
                                DISTIData.setSliderValue(cir, DISTIData.getTemperaturePwmSetPoint(cir));
                                // ~mask clears only this circuit's bit, e.g. autoON 0x05 with mask
                                // 0x04 becomes 0x01.
                                DISTIData.autoON = (byte) (DISTIData.autoON & ~mask);
                            } else {
                                DISTIData.setSliderValue(cir, (byte) 0);
                                DISTIData.autoOFF = (byte) (DISTIData.autoOFF& ~mask);
                            }
                            // Six bytes: the command picked by autoMask with the new slider value
                            // as the single payload byte.
                            byte[] data = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, command, DISTIData.getSliderValue(cir), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
                            // Shows the new level on that circuit's bar.
                            switch (cir) {
                                case 0:
                                    circuit1ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                case 1:
                                    circuit2ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                case 2:
                                    circuit3ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                case 3:
                                    circuit4ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                case 4:
                                    circuit5ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                case 5:
                                    circuit6ProgressBar.setProgress(DISTIData.getSliderValue(cir));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Advances even after a status request, so each circuit gets a turn every
                        // six auto passes; 0x20 shifts to 0x40 and wraps to 0x01.
                        DISTIData.autoMask <<= 1;
                        if(DISTIData.autoMask >= 0X40)DISTIData.autoMask = 0x01;
                    }
                }
            }
            // Checked on every ready tick whatever the countdown, so fresh names and levels show
            // as soon as the flag is set.
            if(DISTIData.isUpdateReceivedFlag()) {
                DISTIData.setUpdateReceivedFlag(false);
                setNamesAndProgress();
            }
            // The short sign-extends, but masking with 0x8000 still isolates bit 15. While a name
            // request is already pending the bit is left set and handled on a later tick.
            short fs = DISTIData.getFaultStatus();
            if((fs & 0x8000) == 0x8000 && !DISTIData.isSendNameFlag()){ // Top fault bit set: request circuit names again and clear the bit
                DISTIData.setSendNameFlag(true);
                DISTIData.setFaultStatus((short) (fs & 0x7fff));
            }
            // Runs once per ready tick, so a blinking name toggles visibility every 333 ms.
            checkFaults();

            // The screen is kept on only while the link is ready; the else branch below and
            // onResume clear the flag.
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Runs after the send logic, so bits set this tick are acted on from the next eligible
            // tick.
            checkAutoCircuit();

        }else{
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * For each of the six circuits with temperature control enabled, compares
     * DISTIData.temperatureBCD with that circuit's on and off thresholds and sets a bit in autoON
     * or autoOFF. It sends nothing itself; checkConnection consumes the bits one circuit per tick.
     * A bit is set only when the slider state would change and the same bit is not already
     * pending.
     */
    private void checkAutoCircuit(){
        /* Will check for change of temperature that requires an auto slider update*/
        byte m = 0x01;
        // The switch maps mask m to its slot, which always equals i, since m starts at 0x01 and
        // doubles each pass.
        int circuit = 0;
        for (int i = 0; i < 6; i++) {
            // first select circuit mask and number
            switch (m) {
                case 1:
                    circuit = 0;
                    break;
                case 2:
                    circuit = 1;
                    break;
                case 4:
                    circuit = 2;
                    break;
                case 8:
                    circuit = 3;
                    break;
                case 16:
                    circuit = 4;
                    break;
                case 32:
                    circuit = 5;
                    break;
                default:
                    break;
            }

            // Low byte of the set point: bits 0 to 5 index the threshold tables, with 0 meaning no
            // temperature control, and bit 0x40 reverses polarity. For example 0x45 selects entry
            // 5 with reversed polarity.
            int temp_ptr = (((DISTIData.getTemperatureIndexSetPoint(i)) & 0x000000ff));
            if((temp_ptr & 0x3F) >= 1) { // temperature control is set for this circuit
                Boolean polarityReverse;
                if ((temp_ptr & 0x40) == 0x40) polarityReverse = true;
                else polarityReverse = false;
                temp_ptr = temp_ptr & 0x3F; // now points to a legitimate temperature entry
                short tempBCDon;
                // Both thresholds come from the same entry, taken from the Fahrenheit or Celsius
                // tables according to istempFahrenheit.
                if (DISTIData.istempFahrenheit()) {
                    tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];
                } else {
                    tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];
                }
                short tempBCDoff;
                if (DISTIData.istempFahrenheit()) {
                    tempBCDoff = DISTIData.tempArrayBCDof[temp_ptr];
                } else {
                    tempBCDoff = DISTIData.tempArrayBCDoc[temp_ptr];
                }
                // Normal polarity asks for on at or below the on threshold and off at or above the
                // off threshold; between the two nothing changes.
                if (!polarityReverse) {
                    // The slider test asks to turn on only a circuit that is off, and the mask
                    // test stops the bit being set again while it waits.
                    if (((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoON & m) == 0)) && (DISTIData.getSliderValue(circuit) == 0)) {
                        DISTIData.autoON = (byte) (DISTIData.autoON | m);
                    } else if (((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoOFF & m) == 0))  && (DISTIData.getSliderValue(circuit) != 0)){
                        DISTIData.autoOFF = (byte) (DISTIData.autoOFF | m);
                    }
                } else {
                    // Reversed polarity swaps the actions: off at or below the on-table value, on
                    // at or above the off-table value.
                    if (((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoOFF & m) == 0)) && (DISTIData.getSliderValue(circuit) != 0)){
                        DISTIData.autoOFF = (byte) (DISTIData.autoOFF | m);
                    } else if (((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoON & m) == 0)) &&(DISTIData.getSliderValue(circuit) == 0)){
                        DISTIData.autoON = (byte) (DISTIData.autoON | m);
                    }
                }
            }
            // Mask and loop index advance together, so bit m always belongs to slot i.
            m <<= 1;
        }
    }
        /**
         * Status request with no payload; the countdown is reloaded so the next command waits
         * sentCount ticks.
         */
        private void    requestStatusUpdate(){
        byte[] data  = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2,5 , CommandState.STATUSREQCMD.getVal(),SessionController.EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * Counts ticks in shared DISTIData state; 3 × 60 × 60 = 10800 ticks of 333 ms is about 3596 s.
     * This screen counts only while its timer runs, between onResume and onPause.
     */
    private void updateTickCount(){
        DISTIData.tickCount++;
        if(DISTIData.tickCount >= 3 * 60 * 60)  /*ticks of 333 ms, about 1 hour*/ {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);  /*Trigger a new sunset calculation */
        }
    }

   /**
    * Each circuit owns two bits of the fault word, circuit n at bits 2n-2 and 2n-1. Either bit
    * makes the name red and the higher one also toggles visibility on each call: 0x0008 makes
    * circuit 2 red and blinking, 0x0004 red and steady, and a clear pair restores gold and
    * visible.
    */
   private void checkFaults(){
        // Names are Gold with no fault and Red with a fault; the upper bit of each circuit's pair makes the name flash
       short localFaultStatus = DISTIData.getFaultStatus();
        if(((localFaultStatus & 0x0003 )!=0)){
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0002)!= 0) {
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                // A steady fault makes the name visible again in case a blinking fault left it
                // hidden.
                if(circuit1NameTextView.getVisibility() == View.INVISIBLE)
                {circuit1NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }
        if(((localFaultStatus & 0x000c )!=0)){
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0008)!= 0) {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                if(circuit2NameTextView.getVisibility() == View.INVISIBLE)
                {circuit2NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }
        if(((localFaultStatus & 0x0030 )!=0)){
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0020)!= 0) {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                if(circuit3NameTextView.getVisibility() == View.INVISIBLE)
                {circuit3NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }
        if(((localFaultStatus & 0x00c0 )!=0)){
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0080)!= 0) {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                if(circuit4NameTextView.getVisibility() == View.INVISIBLE)
                {circuit4NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }
        if(((localFaultStatus & 0x0300 )!=0)){
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0200)!= 0) {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                if(circuit5NameTextView.getVisibility() == View.INVISIBLE)
                {circuit5NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }
        if(((localFaultStatus & 0x0c00 )!=0)){
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((localFaultStatus & 0x0800)!= 0) {
                if (circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }else{
                if(circuit6NameTextView.getVisibility() == View.INVISIBLE)
                {circuit6NameTextView.setVisibility(View.VISIBLE);}
            }
        }else{
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the clicked view's tag as the switch state and opens the breaker screen; this
     * screen's onResume later reads it into ckt. The tag must be a String holding an integer or
     * the cast or parseInt throws, and checkConnection acts only on values 1 to 6.
     */
    public void goToBreakerSet(View v){
        int tag = Integer.parseInt((String) v.getTag());
        DISTIData.setSwitchState(tag);
        Intent intent = new Intent(this,CircuitBreakerSetActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the voltage alarm screen; on return, onResume refreshes the alarm button text through
     * populateBreakerButtons.
     */
    public void goToAlarmSet(View v){
        Intent intent = new Intent(this, VoltageAlarmSetActivity.class);
        startActivity(intent);
    }

}
