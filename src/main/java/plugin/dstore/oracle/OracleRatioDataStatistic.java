/*
 * Extends the ordinal count, min, max and mode with three doubles; the setters only store values
 * and nothing is computed here, so a value never set prints as 0.0.
 */
package plugin.dstore.oracle;

/**
 * Statistics of a numeric signal: also mean, standard deviation and median<br/>
 */
public class OracleRatioDataStatistic extends OracleOrdinalDataStatistic {

	private double meanVal;
	private double stdDevVal;
	private double medianVal;

	public void setMeanVal(double meanValIn) {
		meanVal = meanValIn;
	}

	public void setStdDevVal(double stdDevValIn) {
		stdDevVal = stdDevValIn;
	}

	public void setMedianVal(double medianValIn) {
		medianVal = medianValIn;
	}

	@Override
	public String toString() {
		return super.toString() + " mean=" + meanVal + " sd=" + stdDevVal + " median=" + medianVal;
	}
}
