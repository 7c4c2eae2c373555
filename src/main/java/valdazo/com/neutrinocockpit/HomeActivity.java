/*
 * Runs the main cockpit screen: it finds a Bluetooth LE device by its advertised name, connects,
 * turns on indications for one control characteristic, then trades short command frames with it
 * while showing clock, heading, speed, elevation, voltage, temperature and six circuit levels. A
 * 333 ms timer posts to a main-thread handler, and each tick redraws the readouts and, once the
 * link is ready, sends at most one frame picked by priority from flags in DISTIData. Incoming
 * indications are reassembled into whole frames and handed to SessionController. The link objects
 * are static, and onDestroy closes them only when the screen is finishing.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HomeActivity extends Activity {
    private static final String TAG = "Neutrino Home";
    private SensorManager sensorManager;

    private static final long SCAN_PERIOD = 20000;

    private static HomeActivity homeActivity = null;

    public static BluetoothManager BleManager;
    public static BluetoothAdapter BleAdapter;
    /**
     * Held statically so the static writeCharacteristic and a screen recreated after rotation use
     * the same open connection; it is null whenever no link exists, and the write methods then
     * return early.
     */
    public static BluetoothGatt BleGatt;
    /**
     * The control characteristic found during service discovery; every outgoing command frame is
     * written to it.
     */
    public static BluetoothGattCharacteristic BleGattCharacteristic;
    public Handler BleHandler;
    /**
     * Address passed to the last connect() that opened a new connection; a later connect() to the
     * same address reuses BleGatt instead of opening another.
     */
    public String BleDeviceAddress;

    public List<BluetoothGattService> BleGattServices = new ArrayList<BluetoothGattService>();
    public List<BluetoothGattCharacteristic> BleCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Matched against each discovered characteristic to pick the one used for command frames and
     * indications.
     */
    public final static UUID UUID_NEUTRINO_DISTI_CONTROL =
            UUID.fromString(DISTIData.CHARACTERISTIC_UUID);

    Context context;

    /**
     * Request code sent with the enable-Bluetooth prompt and checked in onActivityResult; it keeps
     * the int default of 0.
     */
    int REQUEST_ENABLE_BT;

    // Initialize Sensor Variables
    float[] mGravs = new float[3];
    /**
     * Latest magnetometer reading; together with mGravs it feeds getRotationMatrix on each
     * accelerometer or magnetometer event.
     */
    float[] mGeoMags = new float[3];
    /**
     * Sized 16 as 4x4 matrices, a size getRotationMatrix accepts; only mRotationM is passed on to
     * getOrientation.
     */
    float[] mRotationM = new float[16];
    float[] mInclinationM = new float[16];
    float[] mOrientation = new float[4];
    /**
     * Compass heading in whole degrees, 0 to 360, written by the sensor listener and read by
     * updateHeading on each tick.
     */
    double heading;

    /**
     * Set by parseName as a side effect and read by the scan callback right after that call;
     * static because parseName is static.
     */
    private static boolean nameMatch = false;
    /**
     * Reassembly state for incoming frames: expected total length, bytes stored so far and the
     * frame buffer, all written only by onCharacteristicChanged.
     */
    private static int bufLength;
    private static int bufPointer;
    private static byte dataBuffer[];

    Handler timeHandler;
    TimerTask updateTask;
    /**
     * Fires every 333 ms while the screen is resumed; onPause cancels it and onResume builds a new
     * one.
     */
    Timer updateTimer;

    TextView connectionStatus;
    TextView statusBarVoltageTextView;
    TextView statusBarHeadingTextView;
    TextView statusBarElevationTextView;
    TextView statusBarTemperatureTextView;
    TextView onScreenAMPMView;
    TextView onScreenSECView;
    TextView onScreenSpeedView;
    TextView onScreenMKPHView;
    TextView onScreenTimeView;
    TextView circuit1NameTextView;
    TextView circuit2NameTextView;
    TextView circuit3NameTextView;
    TextView circuit4NameTextView;
    TextView circuit5NameTextView;
    TextView circuit6NameTextView;
    ProgressBar circuit1ProgressBar;
    ProgressBar circuit2ProgressBar;
    ProgressBar circuit3ProgressBar;
    ProgressBar circuit4ProgressBar;
    ProgressBar circuit5ProgressBar;
    ProgressBar circuit6ProgressBar;

    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event refreshes only its own sensor's copy, so the matrix below always pairs
            // the newest accelerometer sample with the newest magnetometer sample; any other
            // sensor type returns without recomputing.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;
                default:
                    return;
            }

            if (mGravs != null && mGeoMags != null) {
                // When the readings give no usable matrix the call returns false and heading keeps
                // its previous value.
                boolean success = SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags);
                if (success) {
                    SensorManager.getOrientation(mRotationM, mOrientation);
                    // Azimuth comes back in radians from -pi to pi, so in degrees plus 180 it
                    // spans 0 to 360. Example: an azimuth of -pi/2 gives -90 + 180 = 90.
                    heading = Math.round((Math.toDegrees(mOrientation[0]) + 180));
                }
            }
        }

    };

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        statusBarVoltageTextView = (TextView) findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = (TextView) findViewById(R.id.headingTextView);
        statusBarElevationTextView = (TextView) findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
        onScreenAMPMView = (TextView) findViewById(R.id.onScreenAMview);
        onScreenSECView = (TextView) findViewById(R.id.onScreenSECview);
        onScreenSpeedView = (TextView) findViewById(R.id.onScreenSpeedTextView);
        onScreenTimeView = (TextView) findViewById(R.id.onScreenClockTextView);
        onScreenMKPHView = (TextView) findViewById(R.id.speedUnitTextView);
        connectionStatus = (TextView) findViewById(R.id.connectionStatus);

        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        onScreenSpeedView.setText("0.0");
        BleHandler = new Handler();

        context = SessionController.context();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Finds and fills the circuit views before Bluetooth starts, so checkFaults and
        // upDateLabels have views to draw on once ticks begin.
        setCircuitNamesAndProgress();

        // Starts the Bluetooth path: either the enable prompt or a scan that leads through
        // connect, discovery and the descriptor write to the ready flag.
        setUpBLE();

        // Created here on the main thread, so the timer thread's messages run these updates on the
        // UI thread where views may be touched. Ticks only begin in onResume, after this handler
        // exists.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                updateClock();
                updateHeading();
                updateTickCount();
                checkConnection();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running scan cycle so its callback no longer acts for this screen.
        scanBleDevice(false);
        // Leaving the app closes the link, whose callback belongs to this screen; a screen that
        // is only recreated, as on rotation, keeps it.
        if (isFinishing() && BleGatt != null) {
            BleGatt.close();
            BleGatt = null;
            // Clearing the ready and handshake flags makes the next screen start with a fresh scan
            // and resend its requests.
            DISTIData.setBleReadyFlag(false);
            initFlags();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates and ticks while the screen is hidden; a cancelled java.util.Timer
        // can't be scheduled again, so it is dropped and onResume builds a new one.
        sensorManager.unregisterListener(sensorEventListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts with the screen allowed to sleep; checkConnection sets keep-screen-on again on
        // the first tick that finds the link ready.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        startTimer();
        // Refreshes circuit names and levels from DISTIData on each return to the screen.
        setCircuitNamesAndProgress();
        checkFaults();
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        // Queues the name, version and temperature requests again so the tick loop resends them
        // after the screen comes back; SpeedCounter restarts so the shown speed is not zeroed
        // early.
        setFlags();
        DISTIData.SpeedCounter = 0;
    }

    void startTimer() {

        updateTask = new TimerTask() {

            @Override
            public void run() {
                // Forward the work to the handler.
                timeHandler.sendEmptyMessage(0);
            }

        };

        updateTimer = new Timer();
        // First tick after 333 ms, then every 333 ms, about three a second; tick counts in other
        // methods are in these units.
        updateTimer.schedule(updateTask, 333, 333); // 333ms
    }

    /**
     * Formats the current time on each tick: HH:mm with the AM/PM label hidden in 24-hour mode,
     * else h:mm plus a label from the a pattern, and always the seconds. Example: 14:05:09 shows
     * 14:05 and 09, or 2:05, PM and 09. New formatters are built on every call.
     */
    private void updateClock() {
        String format24 = "HH:mm";
        String format12 = "h:mm";
        String formatAm = "a";
        String formatSec = "ss";

        if (DISTIData.isClock24mode()) {
            SimpleDateFormat sdf = new SimpleDateFormat(format24, Locale.US);
            onScreenTimeView.setText(sdf.format(new Date()));
            onScreenAMPMView.setVisibility(View.INVISIBLE);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format12, Locale.US);
            onScreenTimeView.setText(sdf.format(System.currentTimeMillis()));
            SimpleDateFormat sdfAMPM = new SimpleDateFormat(formatAm, Locale.US);
            onScreenAMPMView.setText(sdfAMPM.format(System.currentTimeMillis()));
            onScreenAMPMView.setVisibility(View.VISIBLE);
        }

        SimpleDateFormat sdfSEC = new SimpleDateFormat(formatSec, Locale.US);
        onScreenSECView.setText(sdfSEC.format(System.currentTimeMillis()));
    }

    /**
     * Shifts the raw azimuth by the display rotation and shows it as one of eight compass labels.
     */
    private void updateHeading() {
        // The correction works on a copy, so a tick without a new sensor value shows the same label.
        double heading = this.heading;
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = display.getRotation();

        // Correct the compass heading for the display rotation
        if (rotation == 3){
            // Rotation value 3 adds 90 degrees and every other rotation adds 270. The sum stays
            // below 720, so one subtraction of 360 brings it back into range. Example: heading 100
            // on rotation 0 gives 370, then 10, shown as N.
            heading += 90;
        }
        else {
            heading += 270;
        }

        if (heading >= 360) {
            heading -= 360;
        }

        // Eight 45-degree sectors centred on the compass points; a value exactly on a boundary
        // goes to the lower sector, so 22.5 is N and 67.5 is NE.
        if (heading > 337.5 || (heading >= 0 && heading <= 22.5)) {
            statusBarHeadingTextView.setText("N");
        } else if (heading > 22.5 && heading <= 67.5) {
            statusBarHeadingTextView.setText("NE");
        } else if (heading > 67.5 && heading <= 112.5) {
            statusBarHeadingTextView.setText("E");
        } else if (heading > 112.5 && heading <= 157.5) {
            statusBarHeadingTextView.setText("SE");
        } else if (heading > 157.5 && heading <= 202.5) {
            statusBarHeadingTextView.setText("S");
        } else if (heading > 202.5 && heading <= 247.5) {
            statusBarHeadingTextView.setText("SW");
        } else if (heading > 247.5 && heading <= 292.5) {
            statusBarHeadingTextView.setText("W");
        } else {
            statusBarHeadingTextView.setText("NW");
        }

    }

    // called from clock update
    private void checkConnection() {
        // Runs on every tick. While the link is ready it updates the status label, counts
        // allReadySentCnt down and, at zero, sends one frame picked in this order: memory flags,
        // PWM flags, name request, version request, temperature request, automatic circuit change,
        // else status request. It then redraws labels, handles fault bits and queues automatic
        // switching; without a link it shows No Connection. Scan cycling is driven from the end of
        // this method.
        upDateLocations();
        if (DISTIData.isBleReadyFlag()) {
            if (!DISTIData.isSendNameReceivedFlag()) {
                connectionStatus.setText("Connecting");
                connectionStatus.setTextColor(getResources().getColor(R.color.Yellow));
            } else if (connectionStatus.getText() != "Connected") {
                connectionStatus.setText("Connected");
                connectionStatus.setTextColor(getResources().getColor(R.color.Green));
            }

            // The countdown restarts at sentCount after each frame that asks for a reply, so the
            // next frame waits that many ticks; frames that only push settings leave it at zero,
            // so the following tick may send again.
            if (DISTIData.allReadySentCnt != 0) {
                DISTIData.allReadySentCnt--;
            }
            if (DISTIData.allReadySentCnt == 0) {  // 10 times through clock loop  (333 ms x 10)
                byte[] data;
                byte mask;
                int i;

                // The payload packs one bit per circuit, bit 0 for circuit 0 up to bit 5, then bit
                // 6 for the 24-hour clock and bit 7 when the unit is not Fahrenheit. Example:
                // memory on circuits 0 and 2, 24-hour clock, not Fahrenheit gives 0x01 | 0x04 |
                // 0x40 | 0x80 = 0xC5.
                if (DISTIData.isCktMemoryUpdateFlag()) {
                    mask = 0x01;
                    data = new byte[6];
                    byte memFlags = 0;
                    i = 0;
                    do {
                        if (DISTIData.isCircuitMemoryFlag(i)) {
                            memFlags |= mask;
                        }
                        mask <<= 1;
                        i++;
                    } while (i < 6);

                    if (DISTIData.isClock24mode()) {
                        memFlags |= 0x40;
                    }

                    if (!DISTIData.istempFahrenheit()) {
                        memFlags |= 0x80;
                    }

                    // Every outgoing frame has the same shape: two sync bytes, the total frame
                    // length, a command byte, an optional one-byte payload and the end marker, so
                    // the length byte is 6 with a payload and 5 without.
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = (byte) 0x06;
                    data[3] = SessionController.CommandState.CKTMEMFLAGSCMD.getVal();
                    data[4] = memFlags;
                    data[5] = SessionController.EOM;
                    writeCharacteristic(BleGattCharacteristic,data);
                    // Clearing the flag after the write sends each queued change only once.
                    DISTIData.setCktMemoryUpdateFlag(false);
                } else if (DISTIData.isCktPWMUpdateFlag()) {
                    // Same bit packing as the memory frame, with bit 6 for elevation mode and bit
                    // 7 for miles per hour.
                    mask = 0x01;
                    data = new byte[6];
                    byte pwmFlags = 0;
                    i = 0;
                    do {
                        if (DISTIData.isCircuitPWMFlag(i)) {
                            pwmFlags |= mask;
                        }
                        mask <<= 1;
                        i++;
                    } while (i < 6);

                    if (DISTIData.isElevationMode()) {
                        pwmFlags |= 0x40;
                    }
                    if (DISTIData.isMilesPerHour()) {
                        pwmFlags |= 0x80;
                    }
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = (byte) 0x06;
                    data[3] = SessionController.CommandState.CKTPWMFLAGSCMD.getVal();
                    data[4] = pwmFlags;
                    data[5] = SessionController.EOM;
                    writeCharacteristic(BleGattCharacteristic,data);
                    DISTIData.setCktPWMUpdateFlag(false);
                } else if (DISTIData.isSendNameFlag()) {
                    data = new byte[5];
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = (byte)0x05;
                    data[3] = SessionController.CommandState.CKTNAMESREQCMD.getVal();
                    data[4] = SessionController.EOM;
                    writeCharacteristic(BleGattCharacteristic,data);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;

                    if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag()) {
                        DISTIData.setSendVersionReqFlag(true);
                    }

                    if (!DISTIData.isTemperatureSetPointSentFlag() && !DISTIData.isTemperatureReceivedFlag()) {
                        DISTIData.setSendTemperatureReqFlag(true);
                    }
                    DISTIData.setSendNameFlag(false);
                } else if (DISTIData.isSendVersionReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    data = new byte[5];
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = (byte)0x05;
                    data[3] = SessionController.CommandState.VERSIONREQCMD.getVal();
                    data[4] = SessionController.EOM;
                    writeCharacteristic(BleGattCharacteristic,data);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendVersionReqFlag(false);
                    // Marking the request as sent stops later name requests from queueing it
                    // again.
                    DISTIData.setVersionReqSentFlag(true);
                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    data = new byte[5];
                    data[0] = SessionController.SYNC_BYTE_1;
                    data[1] = SessionController.SYNC_BYTE_2;
                    data[2] = (byte)0x05;
                    data[3] = SessionController.CommandState.TEMPCTLSENDREQCMD.getVal();
                    data[4] = SessionController.EOM;
                    writeCharacteristic(BleGattCharacteristic,data);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);
                } else if (DISTIData.autoON >= 1 || DISTIData.autoOFF >= 1) {
                    byte cmd=0;
                    byte aMask = DISTIData.autoMask; // rotating

                    int circuit = 0;
                    switch (aMask) {
                        case 0x01:
                            cmd = SessionController.CommandState.P1VSETCMD.getVal();
                            circuit = 0;
                            break;
                        case 0x02:
                            cmd = SessionController.CommandState.P2VSETCMD.getVal();
                            circuit = 1;
                            break;
                        case 0x04:
                            cmd = SessionController.CommandState.P3VSETCMD.getVal();
                            circuit = 2;
                            break;
                        case 0x08:
                            cmd = SessionController.CommandState.P4VSETCMD.getVal();
                            circuit = 3;
                            break;
                        case 0x10:
                            cmd = SessionController.CommandState.P5VSETCMD.getVal();
                            circuit = 4;
                            break;
                        case 0x20:
                            cmd = SessionController.CommandState.P6VSETCMD.getVal();
                            circuit = 5;
                            break;
                    }

                    if (((DISTIData.autoON & aMask) != 0) || ((DISTIData.autoOFF & aMask) != 0)) {
                        if ((DISTIData.autoON & aMask) != 0) {
                            DISTIData.setSliderValue(circuit, DISTIData.getTemperaturePwmSetPoint(circuit));
                            DISTIData.autoON &= (byte) ~aMask;
                        } else {
                            DISTIData.setSliderValue(circuit, (byte) 0);
                            DISTIData.autoOFF &= (byte) ~aMask;
                        }

                        data = new byte[6];
                        data[0] = SessionController.SYNC_BYTE_1;
                        data[1] = SessionController.SYNC_BYTE_2;
                        data[2] = (byte) 0x06;
                        data[3] = cmd;
                        data[4] = DISTIData.getSliderValue(circuit);
                        data[5] = SessionController.EOM;
                        writeCharacteristic(BleGattCharacteristic, data);

                        switch (circuit) {
                            case 0: circuit1ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                            case 1: circuit2ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                            case 2: circuit3ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                            case 3: circuit4ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                            case 4: circuit5ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                            case 5: circuit6ProgressBar.setProgress(DISTIData.getSliderValue(circuit));
                                break;
                        }
                    } else {
                        requestStatusUpdate();
                    }
                    // Moves to the next slot; after 0x20 the shift gives 0x40, which wraps to
                    // 0x01, so the six circuits are visited in turn across ticks.
                    DISTIData.autoMask <<= 1;
                    if (DISTIData.autoMask >= 0x40) {
                        DISTIData.autoMask = 0x01;
                    }
                } else {
                    requestStatusUpdate();
                }
            }
            // Redraws names, levels, voltage and temperature once for each raised update flag,
            // then lowers it.
            if (DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }

            // The top bit of the fault status makes the tick queue a name request; it is cleared
            // here so one raised bit causes one request. While a name request is still queued the
            // bit stays in place.
            short fs = DISTIData.getFaultStatus();
            if (((fs & 0x8000) == 0x8000) && !DISTIData.isSendNameFlag()) {
                DISTIData.setSendNameFlag(true);
                DISTIData.setFaultStatus((short) (fs & 0x7FFF));
            }

            // Called every tick so blinking fault labels toggle at the tick rate.
            checkFaults();

            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Runs after this tick's frame was chosen, so bits it raises now are sent on later
            // ticks.
            checkAutoCircuit();

        } else {
            // Label and keep-screen-on change when the label does not already show No Connection;
            // clearing the flag lets the screen sleep without a link.
            if (connectionStatus.getText() != "No Connection") {
                connectionStatus.setText("No Connection");
                connectionStatus.setTextColor(getResources().getColor(R.color.Red));
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        // The count grows only while a scan cycle is active. At 5, about 1.7 seconds (5 x 333 ms),
        // scanBleDevice(true) flips the radio scan on or off and zeroes the count, so scanning and
        // resting alternate in turns of five ticks.
        if (DISTIData.BleScanning && (++DISTIData.scanLoopCount == 5)) {
            scanBleDevice(true);
        }
    }

    /**
     * Looks up the six name labels and progress bars, then fills them; the lookup must come first
     * because upDateLabels writes through these fields.
     */
    private void setCircuitNamesAndProgress() {
        circuit1NameTextView = (TextView) findViewById(R.id.circuit1NameTextView);
        circuit1ProgressBar = (ProgressBar) findViewById(R.id.circuit1ProgressBar);
        circuit2NameTextView = (TextView) findViewById(R.id.circuit2NameTextView);
        circuit2ProgressBar = (ProgressBar) findViewById(R.id.circuit2ProgressBar);
        circuit3NameTextView = (TextView) findViewById(R.id.circuit3NameTextView);
        circuit3ProgressBar = (ProgressBar) findViewById(R.id.circuit3ProgressBar);
        circuit4NameTextView = (TextView) findViewById(R.id.circuit4NameTextView);
        circuit4ProgressBar = (ProgressBar) findViewById(R.id.circuit4ProgressBar);
        circuit5NameTextView = (TextView) findViewById(R.id.circuit5NameTextView);
        circuit5ProgressBar = (ProgressBar) findViewById(R.id.circuit5ProgressBar);
        circuit6NameTextView = (TextView) findViewById(R.id.circuit6NameTextView);
        circuit6ProgressBar = (ProgressBar) findViewById(R.id.circuit6ProgressBar);

        upDateLabels();

    }

    /**
     * Asks the device for its status in a five-byte frame with no payload and restarts the
     * countdown, so the priority chain sends nothing more for sentCount ticks.
     */
    private void requestStatusUpdate() {
        byte[] data = new byte[5];
        data[0] = SessionController.SYNC_BYTE_1;
        data[1] = SessionController.SYNC_BYTE_2;
        data[2] = (byte)0x05;
        data[3] = SessionController.CommandState.STATUSREQCMD.getVal();
        data[4] = SessionController.EOM;
        writeCharacteristic(BleGattCharacteristic,data);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * Refreshes elevation, speed and unit each tick. SpeedCounter counts ticks; at the seventh it
     * wraps to 0 and the shown speed becomes 0.0, so the speed drops to zero after about 2.3
     * seconds (7 x 333 ms) unless the counter is reset before then.
     */
    private void upDateLocations() {
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        if (++DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
        }
        onScreenSpeedView.setText(DISTIData.SpeedString);
        onScreenMKPHView.setText(DISTIData.isMilesPerHour() ? "MPH" : "KPH");
    }

    /**
     * Redraws all six circuit names and levels plus voltage and temperature from DISTIData; used
     * at setup and whenever the update flag is raised.
     */
    private void upDateLabels() {
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
    }

    // from clock thread
    private void updateTickCount() {
        // 10800 ticks of 333 ms come to 3,596,400 ms, about an hour, after which the count wraps
        // and the sunset calculation flag is raised.
        DISTIData.tickCount++;

        if (DISTIData.tickCount >= 10800) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }

    }


    /**
     * Compares the current temperature with each circuit's thresholds and raises autoON or autoOFF
     * bits for checkConnection to act on. The set point byte holds a table index in its low six
     * bits, where 0 leaves the circuit out, and a reverse flag in bit 6.
     */
    private void checkAutoCircuit() {
        byte m = 0x01;
        int circuit = 0;

        for (int i = 0; i < 6; i ++) {
            // m is 1 shifted left i times, so this mapping always yields circuit equal to i.
            switch (m) {
                case 0x01:
                    circuit = 0;
                    break;
                case 0x02:
                    circuit = 1;
                    break;
                case 0x04:
                    circuit = 2;
                    break;
                case 0x08:
                    circuit = 3;
                    break;
                case 0x10:
                    circuit = 4;
                    break;
                case 0x20:
                    circuit = 5;
                    break;
            }
            int temp_ptr = DISTIData.getTemperatureIndexSetPoint(i) & 0xFF;
            // Example: a set point byte of 0x43 takes part with reversed polarity and table index
            // 3.
            if ((temp_ptr & 0x3F) >= 1) {
                Boolean polarityReverse;
                if ((temp_ptr & 0x40) == 0x40) {
                    polarityReverse = true;
                } else {
                    polarityReverse = false;
                }
                temp_ptr &= 0x3F;
                short tempBCDon;
                short tempBCDoff;
                // Thresholds come from parallel BCD tables chosen by the temperature unit, one for
                // switching on and one for switching off, both read at the same index.
                if (DISTIData.istempFahrenheit()) {
                    tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];
                } else {
                    tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];
                }
                if (DISTIData.istempFahrenheit()) {
                    tempBCDoff = DISTIData.tempArrayBCDof[temp_ptr];
                } else {
                    tempBCDoff = DISTIData.tempArrayBCDoc[temp_ptr];
                }
                if (!polarityReverse) {
                    // Normal polarity: at or below the on threshold an idle circuit (slider 0) is
                    // queued on; at or above the off threshold a running circuit is queued off.
                    // The pending-bit and slider checks keep a circuit already in the target
                    // state, or already queued, from being queued again.
                    if ((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoON & m) == 0) && (DISTIData.getSliderValue(circuit) == 0)) {
                        DISTIData.autoON |= m;
                    } else if ((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoOFF & m) == 0) && (DISTIData.getSliderValue(circuit) != 0)) {
                        DISTIData.autoOFF |= m;
                    }
                } else {
                    // Reversed polarity swaps the actions: at or below the first threshold a
                    // running circuit is queued off, and at or above the second an idle circuit is
                    // queued on.
                    if ((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoOFF & m) == 0) && (DISTIData.getSliderValue(circuit) != 0)) {
                        DISTIData.autoOFF |= m;
                    } else if ((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoON & m) == 0) && (DISTIData.getSliderValue(circuit) == 0)) {
                        DISTIData.autoON |= m;
                    }
                }
            }
            m <<= 1;
        }
    }

    /**
     * Resets the handshake state so a new connection asks again for names, version and temperature
     * settings; used on disconnect, on a failed descriptor write and on a finishing destroy.
     */
    private void initFlags() {
        DISTIData.setSendNameReceivedFlag(false);
        DISTIData.setVersionReceivedFlag(false);
        DISTIData.setVersionReqSentFlag(false);
        DISTIData.setSendVersionReqFlag(false);
        DISTIData.setTemperatureSetPointSentFlag(false);
        DISTIData.setTemperatureReceivedFlag(false);
        DISTIData.setSendTemperatureReqFlag(false);
    }

    /**
     * Queues the three handshake requests; the tick loop sends the name request first and the
     * other two only after names are received.
     */
    private void setFlags() {
        DISTIData.setSendNameFlag(true);
        DISTIData.setSendVersionReqFlag(true);
        DISTIData.setSendTemperatureReqFlag(true);
    }

    /**
     * Records which circuit, 1 to 6, the control screen should show and then opens it; the other
     * five handlers differ only in that number.
     */
    public void goToCircuit1Preferences(View v) {
        DISTIData.setSwitchState(1);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToCircuit2Preferences(View v) {
        DISTIData.setSwitchState(2);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToCircuit3Preferences(View v) {
        DISTIData.setSwitchState(3);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToCircuit4Preferences(View v) {
        DISTIData.setSwitchState(4);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToCircuit5Preferences(View v) {
        DISTIData.setSwitchState(5);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToCircuit6Preferences(View v) {
        DISTIData.setSwitchState(6);
        Intent intent = new Intent(this, CircuitControlActivity.class);
        startActivity(intent);
    }

    public void goToAppPreferences(View v) {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(intent);
    }

    public void goToCompositeView(View v) {
        Intent intent = new Intent(this, CircuitStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Two fault bits per circuit, from bits 0-1 for circuit 1 up to bits 10-11 for circuit 6, and
     * bits 12-13 for the voltage label. Either bit turns the label red; the higher bit also makes
     * it blink by flipping visibility on each call, and with only the lower bit it stays visible.
     * With neither it shows in gold. Example: status 0x0008 makes circuit 2 red and blinking at
     * the tick rate.
     */
    private void checkFaults() {
        short localFaultStatus = DISTIData.getFaultStatus();
        if ((localFaultStatus & 0x03) != 0) {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x02) != 0) {
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit1NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0x0C) != 0) {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x08) != 0) {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit2NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0x30) != 0) {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x20) != 0) {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit3NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0xC0) != 0) {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x80) != 0) {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit4NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0x0300) != 0) {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x0200) != 0) {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit5NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0x0C00) != 0) {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x0800) != 0) {
                if (circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit6NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }

        if ((localFaultStatus & 0x3000) != 0) {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x2000) != 0) {
                if (statusBarVoltageTextView.getVisibility() == View.VISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            } else {
                statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }
        } else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the adapter and picks the first step: ask to turn Bluetooth on, report missing LE
     * support, stop scanning when a link is already ready, or start the scan.
     */
    public void setUpBLE() {

        // Initializes a Bluetooth adapter through BluetoothManager.
        BleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BleAdapter = BleManager.getAdapter();

        // Asks the user to enable Bluetooth if it is unavailable or off.
        if (BleAdapter == null || !BleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No BLE Support.", Toast.LENGTH_LONG).show();
        } else if (DISTIData.isBleReadyFlag()) {
            // With a ready link kept from an earlier screen, a scan cycle still marked as running
            // is ended instead of starting a new one.
            scanBleDevice(false);
        } else {
            scanBleDevice(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was off at launch: once the user has turned it on, the scan starts.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            setUpBLE();
        }
    }

    /**
     * enable=true either starts a new scan cycle or, when one is running or a link is ready, flips
     * the radio scan and restarts the five-tick count; enable=false ends the cycle only if one is
     * running. BleScanning marks the cycle, BleScanOn whether the radio is scanning right now.
     */
    public void scanBleDevice(final boolean enable) {
        if (enable) {
            if (DISTIData.BleScanning || DISTIData.isBleReadyFlag()) {
                if (DISTIData.BleScanOn) {
                    BleAdapter.stopLeScan(BleScanCallback);
                    DISTIData.BleScanOn = false;
                    logScan(false);
                } else {
                    BleAdapter.startLeScan(BleScanCallback);
                    DISTIData.BleScanOn = true;
                    logScan(true);
                }
                DISTIData.scanLoopCount = 0;
            } else {       // Device is not in scan, has not successfully connected and enable step true
                BleAdapter.startLeScan(BleScanCallback);
                logScan(true);
                DISTIData.BleScanning = true;
                DISTIData.BleScanOn = true;
                DISTIData.scanLoopCount = 0;
            }

        } else {
            if (DISTIData.BleScanning) {
                BleAdapter.stopLeScan(BleScanCallback);
                logScan(false);
                DISTIData.BleScanning = false;
                DISTIData.BleScanOn = false;
                DISTIData.scanLoopCount = 0;
            }
        }
    }

    // Device scan callback.
    public BluetoothAdapter.LeScanCallback BleScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    // Scan results arrive off the main thread; matching and connecting are moved
                    // to the UI thread, the same thread the ticks run on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // parseName must run before nameMatch is read: it is evaluated while
                            // this log message is built and sets nameMatch, so the log and the
                            // check below both see the result for this record. Without the call
                            // nameMatch would keep the value from the previous record.
                            Log.i(TAG, "Scan Callback " + device + " RSSI " + rssi + " Name: " +
                                    parseName(scanRecord) + " Match " + nameMatch);
                            if (nameMatch) {
                                // A matching device ends the scan once connect() has started a
                                // connection; the link becomes usable only after discovery and the
                                // descriptor write.
                                if (connect(device.getAddress())) {
                                    scanBleDevice(false);
                                    Log.i(TAG, "Device is connected");
                                } else {
                                    Log.i(TAG, "Device is NOT connected");
                                }

                            }
                        }
                    });
                }
            };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback BleGattCallback =
            new BluetoothGattCallback() {

                @Override
                // Runs in callback thread
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The BleGatt field set by connect() starts discovery, whose result arrives in
                    // onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, "Connected to GATT server.");
                        Log.i(TAG, "Attempting to start service discovery: " +
                                BleGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Tear-down clears the ready and handshake flags, drops the lists and the
                        // GATT object, then zeroes BleScanning so scanBleDevice(true) takes the
                        // fresh-start branch and scanning resumes at once.
                        Log.i(TAG, "Disconnected from GATT server.");
                        DISTIData.setBleReadyFlag(false);
                        initFlags();
                        // A failed reconnection reports a disconnect before any services were
                        // discovered, so the list may already be null.
                        if (BleGattServices != null) {
                            BleGattServices.clear();
                        }
                        BleGattServices = null;
                        BleCharacteristics = null;
                        BleGatt.close();
                        BleGatt = null;
                        DISTIData.BleScanning = false;
                        scanBleDevice(true);
                    }
                }

                @Override
                // Runs in callback thread
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The inner break below stops searching the current service after its
                        // first matching characteristic.
                        BleGattServices = getSupportedGattServices();

                        // Loops through available GATT Services.
                        for (BluetoothGattService gattService : BleGattServices) {
                            Log.i(TAG, "BleGattServices UUID " + gattService.getUuid().toString());

                            BleCharacteristics = gattService.getCharacteristics();

                            // Loops through available Characteristics.
                            for (final BluetoothGattCharacteristic characteristic : BleCharacteristics) {
                                // Only the control characteristic is kept for the command frames,
                                // so later services leave it as it is.
                                // Turn indications on for control characteristic
                                if (UUID_NEUTRINO_DISTI_CONTROL.equals(characteristic.getUuid())) {
                                    BleGattCharacteristic = characteristic;
                                    // Enabling indications ends in a descriptor write whose
                                    // success, in onDescriptorWrite, marks the link ready.
                                    setCharacteristicNotification(BleGattCharacteristic, true);
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "onServicesDiscovered Failed: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){

                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Example: a header chunk with length byte 26 carrying 20 bytes, then a 6-byte
                    // chunk, fill the buffer to 26 and the frame is processed. A chunk that would
                    // overrun the expected length, or arrives before any header, is dropped; after
                    // a frame completes, further chunks without a header are dropped because no
                    // room remains.
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        // A frame starts with the bytes 0xBD 0xDB. The third byte is the total
                        // frame length with the header included. A new header discards any partly
                        // filled frame.
                        if ((data.length > 2) && (data[0] == SessionController.SYNC_BYTE_1) && (data[1] == SessionController.SYNC_BYTE_2)) {
                            bufLength = data[2];
                            bufLength &= 0xff;  // make unsigned
                            bufPointer = 0;
                            dataBuffer = new byte[bufLength];
                        }
                        if (dataBuffer == null || data.length > bufLength - bufPointer) {
                            return;
                        }
                        for (int i = 0; i < data.length; i++) {
                            dataBuffer[bufPointer++] = data[i];
                        }
                        if (bufPointer == bufLength) {
                            SessionController.processInputData(dataBuffer);
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Last step of the connection setup; only a successful write lets the tick
                    // loop start sending.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        DISTIData.setBleReadyFlag(true);
                    } else {
                        DISTIData.setBleReadyFlag(false);
                        initFlags();
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                }
            };

    private void logScan(boolean on) {
        if (on){
            Log.i(TAG, "BLE Scan Started.");
        } else {
            Log.i(TAG, "BLE Scan Stopped.");
        }
    }

        /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        if (BleAdapter == null || address == null) {
            Log.i(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (BleDeviceAddress != null && address.equals(BleDeviceAddress)
                && BleGatt != null) {
            Log.i(TAG, "Trying to use an existing BleGatt for connection.");
            // BluetoothGatt.connect() reuses the existing object; its result is returned as is and
            // BleDeviceAddress is left unchanged.
            return BleGatt.connect();
        }

        final BluetoothDevice device = BleAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.i(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        BleGatt = device.connectGatt(this, false, BleGattCallback);
        Log.i(TAG, "Trying to create a new connection.");
        // Stored after connectGatt so a later call for the same address takes the reuse path
        // above.
        BleDeviceAddress = address;
        return true;
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}.  The result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     * @param characteristic The characteristic value to write
     *
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Static so code without a reference to this screen can send frames through the static
        // BleGatt; the result of the queued write is not checked here.
        if (BleAdapter == null || BleGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        characteristic.setValue(data);
        BleGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (BleAdapter == null || BleGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.i(TAG, "Characteristic Notification " + characteristic.getUuid());

        if (!BleGatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.i(TAG, "Enable Notification Failed");
        } else {

            if (UUID_NEUTRINO_DISTI_CONTROL.equals(characteristic.getUuid())) {
                // The default write type has the device acknowledge each command frame.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                Log.i(TAG, "Characteristic " + enabled + " Properties " + characteristic.getProperties() + " Permissions " + characteristic.getPermissions());
                UUID descriptorUUID = UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);

// Enables Neutrino App to Resend Control Data

                setFlags();
// --------------------------------------------

                if (descriptor != null) {
                    // The indication value goes into the client configuration descriptor, and
                    // disabling writes two zero bytes. The write completes in onDescriptorWrite;
                    // without the descriptor no write is made, so the ready flag is not set from
                    // here.
                    descriptor.setValue(
                            enabled ?
                                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE :
                                    new byte[]{0x00, 0x00});
                    BleGatt.writeDescriptor(descriptor);
                    Log.i(TAG, "Characteristic Descriptor " + descriptor.getUuid());
                } else {
                    Log.i(TAG, "Characteristic Descriptor = null");
                }
            }
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.

     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null without a link; onServicesDiscovered calls it only after a successful
        // discovery.
        if (BleGatt == null) return null;
        Log.i(TAG, "Get Service");

        return BleGatt.getServices();
    }

    // ----------------------------- Special Formula For Converting Byte Array to String -------------------------------------
    public static String byteArrayToHexString(byte[] b) {
        // Writes each byte as two lowercase hex digits, padding values under 16 with a leading
        // zero. Example: {0x0A, (byte) 0xFF} becomes 0aff.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    // Walks the advertising records and returns the local name, setting nameMatch
    // when it starts with the expected device name.
    static String parseName(byte[] advData) {
        nameMatch = false;
        byte[] name =null;
        int ptr,length,ad_type;
        // Each advertising record is a length byte counting the type byte and data, then the type
        // byte, then data; a zero length ends the list. The loop stops two bytes short of the end
        // so both header bytes can be read.
        for (ptr = 0; ptr < advData.length - 2; ) {
            length = advData[ptr++] & 0xff;
            if (length == 0)
                break;
            ad_type = advData[ptr++] & 0xff;
            switch (ad_type) {
                case 0x08:
                case 0x09:
                    // Shortened or complete local name
                    length--;
                    // A length that runs past the buffer is cut to the bytes left.
                    if (length > advData.length - ptr) {
                        length = advData.length - ptr;
                    }
                    name = new byte[length];
                    for(int i=0; length > 0; length--){
                        name[i++] = advData[ptr++];
                    }

                    // Prefix check: nameMatch stays true only while each byte of nameMatchArray
                    // equals the name byte at the same place, so a name shorter than the array
                    // fails. The first name record ends the parse either way.
                    for (int i = 0; ; ) {
                        nameMatch = (i < name.length) && (name[i] == DISTIData.nameMatchArray[i]);
                        i++;
                        if (i >= DISTIData.nameMatchArray.length || !nameMatch) {
                            return new String(name);
                        }
                    }

            }
            // For other types the type byte is already read, so length - 1 data bytes are skipped
            // to reach the next record. Example: the record 03 01 AA BB moves the pointer past AA
            // and BB.
            ptr += (length - 1);
        }
        // Null when no name record is found, with nameMatch left false.
        return null;
    }




}
