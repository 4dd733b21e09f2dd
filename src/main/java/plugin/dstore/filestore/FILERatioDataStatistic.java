/*
 * Wraps a DataStatistic that was already computed and turns it into one summary line; the standard
 * deviation is derived here from the stored variance.
 */
package plugin.dstore.filestore;

import com.solralia.core.DataStatistic;
import com.solralia.core.daccess.DataStatisticBase;

/**
 * Statistics of a numeric signal worked out in memory<br/>
 */
public class FILERatioDataStatistic implements DataStatisticBase {

	private final DataStatistic stat;

	public FILERatioDataStatistic(DataStatistic statIn) {
		stat = statIn;
	}

	@Override
	public String toString() {
		// E.g. a variance of 4.0 prints as sd=2.0.
		return "n=" + stat.getNumVals() + " min=" + stat.getMinVal() + " max=" + stat.getMaxVal()
			+ " mean=" + stat.getMean() + " sd=" + Math.sqrt(stat.getVar()) + " median=" + stat.getMedian();
	}
}
