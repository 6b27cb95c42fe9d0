/*
 * Defines three time units, Minutes, Hours and Days, as fixed shared instances with index values 0
 * to 2. Each can be looked up by its index or by its exact, case-sensitive name.
 */
package com.valvonex.storage.appointment;

import java.io.Serializable;

public class time implements Serializable
{
	public static final time Minutes = new time(0);
	public static final time Hours = new time(1);
	public static final time Days = new time(2);
	
	public static time get(int val)
	{
		// An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return objs[val];
	}

	public static time get(String name)
	{
		for(int i = 0; i < names.length; i++)
			if(names[i].equals(name))
				return objs[i];
      return null;
	}


	public static String[] getNames()
	{
		return names;
	}

	public String toString()
	{
		return "time." + names[idx];
	}

	public int getValue()
	{
		return idx;
	}

	public String getName()
	{
		return names[idx];
	}

	/**
	 * Compares by index rather than identity, so a deserialized copy still equals its constant.
	 */
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(!(o instanceof time))
			return false;
		return idx == ((time)o).getValue();
	}

	private time(int idx)
	{
		this.idx = idx;
	}

	private int idx;
	/**
	 * Declared after the three constants, so static initialization fills it with built instances
	 * rather than nulls.
	 */
	private static time objs[] = 
	{
		Minutes, Hours, Days
	};
	private static final String names[] = 
	{
		"Minutes", "Hours", "Days"
	};
}
