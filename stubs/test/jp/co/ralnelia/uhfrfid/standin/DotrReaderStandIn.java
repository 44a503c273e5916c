// Stand-in for a DOTR UHF RFID reader in Bluetooth range: a bonded device that answers the reader's text
// protocol (command lines ending in CR LF, replies as DotrReader parses them) over RFCOMM (SPP models) or
// GATT (BLE models), with tags held in memory.
package jp.co.ralnelia.uhfrfid.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.co.ralnelia.uhfrfid.dotr_android.EnChannel;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;

/**
 * Replies come from the stand-in's own thread a few ms after each command, one write (or notification) per
 * line. Each operation ends itself with `end=0,<op>`. SPP uses Robolectric's one shared RFCOMM socket, so
 * only one SPP stand-in may be open at a time. Call close() when done.
 */
public class DotrReaderStandIn implements Closeable {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String PROMPT = "$>";
    private static final long REPLY_DELAY_MS = 5;

    /** One tag in range: its banks as upper-case hex, RESERVED (kill, access password), EPC (CRC, PC, EPC), TID, USER. */
    public static final class Tag {
        private final String[] banks;
        private volatile int locked;
        /**
         * Every inventory line carries this RSSI unchanged until a test sets it, whereas a real
         * reader measures each read's signal.
         */
        public volatile String rssi = "-55.3";

        Tag(String pcEpc, String tid, String user, String accessPwd, String killPwd) {
            banks = new String[]{String.format("%08X%08X", pwd(killPwd), pwd(accessPwd)), crc(pcEpc) + pcEpc.toUpperCase(),
                    tid == null ? "" : tid.toUpperCase(), user == null ? "" : user.toUpperCase()};
        }

        public synchronized String bank(int bank) {
            return banks[bank];
        }

        public synchronized String pcEpc() {
            return banks[1].substring(4);
        }

        /** Lock bits as the lock command last set them: 0x200 USER, 0x80 TID, 0x20 EPC, 8 access, 2 kill password. */
        public int locked() {
            return locked;
        }

        long password(int at) {
            return Long.parseLong(bank(0).substring(at, at + 8), 16);
        }

        synchronized String ref() {
            return banks[1].substring(4) + banks[1].substring(0, 4);
        }

        synchronized void write(int bank, int ptr, String data) {
            String b = banks[bank];
            b = b.substring(0, 4 * ptr) + data.toUpperCase() + b.substring(4 * ptr + data.length());
            banks[bank] = bank == 1 ? crc(b.substring(4)) + b.substring(4) : b;
        }

        private static long pwd(String hex) {
            return hex == null ? 0 : Long.parseLong(hex, 16);
        }
    }

    private final BluetoothDevice device;
    private final boolean ble;
    private final boolean classic;
    private final List<Tag> tags = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> memory = new LinkedHashMap<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Map<String, List<String>> nextReplies = new LinkedHashMap<>();
    private final Set<Integer> channels = new TreeSet<>();
    private final StringBuilder rx = new StringBuilder();
    private final ConcurrentLinkedQueue<byte[]> bleIn = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Runnable> unprompted = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile boolean closed;
    private volatile String barcode;
    private String[] mask;
    private String running;
    private long timeBase = System.currentTimeMillis();
    private BluetoothSocket socket;
    private boolean socketUp;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private volatile BluetoothGattCharacteristic notifyChar;

    /** Puts a reader with this name (BLE for BLE SPP, TSS91JI- and TSS92JI-, else SPP) and address in range. */
    public DotrReaderStandIn(String name, String address) {
        device = bond(name, address);
        ble = name.startsWith("BLE SPP") || name.startsWith("TSS91JI-") || name.startsWith("TSS92JI-");
        classic = name.startsWith("HQ_UHF_READER") || name.startsWith("TSS91JJ-") || name.startsWith("TSS92JJ-");
        reset();
        if (ble)
            shadowOf(device).setGattConnectionInterceptor(this::onGatt);
        thread = new Thread(this::run, "DotrReaderStandIn-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Enables the adapter and adds a bonded device with this name and address (also for the SR7 stand-in). */
    public static BluetoothDevice bond(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(dev);
        shadowOf(adapter).setBondedDevices(bonded);
        return dev;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Puts a tag in range: PC+EPC, TID and USER as hex (null: empty bank), passwords as hex (null: 0). */
    public Tag addTag(String pcEpc, String tid, String user, String accessPwd, String killPwd) {
        Tag tag = new Tag(pcEpc, tid, user, accessPwd, killPwd);
        tags.add(tag);
        return tag;
    }

    /** The tags in range; a killed tag is no longer among them. */
    public List<Tag> tags() {
        return new ArrayList<>(tags);
    }

    public void clearTags() {
        tags.clear();
    }

    /** The code the next barcode scan (sc.start) reads; null reads none. */
    public void setBarcode(String code) {
        barcode = code;
    }

    /** Every command line received, in order (the handshake and pings as ""). */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The next `command` line gets these reply lines instead of its own; with none it goes unanswered. */
    public synchronized void replyNext(String command, String... lines) {
        nextReplies.put(command, List.of(lines));
    }

    /** Presses and releases the trigger: the reader sends the notices `$trigger=1`, then `$trigger=0`. */
    public void pressTrigger() {
        unprompted.add(() -> send(List.of("$trigger=1", "$trigger=0")));
    }

    /** Switches the reader off: it sends `$pwr=0`, then drops the link. */
    public void powerOff() {
        unprompted.add(() -> {
            send(List.of("$pwr=0"));
            dropLink();
        });
    }

    @Override
    public void close() {
        closed = true;
        thread.interrupt();
        if (ble)
            shadowOf(device).setGattConnectionInterceptor(null);
    }

    private synchronized void reset() {
        settings.put("txp", "0");
        settings.put("txc", "100,100");
        settings.put("iparam", "0,4,0");
        settings.put("br.vol", "2");
        settings.put("br.autooff", "600");
        settings.put("linkp", "1");
        channels.clear();
        for (EnChannel ch : EnChannel.values())
            if (ch != EnChannel.None && ch != EnChannel.ALL)
                channels.add(ch.getCode());
    }

    private void run() {
        while (!closed) {
            try {
                for (Runnable r; (r = unprompted.poll()) != null; )
                    r.run();
                if (ble)
                    for (byte[] b; (b = bleIn.poll()) != null; )
                        receive(b);
                else
                    pollSocket();
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The app closed the shared socket: a fresh one is handed out for its next connect. */
    private void pollSocket() throws IOException, InterruptedException {
        if (socket == null || socketUp && !socket.isConnected()) {
            ShadowBluetoothDevice.reset();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socketUp = false;
            rx.setLength(0);
        }
        if (socket.isConnected())
            socketUp = true;
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        int n = sink.available();
        if (n > 0) {
            byte[] b = new byte[n];
            receive(Arrays.copyOf(b, sink.read(b, 0, n)));
        }
    }

    /** A zero-length BLE write is the stop (noData); SPP never carries one. */
    private void receive(byte[] b) throws InterruptedException {
        if (b.length == 0) {
            Thread.sleep(REPLY_DELAY_MS);
            send(stop());
            return;
        }
        rx.append(new String(b, StandardCharsets.ISO_8859_1));
        for (int ix; (ix = rx.indexOf("\r\n")) >= 0; ) {
            String line = rx.substring(0, ix);
            rx.delete(0, ix + 2);
            commands.add(line);
            Thread.sleep(REPLY_DELAY_MS);
            send(answer(line));
        }
    }

    private synchronized List<String> stop() {
        List<String> out = new ArrayList<>();
        out.add(running == null ? PROMPT : "end=-1," + running);
        running = null;
        return out;
    }

    private void send(List<String> lines) {
        for (String line : lines) {
            byte[] b = (line.equals(PROMPT) ? line : line + "\r\n")
                    .getBytes("sc.start".equals(running) ? Charset.forName("Shift_JIS") : StandardCharsets.ISO_8859_1);
            try {
                if (ble) {
                    BluetoothGatt g = gatt;
                    if (g == null || !shadowOf(g).isConnected())
                        return;
                    notifyChar.setValue(b);
                    appCallback.onCharacteristicChanged(g, notifyChar, b);
                } else {
                    if (!socket.isConnected())
                        return;
                    PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
                    feeder.write(b);
                    feeder.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The app's read of the RFCOMM socket ends, or the GATT connection is reported disconnected. */
    private void dropLink() {
        try {
            if (ble) {
                BluetoothGatt g = gatt;
                if (g != null && shadowOf(g).isConnected())
                    shadowOf(g).notifyDisconnection(device.getAddress());
            } else if (socket != null)
                shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The reply lines to one command. */
    private synchronized List<String> answer(String line) {
        String[] f = line.split(",", -1);
        List<String> out = new ArrayList<>();
        List<String> given = nextReplies.remove(f[0]);
        if (given != null) {
            out.addAll(given);
            return out;
        }
        switch (f[0]) {
            case "":
                out.add(PROMPT);
                break;
            case "Online":
                out.add("$time=" + f[1]);
                break;
            case "time":
                timeBase = System.currentTimeMillis();
                out.add("ok");
                break;
            case "maxp":
                out.add("ok,30.0");
                break;
            case "ver":
                out.add("ok,ver=1.0.0");
                break;
            case "br.batt":
                out.add("ok,80");
                break;
            case "g":
                out.add("ok," + (f[1].equals("chs") ? channels.stream().map(String::valueOf).collect(Collectors.joining(",")) : settings.get(f[1])));
                break;
            case "txp":
            case "br.vol":
            case "br.autooff":
            case "linkp":
                settings.put(f[0], f[1]);
                out.add("ok");
                break;
            case "txc":
                settings.put(f[0], f[1] + "," + f[2]);
                out.add("ok");
                break;
            case "iparam": {
                String[] old = settings.get("iparam").split(",");
                for (int i = 0; i < 3; i++)
                    old[i] = f[i + 1].isEmpty() ? old[i] : f[i + 1];
                settings.put("iparam", String.join(",", old));
                out.add("ok");
                break;
            }
            case "chs":
                if (f[2].equals("1"))
                    channels.add(Integer.parseInt(f[1]));
                else
                    channels.remove(Integer.parseInt(f[1]));
                out.add("ok");
                break;
            case "default":
                reset();
                out.add("ok");
                break;
            case "m":
                mask = new String[]{f[3], f[4], f[2], f[5]};
                out.add("ok");
                break;
            case "i":
                operate(out, "i", f[2].equals(String.valueOf(EnMaskFlag.SelectMask.getCode())) ? "3"
                        : f[2].equals(String.valueOf(EnMaskFlag.UnSelectMask.getCode())) ? "2" : "0", 0, null);
                break;
            case "r":
                operate(out, "r", f[6], Long.decode(f[4]), f);
                break;
            case "w":
                operate(out, "w", f[7], Long.decode(f[5]), f);
                break;
            case "lock":
                operate(out, "lock", f[8], Long.decode(f[6]), f);
                break;
            case "kill":
                operate(out, "kill", f[3], Long.decode(f[1]), f);
                break;
            case "br.upl": {
                int offset = f.length > 1 ? Integer.parseInt(f[1]) : 0, ix = 0;
                out.add("ok");
                for (Map.Entry<String, Integer> e : memory.entrySet())
                    if (ix++ >= offset && ix <= offset + 100)
                        out.add(ix + ":" + e.getKey() + ",c=" + e.getValue());
                out.add("end=0,br.upl");
                break;
            }
            case "br.clrlist":
                memory.clear();
                out.add("ok");
                break;
            case "sc.start":
                running = "sc.start";
                out.add("ok");
                if (barcode != null)
                    out.add(barcode);
                break;
            case "sc.stop":
                out.add("end=-1,sc.stop");
                running = null;
                break;
            default: // disconnect, time, ireport(.ext), rf.fixdata, s and the rest: acknowledged
                out.add("ok");
                break;
        }
        return out;
    }

    /**
     * `ok`, one line per tag the mask mode selects (0 all, 3 matching the `m` mask, 2 not matching), then
     * `end=0,<op>`. Access needs the tag's access password, or any when it is 0 (reads of EPC, TID and USER
     * also pass with 0); kill needs the tag's non-zero kill password.
     */
    private void operate(List<String> out, String op, String maskMode, long pw, String[] f) {
        out.add("ok");
        running = op;
        for (Tag t : tags) {
            boolean match = mask == null || bits(t.bank(Integer.parseInt(mask[0]))).regionMatches(
                    Integer.parseInt(mask[1]), bits(mask[3]), 0, Integer.parseInt(mask[2]));
            if (maskMode.equals("3") && !match || maskMode.equals("2") && match)
                continue;
            String ref = t.ref();
            long access = t.password(8);
            boolean allowed = access == 0 || pw == access;
            switch (op) {
                case "i":
                    out.add(ref + ",s=" + t.rssi + ",t=" + (System.currentTimeMillis() - timeBase));
                    memory.merge(ref, 1, Integer::sum);
                    break;
                case "r":
                case "w": {
                    int cnt = Integer.parseInt(f[1]), bank = Integer.parseInt(f[2]), ptr = Integer.parseInt(f[3]);
                    String b = t.bank(bank);
                    cnt = cnt == 0 && op.equals("r") ? b.length() / 4 - ptr : cnt;
                    if (!allowed && !(op.equals("r") && bank != 0 && pw == 0))
                        out.add("err_op=" + (classic ? 15 : 4) + ",e=" + ref);
                    else if (cnt <= 0 || 4 * (ptr + cnt) > b.length() || op.equals("w") && f[4].length() != 4 * cnt)
                        out.add("err_tag=3,e=" + ref);
                    else if (op.equals("r"))
                        out.add(b.substring(4 * ptr, 4 * (ptr + cnt)) + ",e=" + ref);
                    else {
                        t.write(bank, ptr, f[4]);
                        out.add("ok,e=" + ref);
                    }
                    break;
                }
                case "lock":
                    if (!allowed) {
                        out.add("err_op=" + (classic ? 15 : 4) + ",e=" + ref);
                        break;
                    }
                    // The lock here only records bits for locked(), and no read or write in this
                    // class consults them, so a locked bank stays writable; on a real Gen2 tag a
                    // permanent write lock refuses every write.
                    for (int i = 0, bit = 0x200; i < 5; i++, bit >>= 2)
                        if (!f[i + 1].isEmpty())
                            t.locked = f[i + 1].equals("1") ? t.locked | bit : t.locked & ~bit;
                    out.add("ok,e=" + ref);
                    break;
                case "kill":
                    long kill = t.password(0);
                    if (kill == 0 || pw != kill) {
                        out.add("err_op=" + (classic ? 15 : kill == 0 ? 5 : 4) + ",e=" + ref);
                        break;
                    }
                    tags.remove(t);
                    out.add("ok,e=" + ref);
                    break;
            }
        }
        out.add("end=0," + op);
        // The app's parsers leave a kill running until a stop, so only a kill stays running.
        if (!op.equals("kill"))
            running = null;
    }

    /** Each connectGatt: offer the reader's service, then connect from the stand-in's thread. */
    private void onGatt(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        BluetoothGattCallback app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Relay(app, write));
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        appCallback = app;
        notifyChar = notify;
        gatt = g;
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(REPLY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!shadowOf(g).isConnected())
                shadowOf(g).notifyConnection(device.getAddress());
        }, "DotrReaderStandIn-gatt");
        t.setDaemon(true);
        t.start();
    }

    /** Hands the callbacks the app's link uses on to it, keeping what the app writes to the write characteristic. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic write;

        Relay(BluetoothGattCallback app, BluetoothGattCharacteristic write) {
            this.app = app;
            this.write = write;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] b = shadowOf(g).getLatestWrittenBytes();
            if (c == write && g == gatt)
                bleIn.add(b == null ? new byte[0] : b.clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    /** The Gen2 StoredCRC (CRC-16/GENIBUS) of PC+EPC, 4 upper-case hex digits. */
    private static String crc(String pcEpc) {
        int crc = 0xFFFF;
        for (int ix = 0; ix + 1 < pcEpc.length(); ix += 2) {
            crc ^= Integer.parseInt(pcEpc.substring(ix, ix + 2), 16) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return String.format("%04X", ~crc & 0xFFFF);
    }

    private static String bits(String hex) {
        return hex.isEmpty() ? "" : new BigInteger("1" + hex, 16).toString(2).substring(1);
    }
}
