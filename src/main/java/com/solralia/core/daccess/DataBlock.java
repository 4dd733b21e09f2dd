package com.solralia.core.daccess;

import com.solralia.core.SDKException;

import java.util.ArrayList;

/**
 * A block of consecutive data points, at most a given number<br/>
 */
public class DataBlock {

	private final int maxNumPts;
	private final ArrayList<DataPoint> pts = new ArrayList<DataPoint>();

	public DataBlock(int maxNumPtsIn) {
		maxNumPts = maxNumPtsIn;
	}

	/**
	 * @throws SDKException when the block is full
	 */
	public void addPt(DataPoint pt) throws SDKException {
		if (pts.size() >= maxNumPts) throw new SDKException(this, "Block of " + maxNumPts + " points is full");
		pts.add(pt);
	}

	public DataPoint getPt(int i) {
		return pts.get(i);
	}

	public int getNumPts() {
		return pts.size();
	}

	public int getMaxNumPts() {
		return maxNumPts;
	}
}
