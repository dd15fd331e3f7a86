/*
 * Stand-in for the host platform's tagging provider type; the GMT's provider is one instance of
 * it, handed to the tagging service's calls.
 */
package org.dalbetix.taggable.api;

public class TaggingProvider
{
}
