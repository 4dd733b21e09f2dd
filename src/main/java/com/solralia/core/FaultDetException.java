/*
 * Checked exception for a failed fault detection, with its source and cause.
 */
package com.solralia.core;

/**
 * A fault detection failed<br/>
 */
public class FaultDetException extends PHMException {

	private static final long serialVersionUID = 1L;

	public FaultDetException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
