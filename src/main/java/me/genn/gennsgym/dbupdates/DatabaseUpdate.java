/*
 * Empty marker type that the update classes implement, so they share one type.
 */
package me.genn.gennsgym.dbupdates;

public interface DatabaseUpdate
{
	
}
