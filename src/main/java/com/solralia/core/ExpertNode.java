package com.solralia.core;

/**
 * A node of a decision expert, known by its name<br/>
 */
public interface ExpertNode extends Namable {
}
