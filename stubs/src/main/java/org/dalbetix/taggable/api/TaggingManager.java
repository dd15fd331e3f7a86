/*
 * Stand-in for the host platform's tagging service: activities and items kept in memory by
 * reference.
 */
package org.dalbetix.taggable.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TaggingManager
{
	private Map<String, TaggableActivity> activities = new LinkedHashMap<String, TaggableActivity>();

	private Map<String, TaggableItem> items = new HashMap<String, TaggableItem>();

	public void addActivity(TaggableActivity activity)
	{
		activities.put(activity.getReference(), activity);
	}

	public void addItem(TaggableItem item)
	{
		items.put(item.getReference(), item);
		item.getActivity().getProducer().items.add(item);
	}

	/** The site of the referenced activity, or null when it is unknown. */
	public String getContext(String ref)
	{
		TaggableActivity activity = activities.get(ref);
		return activity == null ? null : activity.getContext();
	}

	public TaggableActivity getActivity(String ref, TaggingProvider provider)
	{
		return activities.get(ref);
	}

	public List<TaggableActivity> getActivities(String context, TaggingProvider provider)
	{
		List<TaggableActivity> found = new ArrayList<TaggableActivity>();
		for (TaggableActivity activity : activities.values()) {
			if (activity.getContext().equals(context)) {
				found.add(activity);
			}
		}
		return found;
	}

	public TaggableItem getItem(String ref, TaggingProvider provider)
	{
		return items.get(ref);
	}
}
