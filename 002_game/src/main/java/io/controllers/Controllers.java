package io.controllers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

import main.Main;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;
import net.java.games.input.natives.JInputNatives;

import util.CustomClassLoader;
import util.NativeLibraryUtil;

public class Controllers implements ControllerListener
{
	/** Enter in a list of plugin classes that must extend {@link ControllerEnvironment}
	 * and be compatible with the platform. */
	public static final ArrayList<Class<? extends ControllerEnvironment>> additionalPlugins
		= new ArrayList<Class<? extends ControllerEnvironment>>();
	
	/** The number of game port types. */
	public static final int N_GAME_PORT_TYPES= 7;
	
	public static final String NO_CONTROLLER_STRING= "<No Controller>";
	public static final String NOT_ASSIGNED_STRING= "";
	public static final String INVALID_COMPONENT_STRING= "N/A";
	
	public static final int DIR_RT=0, DIR_UP=1, DIR_LT=2, DIR_DN=3;

	/**
	 * A component type. The valid types are TYPE_BUTTON, TYPE_AXIS, and TYPE_POV.
	 */
	public static final int TYPE_BUTTON=0, TYPE_AXIS=1, TYPE_POV=2;
	
	/** Needed to ask for controllers. */
	private ControllerEnvironment env;
	/* Maps port types to their indices. */
	private HashMap<Controller.PortType, Integer> portTypes;
	/* Include GAMEPAD, WHEEL, FINGERSTICK, STICK, RUDDER, and HEADTRACKER. */
	public final LinkedHashSet<Controller.Type> gameControllerTypes= new LinkedHashSet<Controller.Type>();

	/** The stored map of all controllers and their data. */
	private HashMap<ControllerID, ControllerData> cache
			= new HashMap<ControllerID, ControllerData>();
	
	/** All controllers found when the environment was created. */
	private Controller[] allControllers;
	
	private final float relativeDivision;
	
	/* Extract the JInput native libraries into the running directory. */
	static
	{
		// Extracted once when the class loads, before any constructor sets the library path to the
		// same directory.
		NativeLibraryUtil nut= new NativeLibraryUtil(
				"lib", "-linux", "-linux64", ".so", "",
				"-dx8", "-dx8_64", ".dll", "lib", "-osx", "-osx", ".jnilib");
		/* Extract standard */
		nut.extractLibrary(JInputNatives.class, "jinput", new File("."), null);
		// Windows needs the raw input and wintab variants as well as the DirectX one.
		if(NativeLibraryUtil.isWindows())
		{
			nut= new NativeLibraryUtil(
					"", "", "", "", "",
					"-raw", "-raw_64", ".dll", "", "", "", "");
			nut.extractLibrary(JInputNatives.class, "jinput", new File("."), null);
			nut= new NativeLibraryUtil(
					"", "", "", "", "",
					"-wintab", "-wintab", ".dll", "", "", "", "");
			nut.extractLibrary(JInputNatives.class, "jinput", new File("."), null);
		}
	}
	
	/**
	 * relativeDivision scales relative X/Y axes in getAxisValue and must not be 0.
	 */
	public Controllers(float relativeDivision) throws IOException
	{
		this.relativeDivision= relativeDivision;
		try{
			/* Look for the native libraries in the running directory. */
			String dir= new File(".").getAbsolutePath();
			String libPath= "net.java.games.input.librarypath";
			// Must be set before the environment class is loaded so JInput finds the extracted
			// natives.
			System.setProperty(libPath, dir);
			System.out.println("Attempting to load JInput.");
			/* Load the environment class through a custom class loader. */
			CustomClassLoader loader= new CustomClassLoader(getClass().getClassLoader());
			/* Load the plugin override. */
			Class<?> envClass= loader.findClass(
					"io.controllers.CustomControllerEnvironment");
			/* Get the constructor. */
			Constructor<?> constructor= envClass.getConstructor(Collection.class);
			/* Create the environment. */
			env= (ControllerEnvironment) constructor
					.newInstance(additionalPlugins);
			env.addControllerListener(this);
			// Snapshot taken once; controllers plugged in later are only logged by the listener,
			// not added here.
			allControllers= env.getControllers();
		}catch(Exception e){
			throw new IOException("Failed to load JInput controller library...", e);
		}
		
		// Indices 0 to 6 must match N_GAME_PORT_TYPES and the bit width used by
		// ControllerID.mismatch.
		portTypes= new HashMap<Controller.PortType, Integer>();
		portTypes.put(Controller.PortType.GAME, 0);
		portTypes.put(Controller.PortType.I8042, 1);
		portTypes.put(Controller.PortType.NETWORK, 2);
		portTypes.put(Controller.PortType.PARALLEL, 3);
		portTypes.put(Controller.PortType.SERIAL, 4);
		portTypes.put(Controller.PortType.UNKNOWN, 5);
		portTypes.put(Controller.PortType.USB, 6);
		assert portTypes.size() == N_GAME_PORT_TYPES;
		
		gameControllerTypes.add(Controller.Type.FINGERSTICK);
		gameControllerTypes.add(Controller.Type.GAMEPAD);
		gameControllerTypes.add(Controller.Type.HEADTRACKER);
		gameControllerTypes.add(Controller.Type.RUDDER);
		gameControllerTypes.add(Controller.Type.STICK);
		gameControllerTypes.add(Controller.Type.WHEEL);
	}
	
	/** Builds an array of {@link ControllerID}s for all known controllers. */
	public ControllerID[] getControllers()
	{
		ControllerID[] ids= new ControllerID[allControllers.length];
		for(int i= 0;i < ids.length;i++)
			ids[i]= makeControllerID(allControllers[i]);
		return ids;
	}
	
	/************************
	 * Information Methods. *
	 ************************/
	/** Returns 0 if ID=null. */
	public int getNumButtons(ControllerID id)
	{
		return getControllerData(id).comps[TYPE_BUTTON].length;
	}

	/** Returns 0 if ID=null. */
	public int getNumAxes(ControllerID id)
	{
		return getControllerData(id).comps[TYPE_AXIS].length;
	}

	/** Returns 0 if ID=null. */
	public int getNumPOVs(ControllerID id)
	{
		return getControllerData(id).comps[TYPE_POV].length;
	}

	/** Returns 0 if ID=null. */
	public int getNumRumblers(ControllerID id)
	{
		return getControllerData(id).rumblers.length;
	}

	
	/*******************
	 *  Value Methods. *
	 *******************/
	
	/** Polls and ensures the controller is valid and returns whether everything proceeded
	 * as planned. */
	public boolean poll(ControllerID id)
	{
		if(id == null)
		{
			return false;
		}
		ControllerData data= getControllerData(id);
		// Once marked invalid after a failed poll, the cached data stays invalid; the controller
		// is not searched for again.
		if(!data.isValid)
		{
			return false;
		}
		/* Check for controller disconnect */
		if(!data.controller.poll())
		{
			data.isValid= false;
			return false;
		}
		return true;
	}

	public boolean isButtonPressed(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(TYPE_BUTTON, index);
		if(component == null)
			return false;
		if(component.getPollData() > component.getDeadZone())
			return true;
		return false;
	}

	public float getButtonValue(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(TYPE_BUTTON, index);
		if(component == null)
			return 0;
		return component.getPollData();
	}
	
	/** Returns -1 for an inactive POV direction. */
	public float getPOVValue(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(TYPE_POV, index);
		if(component == null)
			return 0;
		float f= component.getPollData();
		// The dead-zone check also filters the centred POV state, reported as -1.
		if(f <= component.getDeadZone())
			return -1;
		/* The following gives a range between 0 and 1 representing the relative angle. */
		return ((0.5f-f)%1+1)%1;
	}
	
	public boolean isValidAxis(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		if(data.getComponent(TYPE_AXIS, index) != null)
			return true;
		return false;
	}
	
	/** Returns the value for this axis. If it can't be evaluated, 0 is returned instead. */
	public float getAxisValue(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(TYPE_AXIS, index);
		if(component == null)
			return 0;
		float multiplier;
		if(component.isRelative()
				&& (component.getIdentifier() == Component.Identifier.Axis.X
				|| component.getIdentifier() == Component.Identifier.Axis.Y)
				)
			multiplier= 1f/relativeDivision;
		else
			multiplier= 1f;
		/* Scale relative x and y axes and clamp to -1 to 1. */
		return Math.max(-1, Math.min(1, component.getPollData()*multiplier));
	}

	/** Returns the dead zone for this axis. */
	public float getAxisDeadZone(ControllerID id, int index)
	{
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(TYPE_AXIS, index);
		if(component == null)
		{
			// Returns the smallest positive float, not 0, for a missing axis.
			return Float.MIN_VALUE;
		}
		return component.getDeadZone();
	}
	
	public void rumble(final ControllerID id, final int rumblerIndex, final float intensity)
	{
		final ControllerData data= getControllerData(id);
		// Only the upper bound is checked; a negative index fails inside the pool task, not here.
		if(rumblerIndex >= data.rumblers.length)
			return;
		// Rumbling runs on the shared pool so a slow native call does not block the caller.
		Main.threadPool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				data.rumblers[rumblerIndex].rumble(intensity);
			}
		});
	}
	
	/******************
	 *  Name Methods. *
	 ******************/
	
	/** Returns {@link Component#getName()}, or INVALID_COMPONENT_STRING if not found. */
	public String getButtonName(ControllerID id, int index)
	{
		return getComponentName(id, TYPE_BUTTON, index, -1);
	}
	
	/** Returns {@link Component#getName()}, or INVALID_COMPONENT_STRING if not found. */
	public String getAxisName(ControllerID id, int index)
	{
		return getComponentName(id, TYPE_AXIS, index, -1);
	}

	/** Returns index of x axis, or -1 if not found. */
	public int getXAxisIndex(ControllerID id)
	{
		ControllerData data= getControllerData(id);
		return data.xAxisIndex;
	}

	/** Returns index of y axis, or -1 if not found. */
	public int getYAxisIndex(ControllerID id)
	{
		ControllerData data= getControllerData(id);
		return data.yAxisIndex;
	}
	
	/** Returns {@link Component#getName()}, or INVALID_COMPONENT_STRING if not found. */
	public String getPOVName(ControllerID id, int index, int povDirection)
	{
		return getComponentName(id, TYPE_POV, index, povDirection);
	}
	
	/** Returns {@link Component#getName()}, or INVALID_COMPONENT_STRING if not found. */
	private String getComponentName(ControllerID id, int type, int componentIndex, int povDirection)
	{
		// -1 marks an unbound input and yields an empty string instead of "N/A".
		if(componentIndex == -1)
		{
			return NOT_ASSIGNED_STRING;
		}
		ControllerData data= getControllerData(id);
		Component component= data.getComponent(type, componentIndex);
		if(component == null)
			return INVALID_COMPONENT_STRING;
		String name= component.getName();
		switch(povDirection)
		{
		case DIR_RT:
			return "Rt " + name;
		case DIR_DN:
			return "Dn " + name;
		case DIR_LT:
			return "Lt " + name;
		case DIR_UP:
			return "Up " + name;
		default:
			return name;
		}
	}
	
	/** Gets the {@link ControllerData} specified by id. May search more than
	 * {@link #findController} does in particular cases, but should return the same, either
	 * way. It should be equivalent to substitute findController for this. */
	private ControllerData getControllerData(ControllerID id)
	{
		if(id == null)
		{
			new Throwable("ID cannot be null here!").printStackTrace();
			id= new ControllerID();
		}
		// Both the requested id and the id of the controller actually found are cached, so later
		// lookups of either skip the search.
		ControllerData data= cache.get(id);
		if(data != null)
		{
			return data;
		}
		Controller controller= findController(id);
		ControllerID altID= makeControllerID(controller);
		data= cache.get(altID);
		if(data != null)
		{
			cache.put(id, data);
			return data;
		}
		data= new ControllerData(controller);
		cache.put(id, data);
		// Only add the alternative key when it differs, so one entry is not written twice.
		if(!id.equals(altID))
			cache.put(altID, data);
		return data;
	}

	/** Searches for the {@code Controller} that matches the {@link ControllerID} given,
	 * or null if none match. It will often return a null value for a no controller
	 * ID, but also can return an invalid controller if it cannot find another controller.
	 * If cached behavior is preferred, use {@link #getControllerData}. */
	Controller findController(ControllerID id)
	{
		if(id.isNull())
			return null;
		ArrayList<Controller> candidates= new ArrayList<Controller>();
		
		String lcName= id.name.toLowerCase();
		
		// The null candidate stands for no controller, so a poor match loses to it when its
		// mismatch is lower; the list is therefore never empty.
		candidates.add(null);
		// Only controllers whose name contains the saved name, ignoring case, are candidates.
		for(Controller controller: allControllers)
			if(controller.getName().toLowerCase().contains(lcName))
				candidates.add(controller);
		if(candidates.isEmpty())
			return null;
		Collections.sort(candidates, new ControllerMatcher(this, id));
		return candidates.get(0);
	}
	
	/** Creates a controller ID from a given controller. */
	public ControllerID makeControllerID(Controller c)
	{
		final String name;
		final int portType;
		final int portID;
		final boolean isGameController;
		if(c == null)
		{
			name= NO_CONTROLLER_STRING;
			portType= -1;
			portID= -1;
			isGameController= false;
		}
		else
		{
			name= c.getName().trim();
			Integer type= portTypes.get(c.getPortType());
			// Unknown port types get -1, which makes the resulting id count as null.
			if(type == null)
			{
				System.err.println("Warning: Unrecognized controller type: "
						+ c.getPortType());
				portType= -1;
			}
			else
				portType= type;
			portID= c.getPortNumber();
			isGameController= gameControllerTypes.contains(c.getType());
		}
		return new ControllerID(name, portType, portID, isGameController);
	}

	public void controllerRemoved(ControllerEvent ev)
	{
		System.out.println("Info: Controller disconnected: " + ev.getController());
	}

	public void controllerAdded(ControllerEvent ev)
	{
		System.out.println("Info: Controller connected: " + ev.getController());
	}

	public ControllerID getBestMatch(ControllerID search)
	{
		// Returns the no-controller id when nothing matches better than no controller.
		return makeControllerID(findController(search));
	}
}
