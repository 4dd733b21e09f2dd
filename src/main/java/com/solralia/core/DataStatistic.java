package com.solralia.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Running statistics of the values added since the last reset: count, mean, sample variance,
 * median, minimum and maximum. The values themselves are kept for the median. NaN is a missing
 * value: addVal ignores it, so it is not counted. An empty statistic gives NaN for every value
 * but the count (0); the variance needs at least 2 values<br/>
 */
public class DataStatistic implements Serializable {

	private static final long serialVersionUID = 1L;

	private double[] vals = new double[16];
	private int numVals = 0;
	/** Running mean and sum of squared deviations (Welford) */
	private double mean = Double.NaN;
	private double m2 = 0.0;
	private double minVal = Double.NaN;
	private double maxVal = Double.NaN;
	/** The median of the values held, NaN when not yet worked out */
	private double median = Double.NaN;

	/**
	 * Forgets every value
	 */
	public void reset() {
		vals = new double[16];
		numVals = 0;
		mean = Double.NaN;
		m2 = 0.0;
		minVal = Double.NaN;
		maxVal = Double.NaN;
		median = Double.NaN;
	}

	/**
	 * Adds a value; NaN is ignored
	 */
	public void addVal(double val) {
		if (Double.isNaN(val)) {
			return;
		}
		if (numVals == vals.length) {
			vals = Arrays.copyOf(vals, 2 * vals.length);
		}
		vals[numVals++] = val;
		if (numVals == 1) {
			mean = val;
			m2 = 0.0;
			minVal = val;
			maxVal = val;
		} else {
			double d = val - mean;
			mean += d / numVals;
			m2 += d * (val - mean);
			minVal = Math.min(minVal, val);
			maxVal = Math.max(maxVal, val);
		}
		median = Double.NaN;
	}

	public int getNumVals() {
		return numVals;
	}

	public double getMean() {
		return mean;
	}

	/**
	 * @return the middle value, or the mean of the two middle values for an even count
	 */
	public double getMedian() {
		if (Double.isNaN(median) && (numVals > 0)) {
			double[] sorted = Arrays.copyOf(vals, numVals);
			Arrays.sort(sorted);
			int mid = numVals / 2;
			median = ((numVals % 2) == 1) ? sorted[mid] : ((sorted[mid - 1] + sorted[mid]) / 2.0);
		}
		return median;
	}

	/**
	 * @return the sample variance (divided by n-1), NaN for fewer than 2 values
	 */
	public double getVar() {
		if (numVals < 2) {
			return Double.NaN;
		}
		return m2 / (numVals - 1);
	}

	public double getMinVal() {
		return minVal;
	}

	public double getMaxVal() {
		return maxVal;
	}
}
