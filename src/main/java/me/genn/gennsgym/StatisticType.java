/*
 * Kinds of statistic, each tied to a short code string that getCode returns.
 */
package me.genn.gennsgym;

public enum StatisticType
{
	
	TOTAL("T"), XP("X"), MAX("MX"), MIN("MN"), RECENT("R"), VARIABLE("V");
	
	private String code;
	
	StatisticType(String code)
	{
		this.code=code;
	}
	
	public String getCode()
	{
		return code;
	}
	
}
