/*
 * These tests cover the predictive model plug-ins: the FUNC_3 and FUNC_2148 relations and the
 * AR_OPTM model. pt builds a DataPoint at time 0 that holds the given values in order. The checks
 * cover whole-list config validation that leaves configs unchanged on refusal, coefficient fitting
 * on calibrate, the minimum and variation of AR training data, backup and rollback of a
 * calibration, and that verify needs the input signals bound.
 */
package plugin.predmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solralia.core.CalibrationDataException;
import com.solralia.core.PluginConfigurationException;
import com.solralia.core.Signal;
import com.solralia.core.SignalBindingVerifyException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import plugin.predmodel.ar_optm.AR_OPTM;
import plugin.predmodel.func_2148.FUNC_2148;
import plugin.predmodel.func_3.FUNC_3;

class PredictiveModelRulesTest {

	private static DataPoint pt(double... vals) {
		DataPoint pt = new DataPoint(vals.length);
		pt.setTime(0L);
		for (int i = 0; i < vals.length; i++) pt.setVal(vals[i], i);
		return pt;
	}

	private static String refused(FUNC_3 f, Object... configs) {
		// The refusal message is returned so each call can check which rule failed.
		return assertThrows(PluginConfigurationException.class,
			() -> f.setConfigs(new ArrayList<Object>(Arrays.asList(configs)))).getMessage();
	}

	@Test
	void relationConfigsAreCheckedWhole() throws Exception {
		FUNC_3 f = new FUNC_3();
		// Too few entries, a missing train flag, and a non-finite a or b are each refused.
		// Afterwards the configs still hold their defaults: false, 1.0, 1.0.
		assertTrue(refused(f, false, 1.0).endsWith("Please provide value for all '3' parameters"));
		assertTrue(refused(f, null, 1.0, 2.0).endsWith("Please specify Train parameter"));
		assertTrue(refused(f, false, Double.NaN, 2.0).endsWith("Invalid parameter value for a"));
		assertTrue(refused(f, false, 1.0, Double.POSITIVE_INFINITY).endsWith("Invalid parameter value for b"));
		assertEquals(Arrays.asList(false, 1.0, 1.0), f.getConfigs());
	}

	@Test
	void relationWithTrainFitsItsCoefficients() throws Exception {
		FUNC_2148 f = new FUNC_2148();
		// Train is true, so calibrate replaces the four zero coefficients with fitted ones.
		f.setConfigs(new ArrayList<Object>(Arrays.asList(true, 0.0, 0.0, 0.0, 0.0)));
		// A single point is too few to fit four coefficients.
		assertThrows(CalibrationDataException.class, () -> f.calibrate(new DataPoint[] {pt(1, 1)}));
		ArrayList<DataPoint> data = new ArrayList<DataPoint>();
		// y = 2 + 3x - √x + 0.5/√x, so c = -1
		for (double x = 0.5; x < 10; x += 0.5) data.add(pt(x, 2 + 3 * x - Math.sqrt(x) + 0.5 / Math.sqrt(x)));
		f.calibrate(data.toArray(new DataPoint[0]));
		assertTrue(f.isCalibrated());
		double[] expected = {2, 3, -1, 0.5};
		// The fitted coefficients follow the train flag at index 0, so they are read from indexes
		// 1 to 4.
		for (int i = 0; i < 4; i++) assertEquals(expected[i], (Double) f.getConfigs().get(i + 1), 1e-6);
	}

	@Test
	void arOptmNeedsEnoughVaryingData() throws Exception {
		AR_OPTM ar = new AR_OPTM();
		DataPoint[] few = new DataPoint[23];
		Arrays.fill(few, pt(1));
		// 23 points is one short of the 24 needed.
		CalibrationDataException e = assertThrows(CalibrationDataException.class, () -> ar.calibrate(few));
		assertTrue(e.getMessage().endsWith("Training requires at least 24 points"));
		DataPoint[] constant = new DataPoint[30];
		Arrays.fill(constant, pt(5));
		// Thirty constant points are enough in number, so calibrate succeeds, but with no
		// variation the second prediction is NaN.
		ar.calibrate(constant);
		ar.monitoringStarted();
		// The first prediction only feeds a value in; the second is the one checked.
		ar.predict(pt(5));
		assertTrue(Double.isNaN((Double) ar.predict(pt(5)).getVal(0)));
	}

	@Test
	void arOptmRollbackRestoresTheLastCalibration() throws Exception {
		AR_OPTM ar = new AR_OPTM();
		DataPoint[] alternating = new DataPoint[30];
		// Values alternate 12, 8, 12 and so on, so after a 12 the model should predict 8.
		for (int t = 0; t < 30; t++) alternating[t] = pt(t % 2 == 0 ? 12 : 8);
		ar.calibrate(alternating);
		// The good calibration is saved before calibrationStarted and the failing calibrate, and
		// calibrationRollback brings it back.
		ar.calibrationBackup();
		ar.calibrationStarted();
		DataPoint[] few = new DataPoint[23];
		Arrays.fill(few, pt(100));
		assertThrows(CalibrationDataException.class, () -> ar.calibrate(few));
		ar.calibrationRollback();
		assertTrue(ar.isCalibrated());
		ar.monitoringStarted();
		ar.predict(pt(12));
		assertEquals(8.0, (Double) ar.predict(pt(8)).getVal(0), 1e-9);
	}

	@Test
	void relationsTakeEveryNumberTheyAccept() throws Exception {
		FUNC_2148 f = new FUNC_2148();
		assertTrue(f.isCompatibleInputType(Integer.class, "x"));
		DataPoint obs = new DataPoint(2);
		obs.setTime(0L);
		obs.setVal(4, 0);
		// An int and a float are given as inputs, and predict still returns a Double.
		obs.setVal(7.5f, 1);
		assertEquals(7.5, (Double) f.predict(obs).getVal(0), 1e-9);
	}

	@Test
	void verifyNeedsTheInputSignalsBound() throws Exception {
		FUNC_3 f = new FUNC_3();
		f.getInputSignals().add(new Signal("x"));
		// The input signal x is added, but nothing is bound to y, and the message names y.
		assertTrue(assertThrows(SignalBindingVerifyException.class, f::verify).getMessage().endsWith("No input signal bound to y"));
		AR_OPTM ar = new AR_OPTM();
		assertThrows(SignalBindingVerifyException.class, ar::verify);
	}
}
