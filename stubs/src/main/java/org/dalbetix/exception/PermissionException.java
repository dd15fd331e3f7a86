/*
 * Stand-in for the host platform's exception thrown when a user lacks a permission.
 */
package org.dalbetix.exception;

public class PermissionException extends Exception
{
	public PermissionException(String userId, String function, String context)
	{
		super("user " + userId + " lacks " + function + " in " + context);
	}
}
