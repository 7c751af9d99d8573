/* Stand-in for the MagicSpells plugin's Util: the one helper that GennsGym calls. */
package com.nisovin.magicspells.util;

import java.util.ArrayList;
import java.util.List;

public class Util
{
	/** The arguments joined again and split at the spaces outside double quotes, the quotes dropped */
	public static String[] splitParams(String[] args)
	{
		List<String> params=new ArrayList<String>();
		StringBuilder param=new StringBuilder();
		boolean quoted=false;
		for (char c : String.join(" ", args).toCharArray())
		{
			if (c=='"') quoted=!quoted;
			else if (c==' ' && !quoted)
			{
				if (param.length()>0) params.add(param.toString());
				param.setLength(0);
			}
			else param.append(c);
		}
		if (param.length()>0) params.add(param.toString());
		return params.toArray(new String[0]);
	}
}
