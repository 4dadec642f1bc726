/*
 * Gathers, for one controller model, its icon textures and an optional table that remaps buttons,
 * axes and POV hats. The textures are loaded from the model's icon directory. The table is parsed
 * from the model's skin file. A missing model or skin file gives an empty texture map and a null
 * remap. The ControllerID constructor asks IOH for the suggested model and delegates to the other
 * constructor. destroy releases the textures, and toString shows the model or a localized "None".
 */
package io;

import graphics.GFX;
import graphics.Tex;

import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import mechanics.localization.ScriptLanguage;

import util.Calc;
import util.IntList;

/**
 * Ties a {@link ControllerID} to a {@link ControllerModelInfo}, holding the
 * model's icon textures and its control remapping.
 */
class ControllerSkin {
	
	final ControllerModelInfo info;
	final Map<String, Tex> textures;
	/** Remapped indices for buttons, axes and POV hats, or null. */
	final int[][] remap;
	ScriptLanguage lang1;
	
	ControllerSkin(ControllerID controllerID) {
		this(IOH.findSuggestedControllerModel(controllerID));
	}
	
	ControllerSkin(ControllerModelInfo info) {
		this.info = info;
		if(info == null || info.skinFile == null) {
			this.textures = Collections.emptyMap();
			this.remap = null;
		} else {
			// iconSrc is resolved against IOH.CONTROLLERS_DIR; without it, icons come from the
			// model's own directory.
			File iconDir = ( info.iconSrc == null ? info.controllerDir : new File(IOH.CONTROLLERS_DIR, info.iconSrc) );
			textures = new LinkedHashMap<>();
			GFX.loadDir(iconDir, true, textures);
			remap = loadRemap(info.skinFile);
		}
		lang1 = new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 0);
	}
	
	/**
	 * @param skinFile should not be null
	 */
	private int[][] loadRemap(File skinFile) {
		BufferedReader br = null;
		try {	
			br = new BufferedReader(new FileReader(skinFile));
			boolean empty = true;
			int type = -1;
			// one list each for buttons, axes and POV hats
			IntList[] collect = new IntList[3];
			for(int i=0; i<3; i++) collect[i] = new IntList(16);
			for(String line; (line = br.readLine())!=null;) {
				line = line.trim();
				if(line.startsWith("#") || line.isEmpty()) continue;
				empty = false;
				if(line.equals("buttons")) {
					type = 0;
					continue;
				}
				if(line.equals("axes")) {
					type = 1;
					continue;
				}
				if(line.equals("povHats")) {
					type = 2;
					continue;
				}
				// A number before any section header is rejected.
				if(type == -1) {
					Calc.forceClose(br);
					throw new IOException("File should start with 'buttons', 'axes' or 'povHats', got: "+line);
				}
				try {
					int index = Integer.parseInt(line);
					collect[type].add(index);
				} catch(NumberFormatException err) {
					Calc.forceClose(br);
					throw new IOException("Expected number, got: "+line, err);
				}
			}
			// A file holding only headers is not empty and yields three empty arrays.
			if(empty) {
				return null;
			}
			int[][] r = new int[3][];
			for(int i=0; i<3; i++) r[i] = collect[i].toArray();
			return r;
		} catch(IOException e) {
			System.err.println("Warning: Failed to read remap file: "+skinFile);
			e.printStackTrace();
			return null;
		} finally {
			Calc.forceClose(br);
		}
	}
	
	void destroy() {
		if(textures != null) for(Tex t : textures.values()) t.destroy();
	}
	
	@Override
	public String toString() {
		if(info == null) return lang1.text("None", null);
		return info.toString();
	}
	
}
