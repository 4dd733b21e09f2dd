/*
 * Reports a failed read from a data store, with a message and, in the second form, a cause.
 */
package com.solralia.core.datastore;

/**
 * Reading from a data store failed<br/>
 */
public class ReadException extends DStoreException {

	private static final long serialVersionUID = 1L;

	public ReadException(Object source, String msg) {
		super(source, msg);
	}

	public ReadException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
