/*
 * Three storage modes coded 0x00 to 0x02. valueOf(int) scans the constants in declaration order
 * and returns NotStored, code 0x00, for anything unmatched, such as -1.
 */
package com.ellevio.at288.lib.type;

public enum StoredModeType
{
	NotStored(		0x00),
	Stored(			0x01),
	StoredSerialNo(	0x02);
	
	private final int value;
	
	private StoredModeType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	public static StoredModeType valueOf(int nValue)
	{
		for (StoredModeType e : StoredModeType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return StoredModeType.NotStored;
	}
};
