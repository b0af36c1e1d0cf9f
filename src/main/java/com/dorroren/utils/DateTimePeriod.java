package com.dorroren.utils;

/**
 * A period between two times (seconds since 1970; -1 for "now").
 */
public class DateTimePeriod {

	private final long begin;
	private final long end;

	public DateTimePeriod(long begin, long end) {
		this.begin = begin;
		this.end = end;
	}

	public long getBeginAsTimeStamp() {
		return begin;
	}
}
