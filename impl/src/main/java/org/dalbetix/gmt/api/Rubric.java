package org.dalbetix.gmt.api;

/**
 * A rubric that may be attached to a goal.
 */
public interface Rubric
{
}
