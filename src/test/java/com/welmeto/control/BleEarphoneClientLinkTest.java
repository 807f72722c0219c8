package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import com.welmeto.control.stubs.StandInEarphone;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The control link to the stand-in earphone, as the app's own BleEarphoneClient runs it. */
@RunWith(RobolectricTestRunner.class)
public class BleEarphoneClientLinkTest {
    private final List<String> changes = new ArrayList<>();
    private final List<EarphoneProtocol.Packet> packets = new ArrayList<>();
    private StandInEarphone earphone;
    private BleEarphoneClient client;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        earphone = new StandInEarphone(app);
        earphone.putInRange();
        client = new BleEarphoneClient(app, new BleEarphoneClient.Listener() {
            @Override public void onConnectionChanged(boolean ready, String message) {
                changes.add(ready + " " + message);
            }
            @Override public void onPacket(EarphoneProtocol.Packet packet) {
                packets.add(packet);
            }
            @Override public void onOwnVoiceAudio(byte[] audio) {}
            @Override public void onCommandWriteComplete(int command, byte[] payload, boolean success) {}
        });
        client.connect(earphone.device());
        // Five simulated seconds on the main looper run the posted connection and startup steps;
        // the tests expect the client to be ready within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @After
    public void tearDown() {
        // Each test builds its own client, which is closed here.
        client.close();
    }

    @Test
    public void connectsAndReachesReady() {
        assertTrue(client.isReady());
        // The message reported when Bluetooth and the control channel are both up.
        assertTrue(changes.contains("true 蓝牙与控制通道已连接"));
    }

    @Test
    public void hearingLevelWrittenComesBackOnTheNextStateRead() {
        // Command 531 writes the hearing index for level 4, then command 524 asks for the main
        // state.
        client.sendCommand(531, 0xA5, 0, EarphoneProtocol.hearingIndexFromLevel(4));
        client.sendCommand(524, 0);
        // Two simulated seconds let both queued writes and the reply go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        EarphoneState state = new EarphoneState();
        for (EarphoneProtocol.Packet packet : packets) {
            // Keeps only successful 524 replies: not requests, command compared with its top bit
            // masked off, status 0.
            if (!packet.request && (packet.command & 0x7fff) == 524 && packet.status == 0) {
                EarphoneProtocol.applyMainState(state, packet.payload);
            }
        }
        // The written level shows on the left side; the right side is expected to stay at 2.
        assertEquals(4, state.leftVolume);
        assertEquals(2, state.rightVolume);
    }
}
