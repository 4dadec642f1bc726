package game;

import com.jogamp.opengl.GL2;

import game.environment.SkyBox;
import game.environment.World;
import game.esoteric.Checkpoint;
import game.rendering.OpaqueGeometryBatcher;

import graphics.GFX;
import graphics.Tex;

import java.io.File;

import main.Main;
import main.Scene;

import mechanics.GlobalKeys;
import mechanics.MapData;
import mechanics.PonyData;
import mechanics.SaveState;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;

/**
 * The root of the game scene. Created by the scene's init, it builds what a game needs (the world,
 * the editor, the player, the camera and the overlay) and starts from {@link #START_SAVESTATE} when
 * one is set, or else from the editor's default map. It then runs the checkpoint flow: loading a
 * map at a checkpoint with the episode's pony and keys, reaching checkpoints, making save states,
 * reloading the last checkpoint and skipping cutscenes.
 */
public class Root extends Entity {
	
	/** The save state to start from when the scene initialises; taken and cleared by the constructor. */
	public static SaveState START_SAVESTATE = null;
	/** Steps played since the session began; the main menu sets it back to 0. */
	public static long sessionTime = 0;
	
	/**
	 * The current episode's folder, loading texture and title. gotoCheckpoint replaces all three
	 * together, and only when it is given a folder or a pony.
	 */
	private static String episodeFolder = null, episodeLoadingTexture = null, episodeTitle = null;
	/**
	 * Starts as SULPHUR and never becomes null, since every setter skips a null pony.
	 */
	private static PonyData episodePlayer = PonyData.SULPHUR;
	
	/** The checkpoint last reached, and the names it gives to saves made there. */
	private static String checkpointName = null, checkpointHumanName = null, checkpointSaveName = null;
	/** The state as it was when the last checkpoint was reached, for going back after a death. */
	private static SaveState lastCheckpointState = null;
	
	/** The checkpoint and keys a running cutscene can be skipped to, or null. */
	private static Checkpoint cutsceneCheckpoint = null;
	/**
	 * cutsceneStart stores an empty array for null keys, so skipCutscene can append them without a
	 * check.
	 */
	private static String[] cutsceneKeys = null;
	
	public Root() {
		super(new V3D(), 0);
		isPermanent = true;
		
		new World();
		new OpaqueGeometryBatcher();
		new EffectDepthUnmasker();
		new PointSpriteRenderer();
		new WorldEditor();
		new ExtrasManager();
		new SkyBox();
		
		// Taken and cleared before anything else runs, so a later scene init starts from the
		// default map unless a new state is set.
		final SaveState start = START_SAVESTATE;
		START_SAVESTATE = null;
		if (start != null && start.episodePlayer != null)
			episodePlayer = start.episodePlayer;
		
		new Player(WorldEditor.readDefaultPlayerPosition(), episodePlayer);
		// Player.me must exist here. The camera starts offset from the player by -MAX_DIST_MEAN in
		// x and +MAX_DIST_MIN in z.
		new Camera(Player.me.pos.clone().add(-Camera.MAX_DIST_MEAN, 0, Camera.MAX_DIST_MIN));
		Camera.me.setTarget(Player.me);
		new Overlay();
		
		if (start != null) {
			gotoCheckpoint(start);
		} else {
			final String map = WorldEditor.loadDefaultMap();
			// A default map whose .dat file is missing becomes null, which gotoCheckpoint reads as
			// the current map.
			final boolean exists = map != null && new File(MapData.DIR, map + ".dat").exists();
			gotoCheckpoint(null, null, null, null, exists ? map : null, null, Checkpoint.T_NONE, null);
		}
	}
	
	@Override
	public void step() {
		super.step();
		// Only play time counts: nothing is added before instances start or while editing is on.
		if (WorldEditor.me.isInstancesStarted() && !WorldEditor.me.isEditingEnabled())
			sessionTime++;
	}
	
	@Override
	public void endStep() {
		super.endStep();
		// After the world's end step has moved the player and measured the camera's room.
		Camera.me.updateToTargetPosition();
	}
	
	/**
	 * Root sits at depth 0 (Scene.MAX_ORTHOGRAPHIC_DEPTH), after the 3D entities: everything drawn
	 * after it (ortho entities, point sprites, HUD, the overlay's post-processing) is in window
	 * coordinates, y down, with the window depth in z. The camera sets up 3D again next frame.
	 */
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top at 0 and bottom at Scene.height, so y grows downward.
		gl.glOrthof(0, Scene.width, Scene.height, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
	}
	
	/** Goes to the map, checkpoint, episode and keys of a save state. */
	public static void gotoCheckpoint(SaveState s) {
		gotoCheckpoint(s.episodeFolder, s.episodePlayer, s.episodeLoadingTexture, s.episodeTitle, s.mapName, s.checkpointName, Checkpoint.T_NONE, s.keySets);
	}
	
	/**
	 * Loads the map (or resets it if it is the current one) and starts it with the player at the
	 * checkpoint. A null episode folder and pony keep the current episode; a null map means the
	 * current map, a null checkpoint the map's initial one (without one the player starts at the
	 * editor's default position), and null keys the map's default keys.
	 * 
	 * @param eventType passed on to {@link Checkpoint#visit(int)}
	 */
	public static void gotoCheckpoint(String episodeFolder, PonyData episodePlayer, String episodeLoadingTexture, String episodeTitle,
			String mapName, String checkpointName, int eventType, GlobalKeys.GlobalKeysState keys) {
		// Any pending cutscene skip is dropped first, so it cannot be taken in the map loaded
		// here.
		cutsceneEnd();
		// When a folder or pony is given, the loading texture and title are replaced too, even
		// with null.
		if (episodeFolder != null || episodePlayer != null) {
			Root.episodeFolder = episodeFolder;
			if (episodePlayer != null)
				Root.episodePlayer = episodePlayer;
			Root.episodeLoadingTexture = episodeLoadingTexture;
			Root.episodeTitle = episodeTitle;
		}
		
		final String map = mapName != null ? mapName : World.me.getCurrentMapData().name;
		WorldEditor.spawnMap(map, true);
		final MapData data = World.me.getCurrentMapData();
		// A loaded map that does not carry the requested name counts as a failed load. The player
		// gets no controls and no instances are started.
		if (!Calc.equals(data.name, map)) {
			System.err.println("Warning: The map \"" + map + "\" could not be loaded; the game stays stopped.");
			Player.me.controls = false;
			return;
		}
		
		if (keys == null)
			keys = new GlobalKeys.GlobalKeysState(data.defaultKeys == null ? Calc.EMPTY_STR : data.defaultKeys, Calc.EMPTY_STR);
		if (checkpointName == null)
			checkpointName = data.initialCheckpointName;
		
		// The player is reset and given the episode's pony before the checkpoint or the default
		// position places it.
		Player.me.reset();
		Player.me.setAppearance(Root.episodePlayer);
		
		// An object of that name that is not a Checkpoint is treated like a missing one.
		final Placeable chkp = checkpointName == null ? null : WorldEditor.me.getObject(checkpointName);
		if (chkp instanceof Checkpoint) {
			gotoCheckpoint((Checkpoint) chkp, eventType, null, keys, true);
		} else {
			if (checkpointName != null)
				System.err.println("Warning: No checkpoint \"" + checkpointName + "\" in the map \"" + map + "\"; starting at the default position.");
			GlobalKeys.reset(keys);
			Player.me.setLocation(WorldEditor.readDefaultPlayerPosition());
			Root.checkpointName = checkpointName;
			checkpointHumanName = null;
			checkpointSaveName = null;
			// With no checkpoint state, reloadLastCheckpoint restarts the map from the start.
			lastCheckpointState = null;
			Camera.me.setTarget(Player.me);
			Camera.me.setTargetMode(Camera.TARGET_STANDARD, null);
			Camera.me.setMovementMode(Camera.MOVEMENT_STANDARD, false, null);
		}
		
		// While editing, instances stay stopped and the player gets no controls.
		if (!WorldEditor.me.isEditingEnabled()) {
			WorldEditor.me.startInstances();
			Player.me.controls = true;
		}
	}
	
	/**
	 * Makes the checkpoint the current one: sets the keys if given, adds the checkpoint's keys and
	 * counters, and visits it (which may autosave).
	 * 
	 * @param eventType passed on to {@link Checkpoint#visit(int)}
	 * @param message the name that saves made at this checkpoint get, or null for its own name
	 * @param keys the keys to start from, or null to keep the current ones
	 * @param movePlayer whether the player and camera are put at the checkpoint
	 */
	public static void gotoCheckpoint(Checkpoint checkpoint, int eventType, String message, GlobalKeys.GlobalKeysState keys, boolean movePlayer) {
		if (keys != null)
			GlobalKeys.reset(keys);
		checkpointName = checkpoint.getName();
		checkpointHumanName = checkpoint.getHumanReadableName();
		checkpointSaveName = message;
		
		for (String key : checkpoint.getKeys()) {
			// Only the first dot splits, so "a.b.c" adds key "b.c" of "a". A key without a dot is
			// added as it is.
			final int sep = key.indexOf('.');
			if (sep == -1)
				GlobalKeys.addKey(key);
			else
				GlobalKeys.addKey(key.substring(0, sep), key.substring(sep + 1));
		}
		final String[] counterNames = checkpoint.getCounterNames();
		final int[] counterValues = checkpoint.getCounterValues();
		final Checkpoint.CounterSetOp[] counterOps = checkpoint.getCounterOps();
		// The three arrays are indexed together. Each op combines the counter's current value with
		// the checkpoint's value.
		for (int i = 0; i < counterNames.length; i++)
			GlobalKeys.setCounterValue(counterNames[i], counterOps[i].getValue(GlobalKeys.getCounterValue(counterNames[i]), counterValues[i]));
		
		if (movePlayer)
			checkpoint.applyOrientation();
		
		// Taken before visit but after the checkpoint's keys and counters, so a reload returns to
		// the moment of arrival.
		lastCheckpointState = createSaveState(true);
		checkpoint.visit(eventType);
	}
	
	/** Goes back to the state the last checkpoint was reached in, or restarts the map without one. */
	public static void reloadLastCheckpoint() {
		if (lastCheckpointState != null)
			gotoCheckpoint(lastCheckpointState);
		else
			gotoCheckpoint(null, null, null, null, null, checkpointName, Checkpoint.T_NONE, null);
	}
	
	/** A save state of the current episode, map, checkpoint and keys. */
	public static SaveState createSaveState(boolean autoSave) {
		// Name order: save name, then checkpoint name, then episode title, then map name.
		String name = checkpointSaveName;
		if (name == null)
			name = checkpointHumanName;
		if (name == null)
			name = episodeTitle;
		if (name == null)
			name = World.me.getCurrentMapData().name;
		return new SaveState(autoSave, name, System.currentTimeMillis(), episodeFolder, episodePlayer, episodeLoadingTexture, episodeTitle,
				World.me.getCurrentMapData().name, checkpointName, GlobalKeys.copyState());
	}
	
	/**
	 * A cutscene has begun; until it ends it can be skipped, which goes to the checkpoint with the
	 * keys added.
	 */
	public static void cutsceneStart(Checkpoint skipTo, String[] skipKeys) {
		cutsceneCheckpoint = skipTo;
		cutsceneKeys = skipKeys == null ? Calc.EMPTY_STR : skipKeys;
	}
	
	public static void cutsceneEnd() {
		cutsceneCheckpoint = null;
		cutsceneKeys = null;
	}
	
	public static boolean canSkipCutscene() {
		// A skip target destroyed since the cutscene began cannot be skipped to.
		return cutsceneCheckpoint != null && !cutsceneCheckpoint.isDestroyed();
	}
	
	/** Restarts the map at the cutscene's checkpoint with its keys, as if the cutscene had played. */
	public static void skipCutscene() {
		if (!canSkipCutscene())
			return;
		// Name and keys are read before gotoCheckpoint, which clears the cutscene fields.
		final String name = cutsceneCheckpoint.getName();
		// The cutscene's keys are added to a copy of the current keys, so whatever was gained
		// before the skip is kept.
		final GlobalKeys.GlobalKeysState keys = GlobalKeys.copyStateAndAppend(cutsceneKeys, Calc.EMPTY_STR);
		gotoCheckpoint(null, null, null, null, null, name, 3, keys);
	}
	
	/** Appends the session time as hours, minutes and seconds. */
	public static void sessionTimeString(StringBuilder sb) {
		// For example, 3725 seconds appends "1:02:05 ". Hours are not padded, and a space always
		// follows.
		final long seconds = sessionTime / Main.SPS;
		final long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		sb.append(h).append(':');
		if (m < 10)
			sb.append('0');
		sb.append(m).append(':');
		if (s < 10)
			sb.append('0');
		sb.append(s).append(' ');
	}
	
	public static void setCurrentEpisodePlayer(PonyData player) {
		if (player != null)
			episodePlayer = player;
	}
	
	/** The pony of the current episode; the default pony before any episode has been chosen. */
	public static PonyData getCurrentEpisodePlayer() {
		return episodePlayer;
	}
	
	/** The texture shown while the current episode loads, or null if it has none. */
	public static Tex getCurrentEpisodeLoadTexture() {
		if (episodeLoadingTexture == null)
			return null;
		return GFX.texOrNull(episodeLoadingTexture);
	}
}
