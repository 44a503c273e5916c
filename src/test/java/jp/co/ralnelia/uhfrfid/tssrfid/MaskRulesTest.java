package jp.co.ralnelia.uhfrfid.tssrfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.RFIDWithUHFBLE;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.EnTagLockFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.OnDotrEventListener;
import jp.co.ralnelia.uhfrfid.tssrfid.common.EnToUpperLower;

@RunWith(RobolectricTestRunner.class)
public class MaskRulesTest {
    /**
     * The PC word 3000 followed by the tag's EPC, which is the form the lock event reports.
     */
    private static final String PC_EPC = "3000E2801160600002000000AAAA";
    private final AbstractNativeSdkWrapper wrapper = new AbstractNativeSdkWrapper();
    private final List<String> locked = new ArrayList<>();

    @Before
    public void connectReaderWithOneTag() {
        wrapper.setdeviceName("SR7_0001");
        // The proxy answers every listener method with null, so it records only onTagMemoryLocked
        // and needs nothing else for the other methods.
        wrapper.setOnDotrEventListenerAbs((OnDotrEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnDotrEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTagMemoryLocked"))
                        locked.add((String) args[0]);
                    return null;
                }));
        RFIDWithUHFBLE.clearTags();
        // The second word of this TID is 1105, which the TID mask test compares against.
        RFIDWithUHFBLE.putTag("3000", "E2801160600002000000AAAA", "E28011052000333344445555", "0000111122223333", "0", "0");
        RFIDWithUHFBLE.getInstance().connect("00:11:22:33:AA:BB", (status, device) -> { });
    }

    @After
    public void disconnectReader() {
        RFIDWithUHFBLE.getInstance().disconnect();
        RFIDWithUHFBLE.clearTags();
    }

    private boolean lockEpc(EnMaskFlag flag) {
        return wrapper.lockTagMemoryAbs(0, false, flag, 0, EnTagLockFlag.EPCLock);
    }

    @Test(timeout = 30000)
    public void aConnectWithoutACallbackLeavesTheRetryFree() {
        RFIDWithUHFBLE.getInstance().disconnect();
        // A bad address must fail without leaving state that makes the valid address fail too.
        assertFalse(wrapper.connectAbs("not an address"));
        assertTrue(wrapper.connectAbs("00:11:22:33:AA:BB"));
    }

    @Test
    public void caseConversionTouchesOnlyTheFirstField() {
        assertNull(wrapper.changeToUpperLower(null));
        // Conversion is off until the flag is set, so the text comes back unchanged.
        assertEquals("30a0E2,s=x", wrapper.changeToUpperLower("30a0E2,s=x"));
        wrapper.setmToUpperLowerFlag(true);
        wrapper.setmToUpperLower(EnToUpperLower.UPPER);
        assertEquals("30A0E2,RSSI=-60,s=x", wrapper.changeToUpperLower("30a0e2,RSSI=-60,s=x"));
        // Only the first comma field is converted, and a trailing empty field is dropped, so ab,
        // gives AB.
        assertEquals("AB", wrapper.changeToUpperLower("ab,"));
        wrapper.setmToUpperLower(EnToUpperLower.LOWER);
        assertEquals("30a0e2,TIME=X", wrapper.changeToUpperLower("30A0E2,TIME=X"));
    }

    @Test
    public void tidMaskRereadsTheWordsHoldingTheMaskedBits() {
        // Offset 16 and length 16 bits cover the second TID word, 1105, so mask 1106 misses and
        // mask 1105 matches.
        wrapper.setFilterAbs(EnMemoryBank.TID, 16, 16, "1106");
        assertFalse(lockEpc(EnMaskFlag.SelectMask));
        wrapper.setFilterAbs(EnMemoryBank.TID, 16, 16, "1105");
        assertTrue(lockEpc(EnMaskFlag.SelectMask));
        assertEquals(List.of(PC_EPC), locked);
    }

    @Test
    public void epcMaskComparesFromTheEpcAndUnselectInverts() {
        // In the EPC bank, bit 32 follows the CRC and PC words, so the mask covers the first EPC
        // word, E280. UnSelectMask rejects the matching tag, SelectMask takes it, and 1160 at the
        // same place misses.
        wrapper.setFilterAbs(EnMemoryBank.EPC, 32, 16, "E280");
        assertFalse(lockEpc(EnMaskFlag.UnSelectMask));
        assertTrue(lockEpc(EnMaskFlag.SelectMask));
        wrapper.setFilterAbs(EnMemoryBank.EPC, 32, 16, "1160");
        assertFalse(lockEpc(EnMaskFlag.SelectMask));
    }
}
