package com.solralia.core;

/**
 * What a data store needs to know of a signal<br/>
 */
public interface SignalInspector {

	String getName();

	/**
	 * @return the class of the signal's values
	 */
	Class<?> getDataType();
}
