/*
 * Pairs each reporting option with an int code; the nonzero codes are distinct single bits: 1, 2
 * and 4.
 */
package com.ellevio.at288.lib.type;

public enum ReportingType {

    None(0),

    Checksum(1),

    RSSI(2),

    ReadTime(4);

    private final int value;

    ReportingType(int v) {
        this.value = v;
    }

    /**
     * Returns the code fixed by the constant's constructor.
     */
    public int value() {
        return this.value;
    }
}
