/*
 * Maps Bluetooth and USB to codes 0 and 1. valueOf(int) scans the constants and returns USB for
 * any other code, so 7 gives USB.
 */
package com.ellevio.at288.lib.type;

public enum CommunicationType
{
	Bluetooth(0),
	USB(1);
	
	private final int value;
	
	private CommunicationType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	
	public static CommunicationType valueOf(int nValue)
	{
		for (CommunicationType e : CommunicationType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return CommunicationType.USB;
	}
}
