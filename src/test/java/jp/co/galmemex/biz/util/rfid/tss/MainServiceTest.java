/*
 * Binds to MainService through ServiceClient under Robolectric and calls its functions by name
 * with JSON array arguments. It checks the results, the error texts, the events sent to the client
 * and the commands the DotrReaderStandIn received. Each test starts with a fresh DOTR2100 reader
 * reached over SPP and no tags, adds the tags it needs, then calls hello or connect. Calls before
 * hello fail, and calls made while not connected give ERR004.
 */
package jp.co.galmemex.biz.util.rfid.tss;

import static jp.co.galmemex.biz.util.rfid.tss.ServiceClient.epcs;
import static jp.co.galmemex.biz.util.rfid.tss.ServiceClient.err;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.galmemex.biz.util.rfid.R;
import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/** The service's functions, through MainService's binder as a bound client calls them, with a DOTR2100 reader over SPP. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * The two tags differ only in the last hex digit. The first four digits are the PC, so
     * substring(4) is the EPC, and events report it in lower case.
     */
    static final String PC_EPC_A = "30003034257BF7194E4000001A85";
    static final String PC_EPC_B = "30003034257BF7194E4000001A86";
    static final String UII_A = PC_EPC_A.substring(4);
    static final String EPC_A = UII_A.toLowerCase();
    static final String EPC_B = PC_EPC_B.substring(4).toLowerCase();

    private DotrReaderStandIn reader;
    private ServiceClient client;

    @Before
    public void setUp() {
        reader = new DotrReaderStandIn("DOTR2100-0001", "00:11:22:33:44:55");
        client = new ServiceClient();
    }

    @After
    public void tearDown() {
        client.close();
        reader.close();
    }

    private void connect() throws JSONException {
        client.connect("DOTR2100-.*");
    }

    private DotrReaderStandIn.Tag tagA() {
        // Tag A has bank 3 set to "1111222233334444" and null for the last two arguments, the
        // passwords other tests pass as "0000ABCD" and "0000BEEF".
        return reader.addTag(PC_EPC_A, "E2801160200074CF085A", "1111222233334444", null, null);
    }

    @Test
    public void helloRegistersPlainAndIntrinsicNames() throws Exception {
        // Before hello no function name is registered, so even getVersion fails.
        client.error("getVersion", "[]");
        // A first parameter that is not a boolean is ignored.
        assertEquals(MainService.class.getName(), client.hello("[\"x\"]"));
        assertEquals("1.0.0", client.result("getVersion", "[]"));
        assertEquals("1.0.0", client.result("intrinsic.getVersion", "[]"));
        // The intrinsic. prefix reaches only names that exist without it.
        client.error("intrinsic.noSuchFunction", "[]");
    }

    @Test
    public void connectByNamePatternReportsFindingThenConnected() throws Exception {
        connect();
        // connect reports Finding and then Connected as reader states, but only a single Connected
        // scanner event.
        assertEquals("[[\"Finding\"], [\"Connected\"]]", client.events("onReaderStateChanged").toString());
        assertEquals("[[\"Connected\"]]", client.events("onScannerEvent").toString());
        assertEquals("", reader.commands().get(0));
    }

    @Test
    public void connectByAddress() throws Exception {
        client.connect("00:11:22:33:44:55");
        assertEquals("", reader.commands().get(0));
    }

    @Test
    public void connectToAnUnknownNameGivesErr003() throws Exception {
        client.hello("[]");
        assertEquals(err(R.string.ERR003), client.error("connect", "[\"NOPE-.*\"]"));
        // The ERR003 reply comes back before both state events have arrived, so the test waits for
        // the second one.
        client.await(() -> client.events("onReaderStateChanged").size() == 2);
        assertEquals("[[\"Finding\"], [\"Disconnected\"]]", client.events("onReaderStateChanged").toString());
        assertTrue(reader.commands().isEmpty());
    }

    @Test
    public void connectFailsWhenAClassicReaderMissesTheTimeSync() throws Exception {
        reader.close();
        reader = new DotrReaderStandIn("TSS91JJ-0001", "00:11:22:33:44:88");
        // replyNext with no reply text leaves the time command unanswered, and connect then fails
        // with ERR003.
        reader.replyNext("time");
        client.hello("[]");
        assertEquals(err(R.string.ERR003), client.error("connect", "[\"TSS91JJ-.*\"]"));
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        connect();
        // disconnect returns JSON null and sends "disconnect"; once Disconnected is reported,
        // calls give ERR004.
        assertEquals(JSONObject.NULL, client.result("disconnect", "[]"));
        assertTrue(reader.commands().contains("disconnect"));
        client.await(() -> client.events("onReaderStateChanged").toString().contains("Disconnected"));
        assertEquals(err(R.string.ERR004), client.error("getBatteryLevel", "[]"));
    }

    @Test
    public void setTagDecodeDecodesSgtin96() throws Exception {
        tagA();
        connect();
        client.result("inventoryTag", "[]");
        // Element 1 of an onTagScanned event is null until decoding is on. awaitEvents counts
        // every event received so far, so get(1) below is the second inventory's event.
        assertEquals(JSONObject.NULL, client.awaitEvents("onTagScanned", 1).get(0).get(1));
        client.result("setTagDecode", "[true]");
        client.result("inventoryTag", "[]");
        JSONObject decoded = client.awaitEvents("onTagScanned", 2).get(1).getJSONObject(1);
        assertEquals("{\"filter\":1,\"partition\":5,\"companyPrefix\":\"0614141\",\"itemReference\":\"812345\",\"serial\":6789}",
                decoded.toString());
    }

    @Test
    public void setDecodeTagEpcHoldsForLaterConnectionsUntilTurnedOff() throws Exception {
        tagA();
        client.hello("[]");
        // Set before connect, the decode setting carries into the connection that follows and
        // lasts until it is set to 0.
        client.result("setDecodeTagEPC", "[1]");
        client.result("connect", "[\"DOTR2100-.*\"]");
        client.result("inventoryTag", "[]");
        assertEquals(6789, client.awaitEvents("onTagScanned", 1).get(0).getJSONObject(1).getLong("serial"));
        client.result("setDecodeTagEPC", "[0]");
        client.result("inventoryTag", "[]");
        assertEquals(JSONObject.NULL, client.awaitEvents("onTagScanned", 2).get(1).get(1));
    }

    @Test
    public void inventoryTagReportsEachTagInRange() throws Exception {
        tagA();
        reader.addTag(PC_EPC_B, null, null, null, null);
        connect();
        client.result("inventoryTag", "[]");
        List<JSONArray> tags = client.awaitEvents("onTagScanned", 2);
        // The event array holds the lower-case EPC, the decoded EPC, the read data and the
        // reader's -55.3, in that order.
        assertEquals("[\"" + EPC_A + "\",null,null,-55.3]", tags.get(0).toString());
        assertEquals(EPC_B, tags.get(1).getString(0));
    }

    @Test
    public void tagAccessOnceReportsATagOnce() throws Exception {
        tagA();
        connect();
        assertEquals(false, client.result("isTagAccessOnce", "[]"));
        client.result("setTagAccessOnce", "[true]");
        assertEquals(true, client.result("isTagAccessOnce", "[]"));
        client.result("inventoryTag", "[]");
        client.awaitEvents("onTagScanned", 1);
        client.result("inventoryTag", "[]");
        // Gives a second report time to arrive; with access-once on, the count stays at 1.
        client.pumpFor(300);
        assertEquals(1, client.events("onTagScanned").size());
    }

    @Test
    public void clearAccessTagListLetsTagsReportAgain() throws Exception {
        tagA();
        connect();
        client.result("setTagAccessOnce", "[true]");
        client.result("inventoryTag", "[]");
        client.awaitEvents("onTagScanned", 1);
        // Clearing the list of reported tags lets tag A be reported a second time.
        client.result("clearAccessTagList", "[]");
        client.result("inventoryTag", "[]");
        assertEquals(List.of(EPC_A, EPC_A), epcs(client.awaitEvents("onTagScanned", 2)));
    }

    @Test
    public void startReadTagReportsTheWordsRead() throws Exception {
        tagA();
        connect();
        // Bank 3, word 1, 2 words: "22223333" appears as element 2 of the event.
        client.result("startReadTag", "[3, 1, 2]");
        JSONArray read = client.awaitEvents("onTagScanned", 1).get(0);
        assertEquals(EPC_A, read.getString(0));
        assertEquals("22223333", read.getString(2));
    }

    @Test
    public void writeSingleTagWritesTheSelectedTagOnly() throws Exception {
        DotrReaderStandIn.Tag a = tagA();
        DotrReaderStandIn.Tag b = reader.addTag(PC_EPC_B, null, "1111222233334444", null, null);
        connect();
        // Arguments are bank, word offset, hex data and the UII that selects the tag; only tag a's
        // words 1 and 2 change.
        client.result("writeSingleTag", "[3, 1, \"CAFEBABE\", \"" + UII_A + "\"]");
        assertEquals("1111CAFEBABE4444", a.bank(3));
        assertEquals("1111222233334444", b.bank(3));
    }

    @Test
    public void writeSingleTagTakesAPasswordWithTheTopBitSet() throws Exception {
        DotrReaderStandIn.Tag a = reader.addTag(PC_EPC_A, null, "1111222233334444", "8000ABCD", null);
        connect();
        // 0x8000ABCD is above Integer.MAX_VALUE, so the password must be handled as a value wider
        // than a signed int.
        client.result("writeSingleTag", "[3, 1, \"CAFEBABE\", \"" + UII_A + "\", \"8000ABCD\"]");
        assertEquals("1111CAFEBABE4444", a.bank(3));
    }

    @Test
    public void writeSingleTagRefusesOddBytesAndNonHex() throws Exception {
        DotrReaderStandIn.Tag a = tagA();
        connect();
        // Six hex digits are three bytes, not whole words: the call still fails, but not with
        // ERR005, which the next line shows is the error for non-hex data.
        assertNotEquals(err(R.string.ERR005), client.error("writeSingleTag", "[3, 0, \"CAFEBA\", \"" + UII_A + "\"]"));
        assertEquals(err(R.string.ERR005), client.error("writeSingleTag", "[3, 0, \"CAFEBAXY\", \"" + UII_A + "\"]"));
        assertEquals("1111222233334444", a.bank(3));
        // Neither rejected call sends a "w," command, and the bank keeps its contents.
        assertTrue(reader.commands().stream().noneMatch(c -> c.startsWith("w,")));
    }

    @Test
    public void lockSingleTagLocksTheTagsBank() throws Exception {
        DotrReaderStandIn.Tag a = reader.addTag(PC_EPC_A, null, null, "0000ABCD", null);
        connect();
        // "ABCD" matches tag a's "0000ABCD" access password.
        client.result("lockSingleTag", "[64, 1, \"" + UII_A + "\", \"ABCD\"]");
        client.await(() -> client.events("onScannerEvent").toString().contains("TagMemoryLocked"));
        assertEquals(0x200, a.locked());
    }

    @Test
    public void killSingleTagNeedsTheKillPasswordAndSilencesTheTag() throws Exception {
        DotrReaderStandIn.Tag a = reader.addTag(PC_EPC_A, null, null, null, "0000BEEF");
        DotrReaderStandIn.Tag b = reader.addTag(PC_EPC_B, null, null, null, "0000BEEF");
        connect();
        client.result("killSingleTag", "[\"" + UII_A + "\", \"1234\"]");
        // A wrong kill password leaves both tags in place.
        assertEquals(List.of(a, b), reader.tags());
        client.result("killSingleTag", "[\"" + UII_A + "\", \"BEEF\"]");
        assertEquals(List.of(b), reader.tags());
        client.result("clearMask", "[]");
        client.result("inventoryTag", "[]");
        client.awaitEvents("onTagScanned", 1);
        client.pumpFor(300);
        // After the kill only tag B answers the inventory.
        assertEquals(List.of(EPC_B), epcs(client.events("onTagScanned")));
    }

    @Test
    public void setMaskSelectsTagsUntilClearMask() throws Exception {
        tagA();
        reader.addTag(PC_EPC_B, null, null, null, null);
        connect();
        // The mask covers 96 bits of bank 1 starting at bit 32, where Gen2 EPC memory begins the
        // EPC after its CRC and PC words; the call returns true.
        assertEquals(true, client.result("setMask", "[1, 32, 96, \"" + PC_EPC_B.substring(4) + "\"]"));
        client.result("inventoryTag", "[]");
        client.awaitEvents("onTagScanned", 1);
        client.pumpFor(300);
        assertEquals(List.of(EPC_B), epcs(client.events("onTagScanned")));
        client.result("clearMask", "[]");
        client.result("inventoryTag", "[]");
        // After clearMask both tags answer, and the earlier B event is still counted, which gives
        // B, A, B.
        assertEquals(List.of(EPC_B, EPC_A, EPC_B), epcs(client.awaitEvents("onTagScanned", 3)));
    }

    @Test
    public void setMaskOfOneByteSelectsByThatByte() throws Exception {
        tagA();
        reader.addTag(PC_EPC_B, null, null, null, null);
        connect();
        // Bit 120 is 32 + 88, so these 8 bits are the last EPC byte: "86" matches B, while A ends
        // in "85".
        client.result("setMask", "[1, 120, 8, \"86\"]");
        client.result("inventoryTag", "[]");
        client.awaitEvents("onTagScanned", 1);
        client.pumpFor(300);
        assertEquals(List.of(EPC_B), epcs(client.events("onTagScanned")));
    }

    @Test
    public void radioChannelReadsBackAsSet() throws Exception {
        connect();
        // 0x21 is 33.
        client.result("setRadioChannel", "[" + 0x21 + "]");
        assertEquals(0x21, client.result("getRadioChannel", "[]"));
    }

    @Test
    public void radioPowerIsSentAsOffsetFromTheMaximum() throws Exception {
        connect();
        client.result("setRadioPower", "[20]");
        // Power 20 is sent as "txp,-10", so the reader's maximum is 30: 20 - 30 = -10.
        assertTrue(reader.commands().contains("txp,-10"));
        assertEquals(20, client.result("getRadioPower", "[]"));
    }

    @Test
    public void qValueReadsBackAsSet() throws Exception {
        connect();
        client.result("setQValue", "[6]");
        assertEquals(6, client.result("getQValue", "[]"));
    }

    @Test
    public void txTimeReadsBackAsSet() throws Exception {
        connect();
        client.result("setTxTime", "[200]");
        assertEquals(200, client.result("getTxTime", "[]"));
    }

    @Test
    public void buzzerVolumeReadsBackAsItsStep() throws Exception {
        connect();
        client.result("setBuzzerVolume", "[75]");
        // 75 is stored as a coarser step and reads back as 50.
        assertEquals(50, client.result("getBuzzerVolume", "[]"));
    }

    @Test
    public void sessionFlagReadsBackAsSet() throws Exception {
        connect();
        client.result("setSessionFlag", "[2]");
        assertEquals(2, client.result("getSessionFlag", "[]"));
    }

    @Test
    public void batteryLevelComesFromTheReader() throws Exception {
        connect();
        // 80 is the reader's normal br.batt reply.
        assertEquals(80, client.result("getBatteryLevel", "[]"));
    }

    @Test
    public void callsWhileNotConnectedGiveErr004() throws Exception {
        client.hello("[]");
        assertEquals(err(R.string.ERR004), client.error("inventoryTag", "[]"));
        assertTrue(reader.commands().isEmpty());
    }

    @Test
    public void triggerAndPowerOffReachTheClient() throws Exception {
        connect();
        reader.pressTrigger();
        // One trigger press gives a true and then a false trigger event and two TriggerChanged
        // scanner events. powerOff adds LinkLost and a third reader state, Disconnected.
        assertEquals("[[true], [false]]", client.awaitEvents("onScanTriggerStateChanged", 2).toString());
        reader.powerOff();
        client.await(() -> client.events("onReaderStateChanged").size() == 3);
        assertEquals("[[\"Connected\"], [\"TriggerChanged\"], [\"TriggerChanged\"], [\"LinkLost\"]]",
                client.events("onScannerEvent").toString());
        assertEquals("[\"Disconnected\"]", client.events("onReaderStateChanged").get(2).toString());
        assertEquals(err(R.string.ERR004), client.error("getBatteryLevel", "[]"));
    }

    @Test
    public void unbindWhileConnectedDisconnectsTheReader() throws Exception {
        connect();
        // Unbinding while connected sends disconnect, and afterwards getVersion fails as it does
        // before hello.
        assertFalse(client.unbind());
        assertTrue(reader.commands().contains("disconnect"));
        client.error("getVersion", "[]");
    }
}
