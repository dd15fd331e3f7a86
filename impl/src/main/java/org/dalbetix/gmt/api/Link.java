package org.dalbetix.gmt.api;

/**
 * A link between an activity and a goal, optionally at a developmental level.
 */
public interface Link
{
	public String getActivityRef();

	public Goal getGoal();

	public GoalDevelopmentalLevelDetails getDevelopmentalLevelDetail();

	public String getRubric();

	public String getRationale();

	public boolean isExportable();

	public boolean isVisible();
}
