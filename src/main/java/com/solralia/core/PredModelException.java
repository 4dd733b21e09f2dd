/*
 * Checked exception declared by BoundParamPredictiveModel.predict for a failed prediction.
 */
package com.solralia.core;

/**
 * A prediction failed<br/>
 */
public class PredModelException extends PHMException {

	private static final long serialVersionUID = 1L;

	public PredModelException(Object source, String msg, Throwable cause) {
		super(source, msg, cause);
	}
}
