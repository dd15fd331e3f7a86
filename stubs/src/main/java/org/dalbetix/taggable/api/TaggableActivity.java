/*
 * Stand-in for the host platform's taggable activity: an activity of a site, made by a producer
 * (the tool that owns it).
 */
package org.dalbetix.taggable.api;

public class TaggableActivity
{
	private String reference;

	private String context;

	private String title;

	private TaggableActivityProducer producer;

	public TaggableActivity(String reference, String context, String title, TaggableActivityProducer producer)
	{
		this.reference = reference;
		this.context = context;
		this.title = title;
		this.producer = producer;
	}

	public String getReference()
	{
		return reference;
	}

	public String getContext()
	{
		return context;
	}

	public String getTitle()
	{
		return title;
	}

	public TaggableActivityProducer getProducer()
	{
		return producer;
	}
}
