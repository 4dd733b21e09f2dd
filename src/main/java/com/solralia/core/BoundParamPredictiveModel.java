package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the predictive model plug-ins: a model predicts a value from the signals bound to its
 * input parameters, in the parameters' order<br/>
 */
public abstract class BoundParamPredictiveModel implements Namable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private final ArrayList<Signal> inputSignals = new ArrayList<Signal>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String nameIn) {
		name = nameIn;
	}

	/**
	 * @return the signals bound to the input parameters, in their order; the list is the model's own
	 */
	public ArrayList<Signal> getInputSignals() {
		return inputSignals;
	}

	/**
	 * @throws VerifyException when an input parameter has no signal bound
	 */
	public void verify() throws VerifyException {
		ArrayList<String> params = getInputParamNames();
		for (int i = 0; i < params.size(); i++) {
			if (i >= inputSignals.size() || inputSignals.get(i) == null) {
				throw new SignalBindingVerifyException(this, "No input signal bound to " + params.get(i));
			}
		}
	}

	public abstract String getDescription();

	public abstract ArrayList<Class<?>> getConfigTypes();

	public abstract ArrayList<Object> getConfigs();

	public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;

	public abstract ArrayList<String> getInputParamNames();

	public abstract boolean isCompatibleInputType(Class<?> type, String paramName);

	/**
	 * @return a point at the observation's time whose value 0 is the prediction
	 */
	public abstract DataPoint predict(DataPoint obs) throws PredModelException;

	public abstract void calibrationStarted() throws CalibrationException;

	public abstract void calibrationBackup() throws CalibrationException;

	public abstract void calibrationRollback() throws CalibrationException;

	public abstract void monitoringStarted() throws PHMException;
}
