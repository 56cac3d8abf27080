/*
 * Pairs a device name with its address; the one-argument form stores a plain message with a null
 * address.
 */
package com.ellevio.at288.lib.dialog;

public class DeviceListItem {

	public String name;
	public String address;

	public DeviceListItem( String name, String address ) {
		this.name = name;
		this.address = address;
	}

    public DeviceListItem( String msg ) {
        this.name = msg;
        this.address = null;
    }

}
