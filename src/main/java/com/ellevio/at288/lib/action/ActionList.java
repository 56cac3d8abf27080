/*
 * Splits memory read and write requests for a bank into fixed-size ActionItem steps held in a
 * first-in, first-out queue, and tracks them as each step completes. Callers queue steps with
 * readMemory or writeMemory, or the MA variants with smaller chunks. They take the current step
 * with getAction and report its outcome with setReadValue for reads or setResult for writes, and
 * both of these remove the head. Data from successive read steps is joined into one string that
 * getValue returns. Every method locks on the instance, so the queue and the joined value change
 * together.
 */
package com.ellevio.at288.lib.action;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Action Item List Class
 */
public class ActionList {

    private static final String TAG = "ActionList";

    /**
     * A read is split into requests of at most 64 units each, and the MA variant halves this to
     * 32.
     */
    public static final int MAX_READ_LENGTH = 64;
    public static final int MAX_READ_LENGTH_MA = MAX_READ_LENGTH / 2;

    public static final int MAX_WRITE_LENGTH = MAX_READ_LENGTH;
    /**
     * Write chunk sizes count characters of the data string, not units of offset.
     */
    public static final int MAX_WRITE_LENGTH_MA = 28;

    /**
     * Characters of write data per unit of offset: a 64-character chunk advances the offset by 16,
     * and a 28-character MA chunk advances it by 7.
     */
    private static final int WRITE_WORD_LENGTH = 4;

    private static final String RESULT_OK = "01";

    private Queue<ActionItem> queue;

    private String readValue;

    public ActionList() {
        queue = new LinkedList<ActionItem>();

        readValue = "";
    }

    public synchronized void readMemory(int bank, int offset, int length, String tag) {
        // Example: length 150 gives count 2 and remainder 22, so the steps cover offset and
        // offset+64 with 64 each, then offset+128 with 22. A length of zero or less queues
        // nothing.
        int count = length / MAX_READ_LENGTH;
        int remainder = length % MAX_READ_LENGTH;

        for ( int i = 0; i < count; i++ ) {
            queue.offer(new ActionItem(bank, offset + (i * MAX_READ_LENGTH), MAX_READ_LENGTH, tag));
        }

        if ( remainder > 0 ) {
            queue.offer(new ActionItem(bank, offset + (count * MAX_READ_LENGTH), remainder, tag));
        }

        Log.d(TAG, String.format("ActionList(%d) - readMemory", queue.size()));
    }

    public synchronized void readMemoryMA(int bank, int offset, int length, String tag) {
        // Example: length 70 queues 32 at offset, 32 at offset+32 and 6 at offset+64.
        int count = length / MAX_READ_LENGTH_MA;
        int remainder = length % MAX_READ_LENGTH_MA;

        for ( int i = 0; i < count; i++ ) {
            queue.offer(new ActionItem(bank, offset + (i * MAX_READ_LENGTH_MA), MAX_READ_LENGTH_MA, tag));
        }

        if ( remainder > 0 ) {
            queue.offer(new ActionItem(bank, offset + (count * MAX_READ_LENGTH_MA), remainder, tag));
        }

        Log.d(TAG, String.format("ActionList(%d) - readMemory", queue.size()));
    }

    public synchronized void writeMemory(int bank, int offset, String data, String tag) {
        // Example: a 150-character string queues substrings of 64, 64 and 22 characters at offset,
        // offset+16 and offset+32. Empty data queues nothing.
        int count = data.length() / MAX_WRITE_LENGTH;
        int remainder = data.length() % MAX_WRITE_LENGTH;

        for ( int i = 0; i < count; i++ ) {
            queue.offer(new ActionItem(bank, offset + (i * (MAX_WRITE_LENGTH / WRITE_WORD_LENGTH)), data.substring(i*MAX_WRITE_LENGTH, (i+1)*MAX_WRITE_LENGTH), tag));
        }

        if ( remainder > 0 ) {
            queue.offer(new ActionItem(bank, offset + (count * (MAX_WRITE_LENGTH / WRITE_WORD_LENGTH)), data.substring(count*MAX_WRITE_LENGTH), tag));
        }

        Log.d(TAG, String.format("ActionList(%d) - writeMemory", queue.size()));
    }

    public synchronized void writeMemoryMA(int bank, int offset, String data, String tag) {
        // Example: 60 characters queue 28, 28 and 4 characters at offset, offset+7 and offset+14.
        int count = data.length() / MAX_WRITE_LENGTH_MA;
        int remainder = data.length() % MAX_WRITE_LENGTH_MA;

        for ( int i = 0; i < count; i++ ) {
            queue.offer(new ActionItem(bank, offset + (i * (MAX_WRITE_LENGTH_MA / WRITE_WORD_LENGTH)), data.substring(i*MAX_WRITE_LENGTH_MA, (i+1)*MAX_WRITE_LENGTH_MA), tag));
        }

        if ( remainder > 0 ) {
            queue.offer(new ActionItem(bank, offset + (count * (MAX_WRITE_LENGTH_MA / WRITE_WORD_LENGTH)), data.substring(count*MAX_WRITE_LENGTH_MA), tag));
        }

        Log.d(TAG, String.format("ActionList(%d) - writeMemory", queue.size()));
    }

    /**
     * Returns true once no steps remain, at which point getValue holds every piece appended so
     * far.
     */
    public synchronized boolean setReadValue(String val) {
        readValue += val;

        queue.poll();

        if ( queue.size() <= 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only RESULT_OK advances the queue; any other value, null included, cancels every pending
     * step.
     */
    public synchronized boolean setResult(String result) {
        if ( !RESULT_OK.equals(result) ) {
            cancel();

            return false;
        }

        queue.poll();

        return true;
    }

    /**
     * Unlike clear, this also empties the read value, which otherwise keeps growing across reads.
     */
    public synchronized void cancel() {
        clear();

        readValue = "";
    }

    public synchronized int getCount() {
        return queue.size();
    }

    /**
     * Returns the head step without removing it, or null when the queue is empty.
     */
    public synchronized ActionItem getAction() {
        return queue.peek();
    }

    public synchronized String getValue() {
        return readValue;
    }

    public synchronized void clear() {
        queue.clear();
    }
}
