/*
 * Tests ByteQueue, a circular byte buffer whose front and tail are positions in its backing array.
 * It covers data that wraps past the array end, searching and peeking across the wrap, growth
 * while data is wrapped, and refusal of bad positions. dequeue(int) takes an end position rather
 * than a count: dequeue(getTail()) empties the queue even when the tail is numerically below the
 * front.
 */
package com.ellevio.at288.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteQueueTest {
    static byte[] bytes(int count, int first) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) data[i] = (byte) (first + i);
        return data;
    }

    /** A queue whose 300 bytes (0..299 as bytes) start 8000 into the 8192-byte array and wrap. */
    static ByteQueue wrapped() {
        ByteQueue queue = new ByteQueue();
        queue.enqueue(new byte[8000]);
        assertEquals(8000, queue.dequeue(8000).length);
        queue.enqueue(bytes(300, 0));
        return queue;
    }

    @Test
    public void dataWrapsPastTheArrayEnd() {
        ByteQueue queue = wrapped();
        assertEquals(8000, queue.getFront());
        // The tail wraps: (8000 + 300) mod 8192 = 108.
        assertEquals(108, queue.getTail());
        assertEquals(300, queue.getCount());
        // Byte value 190 sits at data index 190, which is array position 8190. The four-byte
        // pattern spans 8190, 8191, 0 and 1, so the search follows the wrap and returns the array
        // position.
        assertEquals(8190, queue.findPattern(new byte[] { (byte) 190, (byte) 191, (byte) 192, (byte) 193 }));
        // Values 190 and 192 are never adjacent, so the search fails with -1.
        assertEquals(-1, queue.findPattern(new byte[] { (byte) 190, (byte) 192 }));
        // Value 197 is at data index 197, which is array position 8197 - 8192 = 5.
        assertEquals(5, queue.findByte((byte) 197));
        // peek returns the unsigned value 197, not the signed byte -59.
        assertEquals(197, queue.peek(5));
        assertArrayEquals(bytes(300, 0), queue.dequeue(queue.getTail()));
        assertEquals(0, queue.getCount());
    }

    @Test
    public void growsWithWrappedData() {
        ByteQueue queue = wrapped();
        // Adding 8000 bytes to 300 exceeds 8192, so the buffer doubles to 16384. The new block
        // starts at 44 (300 mod 256), so the 8300 bytes read back as one continuous run from 0.
        queue.enqueue(bytes(8000, 44));
        assertEquals(16384, queue.getSize());
        assertEquals(8300, queue.getCount());
        byte[] all = queue.dequeue(queue.getTail());
        assertArrayEquals(bytes(8300, 0), all);
    }

    @Test
    public void growsForABlockLargerThanTheBuffer() {
        ByteQueue queue = new ByteQueue();
        queue.enqueue(new byte[5000]);
        assertEquals(4000, queue.dequeue(4000).length);
        // The front stays at 4000 through growth. That is why dequeue(5000) below returns only the
        // 1000 zero bytes between positions 4000 and 5000, and the remaining 12000 come out in
        // order afterwards.
        queue.enqueue(bytes(12000, 0));
        assertEquals(13000, queue.getCount());
        assertEquals(1000, queue.dequeue(5000).length);
        assertArrayEquals(bytes(12000, 0), queue.dequeue(queue.getTail()));
    }

    @Test
    public void badPositionsAreRefused() {
        ByteQueue queue = new ByteQueue();
        // Any range on an empty queue yields null.
        assertNull(queue.dequeue(0, 1));
        queue.enqueue(bytes(10, 0));
        // Ranges that fall outside the ten queued bytes give null instead of partial data.
        assertNull(queue.dequeue(20, 5));
        assertNull(queue.dequeue(0, 11));
        // Removing up to the current front (0) or past the tail (11) is refused. remove(4) drops
        // the first four bytes, leaving the values 4..9.
        assertFalse(queue.remove(0));
        assertFalse(queue.remove(11));
        assertTrue(queue.remove(4));
        assertArrayEquals(bytes(6, 4), queue.dequeue(10));
    }
}
