/*
 * Counter map from keys to ints in which a missing key counts as 0. Because increment builds on
 * get, the first increment of 3 on a new key stores 3.
 */
package me.genn.gennsgym.util;

import java.util.HashMap;
import java.util.Map;

public class IntMap<K>
{
	
	private Map<K, Integer> map=new HashMap<K, Integer>();
	
	public void increment(K key, int amount)
	{
		map.put(key, get(key)+amount);
	}
	
	public boolean contains(K key)
	{
		return map.containsKey(key);
	}
	
	public int get(K key)
	{
		Integer value=map.get(key);
		return value!=null ? value : 0;
	}
	
	public int remove(K key)
	{
		Integer value=map.remove(key);
		return value!=null ? value : 0;
	}
	
	public void clear()
	{
		map.clear();
	}
	
}
