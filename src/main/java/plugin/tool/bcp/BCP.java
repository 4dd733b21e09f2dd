package plugin.tool.bcp;

import com.solralia.core.CircularArray;
import com.solralia.core.MState;

import java.io.Serializable;

/**
 * Bayesian change point (BCP) filter over a series of raw decisions (NORMAL, ABNORMAL or
 * UNDECIDED), the last seriesLen of which it keeps.
 * <p>
 * Likelihoods: a raw ABNORMAL has probability FA (false alarm) when the true state is NORMAL and
 * 1-MA when it is ABNORMAL; a raw NORMAL has 1-FA and MA (missed alarm). An UNDECIDED raw decision
 * (or any other state, or null) carries no evidence. The model of the series: it starts in NORMAL
 * or ABNORMAL with equal prior, and either keeps that state throughout (prior 1/2) or changes to
 * the other one at one of its n positions (prior 1/2n each). From this, the posterior odds that
 * the true state of the newest decision is ABNORMAL rather than NORMAL are worked out, and
 * compared with Wald's limits: odds of at least L_abnormal = (1-MA)/FA give ABNORMAL, odds of at
 * most L_normal = MA/(1-FA) give NORMAL, and odds in between keep the previous filtered decision.
 * <p>
 * The filtered decision is UNDECIDED until the series is full (seriesLen decisions since the
 * last reset). With the defaults (FA = MA = 0.01, series of 10) a single ABNORMAL excursion does
 * not change a NORMAL decision (odds about 9), while two in a row do (odds about 900); likewise a
 * single NORMAL does not end an ABNORMAL decision. A short run of ABNORMALs inside the series
 * takes about one NORMAL more than its length to be undone. A series of length 1 passes each raw
 * NORMAL or ABNORMAL through unchanged. The limits make sense for FA + MA &lt; 1 only; while a
 * probability lies outside (0,1) the filtered decision does not change<br/>
 */
public class BCP implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_SERIES_LEN = 10;
	public static final double DEFAULT_FA_PROB = 0.01;
	public static final double DEFAULT_MA_PROB = 0.01;

	/** Slack on the limits, so that a series of 1 passes a raw decision through exactly */
	private static final double TOL = 1.0e-9;

	private double faProb = DEFAULT_FA_PROB;
	private double maProb = DEFAULT_MA_PROB;
	/** The raw decisions, oldest first */
	private CircularArray decSeries = new CircularArray(DEFAULT_SERIES_LEN);
	private MState.State lastDec = MState.State.UNDECIDED;

	/**
	 * Adds a raw decision to the series and updates the filtered decision
	 * 
	 * @return the filtered decision, as getLastDec gives it
	 */
	public MState.State filter(MState.State rawDec) {
		decSeries.addElement(rawDec);
		int n = decSeries.getNumSlots();
		if ((decSeries.getNumElements() < n) || !(faProb > 0.0 && faProb < 1.0 && maProb > 0.0 && maProb < 1.0)) {
			return lastDec;
		}

		// Log-likelihood of each raw decision under ABNORMAL (a) and NORMAL (b), summed from the
		// oldest one: sa[k], sb[k] cover decisions 0..k-1
		double[] sa = new double[n + 1];
		double[] sb = new double[n + 1];
		for (int i = 0; i < n; i++) {
			Object d = decSeries.getElement(i);
			double a = 0.0;
			double b = 0.0;
			if (d == MState.State.ABNORMAL) {
				a = Math.log(1.0 - maProb);
				b = Math.log(faProb);
			} else if (d == MState.State.NORMAL) {
				a = Math.log(maProb);
				b = Math.log(1.0 - faProb);
			}
			sa[i + 1] = sa[i] + a;
			sb[i + 1] = sb[i] + b;
		}

		// Newest state ABNORMAL: no change from ABNORMAL, or a change from NORMAL at k.
		// Newest state NORMAL: the same the other way round.
		double lnNoChange = Math.log(0.25);
		double lnChangeAt = Math.log(0.25 / n);
		double[] termsA = new double[n + 1];
		double[] termsN = new double[n + 1];
		termsA[n] = lnNoChange + sa[n];
		termsN[n] = lnNoChange + sb[n];
		for (int k = 0; k < n; k++) {
			termsA[k] = lnChangeAt + sb[k] + (sa[n] - sa[k]);
			termsN[k] = lnChangeAt + sa[k] + (sb[n] - sb[k]);
		}
		double lnOdds = logSumExp(termsA) - logSumExp(termsN);

		if (lnOdds >= Math.log(getL_abnormal()) - TOL) {
			lastDec = MState.State.ABNORMAL;
		} else if (lnOdds <= Math.log(getL_normal()) + TOL) {
			lastDec = MState.State.NORMAL;
		}
		return lastDec;
	}

	private static double logSumExp(double[] x) {
		double max = Double.NEGATIVE_INFINITY;
		for (double v : x) {
			max = Math.max(max, v);
		}
		double sum = 0.0;
		for (double v : x) {
			sum += Math.exp(v - max);
		}
		return max + Math.log(sum);
	}

	/**
	 * @return the filtered decision after the last filter call: NORMAL, ABNORMAL, or UNDECIDED
	 *         before the series is full or while the evidence is not decisive yet
	 */
	public MState.State getLastDec() {
		return lastDec;
	}

	/**
	 * @return the series of raw decisions (MState.State), oldest first; its number of slots is the
	 *         series length
	 */
	public CircularArray getDecSeries() {
		return decSeries;
	}

	/**
	 * Sets the number of raw decisions the filter decides on; a new length empties the series and
	 * makes the filtered decision UNDECIDED
	 * 
	 * @param seriesLen at least 1
	 */
	public void setSeriesLen(int seriesLen) {
		if (seriesLen < 1) {
			throw new IllegalArgumentException("Series length must be at least 1, not " + seriesLen);
		}
		if (seriesLen != decSeries.getNumSlots()) {
			decSeries = new CircularArray(seriesLen);
			lastDec = MState.State.UNDECIDED;
		}
	}

	/**
	 * @param fa probability of a raw ABNORMAL when the true state is NORMAL, in (0,1)
	 */
	public void setFAProb(double fa) {
		faProb = fa;
	}

	public double getFAProb() {
		return faProb;
	}

	/**
	 * @param ma probability of a raw NORMAL when the true state is ABNORMAL, in (0,1)
	 */
	public void setMAProb(double ma) {
		maProb = ma;
	}

	public double getMAProb() {
		return maProb;
	}

	/**
	 * @return Wald's lower limit MA/(1-FA) of the likelihood ratio (ABNORMAL to NORMAL)
	 */
	public double getL_normal() {
		return maProb / (1.0 - faProb);
	}

	/**
	 * @return Wald's upper limit (1-MA)/FA of the likelihood ratio (ABNORMAL to NORMAL)
	 */
	public double getL_abnormal() {
		return (1.0 - maProb) / faProb;
	}

	/**
	 * Empties the series; the filtered decision is UNDECIDED again
	 */
	public void reset() {
		decSeries.removeAllElements();
		lastDec = MState.State.UNDECIDED;
	}
}
