/*
 * Codes the tag types 0x00 to 0x02. Unlike the other lookups here, valueOf(int) falls back to the
 * last constant, ISO18000_6C_GEN2, for unknown codes.
 */
package com.ellevio.at288.lib.type;

public enum TagType
{
	ISO18000_6B(	0x00),
	ISO18000_6C_GEN1(	0x01),
	ISO18000_6C_GEN2(	0x02);
	
	private final int value;
	
	private TagType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	public static TagType valueOf(int nValue)
	{
		for (TagType e : TagType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return TagType.ISO18000_6C_GEN2;
	}
	
};
