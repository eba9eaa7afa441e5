/*
 * Pins down how `DataParser` checks, splits and stores frames. `frame` builds a frame with its
 * check byte, and the observer added in `setUp` records each notification argument, which is the
 * frame type. Types 1, 2, 5–8 fill the first battery's summary, details, version, record, SN and
 * activation code. Types from 11 up fill the second battery. Type 20 is kept whole, and type 21
 * starts a firmware block that headerless frames extend. One test covers the rules for queueing
 * summaries for the server.
 */
package com.cynerix.bmsmate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame rules that the summary, control, diagnostics and update pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataParserTest {
    private DataParser parser;
    private final List<Object> notified = new ArrayList<>();

    @Before
    public void setUp() {
        // Called before each new parser so that every test starts from the same frame-control
        // state.
        DataParser.initFrameControl();
        parser = new DataParser();
        // Holds the argument of every notification in arrival order. Tests compare it with the
        // frame types expected to have been accepted.
        parser.addObserver((o, arg) -> notified.add(arg));
    }

    /** EB 90 type length payload check. */
    private static byte[] frame(int type, int... payload) {
        // Five bytes of overhead: the two header bytes, type, length and the trailing check.
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xEB;
        f[1] = (byte) 0x90;
        f[2] = (byte) type;
        f[3] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) f[4 + i] = (byte) payload[i];
        // The check covers type, length and payload, starting at index 2. For a 2-byte payload the
        // frame is 7 bytes long and the count is 7 − 3 = 4.
        f[f.length - 1] = DataParser.CalcCheck(f, 2, f.length - 3);
        return f;
    }

    /**
     * Multi-byte fields are little-endian. For example, 0x14, 0x02 is 0x0214 = 532, which is 53.2
     * V.
     */
    private static int[] summary(int soc, int error) {
        // soc, inner code, battery 53.2 V, current 32016 - 32000, MOS bits, alarms, restarts,
        // charge 54.5 V, energy 0x01020304
        return new int[]{soc, 9, 0x14, 0x02, 0x10, 0x7D, 0b10101, error, 4, 0x21, 0x02, 0x04, 0x03, 0x02, 0x01};
    }

    @Test
    public void calcCheckIsFfXorOverCountBytesFromStart() {
        // Counts 2 bytes from index 1: 0xFF ^ 1 ^ 2 = 0xFC. The bytes outside that range are
        // ignored.
        assertEquals((byte) 0xFC, DataParser.CalcCheck(new byte[]{9, 1, 2, 9}, 1, 2));
    }

    @Test
    public void summaryFillsEverySlot() {
        parser.ParseDataFrame(frame(1, summary(200, 0b10000001)));
        // The 20 slots are soc, current, voltage and charge voltage, then the five bits of 0b10101
        // from the lowest up, then the eight bits of the error byte (0b10000001 gives 1, six 0s
        // and 1), then restarts, energy and the inner code.
        assertEquals(Arrays.asList(200L, 16L, 532L, 545L, 1L, 0L, 1L, 0L, 1L, 1L, 0L, 0L, 0L, 0L, 0L, 0L, 1L, 4L, 0x01020304L, 9L),
                parser.getSummaryData(0));
        assertEquals(Arrays.<Object>asList(1), notified);
    }

    @Test
    public void aWrongCheckOrAShortFrameChangesNothing() {
        byte[] wrong = frame(1, summary(200, 0));
        // Changing the check byte alone must reject the frame. Neither the slots nor the observer
        // may see it.
        wrong[wrong.length - 1]++;
        parser.ParseDataFrame(wrong);
        assertTrue(notified.isEmpty());
        // A 3-byte summary and a 2-byte version are shorter than their types need, so they leave
        // the default zero and the null version strings.
        parser.ParseDataFrame(frame(1, 200, 9, 0x14));
        parser.ParseDataFrame(frame(5, 'H', '1'));
        assertEquals(0L, (long) parser.getSummaryData(0).get(0));
        assertArrayEquals(new String[2], parser.getVersion());
    }

    @Test
    public void typesFromElevenAreTheSecondBattery() {
        parser.ParseDataFrame(frame(11, summary(100, 0)));
        parser.ParseDataFrame(frame(12, 65, 0, 40, 65, 65, 65, 65, 65));
        // Cell voltages are little-endian pairs: 0xE5, 0x0C gives 0x0CE5 = 3301.
        parser.ParseDataFrame(frame(13, 0xE5, 0x0C, 0xE6, 0x0C));
        parser.ParseDataFrame(frame(17, 'S', 'N', '2'));
        assertEquals(2, parser.getBatteryCount());
        assertEquals(100L, (long) parser.getSummaryData(1).get(0));
        assertEquals(0L, (long) parser.getSummaryData(0).get(0));
        List<Integer> detail = parser.getDetailData(1);
        assertEquals(Arrays.asList(3301, 3302), detail.subList(0, 2));
        // Temperatures are the byte minus 40, so 65, 0 and 40 give 25, −40 and 0.
        assertEquals(Arrays.asList(25, -40, 0), detail.subList(8, 11));
        assertEquals("SN2", parser.getSN()[1]);
        assertEquals(Arrays.<Object>asList(11, 12, 13, 17), notified);
    }

    @Test
    public void versionRecordSnAndActivationAreRead() {
        // The first three characters are the hardware version and the rest is the software
        // version.
        parser.ParseDataFrame(frame(5, 'H', '1', '0', 'B', 'M', 'S', '8', 'S', '-', 'V', '1', '.', '0', '.', '2'));
        parser.ParseDataFrame(frame(6, 24, 3, 15, 9, 30, 24, 4, 1, 10, 5, 0, 0, 0, 0, 0));
        parser.ParseDataFrame(frame(7, 'B', 'T', '2', '4', '0', '0', '0', '1'));
        parser.ParseDataFrame(frame(8, '1', '0', '0', '0', '0', '0'));
        assertArrayEquals(new String[]{"H10", "BMS8S-V1.0.2"}, parser.getVersion());
        // Index 8 of the record is the payload's ninth byte, which is 10 here.
        assertEquals(10, parser.getRecord()[0][8]);
        assertEquals("BT240001", parser.getSN0());
        assertEquals("100000", parser.getActivationCode());
    }

    @Test
    public void twoSummariesArePushedThenEvery120thOrOnANewOrRepeatedError() {
        parser.setEnableRemote(true);
        // With no error, only summaries 0, 1 and 120 are queued, out of 121.
        for (int i = 0; i < 121; i++) parser.ParseDataFrame(frame(1, summary(200, 0)));
        parser.ParseDataFrame(frame(2, 65, 65, 65, 65, 65, 65, 65, 65));
        parser.ParseDataFrame(frame(2, 65, 65, 65, 65, 65, 65, 65, 65));
        // summaries 0, 1 and 120, and the first temperature frame
        assertEquals(4, parser.getDiagnosticQueue().size());
        // Queued frames are lowercase hex bytes separated by spaces: type 01, length 0x0f = 15,
        // soc 0xc8 = 200, inner code 09.
        assertTrue(parser.getDiagnosticQueue().peek().startsWith("01 0f c8 09 "));

        parser.getDiagnosticQueue().clear();
        for (int i = 0; i < 21; i++) parser.ParseDataFrame(frame(1, summary(200, 4)));
        parser.ParseDataFrame(frame(2, 65, 65, 65, 65, 65, 65, 65, 65));
        parser.ParseDataFrame(frame(1, summary(200, 8)));
        // the first error frame, the 21st (every 20th), the temperature frame after it, the new error
        assertEquals(4, parser.getDiagnosticQueue().size());

        // Once remote is off, even a new error code queues nothing.
        parser.setEnableRemote(false);
        parser.ParseDataFrame(frame(1, summary(200, 16)));
        assertEquals(4, parser.getDiagnosticQueue().size());
    }

    @Test
    public void aFirmwareAnswerStartsANewBlockAndHeaderlessFramesAddToIt() {
        // These headerless bytes arrive before any firmware answer. They are notified as 21, but
        // the block that follows does not keep them.
        parser.ParseDataFrame(new byte[]{1, 2, 3});
        byte[] answer = frame(21, 1);
        parser.ParseDataFrame(answer);
        parser.ParseDataFrame(new byte[]{7});
        List<Byte> block = parser.getRecFirmBlock();
        // The block holds the whole answer, header included, plus the one headerless byte, so
        // index 2 is the type 0x15 = 21 and index 4 is the payload.
        assertEquals(answer.length + 1, block.size());
        assertEquals(Byte.valueOf((byte) 0x15), block.get(2));
        assertEquals(Byte.valueOf((byte) 1), block.get(4));
        assertEquals(Arrays.<Object>asList(21, 21, 21), notified);
    }

    @Test
    public void aControlAnswerIsKeptWithItsHeader() {
        byte[] answer = frame(20, 0xCC, 0x33, 0, 0, 0, 0, 0, 0, 0, 0);
        parser.ParseDataFrame(answer);
        assertArrayEquals(answer, parser.getControlMessage());
        parser.tearConfirmMessage();
        // After tearing, the message is 15 zero bytes, the same length as this 10-byte-payload
        // answer.
        assertArrayEquals(new byte[15], parser.getControlMessage());
        assertEquals(Arrays.<Object>asList(20), notified);
    }
}
