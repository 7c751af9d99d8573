package me.genn.gennsgym;

/**
 * Pairs a stored int value with a temporary one.
 */
public class StatValue
{
	
	int value;
	int tempValue;
	
	public StatValue(int value, int tempValue)
	{
		this.value=value;
		this.tempValue=tempValue;
	}
}
