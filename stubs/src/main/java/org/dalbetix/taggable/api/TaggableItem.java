/*
 * Stand-in for the host platform's taggable item: what a user handed in for an activity.
 */
package org.dalbetix.taggable.api;

public class TaggableItem
{
	private String reference;

	private TaggableActivity activity;

	private String userId;

	public TaggableItem(String reference, TaggableActivity activity, String userId)
	{
		this.reference = reference;
		this.activity = activity;
		this.userId = userId;
	}

	public String getReference()
	{
		return reference;
	}

	public TaggableActivity getActivity()
	{
		return activity;
	}

	public String getUserId()
	{
		return userId;
	}
}
