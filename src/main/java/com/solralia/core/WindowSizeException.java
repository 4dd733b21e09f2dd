package com.solralia.core;

/**
 * A window size out of its bounds<br/>
 */
public class WindowSizeException extends PluginConfigurationException {

	private static final long serialVersionUID = 1L;

	public WindowSizeException(Object source, String msg) {
		super(source, msg);
	}
}
