/*
 * Stand-in for the six-circuit power box (a device, not rebuilt here). It works only through
 * Robolectric's Bluetooth shadows: it advertises to the app's LE scan callback, serves the control
 * characteristic on the GATT connection that the app opens, applies the set frames the app writes
 * to its own state and answers the request frames, in pieces of at most 20 bytes, as laid out
 * where SessionController.processInputData reads them. A run sets the measured values.
 */
package valdazo.com.neutrinocockpit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import valdazo.com.neutrinocockpit.SessionController.CommandState;

public class DistiBox {
    public static final String ADDRESS = "00:11:22:33:44:55";

    // The box's own state, changed by the app's set frames.
    public final byte[][] names = new byte[6][16];
    public final byte[] levels = new byte[6];
    public final short[] limits = new short[6];
    public final byte[] delays = new byte[6];
    public byte memFlags = 0;
    public byte pwmFlags = (byte) 0x80;
    public short alarm = 0x1050;
    public final short[] setPoints = new short[6];
    public byte[] version = "1.02".getBytes(StandardCharsets.US_ASCII);

    // Measured values that a run sets as its input.
    public double volts = 12.6;
    public double celsius = 25.0;
    public final double[] amps = new double[6];
    public short faults = 0;
    /** Set by a run: the next connection fails before services are discovered, as out of range. */
    public boolean failNextConnection = false;

    /** Every frame the app has written, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic indication;

    public DistiBox(BluetoothAdapter adapter) {
        for (int i = 0; i < 6; i++) {
            setName(i, "Circuit " + (i + 1));
            limits[i] = 0x1000;
        }
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void setName(int circuit, String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        Arrays.fill(names[circuit], (byte) ' ');
        System.arraycopy(text, 0, names[circuit], 0, Math.min(16, text.length));
    }

    public String name(int circuit) {
        return new String(names[circuit], StandardCharsets.US_ASCII).trim();
    }

    /** Advertises the box's own name, which begins with the bytes the app matches. */
    public void advertise() {
        byte[] suffix = {' ', 'B', 'o', 'x'};
        byte[] name = new byte[DISTIData.nameMatchArray.length + suffix.length];
        System.arraycopy(DISTIData.nameMatchArray, 0, name, 0, DISTIData.nameMatchArray.length);
        System.arraycopy(suffix, 0, name, DISTIData.nameMatchArray.length, suffix.length);
        advertise(name);
    }

    /** Calls each LE scan callback with a scan record whose complete local name is the given one. */
    public void advertise(byte[] name) {
        byte[] record = new byte[name.length + 5];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, record);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Drops the link, as a box that goes out of range or loses power. */
    public void dropLink() {
        final BluetoothGatt lost = gatt;
        main.post(() -> shadowOf(lost).notifyDisconnection(ADDRESS));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(DISTIData.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic control = control();
        control.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(control);
        indication = control();
        shadowOf(gatt).addDiscoverableService(service);
        // Like a real box it has another service after the control one.
        BluetoothGattService information = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        information.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        shadowOf(gatt).addDiscoverableService(information);
        shadowOf(gatt).allowCharacteristicNotification(control);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (characteristic.getUuid().equals(control.getUuid())) {
                    receive(characteristic.getValue().clone());
                }
            }
        });
        // The connection is reported after connectGatt has returned, as a real link does.
        final BluetoothGatt connecting = gatt;
        if (failNextConnection) {
            failNextConnection = false;
            main.post(() -> app.onConnectionStateChange(connecting, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
        } else {
            main.post(() -> shadowOf(connecting).notifyConnection(ADDRESS));
        }
    }

    private static BluetoothGattCharacteristic control() {
        return new BluetoothGattCharacteristic(UUID.fromString(DISTIData.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private void receive(byte[] frame) {
        if (frame.length < 5 || frame[0] != SessionController.SYNC_BYTE_1 || frame[1] != SessionController.SYNC_BYTE_2) {
            return;
        }
        received.add(frame);
        byte command = frame[3];
        if (command == CommandState.STATUSREQCMD.getVal()) {
            send(status());
        } else if (command == CommandState.CKTNAMESREQCMD.getVal()) {
            send(names());
        } else if (command == CommandState.VERSIONREQCMD.getVal()) {
            send(frame(CommandState.VERSIONREQCMD, version));
        } else if (command == CommandState.TEMPCTLSENDREQCMD.getVal()) {
            byte[] words = new byte[12];
            for (int i = 0; i < 6; i++) {
                words[2 * i] = (byte) (setPoints[i] >> 8);
                words[2 * i + 1] = (byte) setPoints[i];
            }
            send(frame(CommandState.TEMPCTLSENDREQCMD, words));
        } else if (command == CommandState.CKTMEMFLAGSCMD.getVal()) {
            memFlags = frame[4];
        } else if (command == CommandState.CKTPWMFLAGSCMD.getVal()) {
            pwmFlags = frame[4];
        } else if (command == CommandState.ALARMUPDATECMD.getVal()) {
            alarm = word(frame, 4);
        } else if (command == CommandState.TEMPCTLSAVEREQCMD.getVal()) {
            for (int i = 0; i < 6; i++) {
                setPoints[i] = word(frame, 4 + 2 * i);
            }
        } else if (circuit(command, CommandState.CKT1NAMEUPDATECMD) >= 0) {
            setName(circuit(command, CommandState.CKT1NAMEUPDATECMD), new String(frame, 4, frame.length - 5, StandardCharsets.US_ASCII));
        } else if (circuit(command, CommandState.P1TSETCMD) >= 0) {
            delays[circuit(command, CommandState.P1TSETCMD)] = frame[4];
        } else if (circuit(command, CommandState.P1VSETCMD) >= 0) {
            levels[circuit(command, CommandState.P1VSETCMD)] = frame[4];
        } else if (circuit(command, CommandState.P1CSETCMD) >= 0) {
            limits[circuit(command, CommandState.P1CSETCMD)] = word(frame, 4);
        }
    }

    /** The circuit, 0 to 5, of a per-circuit command whose circuit 1 value is first; else -1. */
    private static int circuit(byte command, CommandState first) {
        int circuit = (command & 0xff) - (first.getVal() & 0xff);
        return circuit >= 0 && circuit < 6 ? circuit : -1;
    }

    private static short word(byte[] frame, int at) {
        return (short) (((frame[at] & 0xff) << 8) | (frame[at + 1] & 0xff));
    }

    private static byte[] frame(SessionController.CommandState command, byte[] payload) {
        byte[] data = new byte[payload.length + 5];
        data[0] = SessionController.SYNC_BYTE_1;
        data[1] = SessionController.SYNC_BYTE_2;
        data[2] = (byte) data.length;
        data[3] = command.getVal();
        System.arraycopy(payload, 0, data, 4, payload.length);
        data[data.length - 1] = SessionController.EOM;
        return data;
    }

    /** Voltage text (6), a space, temperature text (10) in the unit the app set, 6 currents, faults. */
    private byte[] status() {
        boolean inCelsius = (memFlags & 0x80) != 0;
        double temperature = inCelsius ? celsius : celsius * 1.8 + 32;
        StringBuilder text = new StringBuilder(String.format(Locale.US, "%05.2fV ", volts));
        text.append(String.format(Locale.US, "%-10s", String.format(Locale.US, "%.1f %s", temperature, inCelsius ? "C" : "F")));
        for (double current : amps) {
            text.append(String.format(Locale.US, "%05.2fA ", current));
        }
        byte[] payload = Arrays.copyOf(text.toString().getBytes(StandardCharsets.US_ASCII), 66);
        payload[59] = (byte) (faults >> 8);
        payload[60] = (byte) faults;
        return frame(CommandState.STATUSREQCMD, payload);
    }

    /** Per circuit: name (16), level, limit (2), delay; then the flag bytes and the alarm. */
    private byte[] names() {
        byte[] payload = new byte[124];
        for (int i = 0; i < 6; i++) {
            System.arraycopy(names[i], 0, payload, 20 * i, 16);
            payload[20 * i + 16] = levels[i];
            payload[20 * i + 17] = (byte) (limits[i] >> 8);
            payload[20 * i + 18] = (byte) limits[i];
            payload[20 * i + 19] = delays[i];
        }
        payload[120] = memFlags;
        payload[121] = pwmFlags;
        payload[122] = (byte) (alarm >> 8);
        payload[123] = (byte) alarm;
        return frame(CommandState.CKTNAMESREQCMD, payload);
    }

    /** Indicates the frame in pieces of at most 20 bytes, each delivered on the main looper. */
    private void send(byte[] frame) {
        for (int at = 0; at < frame.length; at += 20) {
            final byte[] piece = Arrays.copyOfRange(frame, at, Math.min(frame.length, at + 20));
            main.post(() -> {
                indication.setValue(piece);
                app.onCharacteristicChanged(gatt, indication);
            });
        }
    }
}
