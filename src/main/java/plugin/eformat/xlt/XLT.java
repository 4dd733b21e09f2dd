package plugin.eformat.xlt;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTToolkit;

import java.util.ArrayList;

public class XLT extends DateEncodingFormatter {

	public String getDescription() {
		return "XLT Date Formatter";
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

	public Long toGMT(Object encodedVal) {
		// assumes it's already been formatted (parsed) !!!
		if (!(encodedVal instanceof Double))
			return null;
		return GMTToolkit.fromXLT((Double) encodedVal);		
	}

	public Object fromGMT(Long gmtTimeVal) {
		return GMTToolkit.toXLT(gmtTimeVal);
	}
	
}
