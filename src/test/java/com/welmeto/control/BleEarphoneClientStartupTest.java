/*
 * Drives BleEarphoneClient's private startup filter, allowPacketDuringStartup, by reflection, with
 * the client's own TerminalStartupGate taken from its startupGate field, so gate calls made here
 * change what the client sees. Tests feed hand-built reply packets and check the connection
 * messages sent to the listener. A third test fills the private writes queue and checks that the
 * two 573 cancel methods remove frames by kind and token.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The startup gate's rules and the queue cancels, as BleEarphoneClient applies them. */
@RunWith(RobolectricTestRunner.class)
public class BleEarphoneClientStartupTest {
    private final List<String> changes = new ArrayList<>();
    private BleEarphoneClient client;
    private TerminalStartupGate gate;

    @Before
    public void setUp() throws Exception {
        client = new BleEarphoneClient(RuntimeEnvironment.getApplication(), new BleEarphoneClient.Listener() {
            @Override public void onConnectionChanged(boolean ready, String message) {
                changes.add(ready + " " + message);
            }
            @Override public void onPacket(EarphoneProtocol.Packet packet) {}
            @Override public void onOwnVoiceAudio(byte[] audio) {}
            @Override public void onCommandWriteComplete(int command, byte[] payload, boolean success) {}
        });
        // The field holds the client's gate object itself, so changes made through gate reach the
        // client.
        gate = (TerminalStartupGate) field("startupGate").get(client);
    }

    @After
    public void tearDown() {
        client.close();
    }

    @Test
    public void readyReplyNeedsConfirmationAndOnlyPowerStatePassesMeanwhile() throws Exception {
        // Puts the gate in probing, as when the control channel has just opened.
        gate.probe();
        // While startup is pending a 524 reply is held back, while 545 passes.
        assertFalse("other packets wait", allow(reply(524, 0, 1)));
        assertTrue("545 passes", allow(reply(545, 0, 0, 0, 0, 0)));

        // Payload [0x80, 1, 1] is a ready reply, which only arms the confirmation; the 540 reply
        // itself is not let through.
        assertFalse(allow(reply(540, 0, 0x80, 1, 1)));
        // The client reports not ready, with the message that the host is connected and startup is
        // awaiting confirmation.
        assertEquals("false 主机已连接，等待启动确认", changes.get(changes.size() - 1));
        assertTrue(client.isWaitingForStartup());
        // A reply that is not ready drops the first ready frame.
        assertFalse(allow(reply(540, 0, 0x80, 1, 0)));
        assertFalse(allow(reply(540, 0, 0x80, 1, 1)));
        assertTrue(client.isWaitingForStartup());

        // The second ready reply in a row confirms startup: the listener gets ready true and
        // ordinary replies pass again.
        assertFalse(allow(reply(540, 0, 0x80, 1, 1)));
        assertEquals("true 蓝牙与控制通道已连接", changes.get(changes.size() - 1));
        assertFalse(client.isWaitingForStartup());
        assertTrue(allow(reply(524, 0, 1)));
    }

    @Test
    public void nonzeroStatusBeforeProbingRejectsRestart() throws Exception {
        // Expects a restart: the gate stops probing and keeps restarting set.
        gate.restart();
        // A 540 reply with status 0 and no payload leaves the expected restart in place.
        assertFalse("a plain reply keeps the restart", allow(reply(540, 0)));
        assertTrue(gate.restarting());

        // Before probing, a nonzero status is taken as a refused restart: the packet passes,
        // restarting clears and probing starts.
        assertTrue(allow(reply(540, 1)));
        assertFalse(gate.restarting());
        assertTrue(gate.probing());
        assertEquals("主机正在启动", client.startupConnectionDetail());
        // Once probing, a nonzero status is an ordinary startup reply.
        gate.restart();
        gate.probe();
        assertFalse(allow(reply(540, 1)));
        assertTrue(gate.restarting());
    }

    @Test
    public void cancelsRemoveQueued573FramesByKindAndToken() throws Exception {
        @SuppressWarnings("unchecked")
        Queue<byte[]> writes = (Queue<byte[]>) field("writes").get(client);
        // Two fitting frames (first argument 2) differ only in token bytes, 0x12 0x34 against 0x12
        // 0x35; the trial frame (first argument 1) shares token 0x1234. Each cancel removes only
        // its own kind with token 0x1234, so only otherFitting remains.
        byte[] fitting = EarphoneProtocol.command(573, 2, 0, 0x12, 0x34, 1, 0);
        byte[] otherFitting = EarphoneProtocol.command(573, 2, 0, 0x12, 0x35, 1, 0);
        byte[] trial = EarphoneProtocol.command(573, 1, 2, 0x12, 0x34, 7);
        writes.add(fitting);
        writes.add(otherFitting);
        writes.add(trial);

        client.cancelQueuedFittingAudibilityCommands(0x1234);
        assertFalse(writes.contains(fitting));
        assertTrue(writes.contains(otherFitting) && writes.contains(trial));
        client.cancelQueuedInputTrialCommands(0x1234);
        assertEquals(1, writes.size());
        assertTrue(writes.contains(otherFitting));
    }

    /** A reply frame as SettingsSnapshot rebuilds one: the command with its high bit, status, data. */
    private static EarphoneProtocol.Packet reply(int command, int status, int... data) {
        // Each int is cut to its low byte.
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        // Sets bit 0x8000 to mark a reply, then builds and parses the frame, so the packet comes
        // from the same parser as received data.
        return EarphoneProtocol.parse(SettingsSnapshot.frame(command | 0x8000, status, bytes, 0, bytes.length));
    }

    private boolean allow(EarphoneProtocol.Packet packet) throws Exception {
        // The method is private, so it is looked up and opened on each call.
        Method allow = BleEarphoneClient.class.getDeclaredMethod("allowPacketDuringStartup",
                EarphoneProtocol.Packet.class);
        allow.setAccessible(true);
        return (boolean) allow.invoke(client, packet);
    }

    private static Field field(String name) throws Exception {
        Field field = BleEarphoneClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
