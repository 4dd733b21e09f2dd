/*
 * Reports a failure of an online data reader, with its source object, a message and optionally a
 * cause.
 */
package com.solralia.core.daccess;

import com.solralia.core.PHMException;

/**
 * A data reader failed<br/>
 */
public class ReaderException extends PHMException {

	private static final long serialVersionUID = 1L;

	public ReaderException(Object source, String msg) {
		super(source, msg);
	}

	public ReaderException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
