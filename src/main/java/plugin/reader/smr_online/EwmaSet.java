/*
 * Holds one Ewma per CauseSignal for a single conid, each created on first lookup with that
 * signal's EWMA length. Each get resets the set's idle counter and each beginUpdate raises it, so
 * isUnused turns true once more cycles pass without a lookup than the largest EWMA length seen, or
 * 1.
 */
package plugin.reader.smr_online;

import java.util.EnumMap;
import java.util.Map;

import oracle.cha.diag.CauseSignal;

public class EwmaSet
{
    private final int conid;
    private final Map<CauseSignal,Ewma> ewmaMap;
    private int unusedCount = 0;
    private int unusedLimit = 1;
    
    public EwmaSet(int conid)
    {
        this.ewmaMap = new EnumMap<CauseSignal,Ewma>(CauseSignal.class);
        this.conid = conid;
    }

    public Ewma get(CauseSignal signal)
    {
        Ewma ewma = this.ewmaMap.get(signal);
        if (ewma == null) {
            ewma= new Ewma(signal.getEwmaLen());
            this.ewmaMap.put(signal, ewma);
            /* set a limit on how long an EwmaSet can be unused before it is removed from
            the saved EwmaSets */
            this.unusedLimit = Math.max(this.unusedLimit, signal.getEwmaLen());
        }
        
        this.unusedCount = 0;
        
        return ewma;
    }
    public void beginUpdate() {
        
        for ( Ewma ewma : this.ewmaMap.values() )
            ewma.beginUpdate();
        
        this.unusedCount++;
    }
    public void endUpdate() {
        for ( Ewma ewma : this.ewmaMap.values() )
            ewma.endUpdate();
        
    }
    public boolean isUnused() {
        // Example: with a limit of 3, a set not fetched across four beginUpdate calls reports
        // unused, but after three it does not.
        return this.unusedCount > this.unusedLimit;
    }

}
