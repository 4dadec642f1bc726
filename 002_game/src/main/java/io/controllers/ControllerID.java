package io.controllers;

import util.Calc;

/** Used to identify controllers. Can be converted to and from a String. */
public class ControllerID
{
	/** The name as retreived from the controller. Can be a substring. */
	public final String name;
	/** The port type as an index, see {@link Controllers#N_GAME_PORT_TYPES}. */
	public final int portType;
	/* The port ID on the port type. */
	public final int portID;
	/* True if it's a game controller, false if it's something like a keyboard. */
	public final boolean isGameController;
	
	/** Generate a Controller ID from the given specs. */
	public ControllerID(String name, int portType, int portID, boolean isGameController)
	{
		this.name= name;
		this.portType= portType;
		this.portID= portID;
		this.isGameController= isGameController;
	}

	/** Generates a Controller ID from a String formatted like:
	 * portType:portID:isGameController:name */
	public ControllerID(String idString)
	{
		// Limit of 4 keeps any colons inside the name part of split[3].
		String[] split= idString.trim().split(":", 4);
		if(split.length < 4)
		{
			System.err.println("Warning: Invalid controller id: " + idString
					+ ", should be portType:portID:isGameController:name");
			portType= -1;
			portID= -1;
			isGameController= false;
			name= Controllers.NO_CONTROLLER_STRING;
			return;
		}
		int value;
		try{
			value= Integer.parseInt(split[0]);
			// -1 is allowed and means no controller, matching isNull.
			if(value < -1 || value >= Controllers.N_GAME_PORT_TYPES)
				throw new IllegalArgumentException("Must be between -1 and "
						+ (Controllers.N_GAME_PORT_TYPES - 1));
		}catch(IllegalArgumentException e){
			value= -1;
			System.err.println("Warning: Invalid port type: " + e.getMessage());
		}
		portType= value;
		
		try{
			value= Integer.parseInt(split[1]);
		}catch(IllegalArgumentException e){
			value= -1;
			System.err.println("Warning: Invalid port ID: " + e.getMessage());
		}
		portID= value;
		
		// Anything other than "true" (ignoring case) parses as false, with no warning.
		isGameController= Boolean.parseBoolean(split[2]);
		
		name= split[3];
	}
	
	/** Generates a controller ID for no controller. */
	public ControllerID()
	{
		portType= -1;
		portID= -1;
		isGameController= false;
		name= Controllers.NO_CONTROLLER_STRING;
	}

	@Override
	public String toString()
	{
		return portType + ":"
				+ portID + ":"
				+ isGameController + ":"
				+ name;
	}
	
	/** Gives a number for how far off the other id is from this one. 0 is perfect match,
	 * 268435455 is definitely not the same. */
	public int mismatch(ControllerID other)
	{
		// A null id against a real one gets the largest score short of the game flag bit,
		// 0x0FFFFFFF.
		if(other.isNull())
		{
			if(isNull())
				return 0;
			else
				return 268435455;
		}
		int val= 0;
		/* First Bit: isGameController mismatch */
		if(other.isGameController != isGameController)
			val |= 1<<28;
		/* Next 4 bits: port type (0-15), at most 6 away */
		val |= 0xf<<24 & Math.abs(other.portType - portType) << 24;
		/* Next 16 bits: name Levenshtein distance, max of 65535. */
		val |= 0xffff<<8 & Math.min(65535, Calc.levenshteinDistance(name, other.name.trim()))<<8;
		/* Last 8 bits: portID distance, max of 255. */
		val |= Math.min(255, Math.abs(other.portID - portID));
		return val;
	}

	/** Returns whether this is designated to represent no controller. */
	public boolean isNull()
	{
		if(portType == -1 || portID == -1)
			return true;
		return false;
	}
	
	/**
	 * Returns a hash code for this object. The hash code is equal for objects representing
	 * the same controller.
	 */
	@Override
	public int hashCode()
	{
		// Uses the same fields as equals except isGameController, so equal objects still hash
		// equally.
		return name.hashCode() + (portID<<16) + (portType<<8);
	}

	/**
	 * Compares this object to another object. Returns true if they represent the same
	 * controller, otherwise returns false.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof ControllerID)
		{
			if(((ControllerID) obj).name.equals(name)
					&& ((ControllerID) obj).portID == portID
					&& ((ControllerID) obj).portType == portType
					&& ((ControllerID) obj).isGameController == isGameController)
				return true;
			return false;
		}
		return false;
	}
}
