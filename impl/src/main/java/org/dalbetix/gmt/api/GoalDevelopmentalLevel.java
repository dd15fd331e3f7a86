package org.dalbetix.gmt.api;

/**
 * A scale of developmental levels that goal sets may name.
 */
public interface GoalDevelopmentalLevel
{
	public String getId();
}
