/*
 * Carries bytes between the reader and a ResponseBuffer over Bluetooth LE GATT. After connect,
 * services are discovered, notification or indication is turned on for the chosen characteristic,
 * and only then does ConnectionListener.onDeviceConnected fire. Incoming values are appended to
 * the buffer and announced through onStateChanged; outgoing data is split into chunks written one
 * at a time, the next going out when the previous write completes or fails to start. The queue
 * lock guards queue and writing, which callers of send and GATT callback threads share.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * GATT link for the 900I/910I/920I models. The first notify (or indicate) characteristic feeds the
 * buffer, and the first writable one takes the commands in chunks of 20 bytes, one per
 * onCharacteristicWrite. Callbacks come on the GATT threads.
 */
class BleLink {
    /**
     * Client Characteristic Configuration descriptor, written to switch notifications or
     * indications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes is one write's payload at the default ATT MTU of 23, less its 3 header bytes.
     */
    private static final int CHUNK = 20;

    private final ResponseBuffer buffer = new ResponseBuffer();
    /**
     * Chunks not yet written; writing is true while one write is in flight, and both are touched
     * only under synchronized(queue).
     */
    private final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    private ConnectionListener connectionListener;
    private volatile BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic writeChar;
    /**
     * Set when a chunk is handed to GATT, cleared by writeNext(true) from onCharacteristicWrite or
     * after a write that did not start.
     */
    private boolean writing;

    public BleLink() {
    }

    public void setConnectionListener(ConnectionListener l) {
        connectionListener = l;
    }

    public void setState(ReaderState state) {
        buffer.setDataMode(state);
    }

    public ResponseBuffer getResponseBuffer() {
        return buffer;
    }

    public void clearPending() {
        buffer.clear();
    }

    /**
     * A retry closes the previous GATT first.
     */
    public void connect(String macAddress, DeviceModel dev, Context c) {
        // Closing the earlier GATT keeps two GATT clients from being open to the reader at once.
        if (gatt != null) gatt.close();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        // autoConnect false asks for a direct connection now; the callback carries every later
        // step.
        gatt = device.connectGatt(c, false, callback);
    }

    /**
     * Notifications already reach the buffer once connected.
     */
    public void startPolling() {
    }

    public void send(byte[] data) {
        synchronized (queue) {
            // The i == 0 test queues one empty chunk for an empty array; 45 bytes give chunks 0 to
            // 20, 20 to 40 and 40 to 45.
            for (int i = 0; i == 0 || i < data.length; i += CHUNK) {
                queue.add(Arrays.copyOfRange(data, i, Math.min(i + CHUNK, data.length)));
            }
        }
        // Starts a write only if none is in flight; otherwise onCharacteristicWrite picks up the
        // queued chunks.
        writeNext(false);
    }

    public void sendAccessCommand(byte[] data) {
        send(data);
    }

    public void close() {
        if (gatt != null) gatt.close();
    }

    private void writeNext(boolean done) {
        byte[] chunk;
        synchronized (queue) {
            // done means the previous write has ended, so the flag is cleared before looking for
            // the next chunk.
            if (done) writing = false;
            // Before services are discovered writeChar is null, and chunks stay queued until a
            // later send.
            if (writing || writeChar == null || queue.isEmpty()) return;
            chunk = queue.poll();
            writing = true;
        }
        BluetoothGattCharacteristic c = writeChar;
        // Write with response when the characteristic allows it, otherwise write without response.
        int type = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean started;
        // From API 33 the value and type are passed to writeCharacteristic and a status code
        // returned; earlier versions set them on the characteristic first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeCharacteristic(c, chunk, type) == BluetoothStatusCodes.SUCCESS;
        } else {
            c.setWriteType(type);
            c.setValue(chunk);
            started = gatt.writeCharacteristic(c);
        }
        // No callback follows a write that did not start, so go on with the next chunk.
        if (!started) writeNext(true);
    }

    private void received(byte[] value) {
        buffer.append(value, value.length);
        // The listener is told after the bytes are already in the buffer.
        if (connectionListener != null) connectionListener.onStateChanged();
    }

    private void connected() {
        if (connectionListener != null) connectionListener.onDeviceConnected(device);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            // Services are discovered only once the link is up; a disconnect closes this GATT and
            // tells the listener.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                if (connectionListener != null) connectionListener.onDeviceDisconnected(device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            BluetoothGattCharacteristic notify = null;
            BluetoothGattCharacteristic write = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // Takes the first notify or indicate characteristic and the first writable one
                    // in discovery order; they may be the same characteristic.
                    if (notify == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) notify = c;
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) write = c;
                }
            }
            // Without both characteristics this is not a reader: the caller's connect times out.
            if (notify == null || write == null) return;
            writeChar = write;
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor d = notify.getDescriptor(CCCD);
            // Without a CCCD there is no descriptor write and no onDescriptorWrite, so connected
            // is reported at once.
            if (d == null) {
                connected();
                return;
            }
            // Notification is chosen over indication when the characteristic offers both.
            byte[] value = (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = g.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                d.setValue(value);
                started = g.writeDescriptor(d);
            }
            // A descriptor write that did not start brings no callback, so connected is reported
            // here.
            if (!started) connected();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            // Reports connected whatever the status s of the descriptor write.
            connected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            // The status is ignored; the next queued chunk goes out either way.
            writeNext(true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(value);
        }

        // Called instead of the overload above before API 33.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }
    };
}
