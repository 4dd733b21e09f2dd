package com.solralia.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the prognostic model plug-ins: a model gives the remaining useful life from the signals
 * bound to its monitoring parameters, in the parameters' order<br/>
 */
public abstract class BoundParamPrognosticModel implements Namable, Treeable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ArrayList<String> calibrationDegradationSignals = new ArrayList<String>();
	private ArrayList<String> monitoringDegradationSignals = new ArrayList<String>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String nameIn) {
		name = nameIn;
	}

	/**
	 * @return the names of the signals bound to the calibration parameters
	 */
	public ArrayList<String> getCalibrationDegradationSignals() {
		return calibrationDegradationSignals;
	}

	public void setCalibrationDegradationSignals(ArrayList<String> sigs) {
		calibrationDegradationSignals = (sigs != null) ? sigs : new ArrayList<String>();
	}

	/**
	 * @return the names of the signals bound to the monitoring parameters, in their order
	 */
	public ArrayList<String> getMonitoringDegradationSignals() {
		return monitoringDegradationSignals;
	}

	public void setMonitoringDegradationSignals(ArrayList<String> sigs) {
		monitoringDegradationSignals = sigs;
	}

	/**
	 * @throws VerifyException when a monitoring parameter has no signal bound
	 */
	public void verify() throws VerifyException {
		ArrayList<String> params = getMonitoringParamNames();
		if (monitoringDegradationSignals == null || monitoringDegradationSignals.size() < params.size()) {
			throw new SignalBindingVerifyException(this, "Please bind a signal to each of " + params);
		}
	}

	public abstract String getDescription();

	public abstract ArrayList<String> getConfigNames();

	public abstract ArrayList<Class<?>> getConfigTypes();

	public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;

	public abstract ArrayList<Object> getConfigs();

	public abstract int getNumCalibrationPasses();

	public abstract void startCalibration(int passIndex) throws CalibrationException;

	public abstract void calibrate(ReadOnlyMessage data) throws CalibrationException;

	public abstract void stopCalibration(int passIndex) throws CalibrationException;

	public abstract boolean isCalibrated();

	public abstract void invalidateCalibration();

	public abstract void calibrationStarted();

	public abstract void calibrationStopped();

	public abstract void dataSetChanged();

	public abstract ArrayList<String> getCalibrationParamNames();

	public abstract ArrayList<String> getMonitoringParamNames();

	/**
	 * @return the name of the signal that measures usage
	 */
	public abstract String getUsageSignal();

	public abstract boolean isCompatibleInputType(Class<?> type);

	public abstract boolean isCompatibleBoundInputType(Class<?> type, String paramName);

	/**
	 * @return the remaining useful life at this observation, null when there is none yet
	 */
	public abstract RULDescriptor prognose(ReadOnlyMessage message);

	public abstract void monitoringStarted();

	public abstract void monitoringStopped();

	public abstract void restart();
}
