package com.solralia.core;

/**
 * Something with a name: plug-ins and the parts of a project<br/>
 */
public interface Namable {

	String getName();
}
