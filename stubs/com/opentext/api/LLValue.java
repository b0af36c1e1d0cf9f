// Local replacement for the OpenText Livelink LAPI (com.opentext.api), for development and tests only.
package com.opentext.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A LAPI value: undefined, a scalar (string, integer, date, boolean), a list or an assoc (name -> value). */
public class LLValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int LL_UNDEFINED = 0;
	public static final int LL_INTEGER = 2;
	public static final int LL_BOOLEAN = 5;
	public static final int LL_STRING = -1;
	public static final int LL_LIST = -2;
	public static final int LL_DATE = -7;
	public static final int LL_ASSOC = -18;

	private int type = LL_UNDEFINED;
	private Object scalar;
	private Map<String, LLValue> assoc;
	private List<LLValue> list;

	public LLValue()
	{
	}

	private static LLValue of(Object o)
	{
		if (o instanceof LLValue)
			return (LLValue) o;
		LLValue v = new LLValue();
		if (o instanceof String)
			v.type = LL_STRING;
		else if (o instanceof Integer)
			v.type = LL_INTEGER;
		else if (o instanceof Date)
			v.type = LL_DATE;
		else if (o instanceof Boolean)
			v.type = LL_BOOLEAN;
		else if (o != null)
			throw new IllegalArgumentException("no LAPI type for " + o.getClass().getName());
		v.scalar = o instanceof Date ? new Date(((Date) o).getTime()) : o;
		return v;
	}

	public int type()
	{
		return type;
	}

	public LLValue setAssoc()
	{
		type = LL_ASSOC;
		assoc = new LinkedHashMap<String, LLValue>();
		list = null;
		scalar = null;
		return this;
	}

	public LLValue setAssocNotSet()
	{
		return setAssoc();
	}

	public LLValue setList()
	{
		type = LL_LIST;
		list = new ArrayList<LLValue>();
		assoc = null;
		scalar = null;
		return this;
	}

	/** Appends to a list. */
	public void add(LLValue value)
	{
		if (type != LL_LIST)
			throw new IllegalStateException("not a list");
		list.add(value);
	}

	/** Sets a field of an assoc to a String, Integer, Date, Boolean or LLValue (null: undefined). */
	public void add(String name, Object value)
	{
		assoc().put(name, of(value));
	}

	public void setString(String name, String value)
	{
		add(name, value);
	}

	public void setInteger(String name, int value)
	{
		add(name, Integer.valueOf(value));
	}

	public void setValue(String name, LLValue value)
	{
		add(name, value);
	}

	public void remove(String name)
	{
		assoc().remove(name);
	}

	/** The field's value; an undefined value if the assoc has no such field. */
	public LLValue toValue(String name)
	{
		LLValue v = assoc().get(name);
		return v == null ? new LLValue() : v;
	}

	public int toInteger(String name)
	{
		LLValue v = toValue(name);
		if (v.type != LL_INTEGER)
			throw new IllegalStateException(name + " is not an integer");
		return ((Integer) v.scalar).intValue();
	}

	public String toString(String name)
	{
		LLValue v = toValue(name);
		return v.scalar == null ? null : v.scalar.toString();
	}

	public Enumeration<String> enumerateNames()
	{
		return Collections.enumeration(new ArrayList<String>(assoc().keySet()));
	}

	private Map<String, LLValue> assoc()
	{
		if (type != LL_ASSOC)
			throw new IllegalStateException("not an assoc");
		return assoc;
	}

	@Override
	public String toString()
	{
		return type == LL_ASSOC ? assoc.toString() : type == LL_LIST ? list.toString() : String.valueOf(scalar);
	}
}
