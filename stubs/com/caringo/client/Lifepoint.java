// Local replacement for the Caringo CAStor SDK (com.caringo.client), for development and tests only.
package com.caringo.client;

/** One lifepoint of a storage policy: until an end date (or open ended) keep reps replicas, deletable or not. */
public class Lifepoint
{
	final PolicyDate endDate;
	final int reps;
	final DeleteConstraint constraint;

	public Lifepoint(Integer reps, DeleteConstraint constraint)
	{
		this(null, reps, constraint);
	}

	public Lifepoint(PolicyDate endDate, Integer reps, DeleteConstraint constraint)
	{
		this.endDate = endDate;
		this.reps = reps.intValue();
		this.constraint = constraint;
	}

	/** The value of the Lifepoint header, e.g. "[Wed, 12 Dec 2012 15:59:02 GMT] reps=2, deletable=no". */
	String toHeaderValue()
	{
		return "[" + (endDate == null ? "" : endDate.toString()) + "] reps=" + reps
				+ ", deletable=" + (constraint == DeleteConstraint.NOT_DELETABLE ? "no" : "yes");
	}
}
