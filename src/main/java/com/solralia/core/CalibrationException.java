/*
 * Checked exception for a failed calibration, extended by CalibrationDataException.
 */
package com.solralia.core;

/**
 * Calibration (training) failed<br/>
 */
public class CalibrationException extends PHMException {

	private static final long serialVersionUID = 1L;

	/**
	 * No source, so getMessage adds no name prefix.
	 */
	public CalibrationException(String msg, Throwable cause) {
		super(null, msg, cause);
	}

	public CalibrationException(Object source, String msg) {
		super(source, msg);
	}
}
