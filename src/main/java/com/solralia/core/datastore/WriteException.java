/*
 * Reports a failed write to a data store. Both constructors take the underlying cause, one with a
 * message.
 */
package com.solralia.core.datastore;

/**
 * Writing to a data store failed<br/>
 */
public class WriteException extends DStoreException {

	private static final long serialVersionUID = 1L;

	public WriteException(Object source, Throwable cause) {
		super(source, cause);
	}

	public WriteException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
