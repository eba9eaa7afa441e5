/*
 * Batteries are kept by address in a static map when advertised, and BatteryGatt finds one by the
 * connected device's address. Command frames are checked, then answered by type. Values go out
 * little-endian, with current offset by 32000 and temperatures by 40. A type-21 frame gives a
 * patch length in four little-endian bytes; every later write is raw patch data until that length
 * is reached, and the answer is then type 21 with 1 if the CRC holds, else 0.
 */
package com.cynerix.bmsmate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the battery (a device: not rebuilt, only its side of the link). It advertises
 * through Robolectric's Bluetooth shadows, offers service ffe0 (notify ffe1, write ffe2) through
 * BatteryGatt, holds a battery state and answers each command frame written to it with frames in
 * the layouts and checksum that DataParser reads: EB 90 type length payload check, check being
 * 0xFF XOR every byte from type to the end of the payload. A frame whose check is wrong gets no
 * answer.
 */
public class Battery {
    private static final Map<String, Battery> ADVERTISED = new HashMap<>();
    final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);

    /** Charge, 0 to 250 for 0 to 100 %. */
    public int soc = 200;
    public int innerCode = 7;
    /** Tenths of a volt and of an ampere. */
    public int batteryVoltage = 532, chargeVoltage = 545, current = 125;
    /** Bits 0 to 4: discharge, charge, current-limit MOS, heating, fan. */
    public int mosBits = 0b00011;
    /** Bits 0 to 7: discharge MOS, charge MOS, short circuit, heating, temperature, current, clock, SOC. */
    public int alarmBits = 0;
    public int restartCount = 3;
    /** Hundredths of a kWh. */
    public long totalEnergy = 123456;
    /** Millivolts. */
    public int[] cells = {3301, 3302, 3303, 3304, 3305, 3306, 3307, 3308};
    /** ℃: cell 1 and 2, film 1 and 2, MOS, board, other 1 and 2. */
    public int[] temperatures = {25, 26, -40, 28, 30, 31, 35, 22};
    public String sn = "BT240001";
    public String hardwareVersion = "H10";
    public String softwareVersion = "BMS8S-V1.0.2";
    /** Three dates (year - 2000, month, day, hour, minute). */
    public int[] records = {24, 3, 15, 9, 30, 24, 4, 1, 10, 5, 0, 0, 0, 0, 0};
    public String activationCode = "A1B2C3";
    public boolean activated;
    /** Below 0, force start and shut are carried out; otherwise refused with this reason. */
    public int refuseReason = -1;
    /** The last firmware patch received whole. */
    public byte[] patch;
    private byte[] incoming;
    private int received;

    private Battery() {
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
    }

    /**
     * Turns Bluetooth on and advertises a battery with this name and address to the scans that
     * follow.
     */
    public static Battery advertise(String name, String mac, int rssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        Battery battery = new Battery();
        ADVERTISED.put(mac, battery);
        return battery;
    }

    static Battery at(String mac) {
        return ADVERTISED.get(mac);
    }

    /**
     * The frames the battery answers one written frame with.
     */
    synchronized List<byte[]> receive(byte[] data) {
        List<byte[]> answers = new ArrayList<>();
        if (incoming != null) {
            int n = Math.min(data.length, incoming.length - received);
            System.arraycopy(data, 0, incoming, received, n);
            received += n;
            if (received == incoming.length) {
                patch = incoming;
                incoming = null;
                answers.add(frame(21, new byte[]{(byte) (crcOk(patch) ? 1 : 0)}));
            }
            return answers;
        }
        if (data.length < 5 || data[0] != (byte) 0xEB || data[1] != (byte) 0x90
                || check(data, data.length - 1) != data[data.length - 1]) {
            return answers;
        }
        switch (data[2] & 0xFF) {
            case 1:
                answers.add(frame(1, summary()));
                break;
            case 2:
                byte[] t = new byte[8];
                for (int i = 0; i < 8; i++) t[i] = (byte) (temperatures[i] + 40);
                answers.add(frame(2, t));
                break;
            case 3:
                byte[] v = new byte[16];
                for (int i = 0; i < 8; i++) le(v, 2 * i, cells[i], 2);
                answers.add(frame(3, v));
                break;
            case 5:
                answers.add(frame(5, (hardwareVersion + softwareVersion).getBytes(StandardCharsets.US_ASCII)));
                break;
            case 6:
                byte[] r = new byte[15];
                for (int i = 0; i < 15; i++) r[i] = (byte) records[i];
                answers.add(frame(6, r));
                break;
            case 7:
                answers.add(frame(7, sn.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 8:
                activated = new String(data, 4, 6, StandardCharsets.US_ASCII).equals(activationCode);
                answers.add(frame(8, ((activated ? "1" : "0") + "00000").getBytes(StandardCharsets.US_ASCII)));
                break;
            case 20:
                answers.add(control(data));
                break;
            case 21:
                incoming = new byte[(data[4] & 0xFF) | (data[5] & 0xFF) << 8 | (data[6] & 0xFF) << 16 | (data[7] & 0xFF) << 24];
                received = 0;
                break;
        }
        return answers;
    }

    private byte[] summary() {
        byte[] s = new byte[15];
        s[0] = (byte) soc;
        s[1] = (byte) innerCode;
        le(s, 2, batteryVoltage, 2);
        le(s, 4, current + 32000, 2);
        s[6] = (byte) mosBits;
        s[7] = (byte) alarmBits;
        s[8] = (byte) restartCount;
        le(s, 9, chargeVoltage, 2);
        le(s, 11, totalEnergy, 4);
        return s;
    }

    /**
     * Force start (CC 33) turns the discharge MOS on and force shut (AA 55) off; the frame comes
     * back as it was sent. A refusal, or an unknown command, comes back with the reason at byte 4.
     */
    private byte[] control(byte[] data) {
        byte[] answer = Arrays.copyOf(data, data.length);
        int command = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
        if (refuseReason >= 0 || (command != 0xCC33 && command != 0xAA55)) {
            answer[4] = (byte) (refuseReason >= 0 ? refuseReason : 15);
            answer[answer.length - 1] = check(answer, answer.length - 1);
        } else if (command == 0xCC33) {
            mosBits |= 1;
        } else {
            mosBits &= ~1;
        }
        return answer;
    }

    static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[2] = (byte) type;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 1] = check(f, f.length - 1);
        return f;
    }

    private static byte check(byte[] f, int end) {
        byte c = (byte) 0xFF;
        for (int i = 2; i < end; i++) c ^= f[i];
        return c;
    }

    private static void le(byte[] b, int at, long value, int count) {
        for (int i = 0; i < count; i++) b[at + i] = (byte) (value >> (8 * i));
    }

    /**
     * A patch ends with the CRC-16 (polynomial 0x1021, start 0) of the bytes before it, high byte
     * first.
     */
    public static byte[] withCrc(byte[] body) {
        byte[] p = Arrays.copyOf(body, body.length + 2);
        int crc = crc(body, body.length);
        p[body.length] = (byte) (crc >> 8);
        p[body.length + 1] = (byte) crc;
        return p;
    }

    private static boolean crcOk(byte[] p) {
        return p.length >= 2 && crc(p, p.length - 2) == ((p[p.length - 2] & 0xFF) << 8 | p[p.length - 1] & 0xFF);
    }

    private static int crc(byte[] b, int n) {
        int crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
