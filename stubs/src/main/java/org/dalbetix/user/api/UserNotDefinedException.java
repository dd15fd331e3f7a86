/*
 * Stand-in for the host platform's exception thrown when no user has the given id.
 */
package org.dalbetix.user.api;

public class UserNotDefinedException extends Exception
{
	public UserNotDefinedException(String id)
	{
		super("unknown user " + id);
	}
}
