/*
 * Ties Bluetooth and USB to the integer codes 0 and 1, with no reverse lookup.
 */
package com.ellevio.at288.lib.type;

public enum CommType
{
	Bluetooth(0),
	USB(1);
	
	private final int m_nValue;
	
	private CommType(int nValue)
	{
		m_nValue = nValue;
	}
	
	public int value()
	{
		return m_nValue;
	}
}
