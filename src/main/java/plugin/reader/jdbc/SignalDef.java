package plugin.reader.jdbc;

import java.util.ArrayList;

/**
 * A definition of data streams read from a database with SQL: the streams, and the queries that
 * give their rows for the target hosts<br/>
 * getSQLNumRows, getSQLStartTime and getSQLStopTime take the start and stop time of a range as
 * their two parameters; getSQLQuery gives one row per sample time: the time, then a value per
 * stream in stream order.
 */
public interface SignalDef {

	/**
	 * @return false when the last row of a query may not be complete yet, so it is not read
	 */
	boolean isLastRowValid();

	/**
	 * @return true when the streams are key performance indicators
	 */
	boolean kpiEnabled();

	/**
	 * @param targetList the comma separated hosts whose rows the queries give
	 */
	void setTarget(String targetList);

	ArrayList<String> getDataStreamNames();

	ArrayList<String> getDataStreamDescs();

	String getSQLNumRows();

	String getSQLStartTime();

	String getSQLStopTime();

	/**
	 * @param online true: the rows after the time given as the one parameter; false: the rows
	 *        between the two times given as parameters
	 */
	String getSQLQuery(boolean online);
}
