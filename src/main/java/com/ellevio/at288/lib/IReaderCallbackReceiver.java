package com.ellevio.at288.lib;

/**
 * Reader event receive interface
 */
public interface IReaderCallbackReceiver {
	
	/**
	 * Called when an event occurs about reader connection
	 * 
	 * @param state new state of connection
	 */
	public void onReaderStateChange( int state );
	
	/**
	 * Called when a tag inventoried
	 * @param index reader index ( same as reader handle )
	 * @param tag the tag data inventoried 
	 */
	public void onReaderReadTag( int index, String tag );
	
	/**
	 * Called when command response is received 
	 * @param index reader index ( same as reader handle )
	 * @param event response command code
	 */
	public void onReaderResponse( int index, String event );
	
	/**
	 * Called when property receives from reader
	 * @param prop property code
	 * @param value value of property
	 */
	public void onReaderProperty( char prop, String value );
	
	/**
	 * Called when extended property receives from reader
	 * @param prop extended property code
	 * @param value value of property
	 */
	public void onReaderExtendedProperty( char prop, String value );
	
	/**
	 * Called when action of reader changed
	 * @param action inventory action code
	 */
	public void onReaderActionChange( char action );
	
	/**
	 * Called when time out occurs in host application
	 */
	public void onReaderTimeout();
	
	/**
	 * Called when unknown message received or reader response error 
	 * @param message received message
	 */
	public void onReaderMessage( String message );
}
