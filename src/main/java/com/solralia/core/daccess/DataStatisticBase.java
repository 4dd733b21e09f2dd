package com.solralia.core.daccess;

/**
 * Statistics of the values of one signal in a data store; toString tells them<br/>
 */
public interface DataStatisticBase {
}
