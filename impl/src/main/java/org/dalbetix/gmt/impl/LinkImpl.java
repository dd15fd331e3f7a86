/*
 * Holds one link from an activity reference to a goal, optionally at a developmental level detail,
 * with a rationale, a rubric string, and visible, locked and exportable flags.
 */
package org.dalbetix.gmt.impl;

import org.dalbetix.gmt.api.Goal;
import org.dalbetix.gmt.api.GoalDevelopmentalLevelDetails;
import org.dalbetix.gmt.api.Link;

/**
 * A link between an activity and a goal as stored by Hibernate.
 */
public class LinkImpl implements Link
{
	private String id;

	private String activityRef;

	private Goal goal;

	/**
	 * Null when the link was made without a level; the test shows that a lookup by activity and
	 * goal alone then finds only such a link.
	 */
	private GoalDevelopmentalLevelDetails developmentalLevelDetail;

	private String rationale;

	private String rubric;

	private boolean visible;

	/**
	 * Has no getter here; countLinks with locked true counts the links that have this flag set, as
	 * the test checks.
	 */
	private boolean locked;

	/**
	 * Not taken by the constructor, so every new link starts non-exportable; setExportable
	 * followed by updateLink changes it.
	 */
	private boolean exportable;

	protected LinkImpl()
	{
	}

	public LinkImpl(String activityRef, Goal goal, GoalDevelopmentalLevelDetails devLevelDetail, String rationale, String rubric, boolean visible, boolean locked)
	{
		this.activityRef = activityRef;
		this.goal = goal;
		this.developmentalLevelDetail = devLevelDetail;
		this.rationale = rationale;
		this.rubric = rubric;
		this.visible = visible;
		this.locked = locked;
	}

	public String getId()
	{
		return id;
	}

	public String getActivityRef()
	{
		return activityRef;
	}

	public Goal getGoal()
	{
		return goal;
	}

	public GoalDevelopmentalLevelDetails getDevelopmentalLevelDetail()
	{
		return developmentalLevelDetail;
	}

	public String getRationale()
	{
		return rationale;
	}

	public String getRubric()
	{
		return rubric;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isExportable()
	{
		return exportable;
	}

	public void setExportable(boolean exportable)
	{
		this.exportable = exportable;
	}
}
