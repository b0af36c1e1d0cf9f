// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

import java.util.ArrayList;
import java.util.List;

/** Storage policy: an ordered list of lifepoints, sent as Lifepoint headers. */
public class Policy
{
	private final List<Lifepoint> lifepoints = new ArrayList<Lifepoint>();

	public void add(Lifepoint lifepoint)
	{
		lifepoints.add(lifepoint);
	}

	/** Checks the rules CAStor applies: end dates ascending, only the last lifepoint open ended, reps >= 1. */
	List<String> toHeaderValues() throws InvalidPolicyException
	{
		List<String> values = new ArrayList<String>();
		long last = Long.MIN_VALUE;
		for (int i = 0; i < lifepoints.size(); i++)
		{
			Lifepoint lp = lifepoints.get(i);
			if (lp.reps < 1)
				throw new InvalidPolicyException("lifepoint " + (i + 1) + ": reps must be at least 1");
			if (lp.endDate == null && i != lifepoints.size() - 1)
				throw new InvalidPolicyException("lifepoint " + (i + 1) + ": only the last lifepoint may have no end date");
			if (lp.endDate != null)
			{
				long t = lp.endDate.getDate().getTime();
				if (t <= last)
					throw new InvalidPolicyException("lifepoint " + (i + 1) + ": end dates must be ascending");
				last = t;
			}
			values.add(lp.toHeaderValue());
		}
		return values;
	}
}
