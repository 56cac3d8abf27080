/*
 * Identifies the reader model by code, with None at 0x00. valueOf(int) returns None for
 * unrecognised codes, so 0x05 and 0x00 give the same result.
 */
package com.ellevio.at288.lib.type;

public enum ModelType
{
	None(		0x00),
	AT288(		0x01),
	AT288Japan(	0x02);
	
	private final int value;
	
	private ModelType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	
	public static ModelType valueOf(int nValue)
	{
		for (ModelType e : ModelType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return ModelType.None;
	}
};
