package com.solralia.gui.utils;

/**
 * The progress of a running process, for a user interface to show; the back end has none to show
 * and passes null<br/>
 */
public interface ProcessStatus {
}
