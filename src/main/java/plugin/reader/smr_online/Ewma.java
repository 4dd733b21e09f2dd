package plugin.reader.smr_online;

/* 
EWMA - exponential weighted moving average - of a series of data points.

If len is 0 or 1, function is equivalent to identity transform.
*/
public class Ewma
{
    private double ewmaConst = Double.NaN;
    private double ewmaValue = Double.NaN;
    private boolean haveFirstPt = false;
    private final int numPts;
    private int unusedCount = 0;
    /**
     * Consecutive zero inputs after the first point; with len 4 the fifth zero in a row forces the
     * value to 0.
     */
    private int zeroCount = 0;

    public Ewma ( int len) {
        this.numPts = len;
        // The int is cast before dividing: len 4 gives 0.75, so each point moves the average a
        // quarter of the way; len 1 gives 0 and len 0 gives negative infinity, both treated as
        // identity.
        this.ewmaConst = (double)(this.numPts - 1) / this.numPts;
    }
    
    public double addValue (double val) {
        this.unusedCount = 0;
        return addInternal(val);
    }
    
    public double get() {
        return ewmaValue;
    }
    
    public void beginUpdate() {
        this.unusedCount++;
    }
    /**
     * The zero fed here when addValue was not called since beginUpdate also counts toward
     * zeroCount.
     */
    public void endUpdate() {
        /*
        if the ewma is not updated this cycle, just multiply by ewmaConst to decay
        */
        if ( unusedCount > 0 )
            addInternal(0.0);
    }
    
    private double addInternal (double val) {
        
        if (this.ewmaConst <= 0)  {
            this.ewmaValue = val;
        } else {
            if ( ! this .haveFirstPt)  {
                /* initialize ewmaValue to first data point */
                this.haveFirstPt = true;
                ewmaValue = val;
            } else {

                /* track how long the CauseSignal is zero */
                if ( val == 0 )
                    zeroCount++;
                else
                    zeroCount = 0;

                /* if the CauseSignal is zero for longer than one EWMA length, reset
                EWMA to zero. This is to remove any residual effect of a previous 
                CauseSignal eruption.
                */
                if ( zeroCount > this.numPts)
                    ewmaValue = 0.0;
                else
                    ewmaValue = ewmaConst * ewmaValue + (1 - ewmaConst) * val;
            }

        }

        return ewmaValue;
    }
}
