package com.ellevio.at288.lib;

/**
 * Reader callback receiver
 */
public interface IReaderCallback {

	/**
	 * Called when reader is created or set
	 * @param index reader index ( same as reader handle )
	 */
	public void onReaderCreated( int index );

}
