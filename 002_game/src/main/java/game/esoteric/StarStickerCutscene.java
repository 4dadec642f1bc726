/*
 * Runs an editor-placed cutscene in which a recorded Melinda walks to each configured door lock,
 * turns a key, and then plays an optional outro. On map start, start() parses and checks the
 * parameters and binds named world objects. sendInitialMessage() preloads the motions if the
 * cutscene is not yet completed. A TriggerOn push spawns the pony and key ring, then cycles
 * ST_PLAY_RECORDING, ST_WAIT0, ST_UNLOCK_DOOR and ST_WAIT1 per door, driven by step() and alarms.
 * end() frees everything, records the completion key in GlobalKeys and triggers every linked
 * object.
 */
package game.esoteric;

import audio.Audio;

import game.CastleBalconyDoor;
import game.CastleDoor;
import game.CastleRoomDoor;
import game.CutscenePony;
import game.Player;
import game.PointSpriteRenderer;
import game.Pony;
import game.PonyKeyRing;
import game.RecordedMotion;
import game.SectionSeparator;
import game.StickerLock;
import game.WorldEditor;
import game.environment.World;
import game.particles.OrthoEntity;

import graphics.GFX;

import java.io.File;

import main.Scene;

import mechanics.GlobalKeys;
import mechanics.PonyData;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.NullTuple;
import util.V3D;

/**Cutscene that uses recorded motion data to animate melinda unlocking doors.*/
public class StarStickerCutscene extends OrthoEntity implements Linkable, Customizable, StartResettable {

	
	/**
	 * The ST_ values drive step(), and the wait states do nothing until an alarm fires. The A_
	 * values are alarm indices handled by alarmTriggered.
	 */
	protected static final byte 	ST_PLAY_RECORDING=0,
									ST_WAIT0=1,
									ST_UNLOCK_DOOR=2,
									ST_WAIT1=3,
									
									A_WAIT0=0,
									A_WAIT1=1;
	
	//=========PARAMETERS===========
	public static enum Parameters {
		PLAYER_MARKER,
		/**
		 * Each non-empty line becomes one DoorData declaration list, parsed in order, so line
		 * order is door order.
		 */
		@SP.Delimiters(display="\n",split="\n",retainEmptyStrings=false) DOOR_DATA,
		OUTRO_MOTION_FILE,OUTRO_CAMERA1,OUTRO_CAMERA2,
		/**
		 * Acts as a button: setting it only runs validate without binding entities, and reading it
		 * returns the shared validateButton.
		 */
		VALIDATE
	}
	//========END P-METERS==========
	
	
	//Declaring an animation frame on Melinda's track. This loads a constant frame number rather than
	//pulling from the recorded animation data.
	protected static final int TURN_KEY_START=Pony.START_FRAME_EXT+815;
	/**
	 * The unlock state advances one frame per step from TURN_KEY_START, fires events at offsets 1,
	 * 10, 40, 43, 46 and 75, and ends at offset 90.
	 */
	protected static final int TURN_KEY_LENGTH=90;
	
	/**
	 * Relative path that every motion file name is joined to, both for existence checks and for
	 * loading.
	 */
	protected static final String MOTION_DIR="res/motion/";
	
	/**{motionFile=,camera1=,camera2=,door=,lock=}*/
	protected class DoorData {
		/**
		 * Raw names taken from the declaration; a name stays null if it was never declared.
		 */
		String 	motionFile,
				camera1,camera2,door,lock;
		/**
		 * Bound only by validate with requireLoaded true, and cleared by reset.
		 */
		DataMarker
				camera1Entity,camera2Entity;
		SectionSeparator
				doorEntity;
		StickerLock
				lockEntity;
		
		/**
		 * Parses comma-separated name=value pairs. For example, "motionFile=a, lock=L1" sets
		 * motionFile to "a" and lock to "L1". Values therefore cannot contain commas or '='. A
		 * repeated name keeps its last value. An empty value passes here and is reported later by
		 * validate.
		 */
		public DoorData(String data) {
			String[] declarations=data.split(",");
			for(int i=0;i<declarations.length;++i) {
				//process each declaration. declarations must be of the format
				//variable=value
				//there must be exactly one equals symbol and the variable name must not be empty.
				//if the declaration is not of the correct form, throw.
				
				int firstEquals=declarations[i].indexOf('=');
				// If the first and last '=' positions differ, the declaration contains more than
				// one '='.
				int lastEquals=declarations[i].lastIndexOf('=');
				
				if(firstEquals==-1)
					throw new IllegalArgumentException("The declaration \""+declarations[i]+"\" does not have an equals symbol.");
				else if(firstEquals!=lastEquals)
					throw new IllegalArgumentException("The declaration \""+declarations[i]+"\" has multiple equals symbols.");
				else {
					// Both sides are trimmed, so " lock = L1 " yields name "lock" and value "L1".
					String variable=declarations[i].substring(0,firstEquals).trim();
					if(variable.isEmpty())
						throw new IllegalArgumentException("The declaration \""+declarations[i]+"\" has no variable name.");
					String value=declarations[i].substring(firstEquals+1).trim();
					
					//process value
					if(variable.equals("motionFile")) {
						this.motionFile=value;
					}
					else if(variable.equals("camera1")) {
						this.camera1=value;
					}
					else if(variable.equals("camera2")) {
						this.camera2=value;
					}
					else if(variable.equals("door")) {
						this.door=value;
					}
					else if(variable.equals("lock")) {
						this.lock=value;
					}
					else
						throw new IllegalArgumentException("Unrecognized variable name \""+variable+"\" in declaration \""+declarations[i]+"\".");
				}
			}
		}
		
		/**
		 * Drops only the bound objects; the parsed names are kept for the next validate.
		 */
		public void reset() {
			this.camera1Entity=null;
			this.camera2Entity=null;
			this.doorEntity=null;
			this.lockEntity=null;
		}
		
		/**
		 * Appends one message per problem instead of stopping at the first. motionFile, lock and
		 * camera1 are required. door and camera2 may be omitted, and omitting them clears the
		 * bound entity.
		 */
		public void validate(StringBuilder errors,boolean requireLoaded) {
			if(this.motionFile==null) errors.append("Missing motionFile declaration.\n");
			else if(this.motionFile.isEmpty()) errors.append("Empty motionFile value.\n");
			else {
				if(!new File(MOTION_DIR+this.motionFile).exists())
					errors.append("The motion file \""+this.motionFile+"\" does not exist.\n");
			}
			
			if(this.lock==null) errors.append("Missing lock declaration.\n");
			else if(this.lock.isEmpty()) errors.append("Empty lock value.\n");
			else {
				Placeable p=WorldEditor.me.getObject(this.lock);
				if(p==null)
					errors.append("The object \""+this.lock+"\" does not exist.\n");
				else if(!(p instanceof StickerLock))
					errors.append("The object \""+this.lock+"\" is not a StickerLock.\n");
				else if(requireLoaded)
					this.lockEntity=(StickerLock)p;
			}
			
			// With no door, getTargetPos falls back to a point in front of Melinda, and alarm
			// A_WAIT0 mirrors her unconditionally.
			if(this.door==null) this.doorEntity=null;
			else if(this.door.isEmpty()) errors.append("Empty door value.\n");
			else {
				Placeable p=WorldEditor.me.getObject(this.door);
				if(p==null)
					errors.append("The object \""+this.door+"\" does not exist.\n");
				else if(!(p instanceof SectionSeparator))
					errors.append("The object \""+this.door+"\" is not a door.\n");
				else if(requireLoaded)
					this.doorEntity=(SectionSeparator)p;
			}
			
			if(this.camera1==null) errors.append("Missing camera1 declaration.\n");
			else if(this.camera1.isEmpty()) errors.append("Empty camera1 value.\n");
			else {
				Placeable p=WorldEditor.me.getObject(this.camera1);
				if(p==null)
					errors.append("The object \""+this.camera1+"\" does not exist.\n");
				else if(!(p instanceof DataMarker))
					errors.append("The object \""+this.camera1+"\" is not a DataMarker.\n");
				else if(requireLoaded)
					this.camera1Entity=(DataMarker)p;
			}
			
			// With no camera2, initFromDoorData builds a one-marker camera track.
			if(this.camera2==null) this.camera2Entity=null;
			else if(this.camera2.isEmpty()) errors.append("Empty camera2 value.\n");
			else {
				Placeable p=WorldEditor.me.getObject(this.camera2);
				if(p==null)
					errors.append("The object \""+this.camera2+"\" does not exist.\n");
				else if(!(p instanceof DataMarker))
					errors.append("The object \""+this.camera2+"\" is not a DataMarker.\n");
				else if(requireLoaded)
					this.camera2Entity=(DataMarker)p;
			}
		}
	}
	
	private static final NullTuple validateButton=new NullTuple();
	
	/*definition*/
	final LinkState links;
	/**
	 * Holds one string per door. doorData is parsed from these lazily in validate and reset to
	 * null whenever the strings change.
	 */
	String[] doorDataStrings=new String[0];
	DoorData[] doorData=null;
	String playerMarker="";
	FreeRotateable playerMarkerEntity=null;
	String outroMotionFile="";
	String outroCamera1="";
	DataMarker outroCamera1Entity;
	String outroCamera2="";
	DataMarker outroCamera2Entity;
	
	/*Running data*/
	boolean dataValid=false,active=false;
	/**
	 * doorDataId indexes doorData, and it equals doorData.length while the outro plays.
	 */
	byte state=-1,doorDataId=-1;		//state: -1 inactive, otherwise one of the ST_ constants.
	
	/**If false, this cutscene never controls the camera.*/
	boolean controlCamera=true,managePlayerState=true;
	/**
	 * Holds one recording per door, plus the outro recording in the last slot.
	 */
	RecordedMotion[] recs=null;
	DollyOperator dolly=null;
	CutscenePony melinda=null;
	PonyKeyRing keyRing=null;
	
	/**
	 * The "key1" sprite marks the entity in the editor. start() hides it and reset() shows it
	 * again.
	 */
	public StarStickerCutscene(V3D pos) {
		super(pos, 16);
		tex=GFX.spr("key1");
		links=new LinkState(this);
	}

	@Override
	public void transformationChanged(byte mask) {}

	@Override
	public void forceEagerEvaluation() {}
	
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException {
		// Parameters are frozen once map instances have started, because the runtime state depends
		// on them.
		if(WorldEditor.me.isInstancesStarted())
			throw new Operation.OperationFailedException("Cannot change parameters of "+this+" when map is started");
		else if(propertyName==Parameters.PLAYER_MARKER) {
			this.playerMarker=(String)value;
		}
		else if(propertyName==Parameters.DOOR_DATA) {
			this.doorDataStrings=(String[])value;
			// Clearing doorData forces the next validate to reparse the new strings.
			this.doorData=null;
		}
		else if(propertyName==Parameters.OUTRO_MOTION_FILE) {
			this.outroMotionFile=(String)value;
		}
		else if(propertyName==Parameters.OUTRO_CAMERA1) {
			this.outroCamera1=(String)value;
		}
		else if(propertyName==Parameters.OUTRO_CAMERA2) {
			this.outroCamera2=(String)value;
		}
		else if(propertyName==Parameters.VALIDATE) {
			StringBuilder err=new StringBuilder();
			// Passes false so that pressing the button only reports problems and binds nothing.
			this.validate(err, false);
			
			if(err.length()==0)
				System.out.println("Validated without errors.");
			else {
				System.err.println("Validated with errors:");
				System.err.println(err.toString());
			}
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName==Parameters.PLAYER_MARKER)
			return this.playerMarker;
		else if(propertyName==Parameters.DOOR_DATA)
			return this.doorDataStrings;
		else if(propertyName==Parameters.OUTRO_MOTION_FILE)
			return this.outroMotionFile;
		else if(propertyName==Parameters.OUTRO_CAMERA1)
			return this.outroCamera1;
		else if(propertyName==Parameters.OUTRO_CAMERA2)
			return this.outroCamera2;
		else if(propertyName==Parameters.VALIDATE)
			return validateButton;
		else
			return null;
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		if(propertyName==Parameters.OUTRO_CAMERA1 || propertyName==Parameters.OUTRO_CAMERA2) {
			// The outro cameras matter only when an outro motion exists, which matches validate
			// checking them only in that case.
			return !this.outroMotionFile.isEmpty();
		}
		else
			return true;
	}
	
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	
	/**
	 * Parses doorData on first use. A parse error appends its message and returns early, leaving a
	 * partly filled array. A later call does not reparse it, so the loop below reports the
	 * unfilled slots as null. saveEntities decides whether resolved objects are stored.
	 */
	public void validate(StringBuilder errors,boolean saveEntities) {
		if(this.doorData==null) {
			this.doorData=new DoorData[this.doorDataStrings.length];
			try {
				for(int i=0;i<this.doorData.length;++i) {
					this.doorData[i]=new DoorData(this.doorDataStrings[i]);
				}
			} catch(IllegalArgumentException err) {
				errors.append(err.getMessage());
				return;
			}
		}
		// A cutscene with no doors is reported as an error.
		if(this.doorData.length==0) {
			errors.append("Door data is empty.\n");
		}
		else {
			for(int i=0;i<this.doorData.length;++i) {
				if(this.doorData[i]==null)
					errors.append("Door data at index "+i+" is null.\n");
				else
					this.doorData[i].validate(errors, saveEntities);
			}
		}
		// The player marker is optional. When empty, push leaves the player where they stand.
		if(this.playerMarker.isEmpty()) {
			this.playerMarkerEntity=null;
		}
		else {
			Placeable pl=WorldEditor.me.getObject(this.playerMarker);
			if(pl==null) {
				errors.append("The object \""+this.playerMarker+"\" does not exist.\n");
			}
			else if(!(pl instanceof FreeRotateable)) {
				errors.append("The object \""+this.playerMarker+"\" is not a FreeRotateable.\n");
			}
			else {
				if(saveEntities) {
					this.playerMarkerEntity=(FreeRotateable)pl;
				}
			}
		}
		// The outro motion and cameras are checked only when an outro file is set; either outro
		// camera may be empty.
		if(!this.outroMotionFile.isEmpty()) {
			if(!new File(MOTION_DIR+this.outroMotionFile).exists()) {
				errors.append("The motion file \""+this.outroMotionFile+"\" does not exist.\n");
			}
			if(this.outroCamera1.isEmpty())
				this.outroCamera1Entity=null;
			else {
				Placeable pl=WorldEditor.me.getObject(this.outroCamera1);
				if(pl==null) {
					errors.append("The object \""+this.outroCamera1+"\" does not exist.\n");
				}
				else if(!(pl instanceof DataMarker)) {
					errors.append("The object \""+this.outroCamera1+"\" is not a DataMarker.\n");
				}
				else {
					if(saveEntities)
						this.outroCamera1Entity=(DataMarker)pl;
				}
			}
			if(this.outroCamera2.isEmpty())
				this.outroCamera2Entity=null;
			else {
				Placeable pl=WorldEditor.me.getObject(this.outroCamera2);
				if(pl==null) {
					errors.append("The object \""+this.outroCamera2+"\" does not exist.\n");
				}
				else if(!(pl instanceof DataMarker)) {
					errors.append("The object \""+this.outroCamera2+"\" is not a DataMarker.\n");
				}
				else {
					if(saveEntities)
						this.outroCamera2Entity=(DataMarker)pl;
				}
			}
		}
	}
	
	/**Set whether this cutscene should maintain the camera's position.*/
	public void setControlCamera(boolean control) {
		this.controlCamera=control;
		// Turning camera control off during playback stops the dolly at once, although it keeps
		// being stepped.
		if(dolly!=null && !control)
			dolly.stop();
	}
	
	/**Set whether this cutscene should adjust the player's state when active.*/
	public void setManagePlayerState(boolean manage) {
		this.managePlayerState=manage;
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}
	
	@Override
	public void breakLink(Linkable other) {
		this.links.breakLink(other);
	}
	
	@Override
	public Linkable[] getLinks() {
		return this.links.getLinks();
	}
	
	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}
	
	@Override
	public Object push(Linkable source, Object message) {
		boolean handled=false;
		// Only TriggerOn is handled, only while idle, and only if this cutscene's completion key
		// is not yet recorded. The return value tells whether the message was handled.
		if(message==DefaultMessage.TriggerOn && !active && !GlobalKeys.hasKey(this.getKey())) {
			handled=true;
			if(!dataValid) {
				System.err.println("Error: Cannot play cutscene "+this+" because the data is invalid.");
				// Invalid data still calls end(), so the key is recorded and linked objects are
				// triggered as if the cutscene had played.
				end();
			}
			else {
				active=true;
				// Freezes and repositions the player, and turns off automatic looking, so the
				// cutscene controls the view; release() restores this.
				if(this.managePlayerState) {
					Player.me.stop();
					Player.me.resetGroundState();
					Player.me.controls=false;
					if(this.playerMarkerEntity!=null)
					{
						Player.me.setLocation(playerMarkerEntity.getPosition());
						Player.me.setOrientation(playerMarkerEntity.getXVector(),playerMarkerEntity.getZVector(),true);
					}
					Player.me.autoLookAt=false;
				}
				// Melinda spawns at this entity's position and shares its section mask so she
				// renders in the same sections.
				this.melinda=new CutscenePony(this.pos.clone(),PonyData.MELINDA);
				this.melinda.setSectionMask(this.getSectionMask());
				
				if(World.me.getMelancholy())
					this.melinda.setMood(Pony.Mood.URDSERIOUS, true);
				
				this.keyRing=new PonyKeyRing(this.melinda);
				// Starts at the first door; initFromDoorData then loads the recordings and starts
				// the camera and motion.
				doorDataId=0;
				initFromDoorData();
			}
		}
		return handled;
	}
	
	/**
	 * Reloads every recording through validateRecs, then picks the current door's cameras, or the
	 * outro cameras once doorDataId is past the doors. It builds a one- or two-marker track and
	 * reuses any existing dolly. The dolly runs for the recording's length in steps only when
	 * camera control is on, and the recording then plays on Melinda.
	 */
	private void initFromDoorData() {
		validateRecs();
		DataMarker camera1,camera2;
		if(doorDataId<doorData.length) {
			DoorData dd=doorData[doorDataId];
			camera1=dd.camera1Entity;
			camera2=dd.camera2Entity;
		}
		else {
			camera1=this.outroCamera1Entity;
			camera2=this.outroCamera2Entity;
		}
		state=ST_PLAY_RECORDING;
		DataMarker[] track=null;
		if(camera2==null) {
			track=new DataMarker[]{camera1};
		}
		else {
			track=new DataMarker[]{camera1,camera2};
		}
		if(dolly==null) {
			dolly=new DollyOperator(track);
		}
		else {
			dolly.setTrack(track);
		}
		if(controlCamera)
			dolly.start(this.recs[doorDataId].getLengthInSteps());
		this.recs[doorDataId].play(melinda);
	}
	
	@Override
	public void start() {
		StringBuilder err=new StringBuilder();
		
		// Binds entities (true), and the result decides dataValid, which gates push. Then the
		// runtime state is reset to idle.
		this.validate(err, true);
		if(err.length()==0)
			dataValid=true;
		else {
			System.err.println("Warning: Errors in "+this+":");
			System.err.println(err.toString());
			dataValid=false;
		}
		state=-1;
		active=false;
		
		visible2=false;
	}
	
	@Override
	public void alarmTriggered(int index) {
		if(index==A_WAIT0) {
			// A_WAIT0 puts Melinda into key-turn pose state 15.
			this.melinda.setState(15);
			SectionSeparator theDoor=(this.doorData!=null && this.doorDataId>=0 && this.doorDataId<this.doorData.length)?
					this.doorData[this.doorDataId].doorEntity:null;
			if(theDoor==null) {
				melinda.mirror=true;
			}
			else {
				// Mirroring depends on which side of the door Melinda stands. If (melinda -
				// door)·doorY is below 0, as with a result of -3, she is mirrored.
				melinda.mirror=melinda.pos.clone().sub(theDoor.pos).dot(theDoor.getYVector())<0;
			}
			melinda.frame=TURN_KEY_START;
			state=ST_UNLOCK_DOOR;
		}
		else if(index==A_WAIT1) {
			doorDataId++;
			// For example, with 2 doors, after door 1 the index becomes 2. With no outro this ends
			// the cutscene; otherwise recs[2], the outro, plays.
			if(doorDataId>=doorData.length && this.outroMotionFile.isEmpty())
				end();
			else
				initFromDoorData();
		}
	}
	
	@Override
	public void step() {
		super.step();
		if(active) {
			//keep looking at target
			dolly.step();
			if(this.managePlayerState)
				Player.me.lookAt.set(melinda.pos);
			
			V3D target=getTargetPos();
			
			float[][] units=this.melinda.armature.getBone("CrossBack").units;
			// q is the negated second column of the CrossBack bone's units matrix plus 4 times
			// Melinda's target vector, normalized. Whichever of the player direction p or the door
			// direction m aligns better with q becomes her look target.
			V3D q=new V3D(-units[0][1],-units[1][1],-units[2][1]).add(melinda.getTargetVector(),4).normalize();
			V3D p=Player.me.pos.clone().sub(melinda.pos).normalize();
			V3D m=target.clone().sub(melinda.pos).normalize();
			if(q.dot(p)>q.dot(m))
				melinda.setLookAt(Player.me.pos, true, false);
			else
				melinda.setLookAt(target, true, false);
			if(state==ST_PLAY_RECORDING) {
				recs[doorDataId].step();
				if(recs[doorDataId].isStopped()) {
					// When a door recording finishes, the code waits for alarm A_WAIT0 (index 0).
					// When the outro recording finishes, the cutscene ends.
					if(doorDataId<doorData.length) {
						state=ST_WAIT0;
						this.alarm[0]=1;
					}
					else
						end();
				}
			}
			else if(state==ST_UNLOCK_DOOR) {
				// Frame counting is driven here, not by the recording, so the key-turn events
				// below line up with fixed offsets from TURN_KEY_START.
				melinda.frame++;
				
				if(melinda.frame==TURN_KEY_START+1) {
					Audio.play("key1",target,0.75,V3D.ZERO,1);
				}
				if(melinda.frame==TURN_KEY_START+10) {
					this.keyRing.unlockAction=true;
				}
				if(melinda.frame==TURN_KEY_START+40) {
					Audio.play("key2",target,0.75,V3D.ZERO,1);
				}
				if(melinda.frame==TURN_KEY_START+43) {
					this.keyRing.turnAction=1;
				}
				if(melinda.frame==TURN_KEY_START+46) {
					// The key from the current door's lock entity, bound in validate, is recorded
					// in GlobalKeys at offset 46.
					GlobalKeys.addKey(this.doorData[this.doorDataId].lockEntity.getKey());
				}
				if(melinda.frame==TURN_KEY_START+75) {
					this.keyRing.unlockAction=false;
					this.keyRing.turnAction=0;
				}
				// After 90 frames Melinda returns to state 0, and alarm A_WAIT1 moves on to the
				// next door or the outro.
				if(melinda.frame>=TURN_KEY_START+TURN_KEY_LENGTH) {
					melinda.setState(0);
					state=ST_WAIT1;
					
					alarm[A_WAIT1]=1;
				}
			}
		}
	}
	
	/**
	 * Finds the point Melinda looks at and where key sounds play. The instanceof tests run in
	 * order, so the first matching door type decides the offset, and each offset is scaled by the
	 * door's own scale. For example, a CastleDoor with x scale 4 gives -5·0.25·4 = -5 along its X
	 * vector. With no door, or during the outro, the point is 48 units along Melinda's vX.
	 */
	private V3D getTargetPos() {
		SectionSeparator door=null;
		if(doorDataId<doorData.length && this.doorData[this.doorDataId].doorEntity!=null) {
			door=this.doorData[this.doorDataId].doorEntity;
		}
		V3D target;
		if(door instanceof CastleRoomDoor) {
			CastleRoomDoor crd=(CastleRoomDoor)door;
			target=crd.getXVector().clone().multiply(-0.038f*crd.getXScale()).add(0,0,0.024f*crd.getZScale()).add(crd.getPosition());
		}
		else if(door instanceof CastleBalconyDoor) {
			CastleBalconyDoor cbd=(CastleBalconyDoor)door;
			target=new V3D(0,0,0.024f*cbd.getZScale()).add(cbd.getPosition());
		}
		else if(door instanceof CastleDoor) {
			CastleDoor cd=(CastleDoor)door;
			target=cd.getPosition().clone().add(cd.getXVector(), -5.*0.25*cd.getXScale()).add(0,0,0.2*cd.getZScale());
		}
		else if(door!=null) {
			target=door.getPosition().clone();
		}
		else {
			//no target specified.
			target=melinda.pos.clone().add(melinda.vX, 48);
		}
		
		return target;
	}
	
	protected void end() {
		// Passing false lets release stop the dolly when this cutscene controls the camera.
		release(false);			//release resources
		// Recording the key makes push ignore later triggers and makes sendInitialMessage report
		// the cutscene as completed.
		GlobalKeys.addKey(this.getKey());					//idempotent
		for(Linkable l:this.links) {
			l.push(this, DefaultMessage.TriggerOn);
		}
	}
	
	@Override
	public void reset() {
		// Passing true skips stopping the dolly. Afterwards the bound entities are cleared so that
		// start() rebinds them.
		release(true);
		if(this.doorData!=null) {
			for(int i=0;i<this.doorData.length;++i) {
				if(this.doorData[i]!=null)
					this.doorData[i].reset();
			}
		}
		this.playerMarkerEntity=null;
		this.visible2=true;
	}
	
	private void validateRecs() {
		// One slot per door plus the outro in the final slot, matching the indexing in
		// initFromDoorData and step.
		recs=new RecordedMotion[doorData.length+1];
		for(int i=0;i<doorData.length;++i) {
			recs[i]=RecordedMotion.read(new File(MOTION_DIR,doorData[i].motionFile));
		}
		recs[doorData.length]=RecordedMotion.read(new File(MOTION_DIR,this.outroMotionFile));
	}
	
	private void invalidateRecs() {
		if(this.recs!=null){
			for(RecordedMotion r:recs) {
				// Each recording is reset before the array is dropped.
				r.reset();
			}
			this.recs=null;
		}
	}
	
	/**
	 * Destroys the key ring and Melinda, clears the alarms and the active flag, and gives control
	 * back to the player only if this cutscene took it.
	 */
	protected void release(boolean reset) {
		if(!reset && this.controlCamera && dolly!=null)
			dolly.stop();
		dolly=null;
		
		invalidateRecs();
		
		if(keyRing!=null) {
			keyRing.destroy();
			keyRing=null;
		}
		
		if(melinda!=null) {
			melinda.destroy();
			melinda=null;
		}
		
		active=false;
		resetAlarms();
		
		if(this.managePlayerState) {
			Player.me.controls=true;
			Player.me.autoLookAt=true;
		}
	}
	
	@Override
	public void sendInitialMessage() {
		// Motions are preloaded only when the cutscene is still pending and its data is valid.
		// Linked objects are then told whether it has already completed.
		boolean completed=GlobalKeys.hasKey(this.getKey());
		if(!completed && dataValid) {
			//only load motion data onto RAM if cutscene not completed and its data is valid
			validateRecs();
		}
		DefaultMessage msg=DefaultMessage.valueOf(completed);
		for(Linkable l:this.links) {
			l.push(this, msg);
		}
	}
	
	/*extra*/
	
	public CutscenePony getMelinda() {
		return this.melinda;
	}
	
	public String getKey() {
		// The key is the current map name plus "_" plus this entity's name, so completion is
		// tracked per map and per name.
		return World.me.getCurrentMapData().name+"_"+this.getName();
	}
	
	/*Render*/
	
	@Override
	public void render() {
		// Projects the entity position to window coordinates, then draws its sprite there at that
		// depth.
		Scene.particlePosition(iPos(), windowPos, zBufferOffset);
		PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER, xScale, yScale, angle);
	}
	
}
