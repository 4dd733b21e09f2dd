/*
 * Stores one phase's calibration data as three sets: good and bad points, the last calibration's
 * points and the reduced points. Each set follows the same cycle: start writing, store points,
 * stop writing, then count, time span, per-signal statistics and reads, and finally delete. Reads
 * go one point at a time until the set's end check reports the end, or as a block by position.
 * Flush and close act on the whole storage.
 */
package com.solralia.core.datastore;

import com.solralia.core.daccess.DataBlock;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStatisticBase;

import java.util.ArrayList;

/**
 * Storage of the calibration data of a phase<br/>
 */
public interface CalibrationDataStorage {

	/**
	 * Applies to every set of the storage, not to one.
	 */
	void flush() throws DStoreException;

	void close() throws DStoreException;

	// Good and bad data: calibration data split by quality

	void startWritingGoodBadData() throws DStoreException;

	/**
	 * The quality flag picks which of the good or bad sets takes the point. Each set is then
	 * counted, timed and read on its own.
	 */
	void storeGoodBadData(DataPoint pt, boolean quality) throws DStoreException;

	void stopWritingGoodBadData() throws DStoreException;

	int getNumGoodDataPts() throws DStoreException;

	/**
	 * Returns a Long rather than a long, so an implementation can answer null when it has no time.
	 */
	Long getGoodStartTime() throws DStoreException;

	Long getGoodStopTime() throws DStoreException;

	/**
	 * The names choose the signals whose values the points read back carry. Calls
	 * getNextGoodDataPoint until isEndOfGoodData, then stopReadingGoodData.
	 */
	void startReadingGoodData(ArrayList<String> obsSigNames) throws DStoreException;

	DataPoint getNextGoodDataPoint() throws DStoreException;

	/**
	 * Returns the points between two positions of the good set at once, an alternative to the
	 * point-by-point reads.
	 */
	DataBlock getGoodDataBlock(int start, int stop) throws DStoreException;

	boolean isEndOfGoodData() throws DStoreException;

	void stopReadingGoodData() throws DStoreException;

	int getNumBadDataPts() throws DStoreException;

	Long getBadStartTime() throws DStoreException;

	Long getBadStopTime() throws DStoreException;

	/**
	 * Statistics are kept per signal, chosen by its name.
	 */
	DataStatisticBase getBadDataStats(String signalName) throws DStoreException;

	DataStatisticBase getGoodDataStats(String signalName) throws DStoreException;

	void startReadingBadData(ArrayList<String> obsSigNames) throws DStoreException;

	DataPoint getNextBadDataPoint() throws DStoreException;

	DataBlock getBadDataBlock(int start, int stop) throws DStoreException;

	boolean isEndOfBadData() throws DStoreException;

	void stopReadingBadData() throws DStoreException;

	void deleteGoodBadData() throws DStoreException;

	// Data of the last calibration: its observations, predictions and residuals

	void startWritingLastCalibrationData() throws DStoreException;

	void storeLastCalibrationData(DataPoint obs) throws DStoreException;

	/**
	 * Overloads add the prediction, and then the residual, that belong to the observation.
	 */
	void storeLastCalibrationData(DataPoint obs, DataPoint pred) throws DStoreException;

	void storeLastCalibrationData(DataPoint obs, DataPoint pred, DataPoint res) throws DStoreException;

	void stopWritingLastCalibrationData() throws DStoreException;

	int getNumLastCalibrationDataPts() throws DStoreException;

	DataStatisticBase getLastCalibrationStats(String signalName) throws DStoreException;

	Long getLastCalibrationStartTime() throws DStoreException;

	Long getLastCalibrationStopTime() throws DStoreException;

	void startReadingLastCalibrationData(ArrayList<String> sigNames) throws DStoreException;

	DataPoint getNextLastCalibrationDataPoint() throws DStoreException;

	DataBlock getLastCalibrationDataBlock(int start, int stop) throws DStoreException;

	boolean isEndOfLastCalibrationData() throws DStoreException;

	void stopReadingLastCalibrationData() throws DStoreException;

	void deleteLastCalibrationData() throws DStoreException;

	// Reduced data: the calibration data kept for later calibrations

	void startWritingReducedData() throws DStoreException;

	void storeReducedData(DataPoint obs) throws DStoreException;

	void storeReducedData(DataPoint obs, DataPoint pred) throws DStoreException;

	void storeReducedData(DataPoint obs, DataPoint pred, DataPoint res) throws DStoreException;

	/**
	 * The array forms store several points in one call.
	 */
	void storeReducedData(DataPoint[] obs) throws DStoreException;

	void storeReducedData(DataPoint[] obs, DataPoint[] pred) throws DStoreException;

	void storeReducedData(DataPoint[] obs, DataPoint[] pred, DataPoint[] res) throws DStoreException;

	void stopWritingReducedData() throws DStoreException;

	int getNumReducedDataPts() throws DStoreException;

	Long getReducedStartTime() throws DStoreException;

	Long getReducedStopTime() throws DStoreException;

	DataStatisticBase getReducedDataStats(String signalName) throws DStoreException;

	void startReadingReducedData(ArrayList<String> sigNames) throws DStoreException;

	DataPoint getNextReducedDataPoint() throws DStoreException;

	DataBlock getReducedDataBlock(int start, int stop) throws DStoreException;

	boolean isEndOfReducedData() throws DStoreException;

	void stopReadingReducedData() throws DStoreException;

	void deleteReducedData() throws DStoreException;
}
