/*
 * Holds one saved game's progress and manages the save files on disk. A write goes through save,
 * which queues a task on Main.fileWriteThreadPool. Each task first waits for the task queued
 * before it, so writes and autosave renumbering happen in submission order. A file holds a version
 * string followed by the Kryo-serialized SaveState. loadList finishes pending writes, reads every
 * .dat file under the save directory and caches the newest save as lastSavedState, which delete
 * can clear.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.WorldEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import main.Main;

import util.Calc;
import util.VersionStringUtil;

public class SaveState {
	
	private final static String			SAVE_EXT			= ".dat";
	private final static File			SAVE_DIR			= new File("save");
	/**
	 * Autosaves live under the save directory, so the recursive scan of SAVE_DIR also finds them
	 * and flags them by this path.
	 */
	private final static File			AUTOSAVE_DIR		= new File("save/autosaves");
	/**
	 * Autosaves are named autosave.dat, then autosave2 up to this number; shuntAutosaves drops the
	 * one at this number.
	 */
	private final static int			MAX_AUTOSAVES		= 16;
	public final static String			FIRST_AUTOSAVE_NAME	= "autosave";
	
	private static File		pendingSaveFile	= null;
	/**
	 * Most recently submitted write and its target file; each new save chains onto this pair.
	 */
	private static Future<Exception>	pendingSaveOp	= null;
	
	/** If {@link SaveState#isAutoSave()} is true, then the save will be placed in an autosave directory under the current episode's folder. The write runs asynchronously; see {@link SaveState#completePendingSaveOps()}.
	 * 
	 * @return operation future */
	private static Future<Exception> save(SaveState save, String fname){
		// Example: an autosave named autosave for episode folder ep1 goes to
		// save/autosaves/ep1/autosave.dat, while a manual save ignores the episode folder and
		// lands directly in save.
		final File saveDir;
		if(save.autoSave){
			if(save.episodeFolder == null){
				saveDir = AUTOSAVE_DIR;
			}else{
				saveDir = new File(AUTOSAVE_DIR, save.episodeFolder);
			}
		}else{
			saveDir = SAVE_DIR;
		}
		final File f = new File(saveDir, fname + SAVE_EXT);
		final SaveState saveState = save;
		// The cache is updated at submit time, before the write has run or succeeded.
		lastSavedState = saveState;
		lastSavedStateInitd = true;
		save.file = f;
		// Captured before pendingSaveOp is replaced, so the new task can wait on the old one.
		final Future<Exception> oldOp = pendingSaveOp;
		final File oldFile = pendingSaveFile;
		pendingSaveOp = Main.fileWriteThreadPool.submit(new Callable<Exception>(){
			@Override
			public Exception call() throws Exception{
				// wait for the previous operation first
				completePendingSaveOp(oldOp, oldFile);
				// shunt autosaves here so it happens after the previous save completes
				if(save.isAutoSave()){
					shuntAutosaves(save.episodeFolder);
				}
				OutputStream os = null;
				Output o = null;
				try{
					System.out.println("Saving " + "\"" + f + "\"...");
					Calc.ensureWritable(f);
					os = new FileOutputStream(f);
					// Version 1 marks files written with the newest Kryo setup; loadList reads it
					// back to pick matching settings.
					VersionStringUtil.writeVersionString(os, 1);
					Kryo k = WorldEditor.getKryo(true, true, true);
					o = new Output(os);
					k.writeClassAndObject(o, saveState);
				}catch(Exception e){
					System.err.println("Failed to save " + "\"" + f + "\"!");
					e.printStackTrace();
					// Returned rather than thrown, so the future completes normally and
					// completePendingSaveOp treats the non-null result as a failure.
					return e;
				}finally{
					// The Output is closed before the stream so its buffered bytes are flushed
					// into it.
					Calc.forceClose(o);
					Calc.forceClose(os);
				}
				return null;
			}
		});
		pendingSaveFile = f;
		return pendingSaveOp;
	}
	
	private static boolean					lastSavedStateInitd	= false;
	private static SaveState lastSavedState;
	/**
	 * Transient, as is file, so neither is part of the serialized data; loadList sets both from
	 * the location where the file was found.
	 */
	private transient boolean	autoSave;
	private transient File		file;
	public String	saveName;
	public long		timeStamp;
	public String					episodeFolder;
	public PonyData					episodePlayer;
	/** texture to display while loading the episode */
	public String					episodeLoadingTexture;
	public String	episodeTitle;
	public String	mapName;
	/** the last save point hit */
	public String	checkpointName;
	/**
	 * Compared with equals in matches.
	 */
	public GlobalKeys.GlobalKeysState			keySets;
	
	/** also sets {@link SaveState#lastSavedState}
	 * 
	 * @return a list of all saved states, newest first */
	public static SaveState[] loadList(){
		// Waits for queued writes so the list includes the latest one.
		if(!completePendingSaveOps()){
			// if the pending saves failed, just give up and return an empty array
			return new SaveState[] {};
		}
		
		if(!SAVE_DIR.exists()){
			return new SaveState[] {};
		}
		ArrayList<SaveState> states = new ArrayList<SaveState>();
		loadList(SAVE_DIR, states, false);
		SaveState[] ret = states.toArray(new SaveState[states.size()]);
		// Sorted by descending timeStamp, so ret[0] is the newest save, autosaves included.
		Arrays.sort(ret, new Comparator<SaveState>(){
			@Override
			public int compare(SaveState o1, SaveState o2){
				if(o1.timeStamp < o2.timeStamp) return 1;
				if(o1.timeStamp > o2.timeStamp) return -1;
				return 0;
			}
		});
		// An empty directory leaves the cache at null but marks it loaded, so getLastSavedState
		// will not rescan.
		lastSavedState = ret.length == 0 ? null : ret[0];
		lastSavedStateInitd = true;
		return ret;
	}
	
	/** @return the result of the last save op */
	public static boolean completePendingSaveOps(){
		return completePendingSaveOp(pendingSaveOp, pendingSaveFile);
	}
	
	/** @return the result of the given save op */
	private static boolean completePendingSaveOp(Future<Exception> pendingSaveOp, File pendingSaveFile){
		// No pending op counts as success.
		if(pendingSaveOp == null) return true;
		// A task that was cancelled counts as success without its result being read.
		if(pendingSaveOp.isCancelled()){
			pendingSaveOp = null;
			pendingSaveFile = null;
		}else{
			try{
				// Waits at most ten seconds. A timeout, an interruption or an exception thrown by
				// the task lands in the catch and gives false, and so does a task that returned
				// its exception.
				Exception err = pendingSaveOp.get(10000, TimeUnit.MILLISECONDS);
				pendingSaveOp = null;
				pendingSaveFile = null;
				if(err == null) return true;
				return false;
			}catch(Exception err){
				System.err.println("Failed to complete pending save op for \"" + pendingSaveFile + "\":");
				err.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Recurses into subdirectories and flags everything at or below AUTOSAVE_DIR as an autosave. A
	 * file that fails to read, or holds something other than a SaveState, is logged and skipped.
	 */
	private static void loadList(File saveDir, ArrayList<SaveState> states, boolean autosave){
		for(File f : saveDir.listFiles()){
			if(f.isDirectory()){
				loadList(f, states, autosave || f.equals(AUTOSAVE_DIR));
			}else if(f.getName().endsWith(SAVE_EXT)){
				FileInputStream fin = null;
				Input i = null;
				try{
					i = new Input(new FileInputStream(f));
					// Files without a version string are treated as version 0.
					int version = 0;
					try{
						version = VersionStringUtil.readVersionString(i);
					}catch(VersionStringUtil.MissingVersionStringException e){
						// rewind the input
						i.close();
						i = new Input(new FileInputStream(f));
					}
					// The third flag depends on whether the version is at least 1, matching the
					// setup used when writing version 1 files.
					Kryo k = WorldEditor.getKryo(true, true, version >= 1);
					Object o = k.readClassAndObject(i);
					if(o instanceof SaveState){
						SaveState s = (SaveState)o;
						s.file = f;
						s.autoSave = autosave;
						states.add(s);
					}else{
						throw new IOException("Read " + o + ", expected " + SaveState.class.getSimpleName() + "!");
					}
				}catch(Exception e){
					System.err.println("Failed to read " + f + "!");
					e.printStackTrace();
				}finally{
					Calc.forceClose(i);
					Calc.forceClose(fin);
				}
			}
		}
	}
	
	/**
	 * Scans the disk lazily, on first use or after delete has cleared the cache.
	 */
	public static SaveState getLastSavedState(){
		if(!lastSavedStateInitd) loadList();
		return lastSavedState;
	}
	
	/** empty object for Kryo */
	@SuppressWarnings("unused")
	private SaveState(){}
	
	/**
	 * objectiveName is stored as checkpointName.
	 */
	public SaveState(boolean autoSave, String saveName, long timeStamp, String episodeFolder, PonyData episodePlayer, String episodeLoadingTexture, String episodeTitle, String mapName, String objectiveName, GlobalKeys.GlobalKeysState keys){
		super();
		this.autoSave = autoSave;
		this.saveName = saveName;
		this.timeStamp = timeStamp;
		this.episodeFolder = episodeFolder;
		this.episodePlayer = episodePlayer;
		this.episodeLoadingTexture = episodeLoadingTexture;
		this.episodeTitle = episodeTitle;
		this.mapName = mapName;
		this.checkpointName = objectiveName;
		this.keySets = keys;
	}
	
	@Override
	public String toString(){
		return getHumanReadableDate() + " - " + getHumanReadableName();
	}
	
	/**
	 * Formats the timestamp as an abbreviated English month, the day and 24-hour time, in the
	 * default time zone.
	 */
	public String getHumanReadableDate(){
		Date d = new Date(timeStamp);
		return new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH).format(d);
	}
	
	/** shifts each autosave up by one number, dropping the oldest
	 * 
	 * @param episodeFolder */
	public static void shuntAutosaves(String episodeFolder){
		// Works from the highest number down, so each move targets a slot that was just vacated:
		// autosave15 moves to autosave16, and so on, until autosave.dat moves to autosave2 and
		// leaves the first name free for the new save. A missing slot is skipped but still becomes
		// the next target. A failed move is logged and the loop goes on.
		final File saveDir;
		if(episodeFolder == null){
			saveDir = AUTOSAVE_DIR;
		}else{
			saveDir = new File(AUTOSAVE_DIR, episodeFolder);
		}
		if(!saveDir.isDirectory()) return;
		// Dropping slot MAX_AUTOSAVES first makes room for slot 15 to move into it.
		File dst = new File(saveDir, "autosave" + MAX_AUTOSAVES + SAVE_EXT);
		if(dst.exists()) dst.delete();
		for(int i = MAX_AUTOSAVES - 1;i > 0;i--){
			final File src;
			if(i == 1){
				src = new File(saveDir, FIRST_AUTOSAVE_NAME + SAVE_EXT);
			}else{
				src = new File(saveDir, "autosave" + i + SAVE_EXT);
			}
			if(src.exists()){
				try{
					Calc.move(src, dst);
				}catch(IOException e){
					System.err.println("Failed to move autosave from " + src + " to " + dst);
					e.printStackTrace();
				}
			}
			dst = src;
		}
	}
	
	public void setName(String saveName){
		this.saveName = saveName;
	}
	
	/** @return operation future */
	public Future<Exception> save(String fname){
		return save(this, fname);
	}
	
	/**
	 * Only checks the top-level save directory, not the autosaves.
	 */
	public static boolean exists(String saveName){
		return (new File(SAVE_DIR, saveName + SAVE_EXT)).exists();
	}
	
	/** @param other another save state that may or may not match this
	 * @return true if the checkpoint, map and keys match */
	public boolean matches(SaveState other){
		// The name, timestamp, episode fields and player data are not compared.
		if(other == null) return false;
		if(other.checkpointName.equals(this.checkpointName) //
				&& other.mapName.equals(this.mapName) //
				&& other.keySets.equals(this.keySets)){
			return true;
		}else{
			return false;
		}
	}
	
	public String details(){
		return episodeFolder + "." + mapName + "." + checkpointName + ":\n" + keySets;
	}
	
	/**
	 * Autosaves get an "Auto: " prefix for display.
	 */
	public String getHumanReadableName(){
		return autoSave ? "Auto: " + saveName : saveName;
	}
	
	public boolean isAutoSave(){
		return autoSave;
	}
	
	/**
	 * Returns false for a state that was never saved or loaded. Pending writes finish first, so
	 * none can recreate the file after deletion. If this was the cached newest save, the cache is
	 * reset and the next getLastSavedState rescans.
	 */
	public boolean delete(){
		if(this.file == null) return false;
		completePendingSaveOps();
		if(this == lastSavedState){
			lastSavedState = null;
			lastSavedStateInitd = false;
		}
		return file.delete();
	}
}
