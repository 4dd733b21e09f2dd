package com.solralia.core;

/**
 * A plug-in or part that is not ready to run<br/>
 */
public class VerifyException extends PHMException {

	private static final long serialVersionUID = 1L;

	public VerifyException(Object source, String msg) {
		super(source, msg);
	}

	public VerifyException(Object source, Throwable cause) {
		super(source, cause);
	}
}
