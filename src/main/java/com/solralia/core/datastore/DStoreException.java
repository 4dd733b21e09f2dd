/*
 * Base of the data store failures. The busy, inconsistency, read, write and disconnect exceptions
 * extend it.
 */
package com.solralia.core.datastore;

import com.solralia.core.PHMException;

/**
 * A data store failed<br/>
 */
public class DStoreException extends PHMException {

	private static final long serialVersionUID = 1L;

	public DStoreException(String msg) {
		// For callers with no source object at hand, the source is null.
		super(null, msg);
	}

	public DStoreException(Object source, String msg) {
		super(source, msg);
	}

	public DStoreException(Object source, Throwable cause) {
		super(source, cause);
	}

	public DStoreException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
