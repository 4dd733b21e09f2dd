package plugin.eformat.gmt_date;

import com.solralia.core.DateEncodingFormatter;
import com.solralia.core.GMTFormatter;

/**
 * Formatter to support GMT date stamps
 *
 */
public class GMT_DATE extends  DateEncodingFormatter implements GMTFormatter {

	public String getDescription() {
		return "GMT Date Formatter";
	}
	
	@Override
    public long getTimeScale()
    {
        // The scale comes from the configured range unit, not a fixed value.
        return this.getRangeUnitVal();
    }

    @Override
    public String getTimeUnit()
    {
        return this.getRangeUnitName();
    }

	/**
	 * Convert object to GMT value in milliseconds since Jan 1, 1970, GMT. 
	 * If Object is a Number, then return its long value. Null otherwise.*/
	@Override
	public Long toGMT(Object encodedVal) {
	    Long retVal = null;
	    
	    // Null and any non-Number input give null rather than an exception.
	    if ( (encodedVal instanceof Number) == false ) {
	        retVal = null;
	    }
	    else {
		    // Fractional numbers are truncated, so 1.9 becomes 1.
		    retVal = new Long(((Number)encodedVal).longValue());
	    }
		return retVal;
	}

	/**
	 * Convert GMT time in milliseconds to a Long object. */
	@Override
	public Object fromGMT(Long gmtTimeVal) {
		// gmtTimeVal must not be null.
		return new Long(gmtTimeVal.longValue());
	}

}
