/*
 * Exercises ActionList, which breaks memory reads and writes into items that fit one reader
 * command and hands them out one at a time. It gathers read data across items, and a failing
 * result clears the list. The drain helper plays the reader's part by answering every item with
 * success.
 */
package com.ellevio.at288.lib.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionListTest {
    /** Each item as offset:length-or-data, taking them off the list as a reader would answer. */
    static List<String> drain(ActionList list) {
        List<String> items = new ArrayList<>();
        // A success result moves on to the next item, and the loop ends when getAction returns
        // null. An item carries either a length (reads) or data (writes), so the helper prints
        // whichever is set.
        while (list.getAction() != null) {
            ActionItem item = list.getAction();
            items.add(item.getOffset() + ":" + (item.getData() == null ? item.getLength() : item.getData()));
            list.setResult("01");
        }
        return items;
    }

    @Test
    public void splitsReadsAndWrites() {
        ActionList list = new ActionList();
        list.readMemory(3, 2, 150, null);
        // Worked split: 150 words from offset 2 become items of 64, 64 and 22 words at offsets 2,
        // 66 and 130.
        assertEquals(List.of("2:64", "66:64", "130:22"), drain(list));
        list.readMemoryMA(3, 2, 70, "E280");
        assertEquals("E280", list.getAction().getMask());
        // With a mask each item shrinks to 32 words: 70 = 32 + 32 + 6, at offsets 2, 34 and 66.
        assertEquals(List.of("2:32", "34:32", "66:6"), drain(list));
        list.writeMemory(1, 2, "A".repeat(64) + "BBBB", null);
        // Writes split by data, 64 hex characters per item, and each item moves the offset by 64 /
        // 4 = 16 words, so 2 becomes 18 for the trailing "BBBB".
        assertEquals(List.of("2:" + "A".repeat(64), "18:BBBB"), drain(list));
        list.writeMemoryMA(1, 2, "C".repeat(56) + "DD", "E280");
        // Masked writes take 28 characters per item, moving the offset 7 words each time: 2, 9,
        // then 16 for "DD".
        assertEquals(List.of("2:" + "C".repeat(28), "9:" + "C".repeat(28), "16:DD"), drain(list));
        list.readMemory(3, 0, 0, null);
        // A zero length queues no items at all.
        assertEquals(0, list.getCount());
    }

    @Test
    public void collectsReadValuesAndCancelsOnAFailingResult() {
        ActionList list = new ActionList();
        list.readMemory(3, 0, 100, null);
        // 100 words need two items (64 + 36), so setReadValue returns false after the first value
        // and true once the last value completes the read.
        assertFalse(list.setReadValue("AAAA"));
        assertTrue(list.setReadValue("BBBB"));
        assertEquals("AAAABBBB", list.getValue());

        list.writeMemory(3, 0, "A".repeat(130), null);
        assertTrue(list.setResult("01"));
        // A non-success code ("04", Memory locked) makes setResult return false, empties the
        // remaining items and resets the collected value to an empty string.
        assertFalse(list.setResult("04"));
        assertEquals(0, list.getCount());
        assertEquals("", list.getValue());
    }
}
