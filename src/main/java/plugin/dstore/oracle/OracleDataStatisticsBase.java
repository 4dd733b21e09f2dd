package plugin.dstore.oracle;

import com.solralia.core.daccess.DataStatisticBase;

/**
 * Statistics of a signal whose values can only be counted<br/>
 */
public class OracleDataStatisticsBase implements DataStatisticBase {

	private int numVals;

	public void setNumVals(int numValsIn) {
		numVals = numValsIn;
	}

	@Override
	public String toString() {
		return "n=" + numVals;
	}
}
