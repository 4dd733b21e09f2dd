package plugin.tool.pathlibrary;

import com.solralia.core.daccess.DataPoint;

import java.util.logging.Level;
import java.util.logging.Logger;

import plugin.tool.pathfit.DegradationPath;
import plugin.tool.pathfit.FitResult;
import plugin.tool.pathfit.PathFitUtils;
import plugin.tool.pathfit.ProjectionResult;

/**
 * Linear degradation path model.
 */
public class Linear implements DegradationPath
{
	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(Linear.class.getName());

	/**
	 * Names for the coefficients in the model.  This array must match the ordering from {@link #ComputeDegradation(double[], double[])}.
	 */
	static final String[] COEFF_NAMES = new String[] { "a", "b" };

	/**
	 * Scaling divisor applied to usage values, computed by {@link #FitToDegradationData(DataPoint[])}.
	 */
	private double scalingValue = 1;
	
	/**
	 * Offset applied to usage values, computed by {@link #FitToDegradationData(DataPoint[])}.
	 */
	private double usageOffset = 0;

	/**
	 * Flag notifying {@link #ProjectTo(double, double, double, DegradationPath.PATH_DIRECTION, double[], double[])}
	 * whether the degradation trend is expected to be increasing or decreasing.
	 */
	private boolean pathIncreasing = true;
	
	/**
	 * Will fetch a copy of the scaling divisor applied to usage values.
	 * 
	 * @return a copy of the scaling divisor applied to usage values.
	 */
	public double getScalingValue()
	{
		return scalingValue;
	}
	
	/**
	 * Sets the scaling divisor applied to usage values.
	 * 
	 * @param s Scaling divisor applied to usage values.
	 */
	public void setScalingValue(double s)
	{
		scalingValue = s;
	}
	
	/**
	 * Will fetch a copy of the offset that is applied to usage values.
	 * 
	 * @return	a copy of the offset that is applied to usage values.
	 */
	public double getUsageOffset()
	{
		return usageOffset;
	}
	
	/**
	 * Sets the offset that is applied to usage values.
	 * 
	 * @param u	Offset that is applied to usage values.
	 */
	public void setUsageOffset(double u)
	{
		usageOffset = u;
	}
	
	/**
	 * Sets the flag notifying {@link #ProjectTo(double, double, double, DegradationPath.PATH_DIRECTION, double[], double[])}
	 * whether the degradation trend is expected to be increasing or decreasing.
	 * 
	 * @param pathDir	Flag notifying {@link #ProjectTo(double, double, double, DegradationPath.PATH_DIRECTION, double[], double[])}
	 * whether the degradation trend is expected to be increasing or decreasing.
	 */
	public void setPathIncreasing(boolean pathDir)
	{
		pathIncreasing = pathDir;
	}

	/**
	 * Will fetch a copy of the flag notifying {@link #ProjectTo(double, double, double, DegradationPath.PATH_DIRECTION, double[], double[])}
	 * whether the degradation trend is expected to be increasing or decreasing.
	 * 
	 * @return	Flag notifying {@link #ProjectTo(double, double, double, DegradationPath.PATH_DIRECTION, double[], double[])}
	 * whether the degradation trend is expected to be increasing or decreasing.
	 */
	public boolean getPathIncreasing()
	{
		return pathIncreasing;
	}

	@Override
	public FitResult FitToDegradationData(DataPoint[] data)
	{
		try {
			/*
			 * Take the offset from the first data point and the scale from the
			 * last non-zero data point relative to that offset.
			 */
			if ((data != null) && (data.length > 0)) {
				// Usage is read from value index 0. Example: usages 10, 20, 50 give offset 10 and
				// scale 40, so fitting runs on t = (u-10)/40, from 0 to 1. If every usage is 0 the
				// scale keeps its previous value.
				usageOffset = ((Number)data[0].getVal(0)).doubleValue();
				for (int i = data.length-1; i >= 0; i--) {
					if (Math.abs(((Number)data[i].getVal(0)).doubleValue()) != 0.0) {
						scalingValue = ((Number)data[i].getVal(0)).doubleValue() - usageOffset;
						break;
					}
				}
			}
			return PathFitUtils.FitToDegradationData2(data, COEFF_NAMES.length, this);
		}
		catch (Exception ignore) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Unable to fit line to deg path");
			}
		}

		return null;
	}

	@Override
	public ProjectionResult ProjectTo(double targetDegradation, double extrapolationStartUsage, double extrapolationDelta, DegradationPath.PATH_DIRECTION thresholdDirection, double[] coeffs, double[] pctDevCoeffs)
	{
		if (Double.isNaN(extrapolationStartUsage) || Double.isNaN(targetDegradation) || Double.isNaN(extrapolationDelta) || (thresholdDirection == null)
				|| (coeffs == null) || (coeffs.length != COEFF_NAMES.length)) {
			return null;
		}

		ProjectionResult rslt = null;

		// a target lying behind the intercept in the path direction is
		// treated as reached at the offset usage
		double tmp = targetDegradation-coeffs[0];
		// Example, increasing path with a = 5 and target 3: the target lies behind the intercept,
		// so the usage of t = 0, usageOffset, is returned.
		if(pathIncreasing && tmp < 0 || !pathIncreasing && tmp > 0) 
		{
			rslt = new ProjectionResult();
			rslt.setTargetUsage(usageOffset);
			rslt.setTargetDegradation(targetDegradation);
			return rslt;
		}

		// A flat line never reaches the target.
		if (coeffs[1] == 0.0) {
			return null;
		}
		
		tmp /= coeffs[1];
		rslt = new ProjectionResult();
		
		// A negative t means the slope runs away from the target.
		if (tmp < 0) {
			return null;
		}
		
		// Undoes the normalization: a = 2, b = 4, target 10 give t = 2; with scale 40 and offset
		// 10 the usage is 90.
		rslt.setTargetUsage((tmp*scalingValue) + usageOffset);
		rslt.setTargetDegradation(targetDegradation);
		
		return rslt;
	}

	@Override
	public String GetDescription()
	{
		return "a + bt";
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
			// Coefficients apply to normalized usage, so this must use the same offset and scale
			// as the fit.
			deg = coeffs[0] + ((coeffs[1]*(usage[0]-usageOffset))/scalingValue);
		}
		return deg;
	}

	@Override
	public void UpdateDesignMatrixRow(double[][] usage, double[][] designMatrix, int row)
	{
		if ((designMatrix != null) && (designMatrix.length > row)) {
			// Column 1 holds the intercept term and column 2 the normalized usage, in COEFF_NAMES
			// order; column 0 is not written here.
			designMatrix[row][1] = 1;
			designMatrix[row][2] = (usage[row][0]-usageOffset)/scalingValue;
		}
	}

}
