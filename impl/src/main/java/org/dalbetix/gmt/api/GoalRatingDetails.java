package org.dalbetix.gmt.api;

/**
 * One entry of a rating scale.
 */
public interface GoalRatingDetails
{
}
