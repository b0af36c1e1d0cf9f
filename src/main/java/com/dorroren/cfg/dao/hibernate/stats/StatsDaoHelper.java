/*
 * Static helper, which cannot be instantiated, that reports whether a query result list is both
 * non-null and non-empty.
 */
package com.dorroren.cfg.dao.hibernate.stats;

import java.util.List;

public class StatsDaoHelper
{
	private StatsDaoHelper(){}
	
	public static boolean checkForGoodResults(List<?> inputList)
	{
		if(inputList != null && !inputList.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
