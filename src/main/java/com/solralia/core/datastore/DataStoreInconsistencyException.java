package com.solralia.core.datastore;

/**
 * The data store does not know a signal or data set<br/>
 */
public class DataStoreInconsistencyException extends DStoreException {

	private static final long serialVersionUID = 1L;

	public DataStoreInconsistencyException(Object source, String msg) {
		super(source, msg);
	}
}
