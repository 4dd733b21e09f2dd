package com.solralia.core.datastore;

/**
 * A data store is busy reading or writing<br/>
 */
public class DataStoreBusyException extends DStoreException {

	private static final long serialVersionUID = 1L;

	public DataStoreBusyException(Object source, String msg) {
		super(source, msg);
	}
}
