/*
 * Stand-in for the host platform's id service: the host is not available here, so this draws
 * random UUIDs itself.
 */
package org.dalbetix.id.cover;

import java.util.UUID;

public class IdManager
{
	public static String createUuid()
	{
		return UUID.randomUUID().toString();
	}
}
