/*
 * Caches one EwmaSet per conid, creating it on first get, and runs an update cycle over all sets:
 * beginUpdate before a cycle, and endUpdate after it, which decays each set's averages and drops
 * sets left unused too long.
 */
package plugin.reader.smr_online;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.cha.diag.CauseSignal;

/*
Keeps a map of conid -> object that maps CauseSignal to EWMAs
*/
public class CauseSignalEwma
{
    private final Map<Integer,EwmaSet> ewmaSets = new HashMap<Integer,EwmaSet>();

    public CauseSignalEwma()
    {
    }

    public Ewma get(int conid, CauseSignal signal)
    {
        EwmaSet ewmaSet = ewmaSets.get(conid);
        
        if ( ewmaSet == null) {
            ewmaSet = new EwmaSet(conid);
            ewmaSets.put(conid, ewmaSet);
        }

        return ewmaSet.get(signal);
        
    }
    public void beginUpdate() {
        
        for ( EwmaSet ewmaSet : ewmaSets.values()) {
            ewmaSet.beginUpdate();
        }
        
    }
    
    public void endUpdate() {
        for ( Iterator<EwmaSet> it = ewmaSets.values().iterator(); it.hasNext();) {
            EwmaSet ewmaSet = it.next();
            
            ewmaSet.endUpdate();
            
            // Removing through the iterator lets the map shrink mid-loop without a
            // ConcurrentModificationException.
            if ( ewmaSet.isUnused() )
                it.remove();
        }
        
    }
}
