package com.solralia.core;

/**
 * Time formatter that counts time in units of a fixed length<br/>
 */
public interface GMTFormatter {

	/**
	 * @return milliseconds per unit
	 */
	long getTimeScale();

	/**
	 * @return label of the unit
	 */
	String getTimeUnit();
}
