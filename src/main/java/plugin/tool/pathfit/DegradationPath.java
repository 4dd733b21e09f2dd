package plugin.tool.pathfit;

import com.solralia.core.daccess.DataPoint;

/**
 * A degradation path: a curve of degradation against usage with a few coefficients, fitted to
 * (usage, degradation) points and projected forward to a degradation target<br/>
 */
public interface DegradationPath {

	/** Whether degradation grows or falls towards its target */
	public enum PATH_DIRECTION { INCREASING, DECREASING }

	/**
	 * Fits the path to the points, usage in value 0 and degradation in value 1
	 * 
	 * @return the coefficients and the fit metric, null when the fit fails
	 */
	FitResult FitToDegradationData(DataPoint[] data);

	/**
	 * The usage at which the path with the given coefficients reaches the target degradation
	 * 
	 * @param extrapolationStartUsage the usage projected from (the last one observed)
	 * @param extrapolationDelta the usage step between observations
	 * @param thresholdDirection whether degradation moves up or down towards the target
	 * @param pctDevCoeffs allowed deviation of each coefficient, in percent, or null
	 * @return the projection, null when the path does not reach the target
	 */
	ProjectionResult ProjectTo(double targetDegradation, double extrapolationStartUsage, double extrapolationDelta,
			PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs);

	/**
	 * @return the formula of the path
	 */
	String GetDescription();

	/**
	 * @return the names of the coefficients, in the order of the coefficient arrays
	 */
	String[] GetCoeffNames();

	/**
	 * @param usage the usage, as a one-element array
	 * @return the degradation of the path at that usage, NaN for bad arguments
	 */
	double ComputeDegradation(double[] usage, double[] coeffs);

	/**
	 * Fills the basis functions of one point into columns 1 to the number of coefficients of its
	 * design matrix row; usage[row][0] is the usage of the point. Column 0 is not used
	 */
	void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix, int row);
}
