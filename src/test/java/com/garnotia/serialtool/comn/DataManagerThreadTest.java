/*
 * Checks how the single parser instance rebuilds frames from chunks. It feeds one whole frame,
 * then a frame glued to the start of the next whose rest arrives later, then a frame with a bad
 * tail. After each step it checks the write index, the head flag and the failure log.
 */
package com.garnotia.serialtool.comn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garnotia.serialtool.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataManagerThreadTest {

    // AA AA, the data length at index 10, 55 55 at the end: the frame is that length + 17 bytes long
    private static byte[] frame(int dataLen) {
        // For dataLen 3 the frame is 20 bytes, with 0x55 at indexes 18 and 19; all other bytes
        // stay zero.
        byte[] frame = new byte[dataLen + 17];
        frame[0] = frame[1] = (byte) 0xAA;
        frame[10] = (byte) dataLen;
        frame[frame.length - 2] = frame[frame.length - 1] = 0x55;
        return frame;
    }

    /**
     * A frame counts as taken when the index is back at 0, no head is pending and nothing was
     * logged under the failure tag.
     */
    private static void assertTaken(DataManagerThread parser) {
        assertEquals(0, parser.mAtomWriteIndex.get());
        assertFalse(parser.mHaveFrameHead);
        assertTrue(ShadowLog.getLogsForTag("DataManager截取失败").isEmpty());
    }

    @Test
    public void takesWholeSplitAndGluedFramesAndLogsBrokenOnes() {
        DataManagerThread parser = DataManagerThread.getInstance();
        parser.updateReceivedData(frame(3));
        assertTaken(parser);

        // a whole frame glued to the first 10 bytes of the next, whose rest comes in another chunk
        byte[] next = frame(1);
        byte[] glued = Arrays.copyOf(frame(3), 30);
        // frame(3) fills bytes 0 to 19, so the next frame's first 10 bytes land at 20 to 29 and
        // must stay buffered with a head pending.
        System.arraycopy(next, 0, glued, 20, 10);
        parser.updateReceivedData(glued);
        assertEquals(10, parser.mAtomWriteIndex.get());
        assertTrue(parser.mHaveFrameHead);
        parser.updateReceivedData(Arrays.copyOfRange(next, 10, next.length));
        assertTaken(parser);

        byte[] broken = frame(3);
        // Zeroing the last byte breaks the 55 55 tail, so one failure is expected, with the whole
        // frame logged in hex under the protocol tag.
        broken[broken.length - 1] = 0;
        parser.updateReceivedData(broken);
        assertEquals(1, ShadowLog.getLogsForTag("DataManager截取失败").size());
        assertEquals("Protocol : " + ByteUtil.bytes2HexStr(broken), ShadowLog.getLogsForTag("DataManagerProtocol").get(0).msg);
    }
}
