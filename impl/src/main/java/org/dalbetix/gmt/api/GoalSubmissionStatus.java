package org.dalbetix.gmt.api;

/**
 * The submission status of a user for a goal and developmental level detail.
 */
public interface GoalSubmissionStatus
{
}
