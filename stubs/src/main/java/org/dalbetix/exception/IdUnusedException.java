/*
 * Stand-in for the host platform's exception thrown when no object has the given id.
 */
package org.dalbetix.exception;

public class IdUnusedException extends Exception
{
	public IdUnusedException(String id)
	{
		super("unknown id " + id);
	}
}
