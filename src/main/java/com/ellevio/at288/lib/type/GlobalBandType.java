/*
 * Enum type with no constants, so no value of it can exist.
 */
package com.ellevio.at288.lib.type;

public enum GlobalBandType {
    ;
}
