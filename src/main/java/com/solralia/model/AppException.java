package com.solralia.model;

import com.solralia.core.PHMException;

/**
 * An application part failed; the cause tells why<br/>
 */
public class AppException extends PHMException {

	private static final long serialVersionUID = 1L;

	public AppException(Object source, Throwable cause) {
		super(source, cause);
	}
}
