package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the fault detector plug-ins: a detector decides the state of each value of its input
 * signal<br/>
 */
public abstract class FaultDetector implements Namable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Signal inputSignal;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String nameIn) {
		name = nameIn;
	}

	/**
	 * @return the bound input signal, null when none is bound
	 */
	public Signal getInputSignal() {
		return inputSignal;
	}

	public void setInputSignal(Signal inputSignalIn) {
		inputSignal = inputSignalIn;
	}

	@Override
	public String toString() {
		return name + "(" + inputSignal + ")";
	}

	public abstract String getDescription();

	public abstract ArrayList<String> getConfigNames();

	public abstract ArrayList<Class<?>> getConfigTypes();

	public abstract void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException;

	public abstract ArrayList<Object> getConfigs();

	/**
	 * @return the names of the states the detector decides
	 */
	public abstract ArrayList<String> getStateNames();

	/**
	 * @return the number of values the detector needs before it decides
	 */
	public abstract int getWindowSize();

	public abstract boolean isCompatibleInputType(Class<?> type);

	public abstract void calibrationStarted() throws CalibrationException;

	public abstract void calibrationBackup() throws CalibrationException;

	public abstract void calibrationRollback() throws CalibrationException;

	public abstract void monitoringStarted() throws PHMException;

	/**
	 * Forgets the values seen so far
	 */
	public abstract void restart();

	/**
	 * @return the state decided for the point's value 0
	 */
	public abstract MState detect(DataPoint value) throws FaultDetException;

	public abstract void verify() throws VerifyException;
}
