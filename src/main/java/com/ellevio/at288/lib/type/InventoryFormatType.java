/*
 * Numbers the four inventory output layouts 0x00 to 0x03. valueOf(int) overloads the built-in
 * String lookup, scans values() and returns PC_EPC when nothing matches.
 */
package com.ellevio.at288.lib.type;

public enum InventoryFormatType
{
	PC_EPC(			0x00),
	SERIAL_PC_EPC(	0x01),
	ONLY_EPC(		0x02),
	SERIAL_EPC(		0x03);
	
	private final int value;
	
	private InventoryFormatType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	public static InventoryFormatType valueOf(int nValue)
	{
		for (InventoryFormatType e : InventoryFormatType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return InventoryFormatType.PC_EPC;
	}
};
