package plugin.tool;

import java.io.Serializable;

/**
 * Exponentially weighted moving average over a window of N points, with weight
 * alpha = 2/(N+1) for the newest value. For the first N values the output is the plain mean of
 * the values so far, so the N-th output is the mean of the first N values and the average counts
 * as initialised from then on; after that each value v gives s = s + alpha*(v - s). N = 1 means
 * no smoothing: the output is the input. NaN input is ignored and leaves the output as it was.
 * Before the first value the output is NaN<br/>
 */
public class ExpWeightedMovingAvg implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Window of a filter made with the no-arg constructor */
	public static final int DEFAULT_NUM_PTS = 10;

	private int numPts;
	private double alpha;
	/** Number of values taken since the last reset */
	private long count = 0;
	private double value = Double.NaN;

	public ExpWeightedMovingAvg() {
		this(DEFAULT_NUM_PTS);
	}

	/**
	 * @param numPts the window N; a value below 1 is taken as 1 (no smoothing)
	 */
	public ExpWeightedMovingAvg(int numPts) {
		setNumPts(numPts);
	}

	/**
	 * Takes the next value
	 * 
	 * @return the new smoothed value
	 */
	public double addData(double val) {
		if (Double.isNaN(val)) {
			return value;
		}
		count++;
		if (count <= numPts) {
			// warm-up: running mean of the values so far
			value = (count == 1) ? val : value + ((val - value) / count);
		} else {
			value = value + (alpha * (val - value));
		}
		return value;
	}

	/**
	 * @return the smoothed value, the same as the last addData returned
	 */
	public double getValue() {
		return value;
	}

	public int getNumPts() {
		return numPts;
	}

	/**
	 * Sets the window N (below 1 is taken as 1) and resets the filter
	 */
	public void setNumPts(int numPtsIn) {
		numPts = Math.max(1, numPtsIn);
		alpha = 2.0 / (numPts + 1);
		reset();
	}

	/**
	 * Back to the state before the first value, so the same input gives the same output again
	 */
	public void reset() {
		count = 0;
		value = Double.NaN;
	}
}
