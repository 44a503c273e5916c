package jp.co.ralnelia.uhfrfid.tssrfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralnelia.uhfrfid.dotr_android.EnBuzzerVolume;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.OnDotrEventListener;
import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/** The reader library calls the app does not use, through TssRfidUtill against a DOTR2100 stand-in over SPP. */
@RunWith(RobolectricTestRunner.class)
public class TssRfidUtillCallsTest {
    private static final String NAME = "DOTR2100-0001";
    private static final String MAC = "00:11:22:33:44:55";
    private static final String PC_EPC = "3000E2801160600002000000AAAA";
    /**
     * A single worker, so library calls run one after another and never on the main looper thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write because events come in from the library's threads while the test reads them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnDotrEventListener listener = (OnDotrEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{OnDotrEventListener.class}, (proxy, method, args) -> {
                // An event with no arguments is stored as its name and the colon alone.
                events.add(method.getName() + ":" + (args == null ? "" : args[0]));
                return null;
            });
    private DotrReaderStandIn reader;
    private TssRfidUtill util;
    private long pumped = System.nanoTime();

    @Before
    public void connect() throws Exception {
        reader = new DotrReaderStandIn(NAME, MAC);
        reader.addTag(PC_EPC, null, null, null, null);
        util = new TssRfidUtill();
        util.setOnDotrEventListener(listener);
        util.initReader(RuntimeEnvironment.getApplication(), NAME);
        // connect waits for the reader to answer, so it goes through call like every other library
        // call.
        assertTrue(call(() -> util.connect(MAC)));
    }

    @After
    public void disconnect() throws Exception {
        call(util::disconnect);
        reader.close();
        worker.shutdownNow();
    }

    @Test
    public void firmwareVersionIsReadFromTheReader() throws Exception {
        assertEquals("1.0.0", call(util::getFirmwareVersion));
    }

    @Test
    public void firmwareVersionIsReadFromABleReader() throws Exception {
        DotrReaderStandIn ble = new DotrReaderStandIn("TSS91JI-0001", "00:11:22:33:44:77");
        TssRfidUtill bleUtil = new TssRfidUtill();
        bleUtil.setOnDotrEventListener(listener);
        bleUtil.initReader(RuntimeEnvironment.getApplication(), "TSS91JI-0001");
        try {
            assertTrue(call(() -> bleUtil.connect("00:11:22:33:44:77")));
            assertEquals("1.0.0", call(bleUtil::getFirmwareVersion));
        } finally {
            call(bleUtil::disconnect);
            ble.close();
        }
    }

    @Test
    public void powerOffDelayIsStoredAndReadBack() throws Exception {
        // A refusal consumes the refused command, so the next reply is matched to its own.
        reader.replyNext("br.autooff", "err=1");
        assertFalse(call(() -> util.setPowerOffDelay(1200, true)));
        assertEquals(600, (int) call(util::getPowerOffDelay));
        assertTrue(call(() -> util.setPowerOffDelay(1200, true)));
        // The second argument, true, goes out as 1 after the delay.
        assertTrue(reader.commands().contains("br.autooff,1200,1"));
        assertEquals(1200, (int) call(util::getPowerOffDelay));
    }

    @Test
    public void memoryUploadsInventoriedTagsUntilCleared() throws Exception {
        assertTrue(call(() -> util.inventoryTag(false, EnMaskFlag.None, 0)));
        assertTrue(call(util::uploadMemoryTag));
        // The upload reports the inventoried tag once, with its EPC in lower case and COUNT=1.
        assertEquals(List.of("onUploadTagData:" + PC_EPC.toLowerCase() + ",COUNT=1"), of("onUploadTagData"));
        assertTrue(call(util::clearMemoryTag));
        // Drops the first upload's event, so the check below sees only what the upload after the
        // clear sent.
        events.clear();
        assertTrue(call(util::uploadMemoryTag));
        assertEquals(List.of(), of("onUploadTagData"));
    }

    @Test
    public void scanReportsTheBarcodeUntilStopped() throws Exception {
        reader.setBarcode("4901234567894");
        assertTrue(call(util::startScan));
        // Waits at most three seconds. A missing barcode shows up in the assertion that follows.
        waitFor("onScanCode");
        assertEquals(List.of("onScanCode:4901234567894"), of("onScanCode"));
        assertTrue(call(util::stopScan));
        assertTrue(reader.commands().containsAll(List.of("sc.start", "sc.stop")));
    }

    @Test
    public void linkProfileIsStoredAndReadBack() throws Exception {
        assertTrue(call(() -> util.setLinkProfile(2)));
        assertEquals(2, (int) call(util::getLinkProfile));
    }

    @Test
    public void defaultParameterRestoresTheReadersSettings() throws Exception {
        assertTrue(call(() -> util.setBuzzerVolume(EnBuzzerVolume.Low, false)));
        assertEquals(EnBuzzerVolume.Low, call(util::getBuzzerVolume));
        assertTrue(call(util::setDefaultParameter));
        assertTrue(reader.commands().contains("default"));
        // After default, the volume reads High again rather than the Low set above.
        assertEquals(EnBuzzerVolume.High, call(util::getBuzzerVolume));
    }

    @Test
    public void reportModeSendsTheExtendedCommand() throws Exception {
        assertTrue(call(() -> util.setInventoryReportMode(true, false)));
        // The arguments true and false go out as 1 and 0, followed by three zero fields.
        assertTrue(reader.commands().contains("ireport.ext,1,0,0,0,0"));
    }

    @Test
    public void temperatureOfADotrReaderIsUnknownAndAsksNothing() throws Exception {
        int sent = reader.commands().size();
        // -1 stands for unknown. The unchanged command count shows that nothing was sent to ask
        // for it.
        assertEquals(-1, (int) call(util::getTemperature));
        assertEquals(sent, reader.commands().size());
    }

    /** Runs a blocking call on the worker while this (main looper) thread pumps. */
    private <T> T call(Callable<T> c) throws Exception {
        // Blocking on get could stall work the library posts to the main looper, so this thread
        // pumps until the future is done. f.get then rethrows any exception the call threw.
        Future<T> f = worker.submit(c);
        while (!f.isDone())
            pump();
        return f.get();
    }

    private void waitFor(String event) throws InterruptedException {
        // Ends at the first matching event or after three seconds, and does not fail by itself.
        for (long end = System.nanoTime() + 3_000_000_000L; of(event).isEmpty() && System.nanoTime() < end; )
            pump();
    }

    private List<String> of(String event) {
        // The prefix includes the colon, so a name does not match a longer event name that merely
        // starts with it.
        return events.stream().filter(e -> e.startsWith(event + ":")).collect(Collectors.toList());
    }

    /** Runs the main looper, its clock advanced by the real time since the last run. */
    private void pump() throws InterruptedException {
        // Whole milliseconds since the last pump. The leftover fraction stays in pumped for the
        // next pass.
        long ms = (System.nanoTime() - pumped) / 1_000_000;
        pumped += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(5);
    }
}
