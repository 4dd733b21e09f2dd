/*
 * Wraps an ADAPTIVE_MEAN kernel as a fault detector. Every calibration, detection, state and
 * window call forwards to the kernel. This class only turns an eleven-entry positional
 * configuration list into kernel settings and back again. setConfigs validates the list before
 * applying it, and it invalidates the kernel's calibration whenever a setting that shapes the
 * model changes. calibrationBackup and calibrationRollback let a caller undo a calibration by
 * swapping in a deep copy of the kernel.
 */
package plugin.faultdet.adaptive_mean;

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

import plugin.tool.validation_kernel.ADAPTIVE_MEAN;

public class ADAPTIVE_MEAN_FAULTDET extends FaultDetector implements MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the mean of a series of input data values disagrees with an adaptive distribution fit to the calibration data by the specified disturbance magnitude limit.";

	/**
	 * These are parallel lists: entry i of every configs list belongs to name i and must have type
	 * i. setConfigs, getConfigs and validateConfigs all read by these fixed indices, so reordering
	 * here means changing all three. The getters return these static lists themselves, and every
	 * instance shares them.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	static {
		CONFIG_NAMES.add("Automatic Adaption");
		CONFIG_NAMES.add("Num Adaption Levels");
		CONFIG_NAMES.add("Optimize Model");
		CONFIG_NAMES.add("Disturbance Magnitude Factor");
		CONFIG_NAMES.add("EWMA Window Size");
		CONFIG_NAMES.add("MEF Series Length");
		CONFIG_NAMES.add("False Alarm Probability");
		CONFIG_NAMES.add("Missed Alarm Probability");
		CONFIG_NAMES.add("Positive ( HIGH ) Only Test");
		CONFIG_NAMES.add("Disturbance Magnitude Sigma");
		CONFIG_NAMES.add("Missing Value (NaN) NORMAL");
		
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Selectable.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
	}

	/**
	 * Holds all model settings and calibration state. setAmKernel and calibrationRollback can
	 * replace this object later.
	 */
	private ADAPTIVE_MEAN amKernel = new ADAPTIVE_MEAN();

	public ADAPTIVE_MEAN_FAULTDET() {
		amKernel = new ADAPTIVE_MEAN();
		super.setName(amKernel.getShortName());
	}

	/**
	 * Get the underlying Adaptive Mean Kernel ...
	 */
	public ADAPTIVE_MEAN getAmKernel() {
		return amKernel;
	}

	public void setAmKernel(ADAPTIVE_MEAN amK) {
		this.amKernel = amK;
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
	 * validateConfigs rejects a bad list before anything changes, so such a list leaves the kernel
	 * untouched. A failure from setSeriesLen, however, comes after the earlier settings have
	 * already been applied.
	 */
	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		this.validateConfigs(configs);

		Boolean autoAdapt = (Boolean) configs.get(0);
		// Turning automatic adaption on when it was off needs recalibration. Turning it off does
		// not by itself, though the level check below may then require it.
		boolean invalidateTrain = !this.amKernel.isAutoAdapt() && autoAdapt;
		this.amKernel.setAutoAdapt(autoAdapt);
		
		// With automatic adaption on, the level entry is ignored and the kernel keeps its current
		// term count. Otherwise the selected index is stored directly as the term count, so "Level
		// 3" (index 2) sets 2.
		if (!autoAdapt) {
			Selectable<?> sel = (Selectable<?>) configs.get(1);
			invalidateTrain = invalidateTrain || this.amKernel.getNumTerms()!=sel.getSelectedIndex();
			this.amKernel.setNumTerms(sel.getSelectedIndex());
		}
		
		Boolean optimize = (Boolean) configs.get(2);
		invalidateTrain = invalidateTrain || optimize!=this.amKernel.isOptimized();
		this.amKernel.setOptimized(optimize);
		// One invalidation covers all three model-shape checks. For example, keeping adaption off
		// and moving from Level 1 to Level 2 invalidates, while changing only the magnitude factor
		// below does not.
		if (invalidateTrain)
			this.amKernel.invalidateCalibration();

		Double distMagFactTmp = (Double) configs.get(3);
		this.amKernel.setDistMagFact(distMagFactTmp);
		
		Integer winSize = (Integer) configs.get(4);
		// A new EWMA window length also forces recalibration, separately from the checks above.
		if(this.amKernel.getEWMA().getNumPts() != winSize.intValue()) {
			this.amKernel.getEWMA().setNumPts(winSize);
			this.amKernel.invalidateCalibration();
		}

		Integer seriesLen = (Integer) configs.get(5);
		// The negative and positive tests always get the same series length. An exception from
		// either one is reported as a configuration error.
		try {
			this.amKernel.getNegTestBCP().setSeriesLen(seriesLen);
			this.amKernel.getPosTestBCP().setSeriesLen(seriesLen);
		} catch (Exception ex) {
			throw new PluginConfigurationException(this, ex);
		}

		// Both tests also share the false and missed alarm probabilities. These and the remaining
		// settings are applied without invalidating calibration.
		Double faProbTmp = (Double) configs.get(6);
		this.amKernel.getNegTestBCP().setFAProb(faProbTmp);
		this.amKernel.getPosTestBCP().setFAProb(faProbTmp);

		Double maProbTmp = (Double) configs.get(7);
		this.amKernel.getNegTestBCP().setMAProb(maProbTmp);
		this.amKernel.getPosTestBCP().setMAProb(maProbTmp);
		
		Boolean posOnly = (Boolean) configs.get(8);
		this.amKernel.setPosTest(posOnly);

		Double sigmaSDM = (Double) configs.get(9);
		this.amKernel.setSigmaSDM(sigmaSDM);
		
		Boolean useNaN = (Boolean) configs.get(10);
		this.amKernel.setUseNaN(useNaN);
	}

	/**
	 * Builds the list in CONFIG_NAMES order so it can go straight back into setConfigs; verify
	 * checks the current settings this way.
	 */
	@Override
	public ArrayList<Object> getConfigs() {
		ArrayList<Object> v = new ArrayList<Object>();
		
		v.add(this.amKernel.isAutoAdapt());
		
		// The five fixed choices map index to term count. A kernel term count outside 0 to 4 has
		// no matching choice, and validateConfigs rejects it when adaption is off.
		Selectable<String> selections = new Selectable<String>();
		selections.addChoice("Level 1");
		selections.addChoice("Level 2");
		selections.addChoice("Level 3");
		selections.addChoice("Level 4");
		selections.addChoice("Level 5");
		selections.setSelectedIndex(this.amKernel.getNumTerms());
		v.add(selections);
		
		v.add(this.amKernel.isOptimized());
		v.add(this.amKernel.getDistMagFact());
		v.add(this.amKernel.getEWMA().getNumPts());
		// Series length and both probabilities are read from the negative test only. setConfigs
		// keeps the positive test equal to it.
		v.add(this.amKernel.getNegTestBCP().getDecSeries().getNumSlots());
		v.add(this.amKernel.getNegTestBCP().getFAProb());
		v.add(this.amKernel.getNegTestBCP().getMAProb());
		v.add(this.amKernel.getPosTest());
		v.add(this.amKernel.getSigmaSDM());
		v.add(this.amKernel.getUseNaN());
		
		return v;
	}
	
	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		this.amKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return this.amKernel.getPreferredCalibrationMethod();
	}

	@Override
	public ArrayList<String> getStateNames() {
		return this.amKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return this.amKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return Number.class.isAssignableFrom(type);
	}

	/**
	 * The kernel gets this detector as its parent before training starts. calibrate(DataPoint[])
	 * and monitoringStarted set the parent again, because the kernel object may have been replaced
	 * in between.
	 */
	@Override
	public void calibrationStarted() throws CalibrationException {
		this.amKernel.setIdentifiableParent(this);
		this.amKernel.trainingStarted();
	}

	/**
	 * Holds the deep copy made by calibrationBackup. It is transient, so serialization leaves it
	 * out.
	 */
	private transient ADAPTIVE_MEAN amKernelBk;
	
	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// keep a backup copy of the kernel for rollback !
			this.amKernelBk = (ADAPTIVE_MEAN) UserToolkit.deepCopy(this.amKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	/**
	 * Returns to the kernel as it was when calibrationBackup ran and discards anything learned
	 * since. The backup object itself becomes the live kernel, so a second rollback without a new
	 * backup keeps that same object, including any changes made to it after the first rollback.
	 */
	@Override
	public void calibrationRollback() throws CalibrationException {
		this.amKernel = this.amKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		this.amKernel.setIdentifiableParent(this);
		this.amKernel.validatingStarted();
	}

	@Override
	public void restart() {
		this.amKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return this.amKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		this.amKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		this.amKernel.setIdentifiableParent(this);
		this.amKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return this.amKernel.getNumCalibrationPasses();
	}

	/**
	 * The per-pass calls forward unchanged and do not set the kernel's parent. A multipass run
	 * therefore relies on calibrationStarted having set it.
	 */
	@Override
	public void startCalibration(int pass) throws CalibrationException {
		this.amKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		this.amKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		this.amKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return this.amKernel.detect(value);
	}

	/**
	 * Passes the current kernel settings back through validateConfigs, which catches a bad value
	 * set directly on the kernel. It then requires a bound input signal.
	 */
	@Override
	public void verify() throws VerifyException {
		// verify plugin config
		try {
			this.validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
		
		// verify input
		if(super.getInputSignal() == null)
			throw new SignalBindingVerifyException(this, "No input signal");
		
	}

	/**
	 * All eleven entries must be present. Each entry is cast to its expected type, so an entry of
	 * the wrong type throws ClassCastException rather than a configuration exception.
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		if(configs == null || configs.size() != CONFIG_NAMES.size())
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");

		Boolean autoAdapt = (Boolean) configs.get(0);
		if (autoAdapt==null)
			throw new PluginConfigurationException(this, "Auto adaption parameter not specified");
		if (!autoAdapt) {			
			Selectable<?> sel = (Selectable<?>) configs.get(1);
			// The selected index is checked only against the number of choices, as an upper bound.
			if (sel==null || sel.getSelectedIndex() >= sel.getChoices().size())
				throw new PluginConfigurationException(this, "Invalid adaption level");
		}
		
		Boolean optimize = (Boolean) configs.get(2);
		if (optimize==null)
			throw new PluginConfigurationException(this, "Optimize model parameter not specified");
		
		Double distMagFactTmp = (Double) configs.get(3);
		// NaN must be rejected before the range checks, because every comparison with NaN is false
		// and it would pass both. Valid factors lie in (0, 1000], so 0.5 passes and 0 fails.
		if(distMagFactTmp == null || Double.isNaN(distMagFactTmp) || Double.isInfinite(distMagFactTmp))
			throw new PluginConfigurationException(this, "Invalid disturbance magnitude factor value\nPlease specify a numeric value for the confidence parameter");

		if (distMagFactTmp<=0.0)
			throw new PluginConfigurationException(this, "Disturbance magnitude factor must be greater than 0");
		if (distMagFactTmp > ADAPTIVE_MEAN.MAX_DIST_MAG_FACT)
			throw new PluginConfigurationException(this, "Disturbance magnitude factor must be at most 1000.0");

		Integer winSize = (Integer) configs.get(4);
		// Window size errors throw WindowSizeException; the accepted range is 1 to 1000 points,
		// and series length below uses the same range.
		if(winSize == null) {
			ArrayList<String> fixes = new ArrayList<String>();				
			fixes.add("Please specify a numeric value for window size");
			fixes.trimToSize();
			throw new WindowSizeException(this, "Invalid window size value\nPlease specify a numeric value for window size");
		}
		else if(winSize.intValue() < ADAPTIVE_MEAN.MIN_WINDOW_SIZE)
			throw new WindowSizeException(this, "Window size must be at least 1");
		else if (winSize.intValue() > ADAPTIVE_MEAN.MAX_WINDOW_SIZE)
			throw new WindowSizeException(this, "Window size must be at most 1000");

		Integer seriesLen = (Integer) configs.get(5);
		if(seriesLen == null)
			throw new PluginConfigurationException(this, "Invalid series length\nPlease specify a numeric value for series length");
		else {
			if(seriesLen.intValue() < ADAPTIVE_MEAN.MIN_SERIES_LEN)
				throw new PluginConfigurationException(this, "Series length must be at least 1");
			else if (seriesLen.intValue() > ADAPTIVE_MEAN.MAX_SERIES_LEN)
				throw new PluginConfigurationException(this, "Series length must be at most 1000");
		}

		Double faProbTmp = (Double) configs.get(6);
		if(faProbTmp == null || Double.isNaN(faProbTmp) || Double.isInfinite(faProbTmp))
			throw new PluginConfigurationException(this, "Invalid false alarm probability value\nPlease specify a numeric value for the false alarm probability parameter");

		// Both probabilities must lie strictly between 0 and 1, so 0.01 passes while 0 and 1 fail.
		if(faProbTmp <= 0)
			throw new PluginConfigurationException(this, "False alarm probability must be greater than 0");
		else if (faProbTmp >= 1)
			throw new PluginConfigurationException(this, "False alarm probability must be smaller than 1");

		Double maProbTmp = (Double) configs.get(7);
		if(maProbTmp == null || Double.isNaN(maProbTmp) || Double.isInfinite(maProbTmp))
			throw new PluginConfigurationException(this, "Invalid missed alarm probability value\nPlease specify a numeric value for the missed alarm probability parameter");

		if(maProbTmp <= 0)
			throw new PluginConfigurationException(this, "Missed alarm probability must be greater than 0");
		else if (maProbTmp >= 1)
			throw new PluginConfigurationException(this, "Missed alarm probability must be smaller than 1");

		// The sigma magnitude only has to be finite and has no range limit. The Boolean entries at
		// indices 8 and 10 get no check here.
		Double sigmaSDMTmp = (Double) configs.get(9);
		if(sigmaSDMTmp == null || Double.isNaN(sigmaSDMTmp) || Double.isInfinite(sigmaSDMTmp))
			throw new PluginConfigurationException(this, "Invalid Sigma Disturbance Magnitude\nPlease specify a numeric value for the Minimum Sigma Disturbance Magnitude parameter");
	}

}
