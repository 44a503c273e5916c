// Stand-in for the SR7 vendor SDK's BLE UHF reader class together with the handheld reader it drives:
// tags in range are held in memory, settings are kept, reads are buffered while an inventory runs.
package com.rscja.deviceapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDWithUHFBLE {
    private static final RFIDWithUHFBLE INSTANCE = new RFIDWithUHFBLE();
    /** Tags in range, each its banks as upper-case hex: RESERVED (kill, access pwd), EPC (CRC, PC, EPC), TID, USER. */
    private static final List<String[]> TAGS = new CopyOnWriteArrayList<>();
    private static final long ROUND_NS = 100_000_000L;
    private static final int TRIGGER_KEY = 1;
    /**
     * Every read in this stub reports this same RSSI, whereas a real reader measures each tag's
     * signal on every read.
     */
    private static final String RSSI = "-55.0";

    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile KeyEventCallback keyEventCallback;
    private ConnectionStatusCallback<Object> statusCallback;
    private String address;
    private int power = 30;
    private boolean beep = true;
    private char[] gen2 = {0, 0, 0, 1, 4, 0, 15, 0, 0, 0, 0, 0, 0, 0};
    private int rfLink = 0;
    private int sleepTime = 120;
    private int mode; // 0 EPC, 1 EPC+TID, 2 EPC+TID+USER
    private int userPtr, userCnt;
    private int selBank = 1, selPtr, selCnt;
    private String selData = "";
    private volatile boolean inventoryRunning;
    private long lastRound;
    private int nextTag;

    /** Puts a tag in range: hex words, the PC's top five bits giving the EPC length; null tid/user is an empty bank. */
    public static void putTag(String pc, String epc, String tid, String user, String accessPwd, String killPwd) {
        TAGS.add(new String[]{String.format("%08X%08X", Long.parseLong(killPwd, 16), Long.parseLong(accessPwd, 16)),
                ("0000" + pc + epc).toUpperCase(), tid == null ? "" : tid.toUpperCase(), user == null ? "" : user.toUpperCase()});
    }

    public static void clearTags() {
        TAGS.clear();
    }

    /** Presses and releases the reader's trigger. */
    public static void pressTrigger() {
        KeyEventCallback callback = INSTANCE.keyEventCallback;
        if (INSTANCE.linked() && callback != null) {
            callback.onKeyDown(TRIGGER_KEY);
            callback.onKeyUp(TRIGGER_KEY);
        }
    }

    /** Switches the reader off: the link drops and the connection status callback hears DISCONNECTED. */
    public static void powerOff() {
        INSTANCE.disconnect();
    }

    public static RFIDWithUHFBLE getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context) {
        return true;
    }

    public boolean free() {
        disconnect();
        return true;
    }

    public void connect(String address, ConnectionStatusCallback<Object> callback) {
        this.address = address;
        statusCallback = callback;
        // Any well-formed address counts as connected at once here, and the callback runs before
        // connect returns without any radio link; a real BLE connection comes up asynchronously
        // and fails when no reader answers.
        status = BluetoothAdapter.checkBluetoothAddress(address) ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
        callback.getStatus(status, address);
    }

    public void disconnect() {
        inventoryRunning = false;
        if (!linked())
            return;
        status = ConnectionStatus.DISCONNECTED;
        statusCallback.getStatus(status, address);
    }

    public ConnectionStatus getConnectStatus() {
        return status;
    }

    public String getVersion() {
        // A fixed version string in this stub, whereas a real reader reports its own firmware
        // version.
        return linked() ? "V1.0.0" : null;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        keyEventCallback = callback;
    }

    public synchronized int getPower() {
        return linked() ? power : -1;
    }

    public synchronized boolean setPower(int power) {
        if (!linked() || power < 5 || power > 30)
            return false;
        this.power = power;
        return true;
    }

    public synchronized boolean setBeep(boolean on) {
        beep = on;
        return linked();
    }

    /**
     * A fixed 100 while linked in this stub, whereas a real reader reports its measured charge;
     * getTemperature likewise gives a fixed 35.
     */
    public int getBattery() {
        return linked() ? 100 : -1;
    }

    public int getTemperature() {
        return linked() ? 35 : -1;
    }

    public synchronized int getRFLink() {
        return linked() ? rfLink : -1;
    }

    public synchronized boolean setRFLink(int index) {
        rfLink = index;
        return linked();
    }

    public synchronized int getReaderAwaitSleepTime() {
        return linked() ? sleepTime : -1;
    }

    public synchronized boolean setReaderAwaitSleepTime(int minutes) {
        sleepTime = minutes;
        return linked();
    }

    public synchronized char[] getGen2() {
        return linked() ? gen2.clone() : null;
    }

    public synchronized boolean setGen2(char flagM, char writeMode, char readerMode, char q, char startQ, char minQ, char maxQ,
                                        char region, char readerChannel, char inventoryMode, char algorithmSelect, char session,
                                        char flag, char bankSelect) {
        if (!linked())
            return false;
        // The values are only stored for getGen2 and inventory here ignores them, whereas a real
        // reader applies Q, session and the other settings on air.
        gen2 = new char[]{flagM, writeMode, readerMode, q, startQ, minQ, maxQ, region, readerChannel, inventoryMode,
                algorithmSelect, session, flag, bankSelect};
        return true;
    }

    public synchronized boolean setEPCMode() {
        mode = 0;
        return linked();
    }

    public synchronized boolean setEPCAndTIDMode() {
        mode = 1;
        return linked();
    }

    public synchronized boolean setEPCAndTIDUserMode(int userPtr, int userCnt) {
        mode = 2;
        this.userPtr = userPtr;
        this.userCnt = userCnt;
        return linked();
    }

    /** Only tags matching this select answer an inventory; setFilter(1, 0, 0, "00") lets every tag answer. */
    public synchronized boolean setFilter(int bank, int ptr, int cnt, String data) {
        selBank = bank;
        selPtr = ptr;
        selCnt = cnt;
        selData = data;
        return linked();
    }

    public synchronized boolean startInventoryTag() {
        if (!linked())
            return false;
        lastRound = System.nanoTime() - ROUND_NS;
        inventoryRunning = true;
        return true;
    }

    public synchronized boolean stopInventory() {
        inventoryRunning = false;
        return true;
    }

    /** Hands out the reads of every inventory round (one each ROUND_NS) since the last call; null when there are none. */
    public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        long rounds = (System.nanoTime() - lastRound) / ROUND_NS;
        if (!inventoryRunning || rounds == 0)
            return null;
        lastRound += rounds * ROUND_NS;
        List<UHFTAGInfo> list = new ArrayList<>();
        for (List<String[]> tags = inRange(); rounds > 0; rounds--)
            for (String[] t : tags)
                list.add(info(t));
        return list;
    }

    /** One inventory round on air (20 ms) that singles out the next tag in range. */
    public UHFTAGInfo inventorySingleTag() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return null;
        }
        synchronized (this) {
            List<String[]> tags = inRange();
            return tags.isEmpty() ? null : info(tags.get(Math.floorMod(nextTag++, tags.size())));
        }
    }

    public String readData(String accessPwd, int bank, int ptr, int cnt) {
        return readData(accessPwd, 1, 0, 0, "", bank, ptr, cnt);
    }

    public synchronized String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                        int bank, int ptr, int cnt) {
        String[] t = find(filterBank, filterPtr, filterCnt, filterData);
        if (t == null || !allows(t, accessPwd, bank != 0) || ptr < 0 || cnt <= 0 || 4 * (ptr + cnt) > t[bank].length())
            return null;
        return t[bank].substring(4 * ptr, 4 * (ptr + cnt));
    }

    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        return writeData(accessPwd, 1, 0, 0, "", bank, ptr, cnt, data);
    }

    public synchronized boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                          int bank, int ptr, int cnt, String data) {
        String[] t = find(filterBank, filterPtr, filterCnt, filterData);
        if (t == null || !allows(t, accessPwd, false) || ptr < 0 || cnt <= 0 || 4 * (ptr + cnt) > t[bank].length()
                || data.length() < 4 * cnt || !data.matches("[0-9A-Fa-f]*"))
            return false;
        t[bank] = t[bank].substring(0, 4 * ptr) + data.substring(0, 4 * cnt).toUpperCase() + t[bank].substring(4 * (ptr + cnt));
        return true;
    }

    /** The Gen2 lock payload as 5 hex digits: mask bits 19..10, action bits 9..0 (kill, access, EPC, TID, USER). */
    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        int code = 0;
        for (int bank : lockBank) {
            int shift = 10 - 2 * (bank >> 4); // 0x10 kill pwd .. 0x50 USER
            code |= 3 << (shift + 10) | (lockMode == 16 ? 2 : 0) << shift;
        }
        return String.format("%05X", code);
    }

    public boolean lockMem(String accessPwd, String lockCode) {
        return lockMem(accessPwd, 1, 0, 0, "", lockCode);
    }

    public synchronized boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                        String lockCode) {
        String[] t = find(filterBank, filterPtr, filterCnt, filterData);
        // This stub checks the tag, the access password and that lockCode is hex, but changes
        // nothing on the tag, so later reads and writes behave as before; a real Gen2 Lock changes
        // the tag's lock state.
        return t != null && allows(t, accessPwd, false) && lockCode != null && lockCode.matches("[0-9A-Fa-f]+");
    }

    /** A killed tag leaves the tags in range; a tag whose kill password is 0 cannot be killed. */
    public synchronized boolean killTag(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        String[] t = find(filterBank, filterPtr, filterCnt, filterData);
        if (t == null || pwd(t, 0) == 0 || pwd(t, 0) != Long.parseLong(killPwd, 16))
            return false;
        return TAGS.remove(t);
    }

    private boolean linked() {
        return status == ConnectionStatus.CONNECTED;
    }

    private List<String[]> inRange() {
        List<String[]> tags = new ArrayList<>();
        for (String[] t : TAGS)
            if (linked() && match(t, selBank, selPtr, selCnt, selData))
                tags.add(t);
        return tags;
    }

    private String[] find(int bank, int ptr, int cnt, String data) {
        for (String[] t : TAGS)
            if (linked() && match(t, bank, ptr, cnt, data))
                return t;
        return null;
    }

    private UHFTAGInfo info(String[] t) {
        String pc = t[1].substring(4, 8);
        String epc = clip(t[1], 2, Integer.parseInt(pc, 16) >> 11);
        return new UHFTAGInfo(pc, epc, mode > 0 ? t[2] : null, mode > 1 ? clip(t[3], userPtr, userCnt) : null, RSSI);
    }

    private static String clip(String hex, int ptr, int cnt) {
        return hex.substring(Math.min(hex.length(), 4 * ptr), Math.min(hex.length(), 4 * (ptr + cnt)));
    }

    /** A tag with a non-zero access password refuses a wrong one; a zero one (no access) may still read EPC, TID, USER. */
    private static boolean allows(String[] t, String accessPwd, boolean open) {
        long given = Long.parseLong(accessPwd, 16);
        return pwd(t, 8) == 0 || given == pwd(t, 8) || open && given == 0;
    }

    private static long pwd(String[] t, int at) {
        return Long.parseLong(t[0].substring(at, at + 8), 16);
    }

    /** Compares cnt bits of data with the bank's bits from bit ptr. */
    private static boolean match(String[] t, int bank, int ptr, int cnt, String data) {
        return bits(t[bank]).regionMatches(ptr, bits(data), 0, cnt);
    }

    private static String bits(String hex) {
        return new BigInteger("1" + hex, 16).toString(2).substring(1);
    }
}
