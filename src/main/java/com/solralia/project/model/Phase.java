package com.solralia.project.model;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.CalibrationException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PhaseTraversal;
import com.solralia.core.Signal;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A phase of a correlation model: the observed signals, and the predictive models with the
 * predicted (&lt;signal&gt;.pred) and residual (&lt;signal&gt;.res) signals of their targets<br/>
 * A model's target is the signal bound to its last input parameter.
 */
public class Phase implements PhaseTraversal {

	private final String name;
	private final ArrayList<Signal> observed = new ArrayList<Signal>();
	private final ArrayList<Signal> predicted = new ArrayList<Signal>();
	private final ArrayList<Signal> residual = new ArrayList<Signal>();
	private final ArrayList<BoundParamPredictiveModel> predModels = new ArrayList<BoundParamPredictiveModel>();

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

	/**
	 * Calibrates the models on the calibration data, pass by pass; a failed calibration is rolled
	 * back and its error thrown
	 */
	public void calibrate(List<DataPoint> calibrationData) throws PHMException {
		for (BoundParamPredictiveModel model : predModels) {
			model.calibrationStarted();
			model.calibrationBackup();
			try {
				calibrate(model, inputs(model, calibrationData));
			} catch (CalibrationException e) {
				model.calibrationRollback();
				throw e;
			}
		}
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

	public void monitoringStarted() throws PHMException {
		for (BoundParamPredictiveModel model : predModels) model.monitoringStarted();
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
