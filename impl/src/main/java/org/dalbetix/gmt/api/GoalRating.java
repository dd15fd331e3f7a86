package org.dalbetix.gmt.api;

/**
 * A rating scale that goal sets may name.
 */
public interface GoalRating
{
	public String getId();
}
