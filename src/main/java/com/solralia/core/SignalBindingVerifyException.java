package com.solralia.core;

/**
 * A plug-in whose signals are not bound as it needs<br/>
 */
public class SignalBindingVerifyException extends VerifyException {

	private static final long serialVersionUID = 1L;

	public SignalBindingVerifyException(Object source, String msg) {
		super(source, msg);
	}
}
