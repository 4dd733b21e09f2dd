package plugin.dstore.oracle;

/**
 * Statistics of a signal whose values are ordered: count, minimum, maximum and mode<br/>
 */
public class OracleOrdinalDataStatistic extends OracleDataStatisticsBase {

	private Object minVal;
	private Object maxVal;
	private Object modeVal;

	public void setMinVal(Object minValIn) {
		minVal = minValIn;
	}

	public void setMaxVal(Object maxValIn) {
		maxVal = maxValIn;
	}

	public void setModeVal(Object modeValIn) {
		modeVal = modeValIn;
	}

	@Override
	public String toString() {
		return super.toString() + " min=" + minVal + " max=" + maxVal + " mode=" + modeVal;
	}
}
