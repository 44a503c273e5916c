/*
 * Drives one RFID reader over either a Bluetooth SPP link or a BLE link, turning each public call
 * into a command built by ReaderProtocol and writing it to the active link. connect picks the
 * transport from the DeviceModel, closes and nulls the other link, and sets useBle, which every
 * later sender checks. Tag access commands go through sendAccessCommand on BLE and plain send on
 * SPP, and readTag, writeTag, lockTagMemory and killTag append a triple built from the fields set
 * by setConfig. Senders do nothing when the active link is null, while getResponseBuffer,
 * clearPending and startPolling dereference it directly.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

class RfidReader {
    /**
     * The standard Bluetooth Serial Port Profile UUID, which connect passes to connectSpp for the
     * non-BLE models.
     */
    protected static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG;
    /**
     * Chooses the link for every command; only connect sets it to true, and close resets it to
     * false.
     */
    private boolean useBle;
    private ReaderState state;

    /**
     * Either link may be null after close, or after connect has discarded the transport it does
     * not use.
     */
    protected SppLink sppLink;
    protected BleLink bleLink;

    /**
     * These four flags are written by setConfig and read only when a tag access command is built,
     * so a change affects later commands only.
     */
    protected boolean blockMode;
    protected boolean maskMode;
    protected int maskBit;
    protected boolean matchMode;
    /**
     * Holds the keyword of the latest setInventory, save, setLinkProfile or stopScan call; other
     * commands leave it as it was.
     */
    protected String lastCommand;

    /**
     * Both links are created up front, because the transport is not known until connect runs.
     */
    public RfidReader() {
        TAG = this.getClass().getSimpleName();
        useBle = false;
        state = ReaderState.NONE;
        sppLink = new SppLink();
        bleLink = new BleLink();
    }

    /**
     * After close, setDataListener and setConnectionListener can recreate a link, but useBle stays
     * false until connect runs again.
     */
    public void close() {
        if(sppLink != null) sppLink.close();
        sppLink = null;
        if(bleLink != null) bleLink.close();
        bleLink = null;
        useBle = false;
    }

    /**
     * Like every sender below, this builds the command, sends it to the link chosen by useBle, and
     * drops it silently if that link is null.
     */
    public void setTime(int time) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("time", new int[] { time }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("time", new int[] { time }));
        }
    }

    public void setTxCycle(int on, int off) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("txc", new int[] { on, off }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("txc", new int[] { on, off }));
        }
    }

    /**
     * Unlike setLinkProfile, this sets lastCommand only when the active link exists, so a call
     * with no link leaves the earlier keyword in place.
     */
    public void setInventory(int clear, int maskMode, int slots) {
        if(useBle) {
            if(bleLink != null) {
                lastCommand = "i";
                bleLink.send(ReaderProtocol.buildIndexedCommand("i", new int[] { clear, maskMode, slots }));
            }
        } else {
            if(sppLink != null) {
                lastCommand = "i";
                sppLink.send(ReaderProtocol.buildIndexedCommand("i", new int[] { clear, maskMode, slots }));
            }
        }
    }

    public void setInventoryReportExt(int seconds, int forUHF, int tag, int phase, int duplicate) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("ireport.ext", new int[] { seconds, forUHF, tag, phase, duplicate }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("ireport.ext", new int[] { seconds, forUHF, tag, phase, duplicate }));
        }
    }

    /**
     * The command is "m", then bank, ptr, len and tagidLen, then the password, then square and
     * speed; unlike readTag, it does not append the setConfig triple.
     */
    public void accessTag(int bank, int ptr, int len, int tagidLen, String accessPass, int square, int speed) {
        int[] options = new int[4];
        options[0] = bank;
        options[1] = ptr;
        options[2] = len;
        options[3] = tagidLen;
        byte[] command = ReaderProtocol.buildMixedCommand("m", options, accessPass, new int[]{square, speed});
        // Tag access commands on BLE go through sendAccessCommand rather than send, whereas SPP
        // uses plain send for every command.
        if(useBle) {
            if(bleLink != null) bleLink.sendAccessCommand(command);
        } else {
            if(sppLink != null) sppLink.send(command);
        }
    }

    /**
     * The trailing triple is blockMode (1 or 0), a mode (0 without maskMode, 2 with it, 3 with
     * maskMode and matchMode), then maskBit. For example, blockMode=false, maskMode=true,
     * matchMode=true, maskBit=5 gives {0, 3, 5}. Without maskMode the mode is 0 whatever matchMode is.
     */
    public void readTag(int bank, int ptr, int len, String pass) {
        if(useBle) {
            if(bleLink != null) bleLink.sendAccessCommand(ReaderProtocol.buildMixedCommand("r", new int[] { bank, ptr, len }, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildMixedCommand("r", new int[] { bank, ptr, len }, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        }
    }

    /**
     * Both strings go between the integers and the trailing triple, the password first and newData
     * second.
     */
    public void writeTag(int bank, int ptr, int len, String newData, String pass) {
        if(useBle) {
            if(bleLink != null) bleLink.sendAccessCommand(ReaderProtocol.buildMultiCommand("w", new int[] { bank, ptr, len }, new String[] { pass, newData }, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildMultiCommand("w", new int[] { bank, ptr, len }, new String[] { pass, newData }, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        }
    }

    /**
     * Only bits 0x0200 (EPC), 0x0080 (TID), 0x0020 (user), 0x0008 (password) and 0x0002 (erase) of
     * either argument are read, and all other bits are ignored.
     */
    public void lockTagMemory(int maskLock, int bankLock, String pass) {
        int epcLockMask;
        int epcLockBit;
        int tidLockMask;
        int tidLockBit;
        int userLockMask;
        int userLockBit;
        int pwLockMask;
        int pwLockBit;
        int eraseLockMask;
        int eraseLockBit;

        // Each entry is -1 when the area is not selected in maskLock, otherwise the lock bit taken from bankLock.
        epcLockBit = (bankLock & 0x0200)==0x0200?1:0;
        // Example: maskLock=0x0280 and bankLock=0x0200 give EPC 1, TID 0 (selected but not set in
        // bankLock), and -1 for user, password and erase, so the command carries {1, 0, -1, -1,
        // -1}.
        epcLockMask = (maskLock & 0x0200)==0x0200?(epcLockBit==1?1:0):-1;

        tidLockBit = (bankLock & 0x0080)==0x0080?1:0;
        tidLockMask = (maskLock & 0x0080)==0x0080?(tidLockBit==1?1:0):-1;

        userLockBit = (bankLock & 0x0020)==0x0020?1:0;
        userLockMask = (maskLock & 0x0020)==0x0020?(userLockBit==1?1:0):-1;

        pwLockBit = (bankLock & 0x0008)==0x0008?1:0;
        pwLockMask = (maskLock & 0x0008)==0x0008?(pwLockBit==1?1:0):-1;

        eraseLockBit = (bankLock & 0x0002)==0x0002?1:0;
        eraseLockMask = (maskLock & 0x0002)==0x0002?(eraseLockBit==1?1:0):-1;

        if(useBle) {
            if(bleLink != null) bleLink.sendAccessCommand(ReaderProtocol.buildMixedCommand("lock", new int[] { epcLockMask, tidLockMask, userLockMask, pwLockMask, eraseLockMask }, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildMixedCommand("lock", new int[] { epcLockMask, tidLockMask, userLockMask, pwLockMask, eraseLockMask }, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        }
    }

    /**
     * Sends "kill", the kill password, then the trailing triple built as in readTag.
     */
    public void killTag(String pass) {
        if(useBle) {
            if(bleLink != null) bleLink.sendAccessCommand(ReaderProtocol.buildMixedCommand("kill", null, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildMixedCommand("kill", null, pass, new int[] { blockMode ? 1 : 0, maskMode ? (matchMode ? 3 : 2) : 0, maskBit }));
        }
    }

    /**
     * The unused link is closed and set to null even when macAddress is null and nothing connects.
     * Switching to the other transport later needs a fresh link from resetSppLink or resetBleLink
     * first, because connectSpp and connectBle do nothing on a null link.
     */
    public void connect(String macAddress, DeviceModel dev, Context c) {
        // DOTR900I/910I/920I are reached over BLE, all other models over SPP.
        if(dev == DeviceModel.DOTR900I || dev == DeviceModel.DOTR910I || dev == DeviceModel.DOTR920I) {
            // The link is contacted before the SPP link is closed and before useBle changes.
            connectBle(macAddress, dev, c);
            if(sppLink != null) sppLink.close();
            sppLink = null;
            useBle = true;
        } else {
            connectSpp(macAddress, dev, SPP_UUID);
            if(bleLink != null) bleLink.close();
            bleLink = null;
            useBle = false;
        }
    }

    /**
     * Does nothing when the link or macAddress is null, and never changes useBle, so a direct call
     * does not route commands to SPP.
     */
    public void connectSpp(String macAddress, DeviceModel dev, UUID uuid) {
        if(sppLink != null && macAddress != null) sppLink.connect(macAddress, dev, uuid);
    }

    public void setState(ReaderState newState) {
        state = newState;
        if(sppLink != null) sppLink.setState(newState);
        if(bleLink != null) bleLink.setState(newState);
    }

    /**
     * Creates a new BLE link when the current one is null, so the listener is not lost after close
     * or after an SPP connect; connection events are registered only on the BLE link.
     */
    public void setConnectionListener(ConnectionListener l) {
        if(bleLink == null) resetBleLink();
        if(bleLink != null) bleLink.setConnectionListener(l);
    }

    /**
     * Creates a new SPP link when the current one is null; data events are registered only on the
     * SPP link.
     */
    public void setDataListener(DataListener l) {
        if(sppLink == null) resetSppLink();
        if(sppLink != null) sppLink.setDataListener(l);
    }

    public void setConfig(boolean blockMode, boolean maskMode, int maskBit, boolean matchMode) {
        this.blockMode = blockMode;
        this.maskMode = maskMode;
        this.maskBit = maskBit;
        this.matchMode = matchMode;
    }

    /**
     * Only the reference is replaced; useBle and the BLE link are left as they were.
     */
    public void resetSppLink() {
        sppLink = new SppLink();
    }

    public void setOnline(int time) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("Online", new int[] { time }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("Online", new int[] { time }));
        }
    }

    /**
     * Sends "chs" with the channel number and its state, in that order.
     */
    public void setChannel(int channel, int state) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("chs", new int[] { channel, state }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("chs", new int[] { channel, state }));
        }
    }

    public void setInventParam(int session, int inventoryQ, int tagAccessFlag) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("iparam", new int[] { session, inventoryQ, tagAccessFlag }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("iparam", new int[] { session, inventoryQ, tagAccessFlag }));
        }
    }

    public void connectBle(String macAddress, DeviceModel dev, Context c) {
        if(bleLink != null && macAddress != null) bleLink.connect(macAddress, dev, c);
    }

    public void resetBleLink() {
        bleLink = new BleLink();
    }
    public void setRadioPower(int power) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("txp", new int[] { power }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("txp", new int[] { power }));
        }
    }

    public void setInventoryReport(int seconds, int forUHF) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("ireport", new int[] { seconds, forUHF }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("ireport", new int[] { seconds, forUHF }));
        }
    }

    /**
     * Stop is sent as ReaderProtocol.noData, not as a named command.
     */
    public void stop() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.noData);
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.noData);
        }
    }

    /**
     * Uses buildCommand with one integer, where the other senders pass an array to
     * buildIndexedCommand.
     */
    public void uploadTagList(int offset) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildCommand("br.upl", offset));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildCommand("br.upl", offset));
        }
    }

    public void setBuzzerVolume(int normal, int error) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("br.vol", new int[] { normal, error }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("br.vol", new int[] { normal, error }));
        }
    }

    /**
     * Unlike the senders, this has no null check, so it throws a NullPointerException after close
     * or when the transport chosen by useBle was discarded by connect.
     */
    public ResponseBuffer getResponseBuffer() {
        if(useBle) {
            return bleLink.getResponseBuffer();
        } else {
            return sppLink.getResponseBuffer();
        }
    }

    public void setBatteryAlarm(int voltage) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("br.batt", new int[] { voltage }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("br.batt", new int[] { voltage }));
        }
    }

    public void setPowerOffDelay(int time, int beep) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("br.autooff", new int[] { time, beep }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("br.autooff", new int[] { time, beep }));
        }
    }

    /**
     * Same precondition as getResponseBuffer: the chosen link must be non-null.
     */
    public void clearPending() {
        if(useBle) {
            bleLink.clearPending();
        } else {
            sppLink.clearPending();
        }
    }

    /**
     * "g," followed by a setter keyword reads back that setting; here "chs" with the mode
     * appended.
     */
    public void getChannel(int mode) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("g,chs", new int[] { mode }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("g,chs", new int[] { mode }));
        }
    }

    /**
     * close sits in finally, so the links are closed even if super.finalize throws.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "[START]finalize");
        try {
            super.finalize();
        } finally {
            close();
        }
    }

    /**
     * Same precondition as getResponseBuffer: the chosen link must be non-null.
     */
    public void startPolling() {
        if(useBle) {
            bleLink.startPolling();
        } else {
            sppLink.startPolling();
        }
    }

    public void setLinkProfile(int linkProfile) {
        lastCommand = "linkp";
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("linkp", new int[] { linkProfile }));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("linkp", new int[] { linkProfile }));
        }
    }

    /**
     * The reader handshake once the Bluetooth link is up: start reading, then send a bare line
     * ending, which the reader answers with its prompt. Same precondition as getResponseBuffer.
     */
    public void connectReader() {
        startPolling();
        ping();
    }

    /**
     * Asks the reader to end the session. The link stays open; the caller closes it.
     */
    public void disconnect() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("disconnect", null));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("disconnect", null));
        }
    }

    /**
     * connectReader calls this after startPolling, so the reply to this empty line is read by the
     * link.
     */
    public void ping() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes(""));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes(""));
        }
    }

    public void setFixedData(int value) {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.buildIndexedCommand("rf.fixdata", new int[]{value}));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.buildIndexedCommand("rf.fixdata", new int[]{value}));
        }
    }

    /**
     * Sends ReaderProtocol.emptyBytes twice in a row on the active link.
     */
    public void sendHeartBeat() {
        if(useBle) {
            if(bleLink != null) {
                bleLink.send(ReaderProtocol.emptyBytes);
                bleLink.send(ReaderProtocol.emptyBytes);
            }
        } else {
            if(sppLink != null) {
                sppLink.send(ReaderProtocol.emptyBytes);
                sppLink.send(ReaderProtocol.emptyBytes);
            }
        }
    }

    /**
     * As in setInventory, lastCommand changes only when a link is present to send "s".
     */
    public void save() {
        if(useBle) {
            if(bleLink != null) {
                lastCommand = "s";
                bleLink.send(ReaderProtocol.buildIndexedCommand("s", null));
            }
        } else {
            if(sppLink != null) {
                lastCommand = "s";
                sppLink.send(ReaderProtocol.buildIndexedCommand("s", null));
            }
        }
    }

    /**
     * The requests from here to the end send a fixed keyword through toBytes without arguments;
     * the "g," forms read the values that the matching setters write, for example "g,txp" for
     * setRadioPower's "txp".
     */
    public void getFirmwareVersion() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("ver"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("ver"));
        }
    }

    public void getMaxPower() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("maxp"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("maxp"));
        }
    }

    public void clearTagList() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("br.clrlist"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("br.clrlist"));
        }
    }

    public void restoreDefaults() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("default"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("default"));
        }
    }

    public void getBuzzerVolume() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,br.vol"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,br.vol"));
        }
    }

    public void getPowerOffDelay() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,br.autooff"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,br.autooff"));
        }
    }

    public void getRadioPower() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,txp"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,txp"));
        }
    }

    public void getTxCycle() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,txc"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,txc"));
        }
    }

    public void getInventParam() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,iparam"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,iparam"));
        }
    }

    public void startScan() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("sc.start"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("sc.start"));
        }
    }

    /**
     * lastCommand is set before the link is checked, so it reads "sc.stop" even when nothing was
     * sent.
     */
    public void stopScan() {
        lastCommand = "sc.stop";
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("sc.stop"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("sc.stop"));
        }
    }

    public void getLinkProfile() {
        if(useBle) {
            if(bleLink != null) bleLink.send(ReaderProtocol.toBytes("g,linkp"));
        } else {
            if(sppLink != null) sppLink.send(ReaderProtocol.toBytes("g,linkp"));
        }
    }
}
