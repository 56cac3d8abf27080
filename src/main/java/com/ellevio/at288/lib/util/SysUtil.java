/*
 * Blocks the caller for nMilliSec; an interrupt ends the sleep early and is discarded.
 */
package com.ellevio.at288.lib.util;

public class SysUtil
{
	public static void sleep(int nMilliSec)
	{
		try
		{
			Thread.sleep(nMilliSec);
		}
		catch (InterruptedException e) { }
	}
}
