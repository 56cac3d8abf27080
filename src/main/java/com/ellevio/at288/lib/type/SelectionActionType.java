/*
 * Two selection actions, Matching at 0x00 and NonMatching at 0x01. valueOf(int) treats every code
 * other than 0x01 as Matching, so 0x02 gives Matching.
 */
package com.ellevio.at288.lib.type;

public enum SelectionActionType
{
	Matching(		0x00),
	NonMatching(	0x01);
	
	private final int value;
	
	private SelectionActionType(int nValue) { value = nValue; }
	
	public int value() { return value; }
	
	public static SelectionActionType valueOf(int nValue)
	{
		for (SelectionActionType e : SelectionActionType.values())
		{
			if(e.value() == nValue)
			{
				return e; 
			}
		}
		return SelectionActionType.Matching;
	}
};
