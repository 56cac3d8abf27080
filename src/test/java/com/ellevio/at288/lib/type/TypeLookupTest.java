/*
 * Checks the valueOf(int) lookups of the reader's enum types. A listed code maps to its constant,
 * and a code the type does not list resolves to that type's fallback constant instead of failing.
 */
package com.ellevio.at288.lib.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypeLookupTest {
    @Test
    public void knownCodesMapAndUnknownOnesFallBack() {
        // Each type is checked twice: first with a code that has its own constant, then with
        // another code (9, or -1 for SelectionActionType) and the fallback constant the test
        // expects for it.
        assertEquals(Algorithm.DYNAMICQ_THRESH, Algorithm.valueOf(3));
        assertEquals(Algorithm.FIXEDQ, Algorithm.valueOf(9));
        assertEquals(BankType.User, BankType.valueOf(3));
        assertEquals(BankType.EPC, BankType.valueOf(9));
        assertEquals(CommunicationType.Bluetooth, CommunicationType.valueOf(0));
        assertEquals(CommunicationType.USB, CommunicationType.valueOf(9));
        assertEquals(InventoryFormatType.SERIAL_EPC, InventoryFormatType.valueOf(3));
        assertEquals(InventoryFormatType.PC_EPC, InventoryFormatType.valueOf(9));
        assertEquals(ModelType.AT288Japan, ModelType.valueOf(2));
        assertEquals(ModelType.None, ModelType.valueOf(9));
        assertEquals(SelectionActionType.NonMatching, SelectionActionType.valueOf(1));
        assertEquals(SelectionActionType.Matching, SelectionActionType.valueOf(-1));
        assertEquals(StoredModeType.StoredSerialNo, StoredModeType.valueOf(2));
        assertEquals(StoredModeType.NotStored, StoredModeType.valueOf(9));
        assertEquals(TagType.ISO18000_6B, TagType.valueOf(0));
        assertEquals(TagType.ISO18000_6C_GEN2, TagType.valueOf(9));
    }
}
