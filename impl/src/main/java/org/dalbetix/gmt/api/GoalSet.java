package org.dalbetix.gmt.api;

import java.util.Set;

/**
 * A tree of goals kept in one context.
 */
public interface GoalSet
{
	public String getId();

	public String getTitle();

	public String getDescription();

	public String getContext();

	public boolean isPublished();

	public String getGoalRatingId();

	public String getGoalDevelopmentalLevelId();

	public void setSuggestedBy(String suggestedBy);

	/** Every goal of the set, at any depth. */
	public Set<Goal> getGoals();

	/** The goals of the set that have no parent goal. */
	public Set<Goal> getTopLevelGoals();
}
