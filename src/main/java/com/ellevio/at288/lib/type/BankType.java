/*
 * Pairs each memory bank with its numeric code and with a display name, which toString returns.
 */
package com.ellevio.at288.lib.type;

public enum BankType
{
	Reserve(	0x00, "Reserve"),
	EPC(		0x01, "EPC"),
	TID(		0x02, "TID"),
	User(		0x03, "User");
	
	private final int value;
	private final String name;
	
	BankType(int nValue, String strName) 
	{ 
		value = nValue;
		name = strName;
	}

	public int value() { return value; }
	public String toString() { return name; }
	
	public static BankType valueOf(int nValue)
	{
		for(BankType e : BankType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		// Any code outside 0x00 to 0x03 maps to EPC rather than null, so an unknown code such as 9
		// looks the same as 0x01.
		return BankType.EPC; 
	}
}
