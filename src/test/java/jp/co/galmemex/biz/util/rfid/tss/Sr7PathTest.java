package jp.co.galmemex.biz.util.rfid.tss;

import static jp.co.galmemex.biz.util.rfid.tss.MainServiceTest.UII_A;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/** The calls where the SR7 path runs its own code, against the SR7 stand-in with one tag in range. */
@RunWith(RobolectricTestRunner.class)
public class Sr7PathTest {
    /**
     * Read directly by the tests to see what the service's calls did to the reader.
     */
    private static final RFIDWithUHFBLE SR7 = RFIDWithUHFBLE.getInstance();

    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        DotrReaderStandIn.bond("SR7_0001", "00:11:22:33:44:66");
        // User memory holds the four words 1111 2222 3333 4444, and the two passwords end in ABCD
        // and BEEF. The read, write, lock and kill tests rely on these values.
        RFIDWithUHFBLE.putTag("3000", UII_A, null, "1111222233334444", "0000ABCD", "0000BEEF");
        client = new ServiceClient();
        client.connect("SR7_.*");
    }

    @After
    public void tearDown() {
        client.close();
        RFIDWithUHFBLE.clearTags();
    }

    @Test
    public void connectLinksTheReader() {
        assertEquals(ConnectionStatus.CONNECTED, SR7.getConnectStatus());
    }

    @Test
    public void inventoryRunsUntilStopAccessTag() throws Exception {
        client.result("inventoryTag", "[]");
        for (JSONArray tag : client.awaitEvents("onTagScanned", 3))
            assertEquals(UII_A, tag.getString(0));
        client.result("stopAccessTag", "[]");
        // Lets events already in flight at the stop land before the count is taken. The following
        // 300 ms must add none.
        client.pumpFor(100);
        int seen = client.events("onTagScanned").size();
        client.pumpFor(300);
        assertEquals(seen, client.events("onTagScanned").size());
    }

    @Test
    public void startReadTagReportsTheWordsRead() throws Exception {
        client.result("startReadTag", "[3, 1, 2, \"ABCD\"]");
        JSONArray read = client.awaitEvents("onTagScanned", 1).get(0);
        client.result("stopAccessTag", "[]");
        assertEquals(UII_A, read.getString(0));
        // Two words read from word 1 of user memory 1111222233334444 give 22223333.
        assertEquals("22223333", read.getString(2));
    }

    @Test
    public void writeSingleTagWritesTheTag() throws Exception {
        client.result("writeSingleTag", "[3, 1, \"CAFEBABE\", \"" + UII_A + "\", \"ABCD\"]");
        // Writing two words at word 1 replaces 2222 and 3333, so the four words read back as
        // 1111CAFEBABE4444.
        assertEquals("1111CAFEBABE4444", SR7.readData("0000ABCD", 3, 0, 4));
    }

    @Test
    public void lockSingleTagNeedsTheAccessPassword() throws Exception {
        client.result("lockSingleTag", "[64, 1, \"" + UII_A + "\", \"1234\"]");
        // The wrong password 1234 produces no lock event and ABCD produces one, so only Connected
        // and TagMemoryLocked are expected.
        client.result("lockSingleTag", "[64, 1, \"" + UII_A + "\", \"ABCD\"]");
        client.awaitEvents("onScannerEvent", 2);
        assertEquals("[[\"Connected\"], [\"TagMemoryLocked\"]]", client.events("onScannerEvent").toString());
    }

    @Test
    public void killSingleTagNeedsTheKillPassword() throws Exception {
        client.result("killSingleTag", "[\"" + UII_A + "\", \"1234\"]");
        // The tag survives a kill with the wrong password and is gone from inventory after the
        // kill with BEEF, which matches its 0000BEEF password.
        assertNotNull(SR7.inventorySingleTag());
        client.result("killSingleTag", "[\"" + UII_A + "\", \"BEEF\"]");
        assertNull(SR7.inventorySingleTag());
    }

    @Test
    public void qValueReadsBackAsSet() throws Exception {
        client.result("setQValue", "[6]");
        assertEquals(6, client.result("getQValue", "[]"));
    }

    @Test
    public void sessionFlagReadsBackAsSet() throws Exception {
        client.result("setSessionFlag", "[2]");
        assertEquals(2, client.result("getSessionFlag", "[]"));
    }

    @Test
    public void radioPowerReachesTheReader() throws Exception {
        client.result("setRadioPower", "[20]");
        assertEquals(20, SR7.getPower());
        assertEquals(20, client.result("getRadioPower", "[]"));
    }
}
