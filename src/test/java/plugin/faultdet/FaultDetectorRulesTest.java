/*
 * These tests cover the fault detector plug-ins, using one-signal DataPoints at time 0 built by
 * pt. A detector is configured with setConfigs. Before calibrate, calibrationStarted is called;
 * before detect, monitoringStarted is called. The checks cover refusal of bad configs without
 * change, minimum calibration sizes, NaN handling in the range detector, the Edgeworth factors
 * fitted by the adaptive kernels, the series filter of the threshold detector, and rollback after
 * a failed phase calibration.
 */
package plugin.faultdet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.FaultDetector;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.WindowSizeException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.project.model.Phase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import plugin.faultdet.adaptive_mean.ADAPTIVE_MEAN_FAULTDET;
import plugin.faultdet.adaptive_var.ADAPTIVE_VAR_FAULTDET;
import plugin.faultdet.range.RANGE_FAULTDET;
import plugin.faultdet.threshold.THRESHOLD_FAULTDET;
import plugin.tool.validation_kernel.ADAPTIVE_MEAN;
import plugin.tool.validation_kernel.ADAPTIVE_VAR;

class FaultDetectorRulesTest {

	private static DataPoint pt(double v) {
		DataPoint pt = new DataPoint(1);
		pt.setTime(0L);
		pt.setVal(v, 0);
		return pt;
	}

	private static String detect(FaultDetector fd, double... vals) throws Exception {
		String state = null;
		// Only the state after the last value is returned; the earlier values are fed for their
		// effect on the detector.
		for (double v : vals) state = fd.detect(pt(v)).getName();
		return state;
	}

	private static ArrayList<Object> configs(Object... vals) {
		return new ArrayList<Object>(Arrays.asList(vals));
	}

	/** Fixed threshold 5, no smoothing, decisions over series of 10 */
	private static THRESHOLD_FAULTDET fixedThreshold() throws Exception {
		THRESHOLD_FAULTDET fd = new THRESHOLD_FAULTDET();
		fd.setConfigs(configs(5.0, 3.0, false, 1, 10, false, 0.0, 0.01, 0.01, false));
		// monitoringStarted is called here, so callers get a detector that is ready for detect.
		fd.monitoringStarted();
		return fd;
	}

	@Test
	void configurationsOutOfBoundsAreRefusedWhole() throws Exception {
		THRESHOLD_FAULTDET threshold = new THRESHOLD_FAULTDET();
		// The configs are read before the two refused calls and compared after them, so a refused
		// list is shown to leave the old configs in place.
		List<Object> before = threshold.getConfigs();
		assertThrows(WindowSizeException.class,
			() -> threshold.setConfigs(configs(5.0, 3.0, false, 0, 10, false, 0.0, 0.01, 0.01, false)));
		assertTrue(assertThrows(PluginConfigurationException.class,
			() -> threshold.setConfigs(configs(5.0, 3.0, false, 1, 10, false, 0.0, 1.0, 0.01, false)))
			.getMessage().endsWith("False alarm probability must be smaller than 1"));
		assertEquals(before, threshold.getConfigs());
		RANGE_FAULTDET range = new RANGE_FAULTDET();
		assertTrue(assertThrows(PluginConfigurationException.class, () -> range.setConfigs(configs(2.0, 1.0, false, 3, 0)))
			.getMessage().endsWith("Minimum range must be smaller than maximum range"));
		// Min and max are now in order, yet this list, with window 3 and fifth entry 4, is still
		// refused.
		assertThrows(PluginConfigurationException.class, () -> range.setConfigs(configs(1.0, 2.0, false, 3, 4)));
		ADAPTIVE_VAR_FAULTDET var = new ADAPTIVE_VAR_FAULTDET();
		ArrayList<Object> varConfigs = var.getConfigs();
		varConfigs.set(3, 0.0);
		// Only the fourth entry is changed from the defaults, and the whole list is refused.
		assertThrows(PluginConfigurationException.class, () -> var.setConfigs(varConfigs));
	}

	@Test
	void calibrationNeedsEnoughPoints() throws Exception {
		THRESHOLD_FAULTDET threshold = new THRESHOLD_FAULTDET();
		threshold.calibrationStarted();
		// The threshold detector needs at least 2 points and the range detector at least 1. A NaN
		// point does not count, so a single NaN is too few.
		assertTrue(assertThrows(CalibrationDataException.class, () -> threshold.calibrate(new DataPoint[] {pt(1)}))
			.getMessage().endsWith("Training requires at least 2 points"));
		RANGE_FAULTDET range = new RANGE_FAULTDET();
		range.setConfigs(configs(null, null, true, 3, 0));
		range.calibrationStarted();
		assertTrue(assertThrows(CalibrationDataException.class, () -> range.calibrate(new DataPoint[] {pt(Double.NaN)}))
			.getMessage().endsWith("Training requires at least 1 point"));
	}

	@Test
	void rangeForcesNormalOnlyAfterAWindowOfConsecutiveNaNs() throws Exception {
		RANGE_FAULTDET range = new RANGE_FAULTDET();
		range.setConfigs(configs(0.0, 10.0, false, 2, 0));
		range.monitoringStarted();
		// Values above the max of 10 give HIGH. After NaN, 5, NaN the state is still HIGH, because
		// the 5 broke the run of NaNs.
		assertEquals("HIGH", detect(range, 20, 20));
		assertEquals("HIGH", detect(range, Double.NaN, 5, Double.NaN));
		// This NaN makes two in a row, which fills the window of 2, and only then is the state
		// forced to NORMAL.
		assertEquals("NORMAL", detect(range, Double.NaN));
	}

	/** Values spread evenly over 0 to 1: far from a bell curve */
	private static DataPoint[] uniform() {
		// A fixed seed makes the sample, and so the fitted moments, the same on every run.
		Random random = new Random(1);
		DataPoint[] pts = new DataPoint[20000];
		for (int i = 0; i < pts.length; i++) pts[i] = pt(random.nextDouble());
		return pts;
	}

	/** The kurtosis coefficient (κ4/24) of the moments */
	private static double kurtosisFactor(double[] moments) {
		// moments[1] is taken as the variance and moments[3] as the fourth central moment, so the
		// result is the excess kurtosis divided by 24.
		return (moments[3] / (moments[1] * moments[1]) - 3) / 24;
	}

	@Test
	void adaptiveKernelsDetectWithTheEdgeworthModelTheyFitted() throws Exception {
		ADAPTIVE_MEAN_FAULTDET mean = new ADAPTIVE_MEAN_FAULTDET();
		ArrayList<Object> c = mean.getConfigs();
		c.set(4, 1);
		mean.setConfigs(c);
		mean.calibrationStarted();
		mean.calibrate(uniform());
		ADAPTIVE_MEAN am = mean.getAmKernel();
		assertEquals(4, am.getNumTerms());
		// Factor 1 must equal the kurtosis term computed from the kernel's own residual moments.
		assertEquals(kurtosisFactor(am.getResMoments()), am.getResFactors()[1], 1e-12);
		// With the third entry off, the fit gives the longer series, whose factor 7 is k4²/1152.
		// Note that 1152 = 2·24².
		c.set(2, false);
		mean.setConfigs(c);
		mean.calibrationStarted();
		mean.calibrate(uniform());
		am = mean.getAmKernel();
		double k4 = 24 * kurtosisFactor(am.getResMoments());
		assertEquals(k4 * k4 / 1152, am.getResFactors()[7], 1e-12);
		ADAPTIVE_VAR var = new ADAPTIVE_VAR();
		var.getEWMA().setNumPts(1);
		var.trainingStarted();
		var.calibrate(uniform());
		assertEquals(kurtosisFactor(var.getResMoments()), var.getResFactors()[1], 1e-12);
	}

	@Test
	void aSingleExcursionIsFilteredAwayButARunIsReported() throws Exception {
		THRESHOLD_FAULTDET fd = fixedThreshold();
		// Twelve points of 1 come first. A single 100, and the 1 after it, both leave the state
		// NORMAL, while three 100s in a row turn it HIGH.
		assertEquals("NORMAL", detect(fd, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1));
		assertEquals("NORMAL", detect(fd, 100));
		assertEquals("NORMAL", detect(fd, 1));
		assertEquals("HIGH", detect(fd, 100, 100, 100));
	}

	@Test
	void aFailedCalibrationIsRolledBackToTheLastGoodOne() throws Exception {
		THRESHOLD_FAULTDET fd = new THRESHOLD_FAULTDET();
		Signal v = new Signal("v");
		fd.setInputSignal(v);
		Phase phase = new Phase("Phase 1", Arrays.asList(v));
		phase.addFaultDetector(fd);
		// Four points around 10 are enough for a first calibration through the phase.
		phase.calibrate(Arrays.asList(pt(9), pt(11), pt(10), pt(10)));
		assertTrue(fd.isCalibrated());
		ArrayList<Object> trained = fd.getConfigs();
		// One point is below the minimum of 2, so this calibration fails. The detector stays
		// calibrated with exactly the configs it trained before.
		assertThrows(CalibrationDataException.class, () -> phase.calibrate(Arrays.asList(pt(10))));
		assertTrue(fd.isCalibrated());
		assertEquals(trained, fd.getConfigs());
	}
}
