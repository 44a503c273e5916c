/*
 * Checks through the bound service that settings out of their ranges and malformed tag-access
 * arguments are answered with the ERR005 text before any command goes out, and that the edge value
 * of each range is still accepted.
 */
package jp.co.galmemex.biz.util.rfid.tss;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.galmemex.biz.util.rfid.R;
import jp.co.ralnelia.uhfrfid.standin.DotrReaderStandIn;

/** DOTReaderConnection's range and hex checks, through the binder: each refusal is ERR005 and reaches no reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionChecksTest {
    /**
     * UII_A wrapped in JSON string quotes so it can be spliced straight into the JSON array text
     * of a call.
     */
    private static final String UII = "\"" + MainServiceTest.UII_A + "\"";

    private DotrReaderStandIn reader;
    private ServiceClient client;

    @Before
    public void setUp() throws Exception {
        reader = new DotrReaderStandIn("DOTR2100-0001", "00:11:22:33:44:55");
        reader.addTag(MainServiceTest.PC_EPC_A, null, "1111222233334444", null, "0000BEEF");
        client = new ServiceClient();
        client.connect("DOTR2100-.*");
    }

    @After
    public void tearDown() {
        client.close();
        reader.close();
    }

    /**
     * Takes name and argument pairs, so calls needs an even length. The command list is read
     * before the calls and compared after them, which shows that no refused call sent the reader
     * anything.
     */
    private void assertRefused(String... calls) throws Exception {
        List<String> sent = reader.commands();
        for (int i = 0; i < calls.length; i += 2)
            assertEquals(calls[i] + " " + calls[i + 1], ServiceClient.err(R.string.ERR005), client.error(calls[i], calls[i + 1]));
        assertEquals(sent, reader.commands());
    }

    @Test
    public void settingsOutsideTheirRangesAreRefused() throws Exception {
        assertRefused("setQValue", "[31]", "setTxTime", "[39]", "setTxTime", "[401]", "setBuzzerVolume", "[-1]",
                "setSessionFlag", "[4]", "setRadioPower", "[31]");
        // The edges themselves are taken.
        for (String[] call : new String[][]{{"setTxTime", "[40]"}, {"setTxTime", "[400]"},
                {"setBuzzerVolume", "[0]"}, {"setSessionFlag", "[3]"}, {"setRadioPower", "[30]"}})
            client.result(call[0], call[1]);
    }

    @Test
    public void tagAccessWithBadHexOrParametersIsRefused() throws Exception {
        assertRefused("startReadTag", "[3, 0, 2, \"XYZ\"]", "startReadTag", "[4, 0, 2]", "startReadTag", "[3, -1, 2]",
                "writeSingleTag", "[3, 0, \"CAFE\", " + UII + ", \"XYZ\"]", "writeSingleTag", "[4, 0, \"CAFE\", " + UII + "]",
                "writeSingleTag", "[3, 0, \"CAFE\", \"XYZ\"]",
                "lockSingleTag", "[64, 2, " + UII + "]", "lockSingleTag", "[64, 1, " + UII + ", \"XYZ\"]",
                "killSingleTag", "[" + UII + ", \"XYZ\"]", "setMask", "[1, 32, 12, \"3034\"]", "setMask", "[4, 32, 16, \"3034\"]");
    }
}
