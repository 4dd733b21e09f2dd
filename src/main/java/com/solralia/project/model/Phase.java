package com.solralia.project.model;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A phase of a correlation model: the observed signals, the predictive models with the predicted
 * (&lt;signal&gt;.pred) and residual (&lt;signal&gt;.res) signals of their targets, and the fault
 * detectors of observed or residual signals<br/>
 * A model's target is the signal bound to its last input parameter.
 */
public class Phase implements PhaseTraversal {

	private final String name;
	private final ArrayList<Signal> observed = new ArrayList<Signal>();
	private final ArrayList<Signal> predicted = new ArrayList<Signal>();
	private final ArrayList<Signal> residual = new ArrayList<Signal>();
	private final ArrayList<BoundParamPredictiveModel> predModels = new ArrayList<BoundParamPredictiveModel>();
	private final ArrayList<FaultDetector> detectors = new ArrayList<FaultDetector>();
	/** Each detector's state at the last observation */
	private final HashMap<FaultDetector, MState> currStates = new HashMap<FaultDetector, MState>();

	public Phase(String nameIn, List<Signal> observedIn) {
		name = nameIn;
		observed.addAll(observedIn);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<Signal> traverseObservedSignals() {
		return observed;
	}

	@Override
	public List<Signal> traversePredictedSignals() {
		return predicted;
	}

	@Override
	public List<Signal> traverseResidualSignals() {
		return residual;
	}

	public List<BoundParamPredictiveModel> getPredictiveModels() {
		return predModels;
	}

	/**
	 * Adds a model whose input signals are bound; its target gets a predicted and a residual signal
	 */
	public void addPredictiveModel(BoundParamPredictiveModel model) {
		ArrayList<Signal> inputs = model.getInputSignals();
		String target = inputs.get(inputs.size() - 1).getName();
		for (Signal sig : predicted) {
			if (sig.getName().equals(target + ".pred")) throw new IllegalArgumentException(target + " is predicted twice");
		}
		predModels.add(model);
		predicted.add(new Signal(target + ".pred"));
		residual.add(new Signal(target + ".res"));
	}

	public List<FaultDetector> getFaultDetectors() {
		return detectors;
	}

	/**
	 * Adds a detector whose input signal is bound
	 */
	public void addFaultDetector(FaultDetector detector) {
		detectors.add(detector);
	}

	/**
	 * @return the detector's state at the last observation, null before the first
	 */
	public MState getCurrState(FaultDetector detector) {
		return currStates.get(detector);
	}

	/**
	 * Calibrates the models, then the detectors on the values of their input signals with the
	 * calibrated models' residuals; each is backed up first, so a failed calibration is rolled
	 * back to what it was before, and its error thrown
	 * @return the observation, prediction and residual of each calibration point
	 */
	public List<DataPoint[]> calibrate(List<DataPoint> calibrationData) throws PHMException {
		for (BoundParamPredictiveModel model : predModels) {
			model.calibrationBackup();
			model.calibrationStarted();
			try {
				calibrate(model, inputs(model, calibrationData));
			} catch (CalibrationException e) {
				model.calibrationRollback();
				throw e;
			}
		}
		monitoringStarted();
		ArrayList<DataPoint[]> calibrated = new ArrayList<DataPoint[]>();
		for (DataPoint obs : calibrationData) {
			DataPoint[] predRes = predict(obs);
			calibrated.add(new DataPoint[] {obs, predRes[0], predRes[1]});
		}
		for (FaultDetector detector : detectors) {
			ArrayList<DataPoint> ins = new ArrayList<DataPoint>();
			for (DataPoint[] pts : calibrated) ins.add(input(detector, pts[0], pts[2]));
			detector.calibrationBackup();
			detector.calibrationStarted();
			try {
				calibrate(detector, ins);
			} catch (CalibrationException e) {
				detector.calibrationRollback();
				throw e;
			}
		}
		return calibrated;
	}

	/**
	 * Runs the calibration passes of something calibrated in passes
	 */
	static void calibrate(Object calibrated, List<DataPoint> pts) throws CalibrationException {
		if (!(calibrated instanceof MultipassCalibration)) return;
		MultipassCalibration mc = (MultipassCalibration) calibrated;
		for (int pass = 0; pass < mc.getNumCalibrationPasses(); pass++) {
			mc.startCalibration(pass);
			for (DataPoint pt : pts) mc.calibrate(pass, pt);
			mc.stopCalibration(pass);
		}
	}

	/**
	 * Starts monitoring of the models only: the detectors start with startDetection
	 */
	public void monitoringStarted() throws PHMException {
		for (BoundParamPredictiveModel model : predModels) model.monitoringStarted();
	}

	public void startDetection() throws PHMException {
		currStates.clear();
		for (FaultDetector detector : detectors) detector.monitoringStarted();
	}

	/**
	 * @return each detector's state for an observation and its residuals
	 */
	public MState[] detect(DataPoint obs, DataPoint res) throws PHMException {
		MState[] states = new MState[detectors.size()];
		for (int k = 0; k < states.length; k++) {
			states[k] = detectors.get(k).detect(input(detectors.get(k), obs, res));
			currStates.put(detectors.get(k), states[k]);
		}
		return states;
	}

	/**
	 * @return the value of the detector's input signal, observed or residual
	 */
	private DataPoint input(FaultDetector detector, DataPoint obs, DataPoint res) {
		DataPoint in = new DataPoint(1);
		in.setTime(obs.getTime());
		int i = observed.indexOf(detector.getInputSignal());
		in.setVal((i >= 0) ? obs.getVal(i) : res.getVal(residual.indexOf(detector.getInputSignal())), 0);
		return in;
	}

	/**
	 * @return the predictions and the residuals (observed minus predicted) of an observation
	 */
	public DataPoint[] predict(DataPoint obs) throws PHMException {
		DataPoint pred = new DataPoint(predModels.size());
		DataPoint res = new DataPoint(predModels.size());
		pred.setTime(obs.getTime());
		res.setTime(obs.getTime());
		for (int k = 0; k < predModels.size(); k++) {
			BoundParamPredictiveModel model = predModels.get(k);
			DataPoint in = input(model, obs);
			double p = ((Number) model.predict(in).getVal(0)).doubleValue();
			pred.setVal(p, k);
			res.setVal(((Number) in.getVal(in.getNumVals() - 1)).doubleValue() - p, k);
		}
		return new DataPoint[] {pred, res};
	}

	private List<DataPoint> inputs(BoundParamPredictiveModel model, List<DataPoint> pts) {
		ArrayList<DataPoint> ins = new ArrayList<DataPoint>();
		for (DataPoint pt : pts) ins.add(input(model, pt));
		return ins;
	}

	/**
	 * @return the values of the model's input signals, in its parameters' order
	 */
	private DataPoint input(BoundParamPredictiveModel model, DataPoint obs) {
		ArrayList<Signal> sigs = model.getInputSignals();
		DataPoint in = new DataPoint(sigs.size());
		in.setTime(obs.getTime());
		for (int i = 0; i < sigs.size(); i++) in.setVal(obs.getVal(observed.indexOf(sigs.get(i))), i);
		return in;
	}
}
