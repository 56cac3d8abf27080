/*
 * Maps the four algorithm codes 0x00 to 0x03 to constants. valueOf(int) scans them in order and
 * falls back to FIXEDQ for any unknown code.
 */
package com.ellevio.at288.lib.type;

public enum Algorithm
{
	FIXEDQ(			0x00),
	DYNAMICQ(		0x01),
	DYNAMICQ_ADJUST(0x02),
	DYNAMICQ_THRESH(0x03);
	
	private final int value;
	
	private Algorithm(int nValue)
	{
		value = nValue;
	}
	
	public int value() { return value; }
	
	public static Algorithm valueOf(int nValue)
	{
		for(Algorithm e : Algorithm.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return Algorithm.FIXEDQ; 
	}
}
