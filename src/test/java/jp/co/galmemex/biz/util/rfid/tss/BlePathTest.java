/*
 * Drives MainService through ServiceClient against a DotrReaderStandIn whose name matches a BLE
 * model. setUp adds two tags with the same bank 3 contents and passwords and connects by name
 * pattern. Each test then calls functions by name with JSON array arguments and checks the
 * returned results, the client events, or the tags' banks and lock state.
 */
package jp.co.galmemex.biz.util.rfid.tss;

import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.EPC_A;
import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.EPC_B;
import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.PC_EPC_A;
import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.PC_EPC_B;
import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.UII_A;
import static jp.co.galmemex.biz.util.rfid.tss.ServiceClient.epcs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/** The calls where the BLE link runs its own code: connect over GATT, inventory, and tag access via sendAccessCommand. */
@RunWith(RobolectricTestRunner.class)
public class BlePathTest {
    private DotrReaderStandIn reader;
    private ServiceClient client;
    private DotrReaderStandIn.Tag a;
    private DotrReaderStandIn.Tag b;

    @Before
    public void setUp() throws Exception {
        reader = new DotrReaderStandIn("TSS91JI-0001", "00:11:22:33:44:77");
        // Both tags share bank 3 and the ABCD and BEEF passwords, so only the mask or the UII
        // argument decides which tag a call reaches.
        a = reader.addTag(PC_EPC_A, null, "1111222233334444", "0000ABCD", "0000BEEF");
        b = reader.addTag(PC_EPC_B, null, "1111222233334444", "0000ABCD", "0000BEEF");
        client = new ServiceClient();
        client.connect("TSS91JI-.*");
    }

    @After
    public void tearDown() {
        client.close();
        reader.close();
    }

    @Test
    public void connectsOverGatt() {
        assertFalse(shadowOf(reader.device()).getBluetoothGatts().isEmpty());
        // The first command the reader records after connecting is an empty line.
        assertEquals("", reader.commands().get(0));
    }

    @Test
    public void inventoryReportsEachTag() throws Exception {
        client.result("inventoryTag", "[]");
        // awaitEvents waits until the given number of onTagScanned events have arrived, one for
        // each tag.
        assertEquals(List.of(EPC_A, EPC_B), epcs(client.awaitEvents("onTagScanned", 2)));
    }

    @Test
    public void startReadTagReportsTheWordsRead() throws Exception {
        client.result("setMask", "[1, 32, 96, \"" + UII_A + "\"]");
        // Reads bank 3 from word 1 for 2 words: in "1111222233334444" that is "2222" then "3333".
        client.result("startReadTag", "[3, 1, 2, \"ABCD\"]");
        assertEquals("22223333", client.awaitEvents("onTagScanned", 1).get(0).getString(2));
    }

    @Test
    public void writeSingleTagWritesTheSelectedTagOnly() throws Exception {
        // Writes two words at word 1 of bank 3, replacing "22223333" with "CAFEBABE" on tag a
        // only.
        client.result("writeSingleTag", "[3, 1, \"CAFEBABE\", \"" + UII_A + "\", \"ABCD\"]");
        assertEquals("1111CAFEBABE4444", a.bank(3));
        assertEquals("1111222233334444", b.bank(3));
    }

    @Test
    public void lockSingleTagLocksTheTagsBank() throws Exception {
        client.result("setMask", "[1, 32, 96, \"" + UII_A + "\"]");
        client.result("lockSingleTag", "[64, 1, \"" + UII_A + "\", \"ABCD\"]");
        // The lock result arrives later as a TagMemoryLocked scanner event, so the test waits for
        // it before reading the lock state.
        client.await(() -> client.events("onScannerEvent").toString().contains("TagMemoryLocked"));
        assertEquals(0x200, a.locked());
        assertEquals(0, b.locked());
    }

    @Test
    public void twoRadioChannelsReadBackAndFreeTheSlot() throws Exception {
        client.result("setRadioChannel", "[3]");
        // The getBatteryLevel that follows returns the usual 80, which shows that the channel
        // calls left no reply waiting.
        assertEquals(3, client.result("getRadioChannel", "[]"));
        assertEquals(80, client.result("getBatteryLevel", "[]"));
    }

    @Test
    public void aOneDigitBatteryLevelIsReadAndFreesTheSlot() throws Exception {
        // replyNext changes only the next br.batt reply, so the second call returns 80 again.
        reader.replyNext("br.batt", "ok,5");
        assertEquals(5, client.result("getBatteryLevel", "[]"));
        assertEquals(80, client.result("getBatteryLevel", "[]"));
    }

    @Test
    public void killSingleTagKillsTheSelectedTagAndStopAccessTagEndsTheKill() throws Exception {
        client.result("killSingleTag", "[\"" + UII_A + "\", \"BEEF\"]");
        // The kill removes tag a from the reader; the later battery read checks that the link
        // still answers after stopAccessTag.
        assertEquals(List.of(b), reader.tags());
        client.result("stopAccessTag", "[]");
        assertEquals(80, client.result("getBatteryLevel", "[]"));
    }
}
