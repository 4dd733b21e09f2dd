/*
 * Adapts the RANGE kernel to the fault detector plugin interface by forwarding configuration,
 * calibration and detection calls to one kernel instance. Every config list goes through
 * validateConfigs before setConfigs touches the kernel, and verify runs the same checks on
 * getConfigs output, then checks that an input signal is bound. calibrationBackup deep-copies the
 * kernel so that calibrationRollback can put that copy back as the live kernel.
 */
package plugin.faultdet.range;

import com.solralia.core.CalibrationException;
import com.solralia.core.CircularArray;
import com.solralia.core.FaultDetException;
import com.solralia.core.FaultDetector;
import com.solralia.core.MState;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.UserToolkit;
import com.solralia.core.VerifyException;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

import plugin.tool.validation_kernel.RANGE;

/**
 * Fault detection implementation that provides a range test: a fault is reported when the values
 * of a window leave the range, given or trained on the calibration data.
 */
public class RANGE_FAULTDET extends FaultDetector implements MultipassCalibration {

	private static final String DESCRIPTION = "A fault is reported if the values go out of the specified range.  The range can be taken from the calibration data.";

	/**
	 * Parallel lists: entry i of every configs list belongs to name i and has type i.
	 */
	private static final ArrayList<String> CONFIG_NAMES = new ArrayList<String>();
	private static final ArrayList<Class<?>> CONFIG_TYPES = new ArrayList<Class<?>>();
	static {
		// The order here fixes the indexes that setConfigs, getConfigs and validateConfigs use: 0
		// minimum, 1 maximum, 2 train flag, 3 window size, 4 non-normal count.
		CONFIG_NAMES.add("Minimum Range");
		CONFIG_NAMES.add("Maximum Range");
		CONFIG_NAMES.add("Train");
		CONFIG_NAMES.add("Window Size");
		CONFIG_NAMES.add("Non-Normal Count");

		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Double.class);
		CONFIG_TYPES.add(Boolean.class);
		CONFIG_TYPES.add(Integer.class);
		CONFIG_TYPES.add(Integer.class);
	}

	/**
	 * Holds all detection and calibration state; calibrationRollback replaces this reference with
	 * the backup copy.
	 */
	private RANGE rangeKernel = new RANGE();

	/** The deep copy made by calibrationBackup */
	private transient RANGE rangeKernelBk;

	public RANGE_FAULTDET() {
		super.setName(rangeKernel.getShortName());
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
	 * A rejected list leaves the kernel untouched. Switching to a trained range, or a new window
	 * size, drops the calibration.
	 */
	@Override
	public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// The casts below rely on the type, null and range checks made there.
		validateConfigs(configs);

		Boolean train = (Boolean) configs.get(2);
		// Only a switch from fixed to trained drops the calibration: train true on a kernel
		// already training keeps it, while false then true invalidates it.
		if (train && !rangeKernel.isTrainingRangeUsed()) rangeKernel.invalidateCalibration();
		rangeKernel.setTrainingRangeUsed(train);
		// A trained range keeps its bounds: calibration sets them
		if (!train) {
			// In trained mode the given bounds are neither validated nor stored, so they may be
			// null there.
			rangeKernel.setMinRange((Double) configs.get(0));
			rangeKernel.setMaxRange((Double) configs.get(1));
		}

		Integer winSize = (Integer) configs.get(3);
		// The window is rebuilt only when the size differs, so resending the same size keeps the
		// window contents and the calibration.
		if (rangeKernel.getWindowSize() != winSize.intValue()) {
			rangeKernel.setInWindow(new CircularArray(winSize));
			rangeKernel.invalidateCalibration();
		}
		// A new non-normal count takes effect without invalidating the calibration.
		rangeKernel.setNonNormalCount((Integer) configs.get(4));
	}

	@Override
	public ArrayList<Object> getConfigs() {
		// Built in CONFIG_NAMES order so the list can go back through validateConfigs, as verify
		// does.
		ArrayList<Object> v = new ArrayList<Object>();
		v.add(rangeKernel.getMinRange());
		v.add(rangeKernel.getMaxRange());
		v.add(rangeKernel.isTrainingRangeUsed());
		v.add(rangeKernel.getWindowSize());
		v.add(rangeKernel.getNonNormalCount());
		return v;
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod tMethodIn) {
		rangeKernel.setPreferredCalibrationMethod(tMethodIn);
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return rangeKernel.getPreferredCalibrationMethod();
	}

	@Override
	public ArrayList<String> getStateNames() {
		return rangeKernel.getStateNames();
	}

	@Override
	public int getWindowSize() {
		return rangeKernel.getWindowSize();
	}

	@Override
	public boolean isCompatibleInputType(Class<?> type) {
		return rangeKernel.isCompatibleInputType(type);
	}

	@Override
	public void calibrationStarted() throws CalibrationException {
		// The parent is set before training starts; the multipass calibration methods below rely
		// on this call having been made.
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.trainingStarted();
	}

	@Override
	public void calibrationBackup() throws CalibrationException {
		try {
			// A deep copy, so changes the kernel makes during calibration do not reach the backup.
			rangeKernelBk = (RANGE) UserToolkit.deepCopy(rangeKernel);
		} catch (Exception e) {
			throw new CalibrationException("unable to create backup", e);
		}
	}

	@Override
	public void calibrationRollback() throws CalibrationException {
		// Needs a calibrationBackup first; the copy itself becomes the live kernel, so a second
		// rollback without a new backup puts back that same object.
		rangeKernel = rangeKernelBk;
	}

	@Override
	public void monitoringStarted() throws PHMException {
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.validatingStarted();
	}

	@Override
	public void restart() {
		rangeKernel.restart();
	}

	@Override
	public boolean isCalibrated() {
		return rangeKernel.isCalibrated();
	}

	@Override
	public void invalidateCalibration() {
		rangeKernel.invalidateCalibration();
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		// The single-call calibration sets the parent itself, since it may run without
		// calibrationStarted.
		rangeKernel.setIdentifiableParent(this);
		rangeKernel.calibrate(values);
	}

	@Override
	public int getNumCalibrationPasses() {
		return rangeKernel.getNumCalibrationPasses();
	}

	@Override
	public void startCalibration(int pass) throws CalibrationException {
		rangeKernel.startCalibration(pass);
	}

	@Override
	public void calibrate(int pass, DataPoint value) throws CalibrationException {
		rangeKernel.calibrate(pass, value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		rangeKernel.stopCalibration(pass);
	}

	@Override
	public MState detect(DataPoint value) throws FaultDetException {
		return rangeKernel.detect(value);
	}

	@Override
	public void verify() throws VerifyException {
		try {
			// In trained mode the stored bounds are skipped here, just as in setConfigs.
			validateConfigs(getConfigs());
		} catch (PluginConfigurationException fe) {
			throw new VerifyException(this, fe);
		}
		if (getInputSignal() == null) {
			throw new SignalBindingVerifyException(this, "No input signal specified");
		}
	}

	/**
	 * The range bounds must be numbers within the kernel's limits, the minimum below the maximum
	 * unless the range is trained; the window size and non-normal count within their limits.
	 */
	private void validateConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
		// Exactly five entries are required, one per name in CONFIG_NAMES.
		if (configs == null || configs.size() != CONFIG_NAMES.size()) {
			throw new PluginConfigurationException(this, "Please provide value for all '" + CONFIG_NAMES.size() + "' parameters");
		}
		Boolean train = (Boolean) configs.get(2);
		if (train == null) {
			throw new PluginConfigurationException(this, "Please specify Train parameter");
		}
		Double minRange = (Double) configs.get(0);
		Double maxRange = (Double) configs.get(1);
		if (!train) {
			// The negated form also rejects NaN, since every comparison with NaN is false.
			if (minRange == null || !(minRange >= RANGE.MIN_RANGE && minRange <= RANGE.MAX_RANGE)) {
				throw new PluginConfigurationException(this, "Minimum range must lie in [" + RANGE.MIN_RANGE + ", " + RANGE.MAX_RANGE + "]");
			}
			if (maxRange == null || !(maxRange >= RANGE.MIN_RANGE && maxRange <= RANGE.MAX_RANGE)) {
				throw new PluginConfigurationException(this, "Maximum range must lie in [" + RANGE.MIN_RANGE + ", " + RANGE.MAX_RANGE + "]");
			}
			// Equal bounds are rejected too: a minimum of 2.0 with a maximum of 2.0 fails.
			if (minRange >= maxRange) {
				throw new PluginConfigurationException(this, "Minimum range must be smaller than maximum range");
			}
		}
		Integer winSize = (Integer) configs.get(3);
		// The window size is checked first because the non-normal count limit below depends on it.
		if (winSize == null || winSize < RANGE.MIN_WINDOW_SIZE || winSize > RANGE.MAX_WINDOW_SIZE) {
			throw new WindowSizeException(this, "Window size must lie in [" + RANGE.MIN_WINDOW_SIZE + ", " + RANGE.MAX_WINDOW_SIZE + "]");
		}
		Integer nonNormals = (Integer) configs.get(4);
		// With a window of 5, counts 0 to 5 pass and 6 is rejected.
		if (nonNormals == null || nonNormals < 0 || nonNormals > winSize) {
			throw new PluginConfigurationException(this, "Non-normal count must lie in [0, window size]");
		}
	}
}
