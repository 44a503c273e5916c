/*
 * Checks DOTReaderConnection's static helpers without a reader: channel sets become a bit mask and
 * back, and a raw tag record splits into EPC, RSSI and time.
 */
package jp.co.galmemex.biz.util.rfid.tss.reader;

import static jp.co.ralnelia.uhfrfid.dotr_android.EnChannel.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.co.galmemex.biz.util.rfid.tss.reader.DOTReaderConnection.TagElementTSS;
import jp.co.ralnelia.uhfrfid.dotr_android.EnChannel;

public class DOTReaderConnectionRulesTest {
    @Test
    public void channelsMapToTheirBitsAndBackInBitOrder() {
        assertEquals(0x40021, DOTReaderConnection.convertChannelsFromArray(new EnChannel[]{Ch38, Ch05, Ch25}));
        assertEquals(0x11000000, DOTReaderConnection.convertChannelsFromArray(new EnChannel[]{None, ALL}));
        // The output follows bit order whatever the input order, so the set built from Ch38, Ch05
        // and Ch25 comes back as Ch05, Ch25, Ch38.
        assertArrayEquals(new EnChannel[]{Ch05, Ch25, Ch38}, DOTReaderConnection.convertChannelsToArray(0x40021));
        assertArrayEquals(new EnChannel[]{ALL, None}, DOTReaderConnection.convertChannelsToArray(0x11000000));
        // A round trip of every value gives values() back unchanged, so the enum's declared order
        // matches the bit order.
        assertArrayEquals(EnChannel.values(), DOTReaderConnection.convertChannelsToArray(
                DOTReaderConnection.convertChannelsFromArray(EnChannel.values())));
    }

    @Test
    public void unlistedBitsAreIgnored() {
        // Only one of the four set bits belongs to a channel. The others are dropped instead of
        // causing a failure.
        assertArrayEquals(new EnChannel[]{Ch11}, DOTReaderConnection.convertChannelsToArray(0x80000 | 0x800000 | 0x20000000 | 0x02));
    }

    @Test
    public void rawTagGivesEpcTimeAndRssi() {
        TagElementTSS tag = DOTReaderConnection.parseRawTag("3000e2801160600002000000aaaa,RSSI=-55.3,TIME=1700000000120");
        assertEquals("3000e2801160600002000000aaaa", tag.epc);
        assertEquals(-55.3f, tag.rssi, 0f);
        assertEquals(Long.valueOf(1700000000120L), tag.unixtime);
    }

    @Test
    public void sAlsoGivesRssiAndTheLaterOneWins() {
        // Both RSSI= and s= are read as RSSI, and the one that comes later in the record wins.
        // With no TIME= field, unixtime stays null.
        TagElementTSS tag = DOTReaderConnection.parseRawTag("3000e280,RSSI=-50.0,s=-61.5");
        assertEquals(-61.5f, tag.rssi, 0f);
        assertNull(tag.unixtime);
    }

    @Test
    public void emptyRecordGivesEmptyEpc() {
        // An empty record still gives a tag, not null, with rssi left at 0.
        TagElementTSS tag = DOTReaderConnection.parseRawTag("");
        assertEquals("", tag.epc);
        assertNull(tag.unixtime);
        assertEquals(0f, tag.rssi, 0f);
    }
}
