package plugin.predmodel;

import com.solralia.core.BoundParamPredictiveModel;
import com.solralia.core.CalibrationDataException;
import com.solralia.core.CalibrationException;
import com.solralia.core.MultipassCalibration;
import com.solralia.core.PHMException;
import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

/**
 * Base of the fixed-form relations: the last input parameter is the predicted signal, the others
 * are the relation's variables. Its configs are the calibrate flag, then the coefficients, in
 * which every relation is linear. With the flag set, calibration fits the coefficients to the
 * calibration data by least squares.
 */
public abstract class Relation extends BoundParamPredictiveModel implements MultipassCalibration {

	private static final long serialVersionUID = 1L;

	private final ArrayList<String> inputParamNames = new ArrayList<String>();
	private final ArrayList<String> configNames = new ArrayList<String>();
	private final ArrayList<Class<?>> configTypes = new ArrayList<Class<?>>();
	private int relationType;
	private String desc;
	private String filename;
	private boolean doCalibrate;
	private boolean calibrated;
	private transient ArrayList<DataPoint> calibrationPts;

	public Relation() {
	}

	public void setRelationType(int relationTypeIn) {
		relationType = relationTypeIn;
	}

	public void setDesc(String descIn) {
		desc = descIn;
	}

	/**
	 * @param filenameIn the source of the relation's formula
	 */
	public void setFilename(String filenameIn) {
		filename = filenameIn;
	}

	@Override
	public String getDescription() {
		return desc + " (relation " + relationType + ", " + filename + ")";
	}

	@Override
	public ArrayList<String> getInputParamNames() {
		return inputParamNames;
	}

	/**
	 * @return the coefficients' names
	 */
	public ArrayList<String> getConfigNames() {
		return configNames;
	}

	@Override
	public ArrayList<Class<?>> getConfigTypes() {
		return configTypes;
	}

	public boolean isDoCalibrate() {
		return doCalibrate;
	}

	public void setDoCalibrate(boolean doCalibrateIn) {
		doCalibrate = doCalibrateIn;
	}

	public void setCalibrated(boolean calibratedIn) {
		calibrated = calibratedIn;
	}

	@Override
	public void calibrationStarted() {
		invalidateCalibration();
	}

	@Override
	public void calibrationBackup() {
	}

	@Override
	public void calibrationRollback() {
	}

	@Override
	public void monitoringStarted() throws PHMException {
	}

	@Override
	public void setPreferredCalibrationMethod(CalibrationMethod method) {
	}

	@Override
	public CalibrationMethod getPreferredCalibrationMethod() {
		return CalibrationMethod.MULTIPASS;
	}

	/**
	 * One pass when the coefficients are fitted, else none
	 */
	@Override
	public int getNumCalibrationPasses() {
		return doCalibrate ? 1 : 0;
	}

	@Override
	public void startCalibration(int pass) {
		calibrationPts = new ArrayList<DataPoint>();
	}

	@Override
	public void calibrate(int pass, DataPoint value) {
		calibrationPts.add(value);
	}

	@Override
	public void stopCalibration(int pass) throws CalibrationException {
		fit(calibrationPts);
		calibrationPts = null;
	}

	@Override
	public void calibrate(DataPoint[] values) throws CalibrationException {
		startCalibration(0);
		for (DataPoint value : values) calibrate(0, value);
		stopCalibration(0);
	}

	/**
	 * Configured coefficients count as calibrated; fitted ones once a fit succeeded
	 */
	@Override
	public boolean isCalibrated() {
		return !doCalibrate || calibrated;
	}

	@Override
	public void invalidateCalibration() {
		calibrated = false;
	}

	/**
	 * Least squares fit of the coefficients: column j of the design matrix is the relation's value
	 * with coefficient j at 1 and the others at 0. Points with a NaN or infinite value are left out.
	 */
	private void fit(ArrayList<DataPoint> pts) throws CalibrationException {
		ArrayList<Object> configs = getConfigs();
		int n = configs.size() - 1;
		int target = getInputParamNames().size() - 1;
		double[][] normal = new double[n][n + 1];
		try {
			double[][] basis = new double[pts.size()][n];
			for (int j = 0; j < n; j++) {
				setConfigs(coefficients(configs, j, null));
				for (int i = 0; i < pts.size(); i++) basis[i][j] = ((Number) predict(pts.get(i)).getVal(0)).doubleValue();
			}
			int used = 0;
			for (int i = 0; i < pts.size(); i++) {
				double y = ((Number) pts.get(i).getVal(target)).doubleValue();
				boolean finite = Double.isFinite(y);
				for (double b : basis[i]) finite &= Double.isFinite(b);
				if (!finite) continue;
				used++;
				for (int r = 0; r < n; r++) {
					for (int c = 0; c < n; c++) normal[r][c] += basis[i][r] * basis[i][c];
					normal[r][n] += basis[i][r] * y;
				}
			}
			if (used < n) throw new CalibrationDataException(this, "Calibration requires at least " + n + " points");
			setConfigs(coefficients(configs, -1, solve(normal)));
		} catch (CalibrationException e) {
			restore(configs);
			throw e;
		} catch (PHMException e) {
			restore(configs);
			throw new CalibrationException("Unable to fit " + getName(), e);
		}
		calibrated = true;
	}

	/**
	 * @return the flag, then the given coefficients, or the unit vector j when there are none
	 */
	private static ArrayList<Object> coefficients(ArrayList<Object> configs, int j, double[] coefs) {
		ArrayList<Object> out = new ArrayList<Object>();
		out.add(configs.get(0));
		for (int k = 1; k < configs.size(); k++) out.add((coefs != null) ? coefs[k - 1] : (k - 1 == j) ? 1.0 : 0.0);
		return out;
	}

	private void restore(ArrayList<Object> configs) {
		try {
			setConfigs(configs);
		} catch (PHMException e) {
			// the configs were accepted before
		}
	}

	/**
	 * Gaussian elimination with partial pivoting of the augmented matrix
	 */
	private double[] solve(double[][] m) throws CalibrationDataException {
		int n = m.length;
		for (int p = 0; p < n; p++) {
			int max = p;
			for (int r = p + 1; r < n; r++) if (Math.abs(m[r][p]) > Math.abs(m[max][p])) max = r;
			double[] t = m[p];
			m[p] = m[max];
			m[max] = t;
			if (Math.abs(m[p][p]) < 1e-12) throw new CalibrationDataException(this, "The calibration data do not determine the coefficients");
			for (int r = p + 1; r < n; r++) {
				double f = m[r][p] / m[p][p];
				for (int c = p; c <= n; c++) m[r][c] -= f * m[p][c];
			}
		}
		double[] x = new double[n];
		for (int r = n - 1; r >= 0; r--) {
			double s = m[r][n];
			for (int c = r + 1; c < n; c++) s -= m[r][c] * x[c];
			x[r] = s / m[r][r];
		}
		return x;
	}
}
