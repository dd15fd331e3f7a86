package org.dalbetix.gmt.api;

import java.util.Set;

/**
 * A goal of a goal set, possibly the sub-goal of another goal.
 */
public interface Goal
{
	public String getId();

	public String getTitle();

	public String getDescription();

	public Rubric getRubric();

	public GoalSet getGoalSet();

	public Goal getParentGoal();

	public Set<Goal> getSubGoals();
}
