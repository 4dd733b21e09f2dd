package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.io.Serializable;

/**
 * Something calibrated in passes over the same calibration data: for each pass in turn,
 * startCalibration, calibrate with every point in order, stopCalibration. Serializable, so that
 * a copy can be kept for a rollback.<br/>
 */
public interface MultipassCalibration extends Serializable {

	/** How a calibration runs */
	enum CalibrationMethod { MULTIPASS }

	void setPreferredCalibrationMethod(CalibrationMethod method);

	CalibrationMethod getPreferredCalibrationMethod();

	/**
	 * @return the number of passes, 0 when there is nothing to calibrate
	 */
	int getNumCalibrationPasses();

	void startCalibration(int pass) throws CalibrationException;

	void calibrate(int pass, DataPoint value) throws CalibrationException;

	void stopCalibration(int pass) throws CalibrationException;

	/**
	 * Runs all passes over the values
	 */
	void calibrate(DataPoint[] values) throws CalibrationException;

	boolean isCalibrated();

	void invalidateCalibration();
}
