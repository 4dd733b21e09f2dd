/*
 * Checked exception a plug-in throws when it refuses a configuration, as
 * DateEncodingFormatter.setConfigs does.
 */
package com.solralia.core;

/**
 * A configuration refused by a plug-in<br/>
 */
public class PluginConfigurationException extends PHMException {

	private static final long serialVersionUID = 1L;

	public PluginConfigurationException(Object source, String msg) {
		super(source, msg);
	}

	/**
	 * Takes the cause's message, null for a null cause.
	 */
	public PluginConfigurationException(Object source, Throwable cause) {
		super(source, cause);
	}

	public PluginConfigurationException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
