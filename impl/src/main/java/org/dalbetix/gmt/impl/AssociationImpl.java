/*
 * Holds one directed pair of context strings, compared by value so that a pair built again from
 * the same two strings matches one already held.
 */
package org.dalbetix.gmt.impl;

import java.io.Serializable;

/**
 * A directed association between two contexts; the pair is its identity.
 */
public class AssociationImpl implements Serializable
{
	private String fromContext;

	private String toContext;

	protected AssociationImpl()
	{
	}

	public AssociationImpl(String fromContext, String toContext)
	{
		this.fromContext = fromContext;
		this.toContext = toContext;
	}

	public String getFromContext()
	{
		return fromContext;
	}

	public String getToContext()
	{
		return toContext;
	}

	/**
	 * Both contexts must be non-null, because equals and hashCode call methods on them; order
	 * counts, so (a, b) and (b, a) differ unless a equals b.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof AssociationImpl)) {
			return false;
		}
		AssociationImpl other = (AssociationImpl)o;
		return fromContext.equals(other.fromContext) && toContext.equals(other.toContext);
	}

	public int hashCode()
	{
		return fromContext.hashCode() * 31 + toContext.hashCode();
	}
}
