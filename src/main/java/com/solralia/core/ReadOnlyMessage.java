package com.solralia.core;

/**
 * The values of one observation, by signal name<br/>
 */
public interface ReadOnlyMessage {

	/**
	 * @return the value of the named signal, null when the message has none
	 */
	Object getData(String signalName);
}
