/*
 * Wraps the error raised while closing a data store, keeping its source.
 */
package com.solralia.core.datastore;

/**
 * Closing a data store failed<br/>
 */
public class DisconnectException extends DStoreException {

	private static final long serialVersionUID = 1L;

	public DisconnectException(Object source, Throwable cause) {
		super(source, cause);
	}
}
