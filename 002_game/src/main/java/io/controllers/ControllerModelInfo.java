package io.controllers;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import owg.shallowserializer.GenericArrayParser;
import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.NativeLibraryUtil;

/** A class for containing loaded controller model information. */
public class ControllerModelInfo implements Comparable<ControllerModelInfo>
{

	/**
	 * Enum for describing a control type.
	 */
	public enum PresetType{
		/** Treated like a keyboard and mouse. */
		keyboardMouse,
		/** Controller is treated like a combination joystick and gamepad. */
		controller
	}
	
	/**
	 * A named subclass so the serializer can register a parser for this exact class despite
	 * generic erasure.
	 */
	public static class PresetTypeSet extends HashSet<PresetType>{
		private static final long serialVersionUID = -213586781584989L;}
	/** The default value: {@link PresetType#controller} and {@link PresetType#keyboardMouse}. */
	public static final PresetTypeSet DEFAULT_TYPE= new PresetTypeSet();
	static{
		DEFAULT_TYPE.add(PresetType.keyboardMouse);
		DEFAULT_TYPE.add(PresetType.controller);
	}
	
	public static final ShallowSerializer<ControllerModelInfo> SERIALIZER
			= new ShallowSerializer<ControllerModelInfo>(ControllerModelInfo.class,
				null);
	static{
		// Registered in a static block so it is in place before any info file is read through
		// SERIALIZER.
		ShallowSerializer.registerInternalParser(PresetTypeSet.class, new Parser<PresetTypeSet>()
		{
			GenericArrayParser<PresetType> arrayParser= new GenericArrayParser<PresetType>(
					PresetType.class, new Parser<PresetType>()
					{

						@Override
						public PresetType parse(Class<PresetType> type, String text,
								PresetType previousValue) throws IllegalArgumentException
						{
							// Unknown names throw IllegalArgumentException from valueOf.
							return PresetType.valueOf(text.trim());
						}
					}, 0);
			
			@Override
			public PresetTypeSet parse(Class<PresetTypeSet> type, String text,
					PresetTypeSet previousValue) throws IllegalArgumentException
			{
				PresetTypeSet result= new PresetTypeSet();
				result.addAll(Arrays.asList(arrayParser.parse(PresetType[].class, text, null)));
				return result;
			}
		});
	}

	/** The directory that this controller has its files in. */
	public transient File controllerDir= null;
	/** The controller skin file. */
	public transient File skinFile= null;
	/** The preset code file. */
	public transient File presetFile= null;
	
	/** The priority list position of this skin. If the priorities are equal, the names
	 * are sorted. */
	public char priority= 0;
	/** The name of the controller. */
	public String name;
	/** The icon source. */
	public String iconSrc= null;
	/**
	 * Shares the static DEFAULT_TYPE set; changing it in place affects every instance still
	 * holding the default.
	 */
	public PresetTypeSet type= DEFAULT_TYPE;

	public ControllerModelInfo(File controllerDir)
	{
		File infoFile= new File(controllerDir, "info.txt");
		if(!infoFile.exists())
		{
			/* Fall back to the directory name */
			name= controllerDir.getName();
		}
		else
		{
			FileReader fin= null;
			try
			{
				fin= new FileReader(infoFile);
				// Fills this object's fields from info.txt; on failure the fields keep their
				// defaults and the name falls back below.
				SERIALIZER.read(fin, this, null);
			}catch(IOException e){
				System.err.println("Warning: Failed to read "
						+ "controller info file \"" + infoFile + "\":");
				e.printStackTrace();
			}finally{
				Calc.forceClose(fin);
			}
			if(name == null)
			{
				System.err.println("Warning: No name specified "
						+ "in file \"" + infoFile + "\"");
				name= controllerDir.getName();
			}
		}
		/* Check for skin file */
		String plaf= NativeLibraryUtil.getOSBaseName();
		File skinFile= new File(controllerDir, plaf + "Skin.txt");
		if(skinFile.exists())
			this.skinFile= skinFile;
		
		/* Check for preset file */
		File presetFile= new File(controllerDir, plaf + "Preset.txt");
		if(presetFile.exists())
			this.presetFile= presetFile;
		
		this.controllerDir= controllerDir;
	}

	/** Returns the name. */
	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Compares the priorities, then the names.
	 */
	@Override
	public int compareTo(ControllerModelInfo o)
	{
		// Null sorts before every instance.
		if(o == null)
			/* o is null so it's not greater than "this" */
			return 1;
		if(priority == o.priority)
			return name.compareTo(o.name);
		// char subtraction widens to int, so the result cannot overflow.
		return priority - o.priority;
	}
}
