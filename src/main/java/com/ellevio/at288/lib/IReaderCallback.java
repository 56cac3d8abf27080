package com.ellevio.at288.lib;

/**
 * Reader callback receiver
 */
public interface IReaderCallback {

	/**
	 * Called when reader is created or set
	 * @param result ReaderService.NO_ERROR or ReaderService.CREATE_FAIL
	 */
	public void onReaderCreated( int result );

}
