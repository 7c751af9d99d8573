/* Stand-in for the Bukkit server's chat colours: the colours GennsGym uses, as section-sign codes. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor
{
	DARK_AQUA('3'), DARK_RED('4'), GOLD('6'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e');

	private static final char COLOR_CHAR='\u00a7';
	private final char code;

	ChatColor(char code)
	{
		this.code=code;
	}

	@Override
	public String toString()
	{
		return String.valueOf(COLOR_CHAR)+code;
	}

	public static String stripColor(String text)
	{
		return text==null ? null : text.replaceAll("(?i)"+COLOR_CHAR+"[0-9a-fk-or]", "");
	}

	public static String translateAlternateColorCodes(char altColorChar, String text)
	{
		// Keeps the letter's case, so &A gives §A here; Bukkit lowercases it to §a.
		return text.replaceAll(Pattern.quote(String.valueOf(altColorChar))+"([0-9a-fA-Fk-oK-OrR])", COLOR_CHAR+"$1");
	}
}
