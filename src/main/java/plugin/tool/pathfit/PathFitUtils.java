package plugin.tool.pathfit;

import com.solralia.core.daccess.DataPoint;

/**
 * Fitting of degradation paths<br/>
 */
public class PathFitUtils {

	/** Smallest pivot, relative to its unit-length column, for the design to count as full rank */
	private static final double RANK_TOL = 1.0e-12;

	private PathFitUtils() {
	}

	/**
	 * Unweighted linear least-squares fit of a path to (usage, degradation) points. Row i of the
	 * design matrix (rows from 0, columns 1..numCoeffs) is filled by the path from usage[i][0], the
	 * usage of point i (value 0); the degradation is value 1. The fit minimises the sum over the
	 * points of (degradation - sum_j A[i][j+1]*c[j])^2, by Householder QR on the design matrix
	 * with its columns scaled to unit length.
	 * 
	 * @return the coefficients c[0..numCoeffs-1] and the chi-square, the sum of squared residuals
	 *         (every point with sigma 1)
	 * @throws IllegalArgumentException for fewer points than coefficients, a value that is not a
	 *         finite number, or a design matrix of less than full rank
	 */
	public static FitResult FitToDegradationData2(DataPoint[] data, int numCoeffs, DegradationPath path) {
		if ((data == null) || (path == null) || (numCoeffs < 1) || (data.length < numCoeffs)) {
			throw new IllegalArgumentException("Need a path and at least " + numCoeffs + " points");
		}
		int n = data.length;
		int p = numCoeffs;

		double[][] usage = new double[n][1];
		double[] y = new double[n];
		for (int i = 0; i < n; i++) {
			usage[i][0] = ((Number) data[i].getVal(0)).doubleValue();
			y[i] = ((Number) data[i].getVal(1)).doubleValue();
			if (!Double.isFinite(usage[i][0]) || !Double.isFinite(y[i])) {
				throw new IllegalArgumentException("Point " + i + " is not a finite number");
			}
		}
		double[][] design = new double[n][p + 1];
		for (int i = 0; i < n; i++) {
			path.UpdateDesignMatrixRow(usage, design, i);
		}

		// working copy with 0-based columns, each scaled to unit length
		double[][] m = new double[n][p];
		double[] colNorm = new double[p];
		for (int j = 0; j < p; j++) {
			double s = 0.0;
			for (int i = 0; i < n; i++) {
				m[i][j] = design[i][j + 1];
				s += m[i][j] * m[i][j];
			}
			colNorm[j] = Math.sqrt(s);
			if (!(colNorm[j] > 0.0) || Double.isInfinite(colNorm[j])) {
				throw new IllegalArgumentException("Design matrix column " + (j + 1) + " is zero or not finite");
			}
			for (int i = 0; i < n; i++) {
				m[i][j] /= colNorm[j];
			}
		}
		double[] qty = y.clone();

		// Householder QR: m becomes R in its upper triangle, qty becomes Q^T y
		double[] diag = new double[p];
		for (int j = 0; j < p; j++) {
			double norm = 0.0;
			for (int i = j; i < n; i++) {
				norm += m[i][j] * m[i][j];
			}
			norm = Math.sqrt(norm);
			if (norm <= RANK_TOL) {
				throw new IllegalArgumentException("Design matrix is rank deficient");
			}
			double alpha = (m[j][j] > 0.0) ? -norm : norm;
			// v = x - alpha*e1, kept in column j below the diagonal
			m[j][j] -= alpha;
			double vtv = 0.0;
			for (int i = j; i < n; i++) {
				vtv += m[i][j] * m[i][j];
			}
			for (int k = j + 1; k < p; k++) {
				double dot = 0.0;
				for (int i = j; i < n; i++) {
					dot += m[i][j] * m[i][k];
				}
				double f = 2.0 * dot / vtv;
				for (int i = j; i < n; i++) {
					m[i][k] -= f * m[i][j];
				}
			}
			double dot = 0.0;
			for (int i = j; i < n; i++) {
				dot += m[i][j] * qty[i];
			}
			double f = 2.0 * dot / vtv;
			for (int i = j; i < n; i++) {
				qty[i] -= f * m[i][j];
			}
			diag[j] = alpha;
		}

		// back substitution R c = (Q^T y)[0..p-1], then undo the column scaling
		double[] coeffs = new double[p];
		for (int j = p - 1; j >= 0; j--) {
			double s = qty[j];
			for (int k = j + 1; k < p; k++) {
				s -= m[j][k] * coeffs[k];
			}
			coeffs[j] = s / diag[j];
		}
		for (int j = 0; j < p; j++) {
			coeffs[j] /= colNorm[j];
		}

		double chiSq = 0.0;
		for (int i = 0; i < n; i++) {
			double fit = 0.0;
			for (int j = 0; j < p; j++) {
				fit += design[i][j + 1] * coeffs[j];
			}
			chiSq += (y[i] - fit) * (y[i] - fit);
		}
		return new FitResult(coeffs, chiSq);
	}
}
