/*
 * Wraps an ADAPTIVE_VAR kernel as a fault detector. Every calibration, detection, state and window
 * call forwards to the kernel. This class turns a nine-entry positional configuration list into
 * kernel settings and back again, and invalidates the kernel's calibration whenever a setting that
 * shapes the model changes. calibrationBackup and calibrationRollback swap in a deep copy of the
 * kernel.
 */
package plugin.faultdet.adaptive_var;

import com.solralia.core.CalibrationException;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Selectable;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.ADAPTIVE_VAR;

/**
 * MultipassCalibration lets the host feed the kernel one value at a time over several passes,
 * besides the whole-array calibrate.
 */
public class ADAPTIVE_VAR_FAULTDET extends FaultDetector implements MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the variance of a series of input data values disagrees with an adaptive distribution fit to the calibration data by the specified disturbance magnitude limit.";

	/**
	 * Parallel lists: entry i of every configs list belongs to name i and has type i.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	static {
		// Positions used by setConfigs, getConfigs and validateConfigs: 0 adaption, 1 level, 2
		// optimize, 3 factor, 4 window size, 5 series length, 6 false alarm, 7 missed alarm, 8
		// positive test; reordering names or types breaks all three.
		CONFIG_NAMES.add("Automatic Adaption");
		CONFIG_NAMES.add("Num Adaption Levels");
		CONFIG_NAMES.add("Optimize Model");
		CONFIG_NAMES.add("Disturbance Magnitude Factor");
		CONFIG_NAMES.add("EWMA Window Size");
		CONFIG_NAMES.add("MEF Series Length");
		CONFIG_NAMES.add("False Alarm Probability");
		CONFIG_NAMES.add("Missed Alarm Probability");
		CONFIG_NAMES.add("Positive ( HIGH ) Only Test");

		CONFIG_TYPES.add(Boolean.class);
		// The level is a Selectable whose selected index becomes the kernel's term count.
		CONFIG_TYPES.add(Selectable.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
	}

	/**
	 * Not final: calibrationRollback replaces it with the backup copy.
	 */
	private ADAPTIVE_VAR avKernel = new ADAPTIVE_VAR();

	/** The deep copy made by calibrationBackup */
	private transient ADAPTIVE_VAR avKernelBk;

	public ADAPTIVE_VAR_FAULTDET() {
		// The detector takes the kernel's short name as its default name.
		super.setName(avKernel.getShortName());
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ArrayList<String> getConfigNames() {
		return CONFIG_NAMES;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return CONFIG_TYPES;
	}

	/**
	 * A rejected list leaves the kernel untouched. A change of adaption, level, optimization or
	 * EWMA window size drops the calibration.
	 */
	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// Every check runs first, so the casts below meet no null; only the level, skipped when
		// adaption is on, may be null.
		validateConfigs(configs);

		Boolean autoAdapt = (Boolean) configs.get(0);
		// Set only when adaption goes from off to on; turning it off with a level index equal to
		// the current term count keeps the calibration.
		boolean invalidateTrain = !avKernel.isAutoAdapt() && autoAdapt;
		avKernel.setAutoAdapt(autoAdapt);
		// The selected level index is the term count; with automatic adaption it is ignored
		if (!autoAdapt) {
			Selectable<?> sel = (Selectable<?>) configs.get(1);
			// E.g. 2 terms and "Level 4" selected (index 3) drops the calibration and sets 3
			// terms.
			invalidateTrain = invalidateTrain || avKernel.getNumTerms() != sel.getSelectedIndex();
			avKernel.setNumTerms(sel.getSelectedIndex());
		}
		Boolean optimize = (Boolean) configs.get(2);
		invalidateTrain = invalidateTrain || optimize != avKernel.isOptimized();
		avKernel.setOptimized(optimize);
		Integer winSize = (Integer) configs.get(4);
		// Compared as int, so only a real change of window size drops the calibration.
		if (avKernel.getEWMA().getNumPts() != winSize.intValue()) {
			avKernel.getEWMA().setNumPts(winSize);
			invalidateTrain = true;
		}
		// One invalidation covers any mix of the changes found above.
		if (invalidateTrain) avKernel.invalidateCalibration();

		// From here on the settings only tune the tests and never drop the calibration.
		avKernel.setDistMagFact((Double) configs.get(3));
		// Both tests share the series length and the alarm probabilities
		Integer seriesLen = (Integer) configs.get(5);
		avKernel.getInvTestBCP().setSeriesLen(seriesLen);
		avKernel.getNomTestBCP().setSeriesLen(seriesLen);
		avKernel.getInvTestBCP().setFAProb((Double) configs.get(6));
		avKernel.getNomTestBCP().setFAProb((Double) configs.get(6));
		avKernel.getInvTestBCP().setMAProb((Double) configs.get(7));
		avKernel.getNomTestBCP().setMAProb((Double) configs.get(7));
		avKernel.setPosTest((Boolean) configs.get(8));
	}

	/**
	 * In CONFIG_NAMES order; the series length and probabilities are read from the inverse test.
	 */
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(avKernel.isAutoAdapt());
		Selectable<String> selections = new Selectable<String>();
		selections.addChoice("Level 1");
		selections.addChoice("Level 2");
		selections.addChoice("Level 3");
		selections.addChoice("Level 4");
		selections.addChoice("Level 5");
		// Mirrors setConfigs: the term count is the selected index, so "Level 1" stands for index
		// 0.
		selections.setSelectedIndex(avKernel.getNumTerms());
		v.add(selections);
		v.add(avKernel.isOptimized());
		v.add(avKernel.getDistMagFact());
		v.add(avKernel.getEWMA().getNumPts());
		v.add(avKernel.getInvTestBCP().getDecSeries().getNumSlots());
		v.add(avKernel.getInvTestBCP().getFAProb());
		v.add(avKernel.getInvTestBCP().getMAProb());
		v.add(avKernel.getPosTest());
		return v;
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		avKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return avKernel.getPreferredCalibrationMethod();
	}

	@Override
	public ArrayList<String> getStateNames() {
		return avKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return avKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return avKernel.isCompatibleInputType(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// Pointed back at this detector at each calibration and monitoring start, so a kernel
		// swapped in by calibrationRollback also reports here.
		avKernel.setIdentifiableParent(this);
		avKernel.trainingStarted();
	}

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// If the copy fails, the exception is wrapped and the previous backup stays in place.
			avKernelBk = (ADAPTIVE_VAR) UserToolkit.deepCopy(avKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		// calibrationBackup must have run on this instance first; the backup field is transient,
		// so it is also null after deserialization.
		avKernel = avKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		avKernel.setIdentifiableParent(this);
		// Monitoring puts the kernel in its validating mode rather than training.
		avKernel.validatingStarted();
	}

	@Override
	public void restart() {
		avKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return avKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		avKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		avKernel.setIdentifiableParent(this);
		avKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return avKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		// Pass-wise calibration goes straight to the kernel; unlike the whole-array calibrate, it
		// does not set the kernel's parent here.
		avKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		avKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		avKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return avKernel.detect(value);
	}

	@Override
	public void verify() throws VerifyException {
		try {
			// Rebuilds the list from the kernel's settings, so verify applies the same rules as
			// setConfigs.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
		// A detector with valid settings still fails verification until an input signal is bound.
		if (getInputSignal() == null) {
			throw new SignalBindingVerifyException(this, "No input signal");
		}
	}

	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// A list of the wrong length, e.g. eight entries, is rejected before any entry is read.
		if (configs == null || configs.size() != CONFIG_NAMES.size())
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		Boolean autoAdapt = (Boolean) configs.get(0);
		if (autoAdapt == null)
			throw new PluginConfigurationException(this, "Auto adaption parameter not specified");
		// The level is checked only when adaption is off, just as setConfigs reads it only then.
		if (!autoAdapt) {
			Selectable<?> sel = (Selectable<?>) configs.get(1);
			// With the five Level choices, an index of 5 or more is rejected.
			if (sel == null || sel.getSelectedIndex() >= sel.getChoices().size())
				throw new PluginConfigurationException(this, "Invalid adaption level");
		}
		if (configs.get(2) == null)
			throw new PluginConfigurationException(this, "Optimize model parameter not specified");
		// Bounds: zero is rejected, MAX_DIST_MAG_FACT itself is accepted.
		Double distMagFact = (Double) configs.get(3);
		// NaN fails both range checks, so it is caught first
		if (distMagFact == null || distMagFact.isNaN() || distMagFact <= 0.0 || distMagFact > ADAPTIVE_VAR.MAX_DIST_MAG_FACT)
			throw new PluginConfigurationException(this, "Disturbance magnitude factor must lie in (0, " + ADAPTIVE_VAR.MAX_DIST_MAG_FACT + "]");
		Integer winSize = (Integer) configs.get(4);
		// Both bounds are inclusive; a bad size is reported as a WindowSizeException rather than a
		// plain configuration error.
		if (winSize == null || winSize < ADAPTIVE_VAR.MIN_WINDOW_SIZE || winSize > ADAPTIVE_VAR.MAX_WINDOW_SIZE)
			throw new WindowSizeException(this, "Window size must lie in [" + ADAPTIVE_VAR.MIN_WINDOW_SIZE + ", " + ADAPTIVE_VAR.MAX_WINDOW_SIZE + "]");
		Integer seriesLen = (Integer) configs.get(5);
		// Inclusive bounds; the one length is applied to both tests.
		if (seriesLen == null || seriesLen < ADAPTIVE_VAR.MIN_SERIES_LEN || seriesLen > ADAPTIVE_VAR.MAX_SERIES_LEN)
			throw new PluginConfigurationException(this, "Series length must lie in [" + ADAPTIVE_VAR.MIN_SERIES_LEN + ", " + ADAPTIVE_VAR.MAX_SERIES_LEN + "]");
		for (int i = 6; i <= 7; i++) {
			Double prob = (Double) configs.get(i);
			// The negated range test also rejects NaN, which fails every comparison; 0 and 1
			// themselves are rejected.
			if (prob == null || !(prob > 0.0 && prob < 1.0))
				throw new PluginConfigurationException(this, CONFIG_NAMES.get(i) + " must lie in (0, 1)");
		}
		// Only presence is checked for the last Boolean.
		if (configs.get(8) == null)
			throw new PluginConfigurationException(this, "Positive test parameter not specified");
	}
}
