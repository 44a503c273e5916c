/*
 * Bluetooth RFCOMM link to the reader. connect opens the socket on a worker thread. startPolling
 * then starts a read thread that appends every received chunk to the ResponseBuffer and tells the
 * listener. send writes command bytes to the same socket, and close stops everything. The closed
 * flag keeps failures caused by close from being reported as device failures.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * RFCOMM link for the SPP models. connect and the read thread call the DataListener on their own
 * threads. Received bytes go into the buffer, then onStateChanged.
 */
class SppLink {
    /**
     * Filled by the read thread and drained by whoever calls getResponseBuffer, which relies on
     * ResponseBuffer's own locking.
     */
    private final ResponseBuffer buffer = new ResponseBuffer();
    private DataListener dataListener;
    private volatile BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private volatile Thread reader;
    private volatile boolean closed;

    public SppLink() {
    }

    public void setDataListener(DataListener l) {
        dataListener = l;
    }

    /**
     * Only sets how ResponseBuffer decodes bytes appended after this call.
     */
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
     * Opens the socket on a new thread, then reports onDeviceConnected or onDeviceFailed.
     */
    public void connect(String macAddress, DeviceModel dev, UUID uuid) {
        new Thread(() -> {
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            device = d;
            try {
                BluetoothSocket s = d.createRfcommSocketToServiceRecord(uuid);
                socket = s;
                s.connect();
                if (dataListener != null) dataListener.onDeviceConnected(d);
            } catch (IOException e) {
                if (!closed && dataListener != null) dataListener.onDeviceFailed(d, String.valueOf(e.getMessage()));
            }
        }, "SppLink-connect").start();
    }

    /**
     * Starts the read thread once.
     */
    public synchronized void startPolling() {
        // A second call, or a call made before connect has set the socket, does nothing; reader is
        // never reset, so polling cannot start again on this object.
        if (reader != null || socket == null) return;
        reader = new Thread(this::poll, "SppLink-read");
        reader.start();
    }

    private void poll() {
        byte[] buf = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int n;
            // read returns -1 at end of stream; the throw after the loop sends a normal end down
            // the same failure path as an error.
            while ((n = in.read(buf)) >= 0) {
                buffer.append(buf, n);
                // Called once per chunk, and a chunk may hold only part of a reply.
                if (dataListener != null) dataListener.onStateChanged();
            }
            throw new IOException("socket closed");
        } catch (IOException e) {
            if (!closed && dataListener != null) dataListener.onDeviceFailed(device, String.valueOf(e.getMessage()));
        }
    }

    /**
     * synchronized keeps writes from different threads whole; with no socket the data is dropped
     * silently, and write errors are only printed.
     */
    public synchronized void send(byte[] data) {
        if (socket == null) return;
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The interrupt ends a read that close() alone may leave blocked.
     */
    public void close() {
        // Set first, so that the connect and read threads failing because of this close do not
        // call onDeviceFailed.
        closed = true;
        Thread t = reader;
        if (t != null) t.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
