/*
 * Plain JVM tests, run without Robolectric, for EarphoneProtocol's framing and its decoders of
 * state replies. Frames built with command or SettingsSnapshot.frame are parsed back. Byte arrays
 * with chosen offsets are fed to applyMainState, applyEngineeringAudio and applyRemoteMicConfig on
 * a fresh EarphoneState, and the filled fields are checked.
 */
package com.welmeto.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;
import org.junit.Test;

public class EarphoneProtocolTest {
    @Test
    public void framesRoundTripAndRepliesSplitAtTheStatusByte() {
        EarphoneProtocol.Packet request = EarphoneProtocol.parse(EarphoneProtocol.command(579, 1, 2, 0x01, 0x2C));
        assertTrue(request.request);
        assertEquals(579, request.command);
        assertArrayEquals(new byte[]{1, 2, 0x01, 0x2C}, request.payload);
        // With a null payload the frame is 8 bytes long.
        assertEquals(8, EarphoneProtocol.command(552, (int[]) null).length);

        // A reply as the settings snapshot rebuilds it: status at byte 8, data from byte 9.
        EarphoneProtocol.Packet reply = EarphoneProtocol.parse(
                SettingsSnapshot.frame(0x8218, 7, new byte[]{9, 30, 0, 32}, 0, 4));
        assertFalse(reply.request);
        // 0x8218 has the top bit set; masking with 0x7fff leaves 0x218, and the parsed reply is
        // not a request.
        assertEquals(0x218, reply.command & 0x7fff);
        assertEquals(7, reply.status);
        assertArrayEquals(new byte[]{9, 30, 0, 32}, reply.payload);

        byte[] frame = EarphoneProtocol.command(524, 0);
        // A frame padded or cut to 10 bytes and one cut to 8 both parse to null.
        assertNull(EarphoneProtocol.parse(Arrays.copyOf(frame, 10)));
        assertNull(EarphoneProtocol.parse(Arrays.copyOf(frame, 8)));
    }

    @Test
    public void noiseWriteDecodesTheSameSignedOrUnsigned() {
        // 244 unsigned and −12 signed are the same byte (256 − 12 = 244), and both decode to 12.
        assertEquals(12, EarphoneProtocol.noiseReductionDbFromRaw(244));
        assertEquals(12, EarphoneProtocol.noiseReductionDbFromRaw((byte) -12));
        // The client queues a write through the policy, which decodes the signed frame byte.
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        // −12 & 255 = 244 goes in as the payload byte; the queue must then hold exactly one entry.
        NoiseReductionControlPolicy.enqueueLatest(queue, EarphoneProtocol.command(528, -12 & 255));
        assertEquals(1, queue.size());
    }

    @Test
    public void mainStateReadsBackWhatTheWritesSet() {
        byte[] data = new byte[64];
        data[2] = 1;
        data[3] = (byte) EarphoneProtocol.hearingIndexFromLevel(4);
        data[5] = 15;
        data[59] = (byte) 0xB6;
        data[61] = 2;
        data[62] = (byte) EarphoneProtocol.outputIndexFromLevel(5);
        EarphoneState state = new EarphoneState();
        EarphoneProtocol.applyMainState(state, data);
        assertEquals(2, state.audioMode);
        assertEquals(4, state.leftVolume);
        assertEquals(5, state.leftOutputVolume);
        assertTrue(state.mainOutputKnown);
        assertEquals(15, state.noiseReductionDbByScene[1]);
        assertTrue(state.noiseReductionKnownByScene[1]);

        // Second pass on the same state: with byte 61 set to 1, byte 62 is read as a music
        // percent, and leftOutputVolume keeps the 5 from the first pass.
        data[61] = 1;
        data[62] = 80;
        EarphoneProtocol.applyMainState(state, data);
        assertEquals(80, state.leftMusicVolumePercent);
        assertEquals(5, state.leftOutputVolume);
        // Each language 0 to 3 must survive a round trip through its command id.
        for (int language = 0; language < 4; language++) assertEquals(language,
                EarphoneProtocol.displayLanguageFromCommandId(EarphoneProtocol.displayLanguageToCommandId(language)));
    }

    @Test
    public void summaryAndRemoteMicRepliesFillTheirFields() {
        byte[] summary = new byte[42];
        summary[0] = 2;
        summary[6] = 20;
        summary[9] = (byte) 0x88;
        summary[20] = 0x40;
        summary[41] = 3;
        EarphoneState state = new EarphoneState();
        EarphoneProtocol.applyEngineeringAudio(state, summary);
        assertEquals(20, state.engineeringEqMaxDb);
        assertTrue(state.engineeringEqSupported);
        // The single byte 0x40 ends up as 0x4000 (16384), and the test expects about −6 dBFS for
        // it, within 0.05.
        assertEquals(0x4000, state.engineeringOutputPeakLeft);
        assertEquals(-6.0, EarphoneProtocol.peakDbFs(state.engineeringOutputPeakLeft), 0.05);
        assertEquals(3, state.engineeringClipRight);

        byte[] remote = {3, 0, 5, 0, 30, 24, 7, 0, 2, 0, 1, 44, 0, 8, 16, 0};
        EarphoneProtocol.applyRemoteMicConfig(state, remote);
        // 300 is 0x012C, which appears in the array as the bytes 1 and 44.
        assertEquals(300, state.remoteMicDisconnectTimeoutSeconds);
        assertEquals(8, state.remoteMicConfigPendingMask);
        assertEquals(16, state.remoteMicConfigAckedMask);
        assertEquals(0, state.remoteMicConfigFailedMask);
    }
}
