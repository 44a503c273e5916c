/*
 * Drives a Bluetooth UHF RFID reader through an RfidReader link. Most request methods send one
 * command and then block on waitLock until a reply handler sets a done flag or cached value, or
 * until a timeout passes. Replies arrive as text lines through two listeners. handleLine pairs
 * them with the pendingCommands FIFO, and handleResponseLine pairs them with the single
 * currentCommand slot. connect picks the model and bleMode from the device name, and bleMode
 * decides which of the two channels each request uses. The current ReaderState routes tag data to
 * listener callbacks, end lines return it to READY, and a heartbeat timer, stop polling loops and
 * mainHandler messages handle link loss, triggers and disconnects.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * close() resets the cached reader values, the queue, the mode and the state, but leaves the link
 * object alone. releaseLink, run from finalize, is the path that stops work and closes the link.
 */
class DotrReader implements Closeable {
    /**
     * What codes posted to mainHandler. LINK_DISCONNECTED ends in a link reset and onLinkLost, and
     * DEVICE_DISCONNECTED ends in onDisconnected. The trigger codes become onTriggerChaned or
     * onScanTriggerChanged with true for down and false for up. LINK_CHECK pings the link during
     * the reader handshake.
     */
    private static final int MESSAGE_DEVICE_DISCONNECTED = 2;
    private static final int MESSAGE_LINK_CHECK = 3;
    private static final int MESSAGE_TRIGGER_DOWN = 4;
    private static final int MESSAGE_TRIGGER_UP = 5;
    private static final int MESSAGE_LINK_DISCONNECTED = 6;
    private static final int MESSAGE_TRIGGER_SCAN_DOWN = 7;
    private static final int MESSAGE_TRIGGER_SCAN_UP = 8;

    private Context appContext;
    /**
     * Created or replaced by resetLink. It is set to null by disconnect, releaseLink and
     * onDeviceDisconnected, so after a link loss it stays null until the next resetLink.
     */
    private RfidReader link;
    private OnDotrEventListener listener;

    /**
     * Set true only near the end of a successful connect. Every reply parser checks it first to
     * choose between the handshake branch and the normal reply branch.
     */
    private boolean connected;
    private BluetoothDevice device;
    private BluetoothAdapter adapter;

    /**
     * A heartbeat tick subtracts the step from the remaining time. With 6000 and 1500, four ticks
     * (6000 ms) with no reply line bring it to zero and declare a timeout.
     */
    private final int defaultHeartbeatPeriod = 6000;
    private final int defaultHeartbeatStep = 1500;
    int heartbeatPeriod;
    int heartbeatRemaining;
    /**
     * Non-null only while a heartbeat runs. stopHeartbeat shuts it down and clears it, so a second
     * start never leaves two timers ticking.
     */
    ScheduledExecutorService scheduler = null;

    /**
     * replyTimeoutMs bounds each wait when a request goes through the queue. lockedReplyTimeoutMs
     * bounds each wait when it holds the single slot in bleMode.
     */
    private final long replyTimeoutMs = 3000;
    private final long lockedReplyTimeoutMs = 2500;
    private final long connectTimeoutMs = 5000;
    /**
     * btConnectTimeoutMs bounds each of the three Bluetooth attempts in connect. stopPollMs and
     * scanPollMs are the pauses between repeated stop requests. retryDelayMs is the sleep between
     * checks of a busy command slot, done at most three times.
     */
    private final long btConnectTimeoutMs = 5000;
    private final long stopPollMs = 100;
    private final long scanPollMs = 100;
    private final long retryDelayMs = 300;

    /**
     * Cleared by connect and set by onDeviceFailed. Once set, the stop() and stopScanCode() loops
     * stop waiting for the state to leave its busy value.
     */
    private volatile boolean stopRequested = false;
    /**
     * Reset at each connect. The t= offset of an inventory line is added to its millisecond time
     * to build the TIME field.
     */
    private Date lastInventoryTime = new Date();

    /**
     * Trimmed EPCs already reported while duplicate filtering is on. The inventory, read, write
     * and lock paths all share it, so an EPC seen in one mode is also suppressed in the others
     * until clearDuplicateCache or close empties it.
     */
    private SyncQueue<String> seenTags = new SyncQueue<String>();

    /**
     * FIFO of requests sent outside bleMode. Each reply that handleLine accepts dequeues the
     * oldest entry, so replies are paired with requests strictly by order. An entry whose reply
     * never comes shifts every later pairing until the queue is cleared.
     */
    private volatile SyncQueue<Command> pendingCommands = new SyncQueue<Command>();

    /**
     * The operation in progress. handleDataLine uses it to pick the listener callback,
     * handleErrorLine uses it to pick where an error is reported, and end lines move it back to
     * READY.
     */
    private ReaderState state = ReaderState.NONE;
    private DeviceModel model = DeviceModel.Unknown;

    /**
     * connect sets both, together with model, from the device name. bleMode is true only for names
     * that map to DOTR900I, DOTR910I or DOTR920I, and notifyDisconnected and close clear it.
     */
    private boolean fastLink = true;
    private boolean bleMode = false;

    /**
     * The channel list that getRadioChannels returns without asking the reader in the
     * maxRadioPower 24 and firmware 1.4.13 case. setChannels replaces it with the requested list
     * before substituting channels.
     */
    private EnChannel[] defaultChannels = new EnChannel[]{EnChannel.Ch05, EnChannel.Ch11, EnChannel.Ch17, EnChannel.Ch23, EnChannel.Ch24, EnChannel.Ch25, EnChannel.Ch26, EnChannel.Ch27, EnChannel.Ch28, EnChannel.Ch29, EnChannel.Ch30, EnChannel.Ch31, EnChannel.Ch32, EnChannel.Ch33, EnChannel.Ch34, EnChannel.Ch35, EnChannel.Ch36, EnChannel.Ch37, EnChannel.Ch38};
    /**
     * The single in-flight request in bleMode. NotSet means the slot is free, and reply handlers
     * set it back to NotSet when they accept a reply for it.
     */
    volatile Command currentCommand = Command.NotSet;

    boolean filterDuplicates = false;

    /**
     * Every request method waits on this monitor and every reply handler notifies it. notify wakes
     * at most one waiting thread. The result comes from the done flag or cached field, not from
     * the wake-up itself.
     */
    Object waitLock = new Object();
    /**
     * Each *Done flag is cleared by its request method before sending and set true by the matching
     * reply handler. The method returns the flag after its wait, so a reply that never arrives
     * leaves it false.
     */
    volatile boolean connectResult = false;
    volatile boolean disconnected = false;
    volatile boolean inventoryDone = false;
    volatile boolean readDone = false;
    volatile boolean writeDone = false;
    volatile boolean accessMaskDone = false;
    volatile boolean uploadDone = false;
    volatile boolean clearDone = false;
    volatile boolean buzzerDone = false;
    volatile boolean powerOffDone = false;
    volatile boolean radioPowerDone = false;
    volatile boolean channelDone = false;
    volatile boolean channel950Done = false;
    volatile boolean defaultParamsDone = false;
    volatile boolean reportModeDone = false;
    volatile boolean systemTimeDone = false;

    /**
     * Cached reader values use sentinels for unknown: an empty string, Unknown, NotSet, None or
     * -1. Each getter resets its field to the sentinel before asking, so a failed read returns the
     * sentinel and not a stale value. close resets all of them.
     */
    volatile String firmwareVersion = "";
    volatile EnBuzzerVolume buzzerVolume = EnBuzzerVolume.Unknown;
    volatile int powerOffDelay = -1;
    volatile int radioPower = -1;
    volatile int maxRadioPower = -1;
    volatile EnChannel[] channels = new EnChannel[]{EnChannel.None};
    volatile EnChannel950[] channels950 = new EnChannel950[]{EnChannel950.None};
    volatile int batteryLevel = -1;
    volatile boolean inventParamDone = false;
    volatile EnSession session = EnSession.NotSet;
    volatile int inventoryQ = -1;
    volatile EnTagAccessFlag tagAccessFlag = EnTagAccessFlag.NotSet;
    volatile boolean txCycleDone = false;
    volatile int txCycle = -1;
    volatile boolean inventParamValid = false;
    volatile boolean keepSettings = false;
    volatile boolean lockDone = false;
    volatile boolean scanCodeDone = false;
    volatile boolean changeNameDone = false;
    volatile boolean linkProfileDone = false;
    volatile int linkProfile = -1;
    volatile boolean transmissionFormatDone = false;
    /**
     * Holds the bytes from decodeHex of the second field of a $btmac line. It stays null when no
     * such line has arrived or when its hex could not be parsed.
     */
    volatile byte[] macAddress = null;

    /**
     * The object starts disconnected. appContext is used by connect to find the Bluetooth adapter
     * and is handed to link.connect.
     */
    public DotrReader() {
        setConnected(false);
        appContext = DotrApplication.getAppContext();
    }

    /**
     * resetLink and setListener attach this listener to the link. Its onStateChanged drains the
     * response buffer through handleLine, the queue-based parser.
     */
    private DataListener linkDataListener = new DataListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, String name) {
            // A found device puts the state back to NONE and wakes one waiter. In connect this
            // ends a Bluetooth wait early without reaching BT_CONNECT, so that attempt counts as
            // failed.
            setState(ReaderState.NONE);
            synchronized (waitLock) {
                waitLock.notify();
            }
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // The device is stored so that connect can later compare addresses. BT_CONNECT is the
            // state the first loop in connect waits for.
            DotrReader.this.device = device;
            DotrReader.this.setState(ReaderState.BT_CONNECT);
            synchronized (waitLock) {
                waitLock.notify();
            }
        }

        @Override
        public void onDeviceFailed(BluetoothDevice device, String message) {
            if (!message.equals("Operation Canceled")
                    && !message.equals("socket closed")
                    && !message.equals("Software caused connection abort")
                    && !message.equals("Bluetooth Thread is not running.")
                    && !message.equals("Connection reset by peer")
                    && !message.equals("Transport endpoint is not connected")) {
            }

            // Makes the stop() and stopScanCode() polling loops give up on their next check.
            // connect clears it again before its first attempt.
            stopRequested = true;
        }

        @Override
        public void onDataReceived(byte[] data) {
        }

        @Override
        public void onStateChanged() {
            // Reads every complete line buffered so far, in arrival order, so one callback can
            // process several replies.
            if (DotrReader.this.link != null) {
                ResponseBuffer rsp = DotrReader.this.link.getResponseBuffer();
                String line;
                while ((line = rsp.nextResponse()) != null) {
                    DotrReader.this.handleLine(line);
                }
            }
        }
    };

    private boolean isReady() {
        // Only READY counts. A connected reader that is in INVENTORY, READ or any other state
        // refuses new requests, which is why the tag operations call stop() first.
        if (!isConnected())
            return false;

        return getState() == ReaderState.READY;
    }

    /**
     * Called for each reply line, so any traffic from the reader keeps the heartbeat alive, not
     * just heartbeat answers.
     */
    private void resetHeartbeat() {
        heartbeatRemaining = heartbeatPeriod;
    }

    private void stopHeartbeat() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    /**
     * Calling this again is allowed because a running scheduler is shut down first. link.setOnline
     * receives the period at start and again on every tick that finds time left.
     */
    private void startHeartbeat(final int period, final int step) {
        if (scheduler != null) {
            stopHeartbeat();
        }

        heartbeatPeriod = period;
        if (link != null) {
            link.setOnline(heartbeatPeriod);
        }
        heartbeatRemaining = period;

        // Ticks run on the executor thread but only post work to uiHandler, so heartbeatRemaining
        // is decremented on uiHandler's looper thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // 一定周期ごとに残り時間を減らし、応答が途絶えたらリンク切断とみなす
        Runnable cmd = new Runnable() {
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With period 6000 and step 1500, and no reply line arriving, the
                        // remaining time goes 4500, 3000, 1500, 0. At 0 the timer stops, the state
                        // becomes HEARTBEAT_TIMEOUT and mainHandler reports a lost link. Any reply
                        // line before that restarts the count from 6000.
                        heartbeatRemaining -= step;

                        if (heartbeatRemaining <= 0) {
                            stopHeartbeat();
                            // HEARTBEAT_TIMEOUT is the state both parsers check while
                            // disconnected. It makes them reset the BLE link and return to NONE
                            // when a late line arrives.
                            setState(ReaderState.HEARTBEAT_TIMEOUT);
                            mainHandler.sendEmptyMessage(MESSAGE_LINK_DISCONNECTED);
                        } else {
                            if (link != null) {
                                link.setOnline(period);
                            }
                        }

                    }
                });
            }
        };

        // The first tick runs one step after start and later ticks every step milliseconds.
        // scheduleAtFixedRate keeps that rate even when a tick is delayed.
        scheduler.scheduleAtFixedRate(cmd, step, step, TimeUnit.MILLISECONDS);
    }

    /**
     * Turns an error line into a listener message chosen by the current state. A plain err= line
     * only wakes the waiter, so the waiting request returns with its done flag still false.
     */
    private synchronized void handleErrorLine(String line, String[] elements) {
        if (line.indexOf("err=") == 0) {
            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.indexOf("err_tag=") == 0) // TAG Error
        {
            int errorCode;
            // Example: for 'err_tag=16,e=30001234abcd' the code is 16, which is shown as 0x10.
            // Integer.parseInt reads the code as decimal, and a non-numeric code throws out of
            // this method.
            errorCode = Integer.parseInt(elements[0].replace("err_tag=", ""));
            // Tag errors without an EPC field, or with an EPC shorter than four characters,
            // produce no message.
            if (elements.length < 2)
                return;
            String rawEpc = elements[1].replace("e=", "");
            if (rawEpc.length() < 4)
                return;
            // Drops the last four characters of the EPC field, so 'e=30001234abcd' becomes
            // '30001234'. The same trim is applied everywhere an EPC is reported.
            String epc = rawEpc.substring(0, rawEpc.length() - 4);

            String errorMessage = "ERR:" + ReaderProtocol.getTagErrorMessage(errorCode) + "(Tag Error Code:"
                    + String.format("0x%1$02X", errorCode) + "),EPC:" + epc;

            // Only LOCK, READ and WRITE report tag errors. In any other state, including
            // INVENTORY, the message is dropped.
            switch (getState()) {
                case LOCK:
                    if (listener != null) {
                        listener.onTagMemoryLocked(errorMessage);
                    }
                    return;
                case READ:
                    if (listener != null) {
                        listener.onReadTagData("", errorMessage);
                    }
                    return;
                case WRITE:
                    if (listener != null) {
                        listener.onWriteTagData(errorMessage);
                    }
                    return;
            }

        } else if (line.indexOf("err_op=") == 0) // Module Error
        {
            int errorCode;
            // Module errors follow the same field layout as tag errors, with the code after
            // 'err_op='.
            errorCode = Integer.parseInt(elements[0].replace("err_op=", ""));
            if (elements.length < 2)
                return;
            String rawEpc = elements[1].replace("e=", "");
            if (rawEpc.length() < 4)
                return;
            String epc = rawEpc.substring(0, rawEpc.length() - 4);

            // The text comes from getWriteErrorMessage with the model, so the same code can give
            // different text per device.
            String errorMessage = "ERR:" + ReaderProtocol.getWriteErrorMessage(errorCode, model) + "(Module Error Code:"
                    + String.format("0x%1$02X", errorCode) + "),EPC:" + epc;

            switch (getState()) {
                case LOCK:
                    if (listener != null) {
                        listener.onTagMemoryLocked(errorMessage);
                    }
                    return;
                case READ:
                    if (listener != null) {
                        listener.onReadTagData("", errorMessage);
                    }
                    return;
                case WRITE:
                    if (listener != null) {
                        listener.onWriteTagData(errorMessage);
                    }
                    return;
            }

        } else if (line.indexOf("err_scn=") == 0) // Scanner Error
        {
            int errorCode;
            // A scanner error line has no EPC, so only the code is read. In SCAN_CODE it reaches
            // onScanCode in place of a scanned code.
            if (elements.length < 1)
                return;
            errorCode = Integer.parseInt(elements[0].replace("err_scn=", ""));

            String errorMessage = "ERR:" + ReaderProtocol.getScannerErrorMessage(errorCode) + "(Scanner Error Code:"
                    + String.format("0x%1$02X", errorCode) + ")";

            switch (getState()) {
                case SCAN_CODE:
                    if (listener != null) {
                        listener.onScanCode(errorMessage);
                    }
                    break;
            }
        }
    }

    /**
     * Writes the volatile slot without locking. Request methods check that it is NotSet before
     * claiming it, and reply handlers free it.
     */
    private void setCommand(Command command) {
        currentCommand = command;
    }

    /**
     * Copies each state change into the link, so the link always sees the same state as the
     * parser.
     */
    private synchronized void setState(ReaderState state) {
        this.state = state;

        if (link != null) {
            link.setState(state);
        }
    }

    /**
     * Queue-based parser for lines from linkDataListener. Lines are lowercased first, so every
     * pattern below and every value passed on is lowercase. split with limit -1 keeps trailing
     * empty fields: 'ok,5,' gives three elements.
     */
    private synchronized void handleLine(String line) {
        if (line == null || line.length() <= 0)
            return;

        line = line.toLowerCase();

        String[] elements = line.split(",", -1);

        // Only the DOTR900/910/920 models reset the heartbeat here, and those are also the only
        // models for which connect and setDefaultParameters start one.
        if (this.isConnected() && line.length() > 0
                && (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920)) {
            resetHeartbeat();
        }

        // Until connect completes, only the reader handshake and a heartbeat timeout are acted on,
        // and every other line is dropped.
        if (!isConnected()) {
            switch (this.getState()) {
                case DOTR_CONNECTING:
                    // '$>' completes the handshake that connect waits for in DOTR_CONNECTING. Any
                    // other line during the handshake makes mainHandler ping the link.
                    if (line.indexOf("$>") == 0) {
                        setState(ReaderState.DOTR_CONNECT);
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                        link.clearPending();
                    } else {
                        mainHandler.sendEmptyMessage(MESSAGE_LINK_CHECK);
                    }
                    break;

                case HEARTBEAT_TIMEOUT:
                    // A line that arrives after a heartbeat timeout finishes the teardown. Queued
                    // requests are discarded so that no later reply is paired with them.
                    setConnected(false);
                    link.resetBleLink();
                    pendingCommands.clear();
                    setState(ReaderState.NONE);
                    break;

                default:
                    break;
            }
            return;
        }

        // A "^" line is a command reply. When "^" is the first character, the line is accepted
        // only while GetFirmwareVersion is queued; otherwise it is ignored. While scanning, a
        // barcode holding "^" is scan data.
        if (line.contains("^") && getState() != ReaderState.SCAN_CODE) {
            // A line with '^' after its first character is the reply to the oldest queued request,
            // whatever that request is.
            if (line.indexOf("^") != 0) {
                handleCaretLine(line);
            } else if (!pendingCommands.isEmpty() && pendingCommands.contains(Command.GetFirmwareVersion)) {
                handleCaretLine(line);
            }
        } else if (line.indexOf("err_") == 0 || line.indexOf("err=") == 0) {
            // A plain "err=" answers, and so consumes, the oldest queued command.
            if (line.indexOf("err=") == 0)
                pendingCommands.dequeue();
            handleErrorLine(line, elements);
        } else if (line.indexOf("$") == 0 && line.indexOf("$btmac") != 0) // $から始まるデータ透過読込み（BLEペアリングや変更コマンドなどの返信）
        {
            // Lines starting with '$', other than $btmac, are reader notifications such as power,
            // trigger and online status, handled the same way by both parsers.
            handleSystemLine(line, elements);
        } else if (line.indexOf("$btmac") == 0) // $から始まるデータ透過読込み（Macアドレス読込み返信）
        {
            // The $btmac reply consumes the oldest queued entry only if there is one. Its wake-up
            // lets a waiting caller read macAddress.
            if (!pendingCommands.isEmpty())
                pendingCommands.dequeue();

            // Example: a second field of '0011aabbccdd' gives the six bytes 0x00, 0x11, 0xAA,
            // 0xBB, 0xCC, 0xDD. A missing second field throws out of this method.
            this.macAddress = decodeHex(elements[1]);

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.indexOf("end=") == 0) // ＤＯＴＲ－２０００：終了通知の返信
        {
            // An end line reports that an operation finished. handleEndLine returns the state to
            // READY, which ends the stop() and stopScanCode() polling loops.
            handleEndLine(line, elements);
        } else if (line.startsWith("ok") || line.startsWith(">ok")) // データ付きokコマンド,もしくは通常のok
        {
            // 'ok,e=' lines carry tag data. Any other ok line is paired with the oldest queued
            // request only when one is queued, so an unsolicited ok is ignored.
            if (line.indexOf("ok,e=") == 0) {
                handleDataLine(line, elements);
            } else {
                if (!pendingCommands.isEmpty()) {
                    handleResultLine(line, elements);
                }
            }
        } else // 以外は全て受信データとする
        {
            // Anything that is not a reply or a notification is data, and the current state
            // decides what it means.
            handleDataLine(line, elements);
        }
    }

    /**
     * Handles the '$' notifications. handleLine sends it every '$' line except $btmac, and
     * handleResponseLine sends it those not caught by its own '$' branches.
     */
    private synchronized void handleSystemLine(String line, final String[] elements) {
        // 電源OFF
        if (line.indexOf("$pwr=0") == 0) {
            // Power-off notices are acted on only for the DOTR2100/2200/3100/3200 models. While
            // READY the loss is reported as a link loss, which resets the link and calls
            // onLinkLost. In any other state it is reported as a device disconnect through
            // onDisconnected.
            if (model == DeviceModel.DOTR2100 || model == DeviceModel.DOTR2200
                    || model == DeviceModel.DOTR3100 || model == DeviceModel.DOTR3200) {
                switch (getState()) {
                    case READY:
                        mainHandler.sendEmptyMessage(MESSAGE_LINK_DISCONNECTED);
                        break;

                    case STOPPING:
                        mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                        break;

                    default:
                        mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                        break;
                }
            }

            // In bleMode the request in the slot can no longer be answered, so the slot is freed
            // for later requests.
            if (bleMode && getCommand() != Command.NotSet) {
                setCommand(Command.NotSet);
            }
        }
        // Low Battery、テストモードは何もしない
        else if (line.indexOf("$lowbat=1") == 0 || line.indexOf("$clear") == 0) {
        }
        //  トリガー解除
        else if (line.indexOf("$trigger=0") == 0) {
            // Trigger changes go through mainHandler, so listeners hear about them on that
            // handler's looper thread and not on the thread that read the line.
            mainHandler.sendEmptyMessage(MESSAGE_TRIGGER_UP);
        }
        //  トリガー引き
        else if (line.indexOf("$trigger=1") == 0) {
            mainHandler.sendEmptyMessage(MESSAGE_TRIGGER_DOWN);
        }
        //  スキャントリガー解除
        else if (line.indexOf("$trigger=2") == 0) {
            mainHandler.sendEmptyMessage(MESSAGE_TRIGGER_SCAN_UP);
        }
        //  スキャントリガー引き
        else if (line.indexOf("$trigger=3") == 0) {
            mainHandler.sendEmptyMessage(MESSAGE_TRIGGER_SCAN_DOWN);
        }
        // Heartbeat Timeout
        else if (line.indexOf("$online=0") == 0) {
            // The reader reported that its heartbeat expired. The heartbeat stops and the link is
            // reset and closed before anything is reported, so no further replies are parsed from
            // it.
            stopHeartbeat();
            setConnected(false);

            if (link != null) {
                link.resetBleLink();
                link.close();
            }

            notifyDisconnected();

            // notifyDisconnected has just set bleMode to false, so at this point it is the queue
            // that gets cleared.
            if (bleMode) {
                setCommand(Command.NotSet);
            } else {
                pendingCommands.clear();
            }

            // The message posted below adds onLinkLost for READY and BT_CHANGING. In STOPPING and
            // every other state it adds a second onDisconnected.
            switch (getState()) {
                case READY:
                    mainHandler.sendEmptyMessage(MESSAGE_LINK_DISCONNECTED);
                    break;

                case STOPPING:
                    mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                    break;

                case BT_CHANGING:
                    mainHandler.sendEmptyMessage(MESSAGE_LINK_DISCONNECTED);
                    break;

                default:
                    mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                    break;
            }
        }
    }

    /**
     * Slot-based parser for lines from linkEventListener. A reply is accepted by freeing
     * currentCommand rather than by dequeuing. An empty line only ends a pending
     * BLEStartHeartBeat.
     */
    private synchronized void handleResponseLine(String line) {
        if (line == null)
            return;

        if (line.length() <= 0) {
            if (getCommand() == Command.BLEStartHeartBeat) {
                setCommand(Command.NotSet);
            }
            return;
        }

        line = line.toLowerCase();

        String[] elements = line.split(",", -1);

        if (this.isConnected() && line.length() > 0
                && (model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I)) {
            resetHeartbeat();
        }

        if (!isConnected()) {
            switch (this.getState()) {
                case DOTR_CONNECTING:
                    // '$>' completes the handshake and frees a Connect or BLEStartHeartBeat slot.
                    // connect checks that the slot is free before it goes on.
                    if (line.indexOf("$>") == 0) {
                        if (getState() == ReaderState.DOTR_CONNECTING) {
                            setState(ReaderState.DOTR_CONNECT);
                        }
                        if (getCommand() == Command.Connect) {
                            setCommand(Command.NotSet);
                        } else if (getCommand() == Command.BLEStartHeartBeat) {
                            setCommand(Command.NotSet);
                        }
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                        link.clearPending();
                        break;
                    } else if (line.equalsIgnoreCase(new String(ReaderProtocol.crlfSend))) {
                        if (getState() == ReaderState.DOTR_CONNECTING) {
                            setState(ReaderState.DOTR_CONNECT);
                        }
                        if (getCommand() == Command.Connect) {
                            setCommand(Command.NotSet);
                        }
                        synchronized (waitLock) {
                            waitLock.notify();
                        }
                    }
                    break;

                case HEARTBEAT_TIMEOUT:
                    // A late line after a heartbeat timeout finishes the teardown. The slot is
                    // freed instead of clearing a queue.
                    setConnected(false);
                    link.resetBleLink();
                    setCommand(Command.NotSet);
                    setState(ReaderState.NONE);
                    break;

                // While a disconnect is in progress, lines that arrive after connected was cleared
                // are ignored.
                case STOPPING:
                    break;

                default:
                    // Liveness requests may still be answered while disconnected, so any line
                    // frees their slot.
                    if (getCommand() == Command.CheckHeartBeat) {
                        setCommand(Command.NotSet);
                    } else if (getCommand() == Command.BLEStartHeartBeat) {
                        setCommand(Command.NotSet);
                    }
                    break;
            }
            return;
        }

        // Unlike handleLine, this parser frees the slot for every line containing '^', even one
        // starting with '^' that is otherwise ignored. There is no SCAN_CODE check here, so a
        // barcode containing '^' is treated as a reply.
        if (line.contains("^")) {
            if (line.indexOf("^") != 0 || getCommand() == Command.GetFirmwareVersion) {
                completeCommand(line);
            }
            setCommand(Command.NotSet);
        } else if (line.indexOf("err_") == 0 || line.indexOf("err=") == 0) {
            // An error frees the slot, so the waiting request returns early with its done flag
            // still false.
            handleErrorLine(line, elements);
            setCommand(Command.NotSet);
        } else if (line.equalsIgnoreCase("$>")) {
            // '$>' and '$time=<digits>' are liveness answers that only free the matching slot.
            // '$time=123' matches, while '$time=' or '$time=12a' falls through to the general '$'
            // branch.
            if (getCommand() == Command.CheckHeartBeat) {
                setCommand(Command.NotSet);
            } else if (getCommand() == Command.Stop) {
                setCommand(Command.NotSet);
            }
        } else if (line.matches("^\\$time=[0-9]+$")) {
            if (getCommand() == Command.CheckHeartBeat) {
                setCommand(Command.NotSet);
            } else if (getCommand() == Command.BLEStartHeartBeat) {
                setCommand(Command.NotSet);
            }
        } else if (line.matches("^\\$pwr=0$")) {
        } else if (line.indexOf("$btmac") == 0) {
            // The MAC reply frees only a GetMacAddress slot. It stores the bytes and wakes the
            // waiter in either case.
            if (getCommand() == Command.GetMacAddress) {
                setCommand(Command.NotSet);
            }

            this.macAddress = decodeHex(elements[1]);

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.indexOf("$") == 0) // $から始まるデータ透過読込み（BLEペアリングや変更コマンドなどの返信）
        {
            // An exact '$pwr=0' is caught by an empty branch above, so in this parser it never
            // reaches handleSystemLine. A line such as '$pwr=0x' still does, because
            // handleSystemLine tests by prefix.
            handleSystemLine(line, elements);
        } else if (line.indexOf("end=") == 0) // ＤＯＴＲ－２０００：終了通知の返信
        {
            // End lines here go to handleEndMarker, which checks the state per operation, not to
            // handleEndLine.
            handleEndMarker(line, elements);
        } else if (line.startsWith("ok")) { // データ付きokコマンド、もしくは通常のok
            // 'ok,e=...' carries tag data. A bare or value-bearing ok is parsed only while a
            // request holds the slot, so an unsolicited ok is dropped.
            if (line.matches("^ok,e=.+")) {
                handleDataLine(line, elements);
            } else {
                if (getCommand() == Command.NotSet)
                    return;

                handleOkLine(line, elements);
            }
        } else if (line.startsWith(">ok")) { // データ付きokコマンド、もしくは通常のok
            if (line.indexOf(">ok,e=") == 0) {
                handleDataLine(line, elements);
            } else {
                if (getCommand() == Command.NotSet)
                    return;

                // Example: '>ok,5' becomes 'ok,5' and splits into 'ok' and '5', the same as a
                // plain ok reply.
                String okLine = line.replaceFirst(">", "");
                String[] okElements = okLine.split(",", -1);
                handleOkLine(okLine, okElements);
            }
        } else // 以外は全て受信データとする
        {
            handleDataLine(line, elements);
        }
    }

    /**
     * Any end line puts the state back to READY, which the stop() and stopScanCode() loops poll
     * for. Only 'end=-1,sc.start' also wakes a waiter.
     */
    private synchronized void handleEndLine(String line, final String[] elements) {
        // 読込み停止完了通知
        if (line.equalsIgnoreCase("end=-1,sc.start")) // 無限読込み開始時の返信データ
        {
            setState(ReaderState.READY);

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.indexOf("end=") == 0) {
            setState(ReaderState.READY);
        }
    }

    /**
     * Dropping the device on disconnect means connect cannot compare addresses until
     * onDeviceConnected stores a new one.
     */
    private void setConnected(boolean connected) {
        this.connected = connected;

        if (!connected) {
            device = null;
        }
    }

    /**
     * Treats a '^' line as the reply to the oldest queued request. setRadioChannel counts as done
     * and GetFirmwareVersion gets an empty version. Every other request is only woken, with its
     * flag left unset, except that a line starting with 'br.upl' marks an upload as done.
     */
    private synchronized void handleCaretLine(String line) {
        Command command = pendingCommands.dequeue();

        switch (command) {
            case setRadioChannel:
                channelDone = true;
                break;
            case GetFirmwareVersion:
                firmwareVersion = "";
                break;
            default:
                break;
        }

        if (line.startsWith("br.upl")) {
            uploadDone = true;
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Slot-parser end handling: each operation's end line returns to READY only from its own
     * state. \d is one digit, so 'end=0,r' in READ goes to READY, while 'end=-1,r' falls to the
     * '-1' branch, goes to READY in any state and frees a pending Stop. End lines for kill and
     * lockperm change nothing, so after killTag the state stays LOCK until some other end line
     * arrives.
     */
    private synchronized void handleEndMarker(String line, String[] elements) {
        if (line.matches("^end=\\d,br.upl$")) {
            if (getState() != ReaderState.UPLOAD)
                return;

            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,br.clrlist$")) {
            // The clear-list end line returns to READY from any state.
            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,i$")) {
            if (getState() != ReaderState.INVENTORY)
                return;

            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,r$")) {
            if (getState() != ReaderState.READ)
                return;

            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,w$")) {
            if (getState() != ReaderState.WRITE)
                return;

            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,kill$")) {
        } else if (line.matches("^end=\\d,lock$")) {
            if (getState() != ReaderState.LOCK)
                return;

            setState(ReaderState.READY);
        } else if (line.matches("^end=\\d,lockperm$")) {
        } else if (line.matches("^end=-1,sc.stop$")) {
            // The scan-stop end line also wakes a waiter, so a thread waiting on waitLock is
            // released as soon as the scan ends.
            setState(ReaderState.READY);

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.matches("^end=-1,.+$")) {
            setState(ReaderState.READY);

            if (getCommand() == Command.Stop) {
                setCommand(Command.NotSet);
            }
        } else {
            // Any other end line also returns to READY, unless the state is already READY.
            if (getState() == ReaderState.READY)
                return;

            setState(ReaderState.READY);
        }
    }

    /**
     * Slot version of handleCaretLine. A '^' reply completes setRadioChannel, gives
     * GetFirmwareVersion an empty version and frees those two slots. For other requests it only
     * wakes the waiter, and the caller frees the slot afterwards.
     */
    private synchronized void completeCommand(String line) {
        Command command = getCommand();

        switch (command) {
            case setRadioChannel:
                channelDone = true;
                setCommand(Command.NotSet);
                break;

            case GetFirmwareVersion:
                firmwareVersion = "";
                setCommand(Command.NotSet);
                break;
            default:
                break;
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
    }

    /**
     * Reply patterns are tried from most specific down to the catch-all "ok,.+", and the command
     * in the slot decides how the numbers are read. The same command can appear in several
     * branches because the reply shape depends on the value. For example, "ok,5" matches "ok,\d",
     * "ok,120" matches "ok,[0-9]+", and "ok,120,1" matches "ok,[0-9]+,[0-9]+". A GetRadioChannel
     * reply of any number of codes passes those three by to the catch-all, and a one-digit
     * GetBatteryLevel reply passes "ok,\d" by to "ok,[0-9]+".
     */
    private synchronized void handleOkLine(String line, String[] elements) {
        // A bare 'ok' completes a set-type or action request: its flag is set, the slot is freed
        // and the waiter is woken. Requests not listed here keep the slot on a bare ok.
        if (line.equalsIgnoreCase("ok")) {
            switch (getCommand()) {
                case Disconnect:
                    disconnected = true;
                    setConnected(false);
                    // setConnected(false) must come first because resetLink keeps the current link
                    // while connected. Here it closes the link and builds a fresh one.
                    resetLink();
                    setCommand(Command.NotSet);
                    setState(ReaderState.NONE);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    // The listener hears onDisconnected through mainHandler, after the waiter in
                    // disconnect() has been woken.
                    mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                    break;
                case InventoryTag:
                    // For InventoryTag, the ok only confirms that inventory started. Tag lines
                    // keep arriving in INVENTORY until an end line.
                    inventoryDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case ReadTag:
                    readDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case WriteTag:
                    writeDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setRadioPower:
                    radioPowerDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setTxCycle:
                    txCycleDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setRadioChannel:
                    channelDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setDefaultParameter:
                    defaultParamsDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case SetTagAccessMask:
                    accessMaskDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case UploadMemoryTag:
                    uploadDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case ClearMemoryTag:
                    clearDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setBuzzerVolume:
                    buzzerDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setPowerOffDelay:
                    powerOffDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setInventParam:
                    inventParamDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setInventoryReportMode:
                    reportModeDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case LockTagMemory:
                    lockDone = true;
                    setCommand(Command.NotSet);
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
                case setSystemTime:
                    systemTimeDone = true;
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }

                    break;
                default:
                    break;
            }
        } else if (line.matches("^ok,[0-9]+,[0-9]+$") && getCommand() != Command.GetRadioChannel) { // GetPowerOffDelay, GetTXCycle
            // Example: a GetTxCycle reply 'ok,100,150' gives txCycle 100, and a GetPowerOffDelay
            // reply 'ok,600,1' gives powerOffDelay 600. Other requests with this shape are neither
            // woken nor freed here.
            switch (getCommand()) {
                case GetPowerOffDelay:
                    try {
                        if (elements.length >= 2) {
                            powerOffDelay = Integer.valueOf(elements[1]);
                        } else {
                            powerOffDelay = -1;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        powerOffDelay = -1;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                // txCycle is read only when all three fields are present. Otherwise it keeps the
                // -1 set by getTxCycle.
                case GetTxCycle:
                    if (elements.length >= 3) {
                        try {
                            txCycle = Integer.valueOf(elements[1]);
                        } catch (NumberFormatException ex) {
                            ex.getStackTrace();
                            txCycle = -1;
                        }
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                default:
                    break;
            }
        } else if (line.matches("^ok,\\d$") && getCommand() != Command.GetRadioChannel && getCommand() != Command.GetBatteryLevel) { // GetPowerOffDelay, GetBuzzerVolume, GetRadioPower
            // One-digit replies. For example, GetPowerOffDelay with 'ok,5' gives 5 and
            // GetRadioPower with 'ok,5' gives maxRadioPower + 5.
            switch (getCommand()) {
                case GetPowerOffDelay:
                    try {
                        if (elements.length >= 2) {
                            powerOffDelay = Integer.valueOf(elements[1]);
                        } else {
                            powerOffDelay = -1;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        powerOffDelay = -1;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                // 'ok,0' is Mute, 'ok,1' Low and 'ok,2' High. Any other digit maps to Unknown.
                case GetBuzzerVolume:
                    try {
                        if (elements.length >= 2) {
                            int volume = Integer.valueOf(elements[1]);
                            switch (volume) {
                                case 1: {
                                    buzzerVolume = EnBuzzerVolume.Low;
                                    break;
                                }
                                case 2: {
                                    buzzerVolume = EnBuzzerVolume.High;
                                    break;
                                }
                                case 0: {
                                    buzzerVolume = EnBuzzerVolume.Mute;
                                    break;
                                }
                                default: {
                                    buzzerVolume = EnBuzzerVolume.Unknown;
                                    break;
                                }
                            }
                        } else {
                            buzzerVolume = EnBuzzerVolume.Unknown;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        buzzerVolume = EnBuzzerVolume.Unknown;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }

                    break;

                case GetRadioPower:
                    try {
                        // radioPower needs a known maximum. With maxRadioPower still -1 it stays
                        // -1, even though the reply was received.
                        if (elements.length >= 2 && maxRadioPower != -1) {
                            radioPower = maxRadioPower + Math.round(Float.valueOf(elements[1]));
                        } else {
                            radioPower = -1;
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                        radioPower = -1;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                // Other requests matching this shape are only woken. The slot stays held, so the
                // next request in bleMode waits out its retries.
                default:
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
            }
        } else if (line.matches("^ok,\\d,[0-9]+,\\d$")) { // GetInventParam
            // Example: 'ok,1,4,2' gives Session1, Q 4 and FlagAandB. Out-of-range session or flag
            // digits map to NotSet, yet inventParamValid still becomes true.
            switch (getCommand()) {
                case GetInventParam:
                    try {
                        if (elements.length >= 4) {
                            int session = Integer.valueOf(elements[1]);
                            switch (session)
                            {
                                case 0: { this.session = EnSession.Session0; break; }
                                case 1: { this.session = EnSession.Session1; break; }
                                case 2: { this.session = EnSession.Session2; break; }
                                case 3: { this.session = EnSession.Session3; break; }
                                default: { this.session = EnSession.NotSet; break; }
                            }
                            this.inventoryQ = Integer.valueOf(elements[2]);
                            int tagFlag = Integer.valueOf(elements[3]);
                            switch (tagFlag)
                            {
                                case 0: { this.tagAccessFlag = EnTagAccessFlag.FlagA; break; }
                                case 1: { this.tagAccessFlag = EnTagAccessFlag.FlagB; break; }
                                case 2: { this.tagAccessFlag = EnTagAccessFlag.FlagAandB; break; }
                                default: { this.tagAccessFlag = EnTagAccessFlag.NotSet; break; }
                            }
                            this.inventParamValid = true;
                        } else {
                            this.session = EnSession.NotSet;
                            this.inventoryQ = -1;
                            this.tagAccessFlag = EnTagAccessFlag.NotSet;
                            this.inventParamValid = false;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        this.session = EnSession.NotSet;
                        this.inventoryQ = -1;
                        this.tagAccessFlag = EnTagAccessFlag.NotSet;
                        this.inventParamValid = false;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                default:
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
            }
        } else if (line.matches("^ok,[0-9]+\\.[0-9]+$")) { // GetMaxRadioPower
            // Example: 'ok,29.5' gives Math.round(29.5f) = 30. The same shape arriving for another
            // request wipes maxRadioPower to -1.
            if (getCommand() == Command.GetMaxRadioPower) {
                try {
                    if (elements.length >= 2) {
                        maxRadioPower = Math.round(Float.valueOf(elements[1]));
                    } else {
                        maxRadioPower = -1;
                    }
                } catch (NumberFormatException ex) {
                    ex.getStackTrace();
                    maxRadioPower = -1;
                }
                setCommand(Command.NotSet);
            } else {
                maxRadioPower = -1;
            }

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.matches("^ok,ver=.+")) { // GetFirmwareVersion
            // Example: 'ok,ver=1.2.3' gives '1.2.3'. Because the line was lowercased, any letters
            // in a version arrive lowercase.
            if (getCommand() == Command.GetFirmwareVersion) {
                if (elements.length >= 2) {
                    firmwareVersion = elements[1].replace("ver=", "");
                } else {
                    firmwareVersion = "";
                }
                setCommand(Command.NotSet);
            } else {
                firmwareVersion = "";
            }

            synchronized (waitLock) {
                waitLock.notify();
            }
        } else if (line.matches("^ok,[0-9]+$") && getCommand() != Command.GetRadioChannel) { // GetPowerOffDelay, GetBatteryLevel
            // Example: a GetBatteryLevel reply 'ok,85' gives batteryLevel 85.
            switch (getCommand()) {
                case GetPowerOffDelay:
                    try {
                        if (elements.length >= 2) {
                            powerOffDelay = Integer.valueOf(elements[1]);
                        } else {
                            powerOffDelay = -1;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        powerOffDelay = -1;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                case GetBatteryLevel:
                    try {
                        if (elements.length >= 2) {
                            batteryLevel = Integer.valueOf(elements[1]);
                        } else {
                            batteryLevel = -1;
                        }
                    } catch (NumberFormatException ex) {
                        ex.getStackTrace();
                        batteryLevel = -1;
                    }
                    setCommand(Command.NotSet);

                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;

                default:
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                    break;
            }
        } else if (line.matches("^ok,.+$")) { // GetRadioPower, GetRadioChannel
            // Catch-all for replies with other shapes. Example: a GetRadioPower reply 'ok,-5' with
            // maxRadioPower 30 gives 25.
            switch (getCommand()) {
                case GetRadioPower:
                    try {
                        if (elements.length >= 2 && maxRadioPower != -1) {
                            radioPower = maxRadioPower + Math.round(Float.valueOf(elements[1]));
                        } else {
                            radioPower = -1;
                        }
                    } catch (Exception ex) {
                        ex.getStackTrace();
                        radioPower = -1;
                    }
                    setCommand(Command.NotSet);
                    break;

                case GetRadioChannel:
                    // Each EnChannel constant whose getCode() text equals one of the reply fields
                    // is kept once, in enum declaration order. Reply order and duplicate fields
                    // therefore do not matter, and fields that match no constant are dropped.
                    if (elements.length >= 2) {
                        List<EnChannel> rtnList = new ArrayList<EnChannel>();
                        for (EnChannel channel : EnChannel.values()) {
                            String chStr = String.valueOf(channel.getCode());
                            for (int i = 1; i < elements.length; i++) {
                                if (elements[i].equals(chStr)) {
                                    rtnList.add(channel);
                                    break;
                                }
                            }
                        }

                        channels = rtnList.toArray(new EnChannel[0]);
                    }

                    setCommand(Command.NotSet);
                    break;

                default:
                    break;
            }

            synchronized (waitLock) {
                waitLock.notify();
            }
        }
    }

    /**
     * Shows the pattern most request methods follow. The flag is cleared first and the request is
     * refused unless READY. In bleMode the slot must be free: the loop sleeps 300 ms up to three
     * times, and a slot still busy after about 900 ms makes the method return false without
     * sending. Otherwise the request joins the queue. After sending, the method waits up to 3000
     * ms in queue mode, or 2500 ms in bleMode unless the reply has already freed the slot, and
     * returns the flag.
     */
    private boolean sendSystemTime(int time) {
        int retries;

        systemTimeDone = false;

        if (!isReady())
            return systemTimeDone;

        if (bleMode) {
            // 前のコマンドの完了を最大3回待つ
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return systemTimeDone;
            }

            // The slot is claimed before sending so that the reply, which may arrive on another
            // thread at once, finds the request it belongs to.
            setCommand(Command.setSystemTime);
        } else {
            pendingCommands.enqueue(Command.setSystemTime);
        }

        link.setTime(time);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    // The wait ends early on notify. A reply that lands before the wait begins is
                    // still seen through the flag once the timeout passes.
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    // In bleMode a free slot here means the reply has already been handled, so the
                    // method returns without waiting.
                    return systemTimeDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return systemTimeDone;
    }

    /**
     * Queue-parser counterpart of handleOkLine: the oldest queued request, not the reply's shape,
     * decides how the fields are read. The entry is dequeued before anything else, so even a reply
     * that is then ignored consumes it.
     */
    private synchronized void handleResultLine(String line, String[] elements) {
        Command command = pendingCommands.dequeue();

        if (line.indexOf("err") == 0) {
            synchronized (waitLock) {
                waitLock.notify();
            }
            return;
        }

        switch (command) {
            // Besides the slot version's steps, the whole queue is cleared, so requests queued
            // behind Disconnect are dropped without replies.
            case Disconnect:
                disconnected = true;
                setConnected(false);
                resetLink();
                pendingCommands.clear();
                setState(ReaderState.NONE);
                synchronized (waitLock) {
                    waitLock.notify();
                }
                mainHandler.sendEmptyMessage(MESSAGE_DEVICE_DISCONNECTED);
                break;

            case InventoryTag:
                // For InventoryTag, the ok only confirms the start. Tags keep arriving as data
                // lines in INVENTORY.
                inventoryDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case ReadTag:
                readDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case WriteTag:
                writeDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setRadioPower:
                radioPowerDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setTxCycle:
                txCycleDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setRadioChannel:
                channelDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setDefaultParameter:
                defaultParamsDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case SetTagAccessMask:
                accessMaskDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case UploadMemoryTag:
                uploadDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case ClearMemoryTag:
                clearDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setBuzzerVolume:
                buzzerDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setPowerOffDelay:
                powerOffDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setInventParam:
                inventParamDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setInventoryReportMode:
                reportModeDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case LockTagMemory:
                lockDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case setSystemTime:
                systemTimeDone = true;
                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;
            case GetFirmwareVersion:
                // Example: '>ok,ver=1.2.3' splits into '>ok' and 'ver=1.2.3', so the '>' prefix
                // does not disturb the field.
                if (elements.length >= 2) {
                    firmwareVersion = elements[1].replace("ver=", "");
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetPowerOffDelay:
                if (elements.length >= 2) {
                    // Example: 'ok,600' or 'ok,600,1' gives powerOffDelay 600.
                    powerOffDelay = Integer.valueOf(elements[1]);
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }
                break;

            case GetTxCycle:
                // Needs two values, as in 'ok,100,150', and takes the first as txCycle 100.
                if (elements.length >= 3) {
                    txCycle = Integer.valueOf(elements[1]);
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetBuzzerVolume:
                try {
                    if (elements.length >= 2) {
                        // Same mapping as in the slot parser: 0 Mute, 1 Low, 2 High, anything else
                        // Unknown. An unparsable value leaves the Unknown set by the getter.
                        int volume = Integer.valueOf(elements[1]);
                        switch (volume) {
                            case 1: {
                                buzzerVolume = EnBuzzerVolume.Low;
                                break;
                            }
                            case 2: {
                                buzzerVolume = EnBuzzerVolume.High;
                                break;
                            }
                            case 0: {
                                buzzerVolume = EnBuzzerVolume.Mute;
                                break;
                            }
                            default: {
                                buzzerVolume = EnBuzzerVolume.Unknown;
                                break;
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    ex.getStackTrace();
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetRadioPower:
                try {
                    // Example: 'ok,-5' with maxRadioPower 30 gives 25. With the maximum unknown,
                    // the -1 set by getRadioPower stays.
                    if (elements.length >= 2 && maxRadioPower != -1) {
                        radioPower = maxRadioPower + Math.round(Float.valueOf(elements[1]));
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetInventParam:
                try {
                    if (elements.length >= 4) {
                        // Example: 'ok,2,4,0' gives Session2, Q 4 and FlagA. A reply with fewer
                        // than four fields leaves all three fields at whatever the getter set.
                        int session = Integer.valueOf(elements[1]);
                        switch (session)
                        {
                            case 0: { this.session = EnSession.Session0; break; }
                            case 1: { this.session = EnSession.Session1; break; }
                            case 2: { this.session = EnSession.Session2; break; }
                            case 3: { this.session = EnSession.Session3; break; }
                            default: { this.session = EnSession.NotSet; break; }
                        }
                        this.inventoryQ = Integer.valueOf(elements[2]);
                        int tagFlag = Integer.valueOf(elements[3]);
                        switch (tagFlag)
                        {
                            case 0: { this.tagAccessFlag = EnTagAccessFlag.FlagA; break; }
                            case 1: { this.tagAccessFlag = EnTagAccessFlag.FlagB; break; }
                            case 2: { this.tagAccessFlag = EnTagAccessFlag.FlagAandB; break; }
                            default: { this.tagAccessFlag = EnTagAccessFlag.NotSet; break; }
                        }
                        this.inventParamValid = true;
                    }
                } catch (NumberFormatException ex) {
                    ex.getStackTrace();
                    this.inventParamValid = false;
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetBatteryLevel:
                try {
                    if (elements.length >= 2) {
                        // Example: 'ok,85' gives 85. On a parse failure the -1 set by
                        // getBatteryLevel stays.
                        batteryLevel = Integer.valueOf(elements[1]);
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetRadioChannel:
                // Channels are kept once each in enum order, whatever order or repeats the reply
                // uses.
                if (elements.length >= 2) {
                    List<EnChannel> rtnList = new ArrayList<EnChannel>();
                    for (EnChannel channel : EnChannel.values()) {
                        String chStr = String.valueOf(channel.getCode());
                        for (int i = 1; i < elements.length; i++) {
                            if (elements[i].equals(chStr)) {
                                rtnList.add(channel);
                                break;
                            }
                        }
                    }

                    channels = rtnList.toArray(new EnChannel[0]);
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetRadioChannel950:
                // Same reply shape as GetRadioChannel, matched against EnChannel950.
                // getRadioChannels950 queues this entry for the same link.getChannel(0) request.
                if (elements.length >= 2) {
                    List<EnChannel950> rtnList = new ArrayList<EnChannel950>();
                    for (EnChannel950 channel : EnChannel950.values()) {
                        String chStr = String.valueOf(channel.getCode());
                        for (int i = 1; i < elements.length; i++) {
                            if (elements[i].equals(chStr)) {
                                rtnList.add(channel);
                                break;
                            }
                        }
                    }

                    channels950 = rtnList.toArray(new EnChannel950[0]);
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetMaxRadioPower:
                try {
                    if (elements.length >= 2) {
                        // Example: 'ok,29.5' gives 30. The 29 to 30 adjustment is done later, in
                        // getMaxRadioPower, after its wait.
                        maxRadioPower = Math.round(Float.valueOf(elements[1]));
                    }
                } catch (Exception ex) {
                    ex.getStackTrace();
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case setRadioChannel950:
                channel950Done = true;

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case setLinkProfile:
                linkProfileDone = true;

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case GetLinkProfile:
                if (elements.length >= 2) {
                    // Example: 'ok,2' gives linkProfile 2.
                    linkProfile = Integer.valueOf(elements[1]);
                }

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case setTransmissionFormat:
                transmissionFormatDone = true;

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case ScanCode:
                // For ScanCode, the ok only confirms that scanning started. Codes arrive later as
                // data lines in SCAN_CODE.
                scanCodeDone = true;

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case StopScan:
                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            case ChangeName:
                changeNameDone = true;

                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;

            // These get no wake-up here. The handshake is completed by '$>' in the disconnected
            // branch and the MAC by the $btmac branch.
            case Connect:
            case GetMacAddress:
                break;

            default:
                // Any queued request not listed, such as BLE-only commands, is woken with no value
                // stored.
                synchronized (waitLock) {
                    waitLock.notify();
                }

                break;
        }
    }

    /**
     * Reads two hex digits per byte: 'a1b2' gives 0xA1, 0xB2. An odd length or a non-hex digit
     * throws inside the loop, and the method returns null instead of a partial array.
     */
    private byte[] decodeHex(String hex) {
        byte[] data = null;

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            for (int i = 0; i < hex.length(); i += 2) {
                int h = Integer.parseInt(hex.substring(i, i + 1), 16);
                int l = Integer.parseInt(hex.substring(i + 1, i + 2), 16);

                bout.write(h * 16 + l);
            }

            data = bout.toByteArray();
        } catch (Exception ex) {
        }

        return data;
    }

    private synchronized void handleDataLine(String line, String[] elements) {
        // Routes a data line by state. Lines that arrive in READY, STOPPING or any state not
        // listed are dropped.
        switch (this.getState()) {
            case INVENTORY:
                String inEpc;

                // Example: '30001234abcd,s=-60,t=150' has the first field '30001234abcd', which is
                // trimmed to '30001234'.
                inEpc = elements[0];

                if (inEpc.length() < 4)
                    return;

                inEpc = inEpc.substring(0, inEpc.length() - 4);

                // The trimmed EPC is the key, so two reads that differ only in the dropped last
                // four characters count as the same tag.
                if (this.isFilterDuplicates()) {
                    if (seenTags.contains(inEpc))
                        return;

                    seenTags.enqueue(inEpc);
                }

                // The renames are plain text replacements over the whole line, so a key such as
                // 's=' is renamed wherever that text occurs.
                line = line.replace("s=", "RSSI=");

                if (elements.length >= 2) {
                    for (int n = 0; n < elements.length; n++) {
                        if (elements[n].startsWith("t=")) {
                            // Example: with lastInventoryTime at 1000000 ms, 't=150' becomes
                            // 'TIME=1000150', the connect time plus the reported offset.
                            line = line.replace(elements[n], "TIME=" + String.valueOf(lastInventoryTime.getTime() + Long.valueOf(elements[n].replace("t=", ""))));
                        }
                        if (elements[n].startsWith("c=")) {
                            line = line.replace("c=", "CH=");
                        }
                        if (elements[n].startsWith("h=")) {
                            line = line.replace("h=", "TEMP=");
                        }
                        if (elements[n].startsWith("p=")) {
                            line = line.replace("p=", "PH=");
                        }
                    }
                }

                // Swaps the untrimmed first field for the trimmed EPC. This relies on line still
                // starting with the original first field.
                line = inEpc + line.substring(inEpc.length() + 4);

                if (listener != null) {
                    listener.onInventoryEPC(line);
                }
                break;

            case READ:
                // elements[0] is the data and elements[1] the 'e=' EPC. For example,
                // '1122,e=30001234abcd' reports data '1122' and EPC '30001234'.
                if (elements.length >= 2) {
                    String epc;

                    epc = elements[1].replace("e=", "");

                    if (epc.length() < 4)
                        return;
                    epc = epc.substring(0, epc.length() - 4);

                    if (this.isFilterDuplicates()) {
                        if (seenTags.contains(epc))
                            return;

                        seenTags.enqueue(epc);
                    }

                    if (listener != null) {
                        listener.onReadTagData(elements[0], epc);
                    }
                }
                break;

            case WRITE:
                // Only the trimmed EPC is reported, and onWriteTagData also receives error text
                // from handleErrorLine.
                if (elements.length >= 2) {
                    String epc;

                    epc = elements[1].replace("e=", "");

                    if (epc.length() < 4)
                        return;
                    epc = epc.substring(0, epc.length() - 4);

                    if (this.isFilterDuplicates()) {
                        if (seenTags.contains(epc))
                            return;

                        seenTags.enqueue(epc);
                    }

                    if (listener != null) {
                        listener.onWriteTagData(epc);
                    }
                }
                break;

            case LOCK:
                // A successful lock reports the trimmed EPC through onTagMemoryLocked, the same
                // callback that handleErrorLine uses for lock errors.
                if (elements.length >= 2) {
                    String epc;

                    epc = elements[1].replace("e=", "");

                    if (epc.length() < 4)
                        return;
                    epc = epc.substring(0, epc.length() - 4);

                    if (this.isFilterDuplicates()) {
                        if (seenTags.contains(epc))
                            return;

                        seenTags.enqueue(epc);
                    }

                    if (listener != null) {
                        listener.onTagMemoryLocked(epc);
                    }
                }
                break;

            case SCAN_CODE: {
                String code = "";
                // Re-joining the split fields with commas rebuilds the whole line, so the scanned
                // code is the lowercased line itself, commas included.
                for (String element : elements) {
                    if (code.length() == 0) {
                        code = element;
                    } else {
                        code = code + "," + element;
                    }
                }

                if (listener != null) {
                    listener.onScanCode(code);
                }
                break;
            }

            case UPLOAD:
                if (elements.length >= 2) {
                    String[] firstFieldParts;
                    String epc;
                    String countField = "";
                    String typeField = "";

                    // Example: '0001:30001234abcd,c=3' has first-field parts '0001' and
                    // '30001234abcd'. It reports '30001234,COUNT=3'.
                    firstFieldParts = elements[0].split(":", -1);

                    if (firstFieldParts.length < 2)
                        return;

                    // A five-field line whose last field starts with 'type=1' keeps its EPC
                    // untrimmed, and only needs it to be non-empty. Any other line trims four
                    // characters as usual.
                    if (elements.length == 5 && elements[4].startsWith("type=1")) {
                        Log.i("DOTR_Pro", "processAccessPacket DOTR-2000 CMD = " + line);

                        epc = firstFieldParts[1];

                        if (!(epc.length() > 0)) {
                            return;
                        }
                    } else {
                        epc = firstFieldParts[1];

                        if (epc.length() < 4)
                            return;
                        epc = epc.substring(0, epc.length() - 4);
                    }

                    countField = elements[1].replace("c=", "COUNT=");

                    if (elements.length == 5) {
                        // The type field is added only for five-field lines, as in
                        // '30001234,COUNT=3,TYPE=1'.
                        typeField = elements[4].replace("type=", "TYPE=");
                    }

                    if (listener != null) {
                        listener.onUploadTagData(typeField.equals("") ? epc + "," + countField : epc + "," + countField + "," + typeField);
                    }
                }
                break;
        }
    }

    /**
     * Synchronized like setState, so a reader thread sees the latest state set by a request
     * thread.
     */
    private synchronized ReaderState getState() {
        return state;
    }

    private Command getCommand() {
        return currentCommand;
    }

    /**
     * A new RfidReader is built when there is none, or when the old one belongs to a dropped
     * connection, in which case it is closed first. While connected the current link is kept and
     * not re-wired.
     */
    private synchronized void resetLink() {
        if (link == null) {
            link = new RfidReader();
        } else if (isConnected()) {
            return;
        } else {
            link.close();

            link = new RfidReader();
        }

        link.setDataListener(linkDataListener);
        link.setConnectionListener(linkEventListener);
    }

    /**
     * Teardown used by finalize. It stops any running operation, disconnects if still connected
     * and pauses 500 ms before closing, then drops queued requests. appContext is cleared even
     * without a link, so a later connect falls back to BluetoothAdapter.getDefaultAdapter().
     */
    private void releaseLink() {
        if (link != null) {
            if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920) {
                stopHeartbeat();
            }

            stop();

            if (isConnected()) {
                link.disconnect();
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            link.close();
            link = null;

            pendingCommands.clear();
        }

        appContext = null;
    }

    private void notifyDisconnected() {
        if (model == DeviceModel.DOTR2100 || model == DeviceModel.DOTR2200
                || model == DeviceModel.DOTR3100 || model == DeviceModel.DOTR3200
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.getStackTrace();
            }
        }

        bleMode = false;

        if (listener != null) {
            listener.onDisconnected();
        }
    }

    /**
     * The second listener on the link. Its onStateChanged drains replies through
     * handleResponseLine, the slot-based parser.
     */
    private ConnectionListener linkEventListener = new ConnectionListener() {

        @Override
        public void onDeviceFound(BluetoothDevice device, String name) {
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            DotrReader.this.device = device;

            // In bleMode, connect claims BLEConnect before each Bluetooth attempt and will not go
            // on while it is still held. This callback is where it is released.
            if (bleMode && getCommand() == Command.BLEConnect) {
                setCommand(Command.NotSet);
            }

            DotrReader.this.setState(ReaderState.BT_CONNECT);
            synchronized (waitLock) {
                waitLock.notify();
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            // A heartbeat left running would report the lost link a second time.
            stopHeartbeat();

            // The link is reset, closed and dropped here. MESSAGE_LINK_DISCONNECTED then builds a
            // fresh one through resetLink and calls onLinkLost.
            if (link != null) {
                link.resetBleLink();
                link.close();
            }

            link = null;

            mainHandler.sendEmptyMessage(MESSAGE_LINK_DISCONNECTED);
        }

        @Override
        public void onStateChanged() {
            // Each buffered line is parsed in arrival order on the thread that delivers this
            // callback.
            if (link != null) {
                ResponseBuffer rsp = link.getResponseBuffer();

                String line;
                while ((line = rsp.nextResponse()) != null) {
                    handleResponseLine(line);
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, it is bound to the looper of the thread
     * that builds this object. The listener calls it makes run on that thread, not on the reader
     * threads that post the messages.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LINK_CHECK: {
                    // Posted by handleLine when a line other than '$>' arrives during the
                    // handshake, so the reader is pinged again.
                    link.ping();

                    break;
                }

                case MESSAGE_DEVICE_DISCONNECTED: {
                    if (listener != null) {
                        listener.onDisconnected();
                    }

                    break;
                }

                case MESSAGE_TRIGGER_DOWN: {
                    if (listener != null) {
                        listener.onTriggerChaned(true);
                    }

                    break;
                }

                case MESSAGE_TRIGGER_UP: {
                    if (listener != null) {
                        listener.onTriggerChaned(false);
                    }

                    break;
                }

                case MESSAGE_TRIGGER_SCAN_DOWN:
                    if (listener != null) {
                        listener.onScanTriggerChanged(true);
                    }

                    break;

                case MESSAGE_TRIGGER_SCAN_UP:
                    if (listener != null) {
                        listener.onScanTriggerChanged(false);
                    }

                    break;

                case MESSAGE_LINK_DISCONNECTED: {
                    // setConnected(false) comes first so that resetLink replaces the old link
                    // rather than keeping it.
                    setConnected(false);

                    resetLink();

                    if (listener != null) {
                        listener.onLinkLost();
                    }

                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Heartbeat ticks are posted here, so they run on the looper of the thread that built this
     * object, like mainHandler's messages.
     */
    private Handler uiHandler = new Handler();

    /**
     * Re-attaches both internal listeners to an existing link. A null listener silences every
     * callback, since each call site checks for null.
     */
    protected void setListener(OnDotrEventListener listener) {
        this.listener = listener;

        if (link != null) {
            link.setDataListener(linkDataListener);
            link.setConnectionListener(linkEventListener);
        }
    }

    protected void setFilterDuplicates(boolean value) {
        this.filterDuplicates = value;
    }

    protected boolean isFilterDuplicates() {
        return filterDuplicates;
    }

    /**
     * Needs maxRadioPower, which is read first if unknown. The value is clamped to 0..max and sent
     * negated: with max 30, 35 is sent as -30, 20 as -20 and -3 as 0.
     */
    protected boolean setRadioPower(int powerDbm) {
        radioPowerDone = false;

        if (!isReady()) {
            return radioPowerDone;
        }

        // getMaxRadioPower returns -1 when it gets no answer, so an unreachable maximum ends the
        // request before anything is sent.
        if (maxRadioPower == -1 && this.getMaxRadioPower() < 0) {
            return false;
        }

        int maxPower = maxRadioPower;

        int power = powerDbm < 0 ? 0 : powerDbm > maxPower ? maxPower : powerDbm;
        power *= -1;

        int retries;
        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return radioPowerDone;
            }

            setCommand(Command.setRadioPower);
        } else {
            pendingCommands.enqueue(Command.setRadioPower);
        }

        link.setRadioPower(power);


        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return radioPowerDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return radioPowerDone;
    }

    /**
     * Accepts 0 to 7200 inclusive. isUHF is sent as 1 or 0 with the delay.
     */
    protected boolean setPowerOffDelay(int delay, boolean isUHF) {
        int retries;

        powerOffDone = false;

        if (!isReady())
            return powerOffDone;

        if (delay < 0 || delay > 7200)
            return false;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return powerOffDone;
            }

            setCommand(Command.setPowerOffDelay);
        } else {
            pendingCommands.enqueue(Command.setPowerOffDelay);
        }

        link.setPowerOffDelay(delay, isUHF ? 1 : 0);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return powerOffDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return powerOffDone;
    }

    /**
     * Connects in two phases. First a Bluetooth connection, up to three tries, waiting for
     * BT_CONNECT. Then a reader handshake, up to three tries, waiting for DOTR_CONNECT. Only after
     * both does the reader count as connected and READY. A time sync follows, which the
     * DOTR900/910/920 models must pass, then a heartbeat for those models, and finally
     * onConnected.
     */
    protected boolean connect(String address) {
        connectResult = false;

        if (address == null || address.equals("")) {
            return connectResult;
        }

        // resetLink guarantees a link exists. While already connected it keeps the current link,
        // and the address check below decides the result.
        resetLink();

        if (isConnected()) {
            // Connecting again to the address already connected counts as success, compared
            // case-insensitively. A different address fails without touching the current
            // connection.
            if (device.getAddress().equalsIgnoreCase(address)) {
                connectResult = true;
            }
            return connectResult;
        }

        // With an application context the adapter comes from BluetoothManager, and a missing
        // manager fails the connect. Without a context the default adapter is used.
        Context context = this.appContext;
        BluetoothAdapter btAdapter;
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                return connectResult;
            }
            btAdapter = manager.getAdapter();
        } else {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        this.adapter = btAdapter;

        if (adapter == null) {
            return connectResult;
        }

        if (!adapter.isEnabled()) {
            return connectResult;
        }

        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        // The prefix of the device name selects model, fastLink and bleMode. A device with no name
        // or an unmatched prefix is Unknown, and connect refuses it before any Bluetooth traffic.
        model = DeviceModel.Unknown;

        // デバイス名から機種を判定する
        String name = remoteDevice.getName();
        if (name == null || "".equalsIgnoreCase(name)) {
            model = DeviceModel.Unknown;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("HQ_UHF_READER")) {
            model = DeviceModel.DOTR900;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("TSS91JJ-")) {
            model = DeviceModel.DOTR910;
            fastLink = false;
            bleMode = false;
        } else if (name.startsWith("TSS92JJ-")) {
            model = DeviceModel.DOTR920;
            fastLink = false;
            bleMode = false;
        } else if (name.startsWith("DOTR2100-")) {
            model = DeviceModel.DOTR2100;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("DOTR2200-")) {
            model = DeviceModel.DOTR2200;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("DOTR31")) {
            model = DeviceModel.DOTR3100;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("DOTR32")) {
            model = DeviceModel.DOTR3200;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("TSS31")) {
            model = DeviceModel.DOTR3100;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("TSS32")) {
            model = DeviceModel.DOTR3200;
            fastLink = true;
            bleMode = false;
        } else if (name.startsWith("TSS2100-")) {
            model = DeviceModel.DOTR2100;
            fastLink = false;
            bleMode = false;
        } else if (name.startsWith("TSS2200-")) {
            model = DeviceModel.DOTR2200;
            fastLink = false;
            bleMode = false;
        } else if (name.startsWith("BLE SPP")) {
            model = DeviceModel.DOTR900I;
            fastLink = true;
            bleMode = true;
        } else if (name.startsWith("TSS91JI-")) {
            model = DeviceModel.DOTR910I;
            fastLink = false;
            bleMode = true;
        } else if (name.startsWith("TSS92JI-")) {
            model = DeviceModel.DOTR920I;
            fastLink = false;
            bleMode = true;
        } else {
            model = DeviceModel.Unknown;
            fastLink = true;
            bleMode = false;
        }

        if (model == DeviceModel.Unknown) {
            return connectResult;
        }

        // stopRequested is cleared so that a failure left over from a previous session does not
        // cut short the stop loops of this one.
        setState(ReaderState.BT_CONNECTING);
        stopRequested = false;

        // Up to three Bluetooth attempts, each waiting up to 5000 ms for onDeviceConnected to set
        // BT_CONNECT. A wake-up from onDeviceFound sets NONE instead, so that attempt just counts
        // as failed.
        for (int retries = 3; getState() != ReaderState.BT_CONNECT && retries > 0; retries--) {
            if (bleMode) {
                setCommand(Command.BLEConnect);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            link.connect(address, model, appContext);

            synchronized (waitLock) {
                try {
                    waitLock.wait(btConnectTimeoutMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (getState() != ReaderState.BT_CONNECT) {
            return connectResult;
        }

        // In bleMode the BLEConnect slot must have been freed by linkEventListener's
        // onDeviceConnected. BT_CONNECT reached through linkDataListener leaves the slot held, and
        // connect returns false here.
        if (bleMode && getCommand() != Command.NotSet) {
            return connectResult;
        }

        setState(ReaderState.DOTR_CONNECTING);

        // Up to three handshakes. The parsers switch DOTR_CONNECTING to DOTR_CONNECT when the '$>'
        // reply arrives.
        for (int retries = 3; getState() != ReaderState.DOTR_CONNECT && retries > 0; retries--) {
            if (bleMode) {
                setCommand(Command.Connect);
            }

            link.connectReader();

            synchronized (waitLock) {
                try {
                    if (bleMode) {
                        // In bleMode a handshake already answered skips the wait, because waiting
                        // now would only run out the timeout.
                        if (getState() == ReaderState.DOTR_CONNECT) {
                            break;
                        }
                        waitLock.wait(lockedReplyTimeoutMs);
                    } else {
                        waitLock.wait(replyTimeoutMs);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (getState() != ReaderState.DOTR_CONNECT) {
            return connectResult;
        }

        // The handshake reply must also have freed the Connect slot. Only handleResponseLine does
        // that.
        if (bleMode && getCommand() != Command.NotSet) {
            return connectResult;
        }

        setConnected(true);
        setState(ReaderState.READY);

        boolean classicModel = model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920;
        boolean bleModel = model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I;

        if (bleModel) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // sendSystemTime needs READY, which is why the state was set just above.
        sendSystemTime(0);

        // For DOTR900/910/920, a failed time sync undoes the connection and connect fails.
        if (!systemTimeDone && classicModel) {
            setConnected(false);
            setState(ReaderState.NONE);
            return connectResult;
        }

        // Inventory TIME fields are offsets added to this moment.
        lastInventoryTime = new Date();

        // keepSettings suppresses the heartbeat. setDefaultParameters follows the same rule.
        if (!keepSettings && classicModel) {
            startHeartbeat(defaultHeartbeatPeriod, defaultHeartbeatStep);
        }

        // For the DOTR2100/2200/3100/3200 models, entries still queued, such as a time sync that
        // got no reply, are dropped so they cannot be paired with later replies.
        if (!classicModel && !bleModel && !pendingCommands.isEmpty()) {
            pendingCommands.clear();
        }

        connectResult = true;

        if (listener != null) {
            listener.onConnected();
        }

        return connectResult;
    }

    /**
     * A null volume fails at once. Otherwise the enum's getValue() is sent together with 1 or 0
     * for isUHF.
     */
    protected boolean setBuzzerVolume(EnBuzzerVolume volume, boolean isUHF) {
        int retries;

        buzzerDone = false;

        if (!isReady())
            return buzzerDone;

        if (volume == null)
            return buzzerDone;

        int value = volume.getValue();

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return buzzerDone;
            }

            setCommand(Command.setBuzzerVolume);
        } else {
            pendingCommands.enqueue(Command.setBuzzerVolume);
        }

        link.setBuzzerVolume(value, isUHF ? 1 : 0);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return buzzerDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return buzzerDone;
    }

    protected boolean writeAccessMask(EnMemoryBank memoryBank, int pc, int wordCount, byte[] epc) {
        int retries;

        accessMaskDone = false;

        if (!isReady())
            return accessMaskDone;

        // Each byte becomes two lowercase hex digits, negative bytes included: 0x0200 + b lies
        // between 0x180 and 0x27F, so dropping the first digit of its three-digit hex leaves two.
        // For example, 31 gives '21f', then '1f', and -1 gives '1ff', then 'ff'.
        StringBuilder epcStr = new StringBuilder();
        for (int i = 0; i < epc.length; i++) {
            epcStr.append(Integer.toHexString(0x0200 + epc[i]).substring(1));
        }
        int mem = memoryBank.getCode();

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return accessMaskDone;
            }

            setCommand(Command.SetTagAccessMask);
        } else {
            pendingCommands.enqueue(Command.SetTagAccessMask);
        }
        // The mask goes out through accessTag with the memory bank code, the pc value, the word
        // count and the hex EPC text. SetTagAccessMask is completed by a bare ok.
        link.accessTag(0, wordCount, mem, pc, epcStr.toString(), 4, 0);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return accessMaskDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return accessMaskDone;
    }

    /**
     * The reader only takes session, Q and flag together. Each unknown value is read back first,
     * and each read is a separate GetInventParam round trip that refreshes all three fields. A
     * read that fails leaves -1 or NotSet to be sent.
     */
    protected boolean setSession(EnSession value) {
        inventParamDone = false;

        if (!isReady()) {
            return inventParamDone;
        }

        int session = value.getCode();
        if (inventoryQ == -1) {
            getInventoryQ();
        }
        if (tagAccessFlag == EnTagAccessFlag.NotSet) {
            getTagAccessFlag();
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return inventParamDone;
            }

            setCommand(Command.setInventParam);
        } else {
            pendingCommands.enqueue(Command.setInventParam);
        }

        // These locals copy the fields as they stand now, after any read-backs, so later changes
        // to the fields cannot alter what is sent.
        int inventoryQ = this.inventoryQ;
        int tagAccessFlag = this.tagAccessFlag.getCode();

        link.setInventParam(session, inventoryQ, tagAccessFlag);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    // The new session is cached only when the reader confirmed it. On failure the
                    // field keeps whatever was there before.
                    if (inventParamDone) {
                        this.session = value;
                    }
                    return inventParamDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (inventParamDone) {
            this.session = value;
        }
        return inventParamDone;
    }

    protected boolean setTagAccessFlag(EnTagAccessFlag value) {
        inventParamDone = false;

        if (!isReady()) {
            return inventParamDone;
        }

        // Same round-trip rule as setSession, reading back whichever of session and Q is unknown
        // before sending the new flag.
        if (session == EnSession.NotSet) {
            getSession();
        }
        if (inventoryQ == -1) {
            getInventoryQ();
        }
        int session = this.session.getCode();
        int inventoryQ = this.inventoryQ;
        int tagAccessFlag = value.getCode();

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return inventParamDone;
            }

            setCommand(Command.setInventParam);
        } else {
            pendingCommands.enqueue(Command.setInventParam);
        }

        link.setInventParam(session, inventoryQ, tagAccessFlag);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    if (inventParamDone) {
                        this.tagAccessFlag = value;
                    }
                    return inventParamDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (inventParamDone) {
            this.tagAccessFlag = value;
        }
        return inventParamDone;
    }

    protected boolean setTransmissionFormat(EnTransmissionFormat format) {
        transmissionFormatDone = false;

        if (!isReady()) {
            return transmissionFormatDone;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            return transmissionFormatDone;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return transmissionFormatDone;
            }

            setCommand(Command.setTransmissionFormat);
        } else {
            pendingCommands.enqueue(Command.setTransmissionFormat);
        }

        // The format's getCode() is passed to link.setFixedData. setTransmissionFormat is
        // completed by handleResultLine in the queue parser.
        link.setFixedData(format.getCode());

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return transmissionFormatDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return transmissionFormatDone;
    }

    /**
     * Sends the plain report mode, with tag, phase and duplicate all false.
     */
    protected boolean setInventoryReportMode(boolean seconds, boolean forUHF) {
        return setInventoryReportModeEx(seconds, forUHF, false, false, false);
    }

    protected boolean setInventoryReportModeEx(boolean seconds, boolean forUHF, boolean tag, boolean phase, boolean duplicate) {
        reportModeDone = false;

        if (!isReady()) {
            return reportModeDone;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return reportModeDone;
            }

            setCommand(Command.setInventoryReportMode);
        } else {
            pendingCommands.enqueue(Command.setInventoryReportMode);
        }

        // Only these four models receive the extended form with tag, phase and duplicate. The
        // others get the two-value form, and their extra arguments are ignored.
        if (model == DeviceModel.DOTR2100 || model == DeviceModel.DOTR2200 || model == DeviceModel.DOTR3100 || model == DeviceModel.DOTR3200) {
            link.setInventoryReportExt(seconds ? 1 : 0, forUHF ? 1 : 0, tag ? 1 : 0, phase ? 1 : 0, duplicate ? 1 : 0);
        } else {
            link.setInventoryReport(seconds ? 1 : 0, forUHF ? 1 : 0);
        }

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return reportModeDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return reportModeDone;
    }

    /**
     * Sends one request per channel and waits for each reply. Only the DOTR900/910/920 models are
     * accepted, and connect gives them bleMode false, so there is no slot handling here.
     */
    protected boolean setChannels950(EnChannel950... channels) {
        channel950Done = false;

        if (!isReady()) {
            return channel950Done;
        }

        if (model != DeviceModel.DOTR900 && model != DeviceModel.DOTR910 && model != DeviceModel.DOTR920) {
            return channel950Done;
        }

        if (channels.length == 0) {
            return channel950Done;
        }

        // isAll stays true only if every single request was confirmed. A channel list of only None
        // still sends every channel, with 0, and so turns them all off.
        boolean isAll = true;
        for (EnChannel950 candidate : EnChannel950.values()) {
            channel950Done = false;
            if (candidate == EnChannel950.None || candidate == EnChannel950.ALL) {
                continue;
            }

            int channel = candidate.getCode();
            boolean enabled = false;

            for (EnChannel950 requested : channels) {
                if (requested == EnChannel950.None)
                    continue;

                if (requested == candidate || requested == EnChannel950.ALL) {
                    enabled = true;
                    break;
                }
            }

            pendingCommands.enqueue(Command.setRadioChannel950);

            link.setChannel(channel, enabled ? 1 : 0);

            synchronized (waitLock) {
                try {
                    waitLock.wait(replyTimeoutMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            isAll &= channel950Done;
        }

        channel950Done = isAll;
        return channel950Done;
    }

    /**
     * Sends one setChannel request per channel, with 1 or 0. With the maxRadioPower 24 and
     * firmware 1.4.13 combination on the DOTR900/910/920 models, the requested list is first
     * remembered and then rewritten.
     */
    protected boolean setChannels(EnChannel... channels) {
        channelDone = false;

        if (!isReady()) {
            return channelDone;
        }

        if (channels.length == 0) {
            return channelDone;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920) {
            if (maxRadioPower == 24 && "1.4.13".equals(firmwareVersion)) {
                EnChannel[] newChannels;

                // ALL expands to every real channel. Otherwise None entries are removed, and a
                // list that had only None becomes {None}, which later disables every channel.
                if (Arrays.asList(channels).contains(EnChannel.ALL)) {
                    List<EnChannel> temp = new ArrayList<EnChannel>(Arrays.asList(EnChannel.values()));
                    temp.remove(EnChannel.None);
                    temp.remove(EnChannel.ALL);

                    newChannels = temp.toArray(new EnChannel[0]);
                } else {
                    List<EnChannel> temp = new ArrayList<EnChannel>(Arrays.asList(channels));
                    temp.remove(EnChannel.None);

                    if (temp.size() == 0) {
                        newChannels = new EnChannel[]{EnChannel.None};
                    } else {
                        newChannels = temp.toArray(new EnChannel[0]);
                    }
                }
                defaultChannels = newChannels;

                // 使用できないチャンネルを近いチャンネルに置き換える
                List<EnChannel> temp = new ArrayList<EnChannel>();

                // Example: {Ch05, Ch11, Ch37} becomes [Ch11, Ch35]. Ch05 folds into Ch11, Ch37
                // into Ch35, and a channel already present is not added twice.
                for (EnChannel channel : newChannels) {
                    if (EnChannel.Ch05.equals(channel)) {
                        channel = EnChannel.Ch11;
                    }

                    if (EnChannel.Ch36.equals(channel)) {
                        channel = EnChannel.Ch35;
                    }

                    if (EnChannel.Ch37.equals(channel)) {
                        channel = EnChannel.Ch35;
                    }

                    if (EnChannel.Ch38.equals(channel)) {
                        channel = EnChannel.Ch35;
                    }

                    if (!temp.contains(channel)) {
                        temp.add(channel);
                    }
                }

                channels = temp.toArray(new EnChannel[0]);
            }
        }

        // Every constant except None and ALL gets its own request, so asking for {Ch11} also
        // switches every other channel off. channelDone is cleared per channel so that each reply
        // counts on its own.
        boolean isAll = true;
        for (EnChannel candidate : EnChannel.values()) {
            channelDone = false;
            if (candidate == EnChannel.None || candidate == EnChannel.ALL) {
                continue;
            }

            int channel = candidate.getCode();
            boolean enabled = false;

            for (EnChannel requested : channels) {
                if (requested == EnChannel.None)
                    continue;

                if (requested == candidate || requested == EnChannel.ALL) {
                    enabled = true;
                    break;
                }
            }

            if (bleMode) {
                int retries = 0;
                while (getCommand() != Command.NotSet) {
                    retries++;
                    try {
                        Thread.sleep(retryDelayMs);
                        if (retries >= 3) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        ex.getStackTrace();
                    }
                }
                if (getCommand() != Command.NotSet) {
                    channelDone = false;
                    break;
                }

                setCommand(Command.setRadioChannel);
            } else {
                pendingCommands.enqueue(Command.setRadioChannel);
            }

            link.setChannel(channel, enabled ? 1 : 0);

            synchronized (waitLock) {
                try {
                    // In bleMode a reply that already freed the slot needs no wait, and the
                    // next channel follows.
                    if (!bleMode) {
                        waitLock.wait(replyTimeoutMs);
                    } else if (getCommand() != Command.NotSet) {
                        waitLock.wait(lockedReplyTimeoutMs);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            isAll &= channelDone;
        }

        channelDone = isAll;
        return channelDone;
    }

    /**
     * A full disconnect sends Disconnect and waits for the bare ok, whose handler resets the link.
     * The link is then closed and dropped, the listener is told, and close() wipes the cached
     * state.
     */
    protected boolean disconnect() {
        // stop() returns false when not connected, or in bleMode when the slot stays busy. In that
        // case the link is closed here without a Disconnect request, and the method still reports
        // success.
        if (!stop()) {
            if (link != null) {
                link.close();
            }

            link = null;

            notifyDisconnected();

            close();

            return true;
        }

        disconnected = true;

        stopHeartbeat();

        // STOPPING makes handleResponseLine ignore stray lines while disconnected, and makes a
        // '$pwr=0' or '$online=0' notice report a device disconnect rather than a link loss.
        setState(ReaderState.STOPPING);

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return disconnected;
            }

            setCommand(Command.Disconnect);
        } else {
            pendingCommands.enqueue(Command.Disconnect);
        }

        link.disconnect();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return disconnected;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // disconnected was set true above and nothing here sets it false, so this cleanup runs
        // whether or not the reply arrived in time.
        if (disconnected) {
            if (link != null) {
                link.close();
            }

            link = null;

            notifyDisconnected();

            close();
        }

        connected = false;

        return disconnected;
    }

    /**
     * Q must be 0 to 15. Session and flag are read back first if unknown, because all three go out
     * together.
     */
    protected boolean setInventoryQ(int value) {
        inventParamDone = false;

        if (value < 0)
            return inventParamDone;

        if (value > 15)
            return inventParamDone;

        if (!isReady()) {
            return inventParamDone;
        }

        if (session == EnSession.NotSet) {
            getSession();
        }
        if (tagAccessFlag == EnTagAccessFlag.NotSet) {
            getTagAccessFlag();
        }
        int session = this.session.getCode();
        int inventoryQ = value;
        int tagAccessFlag = this.tagAccessFlag.getCode();

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return inventParamDone;
            }

            setCommand(Command.setInventParam);
        } else {
            pendingCommands.enqueue(Command.setInventParam);
        }

        link.setInventParam(session, inventoryQ, tagAccessFlag);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    if (inventParamDone) {
                        this.inventoryQ = value;
                    }
                    return inventParamDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (inventParamDone) {
            this.inventoryQ = value;
        }
        return inventParamDone;
    }

    /**
     * Allowed only while disconnected. It affects the next connect and every later
     * setDefaultParameters, where true keeps the heartbeat from starting.
     */
    protected boolean setKeepSettings(boolean value) {
        if (this.isConnected())
            return false;

        this.keepSettings = value;

        return true;
    }

    protected boolean isConnected() {
        return connected;
    }

    /**
     * Accepts 40 to 400. The second value sent is 200 - time up to 150 and a flat 50 above it: 40
     * gives 160, 100 gives 100, 150 gives 50 and 300 gives 50.
     */
    protected boolean setTxCycle(int time) {
        txCycleDone = false;

        if (time < 40)
            return txCycleDone;

        if (time > 400)
            return txCycleDone;

        if (!isReady()) {
            return txCycleDone;
        }

        int reverseTime = time > 150 ? 50 : 200 - time;

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return txCycleDone;
            }

            setCommand(Command.setTxCycle);
        } else {
            pendingCommands.enqueue(Command.setTxCycle);
        }

        link.setTxCycle(time, reverseTime);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return txCycleDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return txCycleDone;
    }

    @Override
    public void close() {
        // Every cached value returns to its unknown sentinel, so getters after a reconnect cannot
        // return values from a previous reader.
        batteryLevel = -1;
        buzzerVolume = EnBuzzerVolume.Unknown;
        firmwareVersion = "";
        inventParamValid = false;
        linkProfile = -1;
        macAddress = null;
        maxRadioPower = -1;
        powerOffDelay = -1;
        inventoryQ = -1;
        channels = new EnChannel[]{EnChannel.None};
        channels950 = new EnChannel950[]{EnChannel950.None};
        radioPower = -1;
        session = EnSession.NotSet;
        tagAccessFlag = EnTagAccessFlag.NotSet;
        txCycle = -1;

        // Entries for requests that will never be answered are dropped, so the next connection
        // starts with an empty pairing order.
        pendingCommands.clear();

        fastLink = true;

        bleMode = false;
        setConnected(false);
        model = DeviceModel.Unknown;
        setState(ReaderState.NONE);

        adapter = null;

        seenTags.clear();
    }

    /**
     * The request is link.clearTagList. ClearMemoryTag is completed by a bare ok.
     */
    protected boolean clearTagMemory() {
        clearDone = false;

        if (!isReady()) {
            return clearDone;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return clearDone;
            }

            setCommand(Command.ClearMemoryTag);
        } else {
            pendingCommands.enqueue(Command.ClearMemoryTag);
        }

        link.clearTagList();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return clearDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return clearDone;
    }

    /**
     * Only profiles 1 and 2 are accepted, and only on the DOTR2100/2200/3100/3200 models, which
     * connect gives bleMode false.
     */
    protected boolean setLinkProfile(int profile) {
        linkProfileDone = false;

        if (profile < 1 || profile > 2)
            return linkProfileDone;

        if (!isReady()) {
            return linkProfileDone;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            return linkProfileDone;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return linkProfileDone;
            }

            setCommand(Command.setLinkProfile);
        } else {
            pendingCommands.enqueue(Command.setLinkProfile);
        }

        link.setLinkProfile(profile);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return linkProfileDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return linkProfileDone;
    }

    protected void clearDuplicateCache() {
        seenTags.clear();
    }

    /**
     * After the restore, and whatever its result, the DOTR900/910/920 models get a fresh heartbeat
     * unless keepSettings is set. Restarting resets the remaining time and sends link.setOnline
     * again.
     */
    protected boolean setDefaultParameters() {
        defaultParamsDone = false;

        if (!isReady()) {
            return defaultParamsDone;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return defaultParamsDone;
            }

            setCommand(Command.setDefaultParameter);
        } else {
            pendingCommands.enqueue(Command.setDefaultParameter);
        }

        link.restoreDefaults();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return defaultParamsDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (keepSettings)
            return defaultParamsDone;

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920) {
            startHeartbeat(defaultHeartbeatPeriod, defaultHeartbeatStep);
        }

        return defaultParamsDone;
    }

    /**
     * releaseLink runs when the object is collected, after super.finalize, even if that throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            releaseLink();
        }
    }

    /**
     * In queue mode a '^' reply is accepted only while this request is queued, and it yields an
     * empty version. An 'ok,ver=' reply yields the text after 'ver='.
     */
    protected String getFirmwareVersion() {
        firmwareVersion = "";

        if (!isReady()) {
            return firmwareVersion;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return firmwareVersion;
            }

            setCommand(Command.GetFirmwareVersion);
        } else {
            pendingCommands.enqueue(Command.GetFirmwareVersion);
        }

        link.getFirmwareVersion();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return firmwareVersion;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return firmwareVersion;
    }

    /**
     * The reply is 'ok,<digit>', mapped as in the reply parsers. A missing or unmatched reply
     * leaves Unknown.
     */
    protected EnBuzzerVolume getBuzzerVolume() {
        buzzerVolume = EnBuzzerVolume.Unknown;

        if (!isReady()) {
            return buzzerVolume;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return buzzerVolume;
            }

            setCommand(Command.GetBuzzerVolume);
        } else {
            pendingCommands.enqueue(Command.GetBuzzerVolume);
        }

        link.getBuzzerVolume();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return buzzerVolume;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return buzzerVolume;
    }

    /**
     * Replies may carry one value, as in 'ok,600', or two, as in 'ok,600,1'. In both cases the
     * first value is the delay.
     */
    protected int getPowerOffDelay() {
        powerOffDelay = -1;

        if (!isReady()) {
            return powerOffDelay;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return powerOffDelay;
            }

            setCommand(Command.GetPowerOffDelay);
        } else {
            pendingCommands.enqueue(Command.GetPowerOffDelay);
        }

        link.getPowerOffDelay();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return powerOffDelay;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return powerOffDelay;
    }

    /**
     * Any operation still running is stopped first, so that the reader is back in READY. INVENTORY
     * is set before sending so that tag lines arriving right after the ok are routed to
     * onInventoryEPC. The state stays INVENTORY until an end line or a later stop().
     */
    protected boolean inventoryTag(boolean clear, EnMaskFlag flag, int slots) {
        inventoryDone = false;

        if (!stop()) {
            return inventoryDone;
        }

        if (!isReady()) {
            return inventoryDone;
        }

        int maskMode = flag.getCode();

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return inventoryDone;
            }

            setState(ReaderState.INVENTORY);
            setCommand(Command.InventoryTag);
        } else {
            setState(ReaderState.INVENTORY);
            pendingCommands.enqueue(Command.InventoryTag);
        }

        // clear is sent as 1 or 0, followed by the mask flag code and the slot count.
        link.setInventory(clear ? 1 : 0, maskMode, slots);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return inventoryDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return inventoryDone;
    }

    /**
     * The reading is added to maxRadioPower, so the maximum is fetched first when unknown. Without
     * it the method returns -1 without asking for the power.
     */
    protected int getRadioPower() {
        radioPower = -1;

        if (!isReady()) {
            return radioPower;
        }

        if (maxRadioPower == -1 && this.getMaxRadioPower() == -1) {
            return radioPower;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return radioPower;
            }

            setCommand(Command.GetRadioPower);
        } else {
            pendingCommands.enqueue(Command.GetRadioPower);
        }

        link.getRadioPower();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return radioPower;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return radioPower;
    }

    /**
     * In bleMode a reply that freed the slot before the wait takes the early return below, so the
     * 29 to 30 adjustment applies only to values returned after a wait.
     */
    protected int getMaxRadioPower() {
        maxRadioPower = -1;

        if (!isReady()) {
            return maxRadioPower;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return maxRadioPower;
            }

            setCommand(Command.GetMaxRadioPower);
        } else {
            pendingCommands.enqueue(Command.GetMaxRadioPower);
        }

        link.getMaxPower();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return maxRadioPower;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        if (maxRadioPower == 29) {
            maxRadioPower = 30;
        }

        return maxRadioPower;
    }

    /**
     * In the maxRadioPower 24 and firmware 1.4.13 case the remembered list is returned without
     * asking the reader. It is the list as requested, before the substitutions that setChannels
     * sent.
     */
    protected EnChannel[] getRadioChannels() {
        channels = new EnChannel[]{EnChannel.None};

        if (!isReady()) {
            return channels;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920) {
            if (maxRadioPower == 24 && "1.4.13".equals(firmwareVersion)) {
                return defaultChannels;
            }
        } else if (model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
        } else {
            // For the DOTR2100/2200/3100/3200 models, missing firmware version and maximum power
            // are read first, each in its own round trip.
            if ("".equals(firmwareVersion)) {
                this.getFirmwareVersion();
            }
            if (maxRadioPower <= 0) {
                this.getMaxRadioPower();
            }
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return channels;
            }

            setCommand(Command.GetRadioChannel);
        } else {
            pendingCommands.enqueue(Command.GetRadioChannel);
        }

        // The reply is parsed against EnChannel. getRadioChannels950 sends the same request but
        // queues a different entry.
        link.getChannel(0);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return channels;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return channels;
    }

    /**
     * The access password must fit in 32 bits, from 0 to 0xFFFFFFFF, and at least one lock flag
     * must be given.
     */
    protected boolean lockTagMemory(long accessPassword, boolean blockMode, EnMaskFlag flag, int maskBit, EnTagLockFlag... locks) {
        lockDone = false;

        if (accessPassword < 0)
            return lockDone;

        if (accessPassword > 0xFFFFFFFFl)
            return lockDone;

        if (!isReady()) {
            return lockDone;
        }

        if (locks.length == 0) {
            return lockDone;
        }

        int action = 0;
        int mask = 0;

        // Example: 0x1234 is sent as '0x00001234', eight zero-padded hex digits.
        String password = String.format("0x%1$08x", accessPassword);

        // Each memory area owns one bit in both mask and action, and a later entry for the same
        // area overrides an earlier one. For example, {USERLock, KillPwdUnlock} gives mask 0x202
        // and action 0x200, and {EPCLock, EPCUnlock} gives mask 0x20 and action 0.
        for (EnTagLockFlag tagAction : locks) {
            switch (tagAction) {
                case USERUnlock:
                    mask |= 0x200;
                    action &= ~0x200;
                    break;

                case USERLock:
                    mask |= 0x200;
                    action |= 0x200;
                    break;

                case TIDUnlock:
                    mask |= 0x80;
                    action &= ~0x80;
                    break;

                case TIDLock:
                    mask |= 0x80;
                    action |= 0x80;
                    break;

                case EPCUnlock:
                    mask |= 0x20;
                    action &= ~0x20;
                    break;

                case EPCLock:
                    mask |= 0x20;
                    action |= 0x20;
                    break;

                case AccessPwdUnlock:
                    mask |= 8;
                    action &= ~8;
                    break;

                case AccessPwdLock:
                    mask |= 8;
                    action |= 8;
                    break;

                case KillPwdUnlock:
                    mask |= 2;
                    action &= ~2;
                    break;

                case KillPwdLock:
                    mask |= 2;
                    action |= 2;
                    break;
            }
        }

        // mask stays 0 only if no entry matched a case above, and then nothing is sent.
        if (mask == 0) {
            return lockDone;
        }

        // The lambda needs effectively final locals, so the computed values are copied before it
        // captures them.
        int lockMask = mask;
        int lockAction = action;
        return sendLockCommand(blockMode, flag, maskBit, () -> link.lockTagMemory(lockMask, lockAction, password));
    }

    /**
     * Sends a lock-type command (lock or kill) after the mask configuration, through the
     * LockTagMemory slot or queue entry in state LOCK, and waits for its reply in lockDone.
     */
    private boolean sendLockCommand(boolean blockMode, EnMaskFlag flag, int maskBit, Runnable command) {
        // SelectMask turns masking on with match on, and UnSelectMask turns it on with match off.
        // Any other flag turns masking off. setConfig is sent before the slot is claimed.
        boolean maskMode = flag == EnMaskFlag.SelectMask || flag == EnMaskFlag.UnSelectMask;
        boolean matchMode = flag == EnMaskFlag.SelectMask;

        link.setConfig(blockMode, maskMode, maskBit, matchMode);

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return lockDone;
            }

            // LOCK is set before the command runs so that the lock reply, or its error, is routed
            // to onTagMemoryLocked.
            setState(ReaderState.LOCK);
            setCommand(Command.LockTagMemory);
        } else {
            setState(ReaderState.LOCK);
            pendingCommands.enqueue(Command.LockTagMemory);
        }

        command.run();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return lockDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return lockDone;
    }

    /**
     * Kills the masked tag with its kill password, along the lockTagMemory path: state LOCK, the
     * LockTagMemory command and lockDone. The reader then reports the tag through
     * onTagMemoryLocked.
     */
    protected boolean killTag(long killPassword, boolean blockMode, EnMaskFlag flag, int maskBit) {
        lockDone = false;

        // The kill password follows the same 32-bit range rule as the access password in
        // lockTagMemory.
        if (killPassword < 0 || killPassword > 0xFFFFFFFFl || !isReady()) {
            return lockDone;
        }

        return sendLockCommand(blockMode, flag, maskBit, () -> link.killTag(String.format("0x%1$08x", killPassword)));
    }

    /**
     * Always queued, so only the queue-based handleLine path can complete it. The reply fills
     * channels950 through handleResultLine.
     */
    protected EnChannel950[] getRadioChannels950() {
        channels950 = new EnChannel950[]{EnChannel950.None};

        if (!isReady()) {
            return channels950;
        }

        pendingCommands.enqueue(Command.GetRadioChannel950);

        link.getChannel(0);

        synchronized (waitLock) {
            try {
                waitLock.wait(replyTimeoutMs);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return channels950;
    }

    /**
     * The request sent is link.setBatteryAlarm(0), and its reply, such as 'ok,85', carries the
     * level.
     */
    protected int getBatteryLevel() {
        batteryLevel = -1;

        if (!isReady()) {
            return batteryLevel;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return batteryLevel;
            }

            setCommand(Command.GetBatteryLevel);
        } else {
            pendingCommands.enqueue(Command.GetBatteryLevel);
        }

        link.setBatteryAlarm(0);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return batteryLevel;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return batteryLevel;
    }

    /**
     * getSession, getInventoryQ and getTagAccessFlag send the same request. Its reply updates
     * session, Q and flag together, and each method returns only its own field.
     */
    protected EnSession getSession() {
        session = EnSession.NotSet;

        if (!isReady()) {
            return session;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return session;
            }

            setCommand(Command.GetInventParam);
        } else {
            pendingCommands.enqueue(Command.GetInventParam);
        }

        // The reply 'ok,<session>,<Q>,<flag>' sets all three fields at once.
        link.getInventParam();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return session;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return session;
    }

    /**
     * Only inventoryQ is reset before asking. Session and flag keep their old values until the
     * reply overwrites all three.
     */
    protected int getInventoryQ() {
        inventoryQ = -1;

        if (!isReady()) {
            return inventoryQ;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return inventoryQ;
            }

            setCommand(Command.GetInventParam);
        } else {
            pendingCommands.enqueue(Command.GetInventParam);
        }

        link.getInventParam();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return inventoryQ;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return inventoryQ;
    }

    /**
     * Only tagAccessFlag is reset before asking. Session and Q keep their old values until the
     * reply overwrites all three.
     */
    protected EnTagAccessFlag getTagAccessFlag() {
        tagAccessFlag = EnTagAccessFlag.NotSet;

        if (!isReady()) {
            return tagAccessFlag;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return tagAccessFlag;
            }

            setCommand(Command.GetInventParam);
        } else {
            pendingCommands.enqueue(Command.GetInventParam);
        }

        link.getInventParam();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return tagAccessFlag;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return tagAccessFlag;
    }

    /**
     * The reply carries two values, as in 'ok,100,150', and the first one is returned.
     */
    protected int getTxCycle() {
        txCycle = -1;

        if (!isReady()) {
            return txCycle;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return txCycle;
            }

            setCommand(Command.GetTxCycle);
        } else {
            pendingCommands.enqueue(Command.GetTxCycle);
        }

        link.getTxCycle();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return txCycle;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return txCycle;
    }

    /**
     * Stops any running operation first and sends the mask configuration, then asks to read
     * wordCount words from the bank at the word offset. Data lines arrive in READ and reach
     * onReadTagData.
     */
    protected boolean readTag(TagAccessParameter parameter, boolean blockMode, EnMaskFlag flag, int maskBit) {
        readDone = false;

        if (!stop()) {
            return readDone;
        }

        if (!isReady()) {
            return readDone;
        }

        boolean maskMode = flag == EnMaskFlag.SelectMask || flag == EnMaskFlag.UnSelectMask;
        boolean matchMode = flag == EnMaskFlag.SelectMask;

        link.setConfig(blockMode, maskMode, maskBit, matchMode);

        int wordCount = parameter.getWordCount();
        int memoryBank = parameter.getMemoryBank().getCode();
        int offset = parameter.getWordOffset();
        // Example: password 0x1234 is sent as '0x00001234'.
        String password = String.format("0x%1$08x", parameter.getPassword());

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return readDone;
            }

            setState(ReaderState.READ);
            setCommand(Command.ReadTag);
        } else {
            setState(ReaderState.READ);
            pendingCommands.enqueue(Command.ReadTag);
        }

        link.readTag(wordCount, memoryBank, offset, password);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return readDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return readDone;
    }

    /**
     * Only the DOTR2100/2200/3100/3200 models scan codes. connect gives them bleMode false, so the
     * request is always queued and its wait uses the queue timeout.
     */
    protected boolean scanCode() {
        scanCodeDone = false;

        if (!stop()) {
            return scanCodeDone;
        }

        if (!isReady()) {
            return scanCodeDone;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            return scanCodeDone;
        }

        // SCAN_CODE makes handleLine treat lines containing '^' as scan data, and it stays until
        // an end line returns the reader to READY.
        setState(ReaderState.SCAN_CODE);
        pendingCommands.enqueue(Command.ScanCode);

        link.startScan();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return scanCodeDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return scanCodeDone;
    }

    /**
     * Repeats link.stop every 100 ms until an end line moves the state out of INVENTORY, READ,
     * WRITE, UPLOAD or LOCK, or until onDeviceFailed sets stopRequested. It returns true at once
     * when nothing is running, and false only when not connected or when the bleMode slot stays
     * busy.
     */
    protected boolean stop() {
        if (!isConnected())
            return false;

        while (!stopRequested &&
                (getState() == ReaderState.INVENTORY
                        || getState() == ReaderState.READ
                        || getState() == ReaderState.WRITE
                        || getState() == ReaderState.UPLOAD
                        || getState() == ReaderState.LOCK)) {
            int retries;

            if (bleMode) {
                retries = 0;
                while (getCommand() != Command.NotSet) {
                    retries++;
                    try {
                        Thread.sleep(retryDelayMs);
                        if (retries >= 3) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        ex.getStackTrace();
                    }
                }
                if (getCommand() != Command.NotSet) {
                    return false;
                }

                setCommand(Command.Stop);
            }

            link.stop();

            synchronized (waitLock) {
                try {
                    if (bleMode) {
                        // In bleMode the Stop slot is freed by an end line ('end=-1,...') or by
                        // '$>', so a free slot means the stop took effect.
                        if (getCommand() == Command.NotSet) {
                            return true;
                        }
                        waitLock.wait(stopPollMs);
                    } else {
                        waitLock.wait(stopPollMs);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    protected boolean stopScanCode() {
        if (!isConnected())
            return false;

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            return false;
        }

        while (!stopRequested &&
                getState() == ReaderState.SCAN_CODE) {
            link.stopScan();

            synchronized (waitLock) {
                try {
                    waitLock.wait(scanPollMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Only the DOTR2100/2200/3100/3200 models are asked. Replies such as 'ok,2' fill linkProfile
     * in the queue parser.
     */
    protected int getLinkProfile() {
        linkProfile = -1;

        if (!isReady()) {
            return linkProfile;
        }

        if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
            return linkProfile;
        }

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return linkProfile;
            }

            setCommand(Command.GetLinkProfile);
        } else {
            pendingCommands.enqueue(Command.GetLinkProfile);
        }

        link.getLinkProfile();

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return linkProfile;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return linkProfile;
    }

    /**
     * Uploads the stored tag list in pages. Each page sets UPLOAD and requests one offset, and its
     * records arrive as data lines through onUploadTagData.
     */
    protected boolean uploadMemoryTag() {
        uploadDone = false;

        if (!stop()) {
            return uploadDone;
        }

        if (!isReady()) {
            return uploadDone;
        }

        // 100件ずつ最大10回アップロードする（DOTR-900系は1回のみ）
        for (int i = 0; i < 10; i++) {
            if (model == DeviceModel.DOTR900 || model == DeviceModel.DOTR910 || model == DeviceModel.DOTR920
                    || model == DeviceModel.DOTR900I || model == DeviceModel.DOTR910I || model == DeviceModel.DOTR920I) {
                if (i > 0) {
                    break;
                }
            }

            // Offsets run 0, 100, 200 and so on up to 900, so the tenth page starts at 900.
            int offset = i * 100;

            int retries;

            if (bleMode) {
                retries = 0;
                while (getCommand() != Command.NotSet) {
                    retries++;
                    try {
                        Thread.sleep(retryDelayMs);
                        if (retries >= 3) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        ex.getStackTrace();
                    }
                }
                if (getCommand() != Command.NotSet) {
                    return uploadDone;
                }

                setState(ReaderState.UPLOAD);
                setCommand(Command.UploadMemoryTag);
            } else {
                setState(ReaderState.UPLOAD);
                pendingCommands.enqueue(Command.UploadMemoryTag);
            }

            link.uploadTagList(offset);

            synchronized (waitLock) {
                try {
                    // In bleMode a page whose reply has already freed the slot ends the whole
                    // upload here, returning the current flag.
                    if (bleMode) {
                        if (getCommand() == Command.NotSet) {
                            return uploadDone;
                        }
                        waitLock.wait(lockedReplyTimeoutMs);
                    } else {
                        waitLock.wait(replyTimeoutMs);
                    }

                    // uploadDone is cleared only once, before the loop, so this break ends the
                    // upload only while no page has been acknowledged yet.
                    if (!uploadDone)
                        break;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }

        return uploadDone;
    }

    /**
     * Follows the same stop, mask configuration and single-request steps as readTag, but in WRITE,
     * with epc passed to link.writeTag as given. A success reply reaches onWriteTagData with the
     * trimmed EPC.
     */
    protected boolean writeTag(TagAccessParameter parameter, String epc, boolean blockMode, EnMaskFlag flag, int maskBit) {
        writeDone = false;

        if (!stop()) {
            return writeDone;
        }

        if (!isReady()) {
            return writeDone;
        }

        boolean maskMode = flag == EnMaskFlag.SelectMask || flag == EnMaskFlag.UnSelectMask;
        boolean matchMode = flag == EnMaskFlag.SelectMask;

        link.setConfig(blockMode, maskMode, maskBit, matchMode);

        int wordCount = parameter.getWordCount();
        int memoryBank = parameter.getMemoryBank().getCode();
        int offset = parameter.getWordOffset();
        // Example: password 0 is sent as '0x00000000'.
        String password = String.format("0x%1$08x", parameter.getPassword());

        int retries;

        if (bleMode) {
            retries = 0;
            while (getCommand() != Command.NotSet) {
                retries++;
                try {
                    Thread.sleep(retryDelayMs);
                    if (retries >= 3) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.getStackTrace();
                }
            }
            if (getCommand() != Command.NotSet) {
                return writeDone;
            }

            setState(ReaderState.WRITE);
            setCommand(Command.WriteTag);
        } else {
            setState(ReaderState.WRITE);
            pendingCommands.enqueue(Command.WriteTag);
        }

        link.writeTag(wordCount, memoryBank, offset, password, epc);

        synchronized (waitLock) {
            try {
                if (!bleMode) {
                    waitLock.wait(replyTimeoutMs);
                } else if (getCommand() != Command.NotSet) {
                    waitLock.wait(lockedReplyTimeoutMs);
                } else {
                    return writeDone;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        return writeDone;
    }
}
