package com.netease.cc.screen_record.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameVoiceBufferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] sequence(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 256);
        }
        return bytes;
    }

    private static void push(GameVoiceBuffer buffer, byte[] data, int from, int to) {
        buffer.pushGameVoiceBufferData(Arrays.copyOfRange(data, from, to), to - from);
    }

    @Test
    public void initChecksRateThenChannelsThenBits() {
        GameVoiceBuffer buffer = new GameVoiceBuffer();
        assertEquals(-1, buffer.init(22050, 3, 8));
        assertEquals(-2, buffer.init(44100, 3, 8));
        assertEquals(-3, buffer.init(44100, 2, 8));
        assertFalse(buffer.canReadData());
        assertEquals(0, buffer.init(48000, 2, 16));
    }

    @Test
    public void piecesComeOutInOrderInBlocks() {
        GameVoiceBuffer buffer = new GameVoiceBuffer();
        assertEquals(0, buffer.init(44100, 1, 16));
        byte[] data = sequence(6100);
        push(buffer, data, 0, 100);
        push(buffer, data, 100, 1100);
        assertFalse(buffer.canReadData());
        push(buffer, data, 1100, 4100);
        push(buffer, data, 4100, 6100);
        assertTrue(buffer.canReadData());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 2048), buffer.getGameVoiceBufferData().clone());
        assertArrayEquals(Arrays.copyOfRange(data, 2048, 4096), buffer.getGameVoiceBufferData().clone());
        assertFalse(buffer.canReadData());

        push(buffer, data, 0, 4096);
        buffer.clearData();
        assertFalse(buffer.canReadData());
        push(buffer, data, 0, 4096);
        buffer.release();
        assertFalse(buffer.canReadData());
    }

    @Test
    public void aFullRingKeepsTheNewestTwoSeconds() {
        GameVoiceBuffer buffer = new GameVoiceBuffer();
        assertEquals(0, buffer.init(8000, 1, 16));
        int capacity = 8000 * 2 * 2;
        byte[] data = sequence(capacity + 3000);
        push(buffer, data, 0, 3000);
        push(buffer, data, 3000, capacity + 3000);
        for (int offset = 3000; offset + 2048 <= capacity + 3000; offset += 2048) {
            assertArrayEquals(Arrays.copyOfRange(data, offset, offset + 2048), buffer.getGameVoiceBufferData());
        }
        assertFalse(buffer.canReadData());
    }

    @Test
    public void debugFilesHoldWhatWasPushedAndPulled() throws Exception {
        GameVoiceBuffer buffer = new GameVoiceBuffer();
        assertEquals(0, buffer.init(16000, 1, 16));
        File pushed = tmp.newFile("push.pcm");
        File pulled = tmp.newFile("pull.pcm");
        buffer.enableDebug(true, pushed.getPath(), pulled.getPath());
        byte[] data = sequence(3000);
        push(buffer, data, 0, 3000);
        buffer.getGameVoiceBufferData();
        buffer.release();
        assertArrayEquals(data, Files.readAllBytes(pushed.toPath()));
        assertArrayEquals(Arrays.copyOf(data, 2048), Files.readAllBytes(pulled.toPath()));
    }
}
