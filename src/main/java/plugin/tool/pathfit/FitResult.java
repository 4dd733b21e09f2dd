package plugin.tool.pathfit;

/**
 * The outcome of fitting a degradation path: its coefficients and the chi-square of the fit<br/>
 */
public class FitResult {

	private final double[] pathCoeffs;
	private final double fitMetric;

	public FitResult(double[] pathCoeffs, double fitMetric) {
		this.pathCoeffs = pathCoeffs;
		this.fitMetric = fitMetric;
	}

	/**
	 * @return the coefficients, in the path's GetCoeffNames order; the array itself, which callers
	 *         may change
	 */
	public double[] getPathCoeffecients() {
		return pathCoeffs;
	}

	/**
	 * @return the chi-square of the fit: the sum of the squared residuals
	 */
	public double getFitMetric() {
		return fitMetric;
	}
}
