package com.solralia.core;

/**
 * A framework operation was used against its limits<br/>
 */
public class SDKException extends PHMException {

	private static final long serialVersionUID = 1L;

	public SDKException(Object source, String msg) {
		super(source, msg);
	}
}
