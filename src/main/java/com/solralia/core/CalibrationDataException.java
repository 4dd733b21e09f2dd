package com.solralia.core;

/**
 * The calibration data do not allow training<br/>
 */
public class CalibrationDataException extends CalibrationException {

	private static final long serialVersionUID = 1L;

	public CalibrationDataException(Object source, String msg) {
		super(source, msg);
	}
}
