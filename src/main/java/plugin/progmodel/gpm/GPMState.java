package plugin.progmodel.gpm;

import com.solralia.core.CircularArray;
import com.solralia.core.ReadOnlyMessage;
import com.solralia.core.daccess.DataPoint;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The sliding window of the last (usage, degradation) observations that GPM fits its path to,
 * holding at most capacity points. An observation whose usage or degradation is NaN does not
 * enter the window<br/>
 */
public class GPMState implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The points, oldest first: usage in value 0, degradation in value 1 */
	private final CircularArray window;
	private double lastUsageObs = Double.NaN;

	/**
	 * @param capacity the number of points in a full window; below 1 is taken as 1 (GPM's verify
	 *        reports such a lookback)
	 * @param unused GPM always passes false, and nothing in it tells what true would mean; it is
	 *        accepted and has no effect
	 */
	public GPMState(int capacity, boolean unused) {
		window = new CircularArray(Math.max(1, capacity));
	}

	/**
	 * Empties the window
	 */
	public void reset() {
		window.removeAllElements();
		lastUsageObs = Double.NaN;
	}

	/**
	 * Adds the message's observation as the newest point, dropping the oldest one of a full window
	 * 
	 * @param signalNames the usage signal, then the degradation signal; both must be in the
	 *        message as numbers
	 */
	public void update(ReadOnlyMessage message, ArrayList<String> signalNames) {
		double usage = ((Number) message.getData(signalNames.get(0))).doubleValue();
		double degradation = ((Number) message.getData(signalNames.get(1))).doubleValue();
		if (Double.isNaN(usage) || Double.isNaN(degradation)) {
			return;
		}
		DataPoint pt = new DataPoint(2);
		pt.setVal(usage, 0);
		pt.setVal(degradation, 1);
		window.addElement(pt);
		lastUsageObs = usage;
	}

	/**
	 * @param partial true to get the points held even when the window is not full yet
	 * @return the points of the window, oldest first, usage in value 0 and degradation in value 1;
	 *         null while the window is not full (unless partial) or is empty
	 */
	public DataPoint[] getPathDataPoints(boolean partial) {
		int n = window.getNumElements();
		if ((n == 0) || (!partial && (n < window.getNumSlots()))) {
			return null;
		}
		DataPoint[] pts = new DataPoint[n];
		for (int i = 0; i < n; i++) {
			pts[i] = (DataPoint) window.getElement(i);
		}
		return pts;
	}

	/**
	 * @return the usage of the newest point, NaN when the window is empty
	 */
	public double getLastUsageObs() {
		return lastUsageObs;
	}
}
