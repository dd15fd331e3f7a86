package org.dalbetix.gmt.api;

/**
 * One level of a developmental level scale.
 */
public interface GoalDevelopmentalLevelDetails
{
	public String getId();

	public String getDevelopmentalLevelText();
}
