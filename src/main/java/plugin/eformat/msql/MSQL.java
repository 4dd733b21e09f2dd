/*
 * Converts between GMT Long times and Double values through GMTToolkit's MSQL conversions. It has
 * no configuration, so the config getters return null and setConfigs ignores its input.
 */
package plugin.eformat.msql;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTToolkit;

import java.util.ArrayList;

public class MSQL extends DateEncodingFormatter {

	public String getDescription() {
		return "MSQL Date Formatter";
	}

	public ArrayList<String> getConfigNames() {
		return null;
	}

	public ArrayList<Class<?>> getConfigTypes() {
		return null;
	}

	public void setConfigs(ArrayList<Object> configs) throws Exception {/* ignore */}

	public ArrayList<Object> getConfigs() {
		return null;
	}

	/**
	 * Only a Double is accepted; any other Number, such as an Integer, returns null.
	 */
	public Long toGMT(Object encodedVal) {
		// assumes it's already been formatted (parsed) !!!
		if (!(encodedVal instanceof Double))
			return null;
		return GMTToolkit.fromMSQL((Double) encodedVal);
	}

	public Object fromGMT(Long gmtTimeVal) {
		return GMTToolkit.toMSQL(gmtTimeVal);
	}
	
}
