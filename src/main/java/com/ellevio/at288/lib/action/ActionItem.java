/*
 * Holds one operation's bank, offset and mask, plus either a length (data left null) or a data
 * string (length left 0), all fixed at construction.
 */
package com.ellevio.at288.lib.action;

public class ActionItem {

	private int bank;
	private int offset;
	private int length;
	private String data;
	private String mask;

	public ActionItem( int bank, int offset, int length, String mask ) {
		this.bank = bank;
		this.offset = offset;
		this.length = length;
		// A null data marks this length-based form.
		this.data = null;
		this.mask = mask;
	}

	public ActionItem( int bank, int offset, String data, String mask ) {
		this.bank = bank;
		this.offset = offset;
		// Length stays 0 here, since the data string carries the content.
		this.length = 0;
		this.data = data;
		this.mask = mask;
	}
	
	public int getBank() {
		return bank;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public String getData() {
		return data;
	}
	
	public String getMask() {
		return mask;
	}
	
}
