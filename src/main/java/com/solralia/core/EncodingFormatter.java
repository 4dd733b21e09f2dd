package com.solralia.core;

import java.util.ArrayList;

/**
 * Plug-in that turns encoded values into text and back<br/>
 * It describes and configures itself like the other plug-ins: config names, types and values.
 */
public abstract class EncodingFormatter {

	public abstract String getDescription();

	public abstract ArrayList<String> getConfigNames();

	public abstract ArrayList<Class<?>> getConfigTypes();

	public abstract void setConfigs(ArrayList<Object> configs) throws Exception;

	public abstract ArrayList<Object> getConfigs();

	/**
	 * @return the text of an encoded value, null on failure
	 */
	public abstract String format(Object encodedVal);

	/**
	 * @return the encoded value of a text, null on failure
	 */
	public abstract Object parse(String encodedStrg);
}
