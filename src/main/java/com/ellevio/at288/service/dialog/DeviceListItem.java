/*
 * Pairs a display name with an address for one list entry.
 */
package com.ellevio.at288.service.dialog;

public class DeviceListItem {
	public String name;
	public String address;
	
	public DeviceListItem(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
	/**
	 * Message-only entry, with the text in name and address left null.
	 */
	public DeviceListItem(String msg) {
		this.name = msg;
		this.address = null;
	}
}
