package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * Degradation path model y = a + b*x^k with x the usage and a whole power k. Unlike {@link Linear},
 * the usage is not normalised: an offset would change the model (a + b*(x-x0)^k is another
 * curve), and the coefficients stay in the units of the data, so they compare between fits.
 */
abstract class SimplePowerPath implements DegradationPath
{
	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(SimplePowerPath.class.getName());

	/**
	 * Names for the coefficients in the model.  This array must match the ordering from {@link #ComputeDegradation(double[], double[])}.
	 */
	static final String[] COEFF_NAMES = new String[] { "a", "b" };

	/** The power k of the usage */
	private final int power;

	SimplePowerPath(int powerIn)
	{
		power = powerIn;
	}

	@Override
	public FitResult FitToDegradationData(DataPoint[] data)
	{
		try {
			return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
		}
		catch (Exception ignore) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Unable to fit " + GetDescription() + " to deg path");
			}
		}

		return null;
	}

	/**
	 * Projects from extrapolationStartUsage onwards: the result is that usage itself when the path
	 * there has already reached the target in thresholdDirection (at or above it when INCREASING,
	 * at or below it when DECREASING), else the first usage beyond it where a + b*x^k equals the
	 * target. Null when the path never gets there. extrapolationDelta and pctDevCoeffs are not used.
	 */
	@Override
	public ProjectionResult ProjectTo(double targetDegradation, double extrapolationStartUsage, double extrapolationDelta, DegradationPath.PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs)
	{
		if (Double.isNaN(extrapolationStartUsage) || Double.isNaN(targetDegradation) || Double.isNaN(extrapolationDelta) || (thresholdDirection == null)
				|| (coeffs == null) || (coeffs.length != COEFF_NAMES.length)) {
			return null;
		}

		double start = extrapolationStartUsage;
		double startDeg = ComputeDegradation(new double[] { start }, coeffs);
		double targetUsage;
		if ((thresholdDirection == DegradationPath.PATH_DIRECTION.INCREASING) ? (startDeg >= targetDegradation) : (startDeg <= targetDegradation)) {
			targetUsage = start;
		} else {
			// a + b*x^k = target at x = r, and for an even k at x = -r too; the first one beyond
			// the start is taken
			if (coeffs[1] == 0.0) {
				return null;
			}
			double q = (targetDegradation - coeffs[0]) / coeffs[1];
			if (!(q >= 0.0) && (power % 2 == 0)) {
				return null;
			}
			double r = Math.signum(q) * Math.pow(Math.abs(q), 1.0 / power);
			if ((power % 2 == 0) && (-r > start)) {
				targetUsage = -r;
			} else if (r > start) {
				targetUsage = r;
			} else {
				return null;
			}
		}

		ProjectionResult rslt = new ProjectionResult();
		rslt.setTargetUsage(targetUsage);
		rslt.setTargetDegradation(targetDegradation);
		return rslt;
	}

	@Override
	public String GetDescription()
	{
		return "a + bx^" + power;
	}

	@Override
	public String[] GetCoeffNames()
	{
		return COEFF_NAMES;
	}

	@Override
	public double ComputeDegradation(double[] usage, double[] coeffs)
	{
		double deg = Double.NaN;
		if ((usage != null) && (usage.length == 1) && (coeffs != null) && (coeffs.length == COEFF_NAMES.length)) {
			deg = coeffs[0] + (coeffs[1] * Math.pow(usage[0], power));
		}
		return deg;
	}

	@Override
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix, int row)
	{
		if ((designMatrix != null) && (designMatrix.length > row)) {
			// Column 1 holds the intercept term and column 2 the usage to the power, in COEFF_NAMES order
			designMatrix[row][1] = 1;
			designMatrix[row][2] = Math.pow(usage[row][0], power);
		}
	}

}
