/*
 * Stand-in for the host platform's activity producer: the tool that owns activities, whether it
 * lets a tagging provider get all items of an activity, and the items it holds.
 */
package org.dalbetix.taggable.api;

import java.util.ArrayList;
import java.util.List;

public class TaggableActivityProducer
{
	private String name;

	private boolean allowGetItems;

	List<TaggableItem> items = new ArrayList<TaggableItem>();

	public TaggableActivityProducer(String name, boolean allowGetItems)
	{
		this.name = name;
		this.allowGetItems = allowGetItems;
	}

	public String getName()
	{
		return name;
	}

	public boolean allowGetItems(TaggableActivity activity, TaggingProvider provider)
	{
		return allowGetItems;
	}

	/** The items the user handed in for the activity. */
	public List<TaggableItem> getItems(TaggableActivity activity, String userId, TaggingProvider provider)
	{
		List<TaggableItem> found = new ArrayList<TaggableItem>();
		for (TaggableItem item : items) {
			if (item.getActivity() == activity && item.getUserId().equals(userId)) {
				found.add(item);
			}
		}
		return found;
	}
}
