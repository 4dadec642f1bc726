package game.esoteric;

import game.Camera;
import game.EffectDepthUnmasker;
import game.Overlay;
import game.Player;
import game.Root;
import game.environment.World;

import graphics.GFX;

import java.util.Arrays;

import mechanics.GlobalKeys;
import mechanics.PN;
import mechanics.SP;
import mechanics.SavePointI;
import mechanics.SaveState;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText(
		"Reacts to ON events by setting the current checkpoint, "
		+ "augmenting the keyset with the checkpoint keys, and autosaving the game if the last save is not up to date.\n\n"
		+ "Dispatches an ON event when the checkpoint is visited. OFF events are never dispatched by this object."
)
public class Checkpoint extends FreeRotateableImpl implements Placeable,FreeRotateable,Customizable,Linkable,StartResettable
{
	/**
	 * Tracks whether visit() ran before sendInitialMessage(); a visit that arrives early is
	 * remembered so its ON event is dispatched once initialization happens instead of being lost.
	 */
	private final static byte NOT_INITD=0,VISIT_BEFORE_INITD=1,INITD=2;
	
	public final static byte T_NONE=0;
	public final static byte T_SAVE_POINT=1;
	
	public final static byte T_OTHER=2;
	
	public static enum CounterSetOp
	{
		EQ(""),
		MAX("+")
		{
			@Override public int getValue(int oldValue,int newValue) {return Math.max(oldValue, newValue);}
		},
		MIN("-")
		{
			@Override public int getValue(int oldValue,int newValue) {return Math.min(oldValue, newValue);}
		}
		;
		
		public final static CounterSetOp[] VALUES=values();
		
		final String suffix;
		
		CounterSetOp(String suffix) {this.suffix=suffix;}
		
		public int getValue(int oldValue,int newValue) {return newValue;}
	}
	
	public static enum Parameters
	{
		@PN("Snap to Ground") SNAP_TO_GROUND,
		@PN("Camera Angle(CCW)") @SP.Angle CAMERA_ANGLE,
		@PN("Keys") @SP.Delimiters(display=", ",split="[,\\s]+",retainEmptyStrings=false) 
			@SP.Filter("((?<=\\.).*\\.\\/)|((?!\\<map\\>)([^A-Za-z0-9_\\.\\/])(?<!\\<map\\>))+") KEYS,
		@PN("Counters") @SP.Delimiters(display=", ",split="\\s*,\\s*",retainEmptyStrings=false) COUNTERS,
		@PN("Human Readable Name") HUMAN_READABLE_NAME,
		@PN("Never Hide UpToDate") NEVER_HIDE_UPTODATE,
		@PN("Ignore First Step") IGNORE_FIRST_STEP
	}
	
	/**
	 * Becomes true only after the first step() following start(); with ignoreFirstStep set, pushes
	 * that arrive before then are refused.
	 */
	private boolean firstStep=false;
	
	private boolean ignoreFirstStep=true;
	/* Set to true when pushed by a save point and reset after the next visit,
	 * so the up-to-date notice is shown even if nothing changed.
	 */
	private boolean triggeredBySavePoint=false;
	
	private boolean neverHideUpToDate=false;
	
	private boolean snapToGround;
	private String[] keys;
	
	/** Array of counter names. */
	private String counterNames[];
	
	/** Array of corresponding counter values. */
	private int counterValues[];
	
	/** Array of corresponding operations used to set the counters. */
	private CounterSetOp counterOps[];
	
	private String humanReadableName="";
	
	private final LinkState links;
	
	byte initialMessageState=NOT_INITD;
	public Checkpoint(V3D pos)
	{
		super(pos);
		
		links=new LinkState(this);
		tex=GFX.tex("checkpoint");
		xScale=yScale=4f;
		setDepth(65664);
		snapToGround=true;
		keys=new String[0];
		counterNames=new String[0];
		counterValues=new int[0];
		counterOps=new CounterSetOp[0];
	}
	@Override
	public void step()
	{
		super.step();
		firstStep=true;
	}
	public void applyOrientation()
	{
		applyPlayerOrientation();
		applyCameraOrientation();
	}
	public void applyPlayerOrientation()
	{
		System.out.println("Setting player orientation to "+this+"... ");
		Player.me.resetGroundState();
		Player.me.stop();
		V3D pp=pos;
		if(getSnapToGround())
		{
			double gnd=World.me.getGround(pp, getSectionMask());
			if(gnd>-Double.MAX_VALUE)
			{
				// Lifts the player by its radius so it rests on the ground rather than sinking
				// into it; a ground of -Double.MAX_VALUE means none was found and the raw position
				// is kept.
				pp=pp.clone().z(gnd+Player.me.stdRadius);
			}
		}
		Player.me.setLocation(pp);
		Player.me.setOrientation(getXVector(), getZVector(), true);
		Player.me.interp=1;
	}
	public void applyCameraOrientation()
	{
		Camera.me.setTarget(Player.me);
		Camera.me.setTargetMode(0,null);
		Camera.me.setMovementMode(0,false,null);
		// Camera direction is a blend of the local X and Y axes by the CCW angle: at 0 the camera
		// looks along X, and at 90 degrees along -Y.
		double h=Math.cos(angle);
		double v=-Math.sin(angle);
		Camera.me.look(
				new V3D()
					.add(getXVector(),h)
					.add(getYVector(),v),
				getZVector());
	}
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value) throws Operation.OperationFailedException
	{
		if(propertyName.equals(Parameters.SNAP_TO_GROUND))
			snapToGround=(Boolean)value;
		else if(propertyName.equals(Parameters.CAMERA_ANGLE))
			angle=(float)value;
		else if(propertyName.equals(Parameters.KEYS))
		{
			keys=(String[])value;
			for(String k:keys)
				if(k.indexOf(':')!=-1)
				{
					System.err.println("Warning: Checkpoint "+this+" uses ':' for keyset separator, should be '.'");
				}
		}
		else if(propertyName.equals(Parameters.COUNTERS))
			parseCounterDeclarations((String[])value);
		else if(propertyName.equals(Parameters.HUMAN_READABLE_NAME))
			humanReadableName=(String)value;
		else if(propertyName.equals(Parameters.NEVER_HIDE_UPTODATE))
			neverHideUpToDate=(boolean)value;
		else if(propertyName.equals(Parameters.IGNORE_FIRST_STEP))
			ignoreFirstStep=(boolean)value;
	}
	/** Parses an array of String declarations of checkpoint values. Invalid declarations
	 * are reported as warnings and dropped. The new arrays of counter
	 * names (Strings) and corresponding counter values (Integers) and operations (CounterOps)
	 * are stored in this.
	 * @param declarations An array of strings, each of which is expected to be in one of three forms, each form being a shorthand for a counter value assignment, as follows:
	 * NAME=VALUE
	 * NAME=VALUE+
	 * NAME=VALUE-
	 */
	private void parseCounterDeclarations(String[] declarations) throws IllegalArgumentException
	{
		declarations=declarations.clone();
		int failures=0;
		// The values and ops arrays stay the full input length while failed entries are dropped
		// from declarations, so index i in all three lines up only for the first length-failures
		// entries.
		int values[]=new int[declarations.length];
		CounterSetOp ops[]=new CounterSetOp[declarations.length];
		
		/* Only process declarations.length-failures because every time we remove one, it's necessary
		 * to shift all elements in the array over one, so that the loop will continue to work, iterating
		 * only over those that weren't removed, while not throwing IndexOutOfBoundsException.
		 */
		for(int i=0;i<declarations.length-failures;++i)
		{try
		{
			String cnt=declarations[i];
			int eq=cnt.indexOf('=');
			if(eq==-1)
				throw new IllegalArgumentException("No '=' in \""+cnt+"\"");
			if(eq!=cnt.lastIndexOf('='))
				throw new IllegalArgumentException("Multiple '=' in \""+cnt+"\"");
			
			/* The '+' or '-' suffix is stripped before parsing the number,
			 * since Integer.parseInt() would reject it.
			 */
			CounterSetOp op=CounterSetOp.EQ;
			int end=cnt.length();
			// Starts at 1 to skip EQ, whose empty suffix would match every string; "a=5+" gives
			// MAX with end trimmed to exclude '+', leaving "5" to parse.
			for(int j=1;j<CounterSetOp.VALUES.length;++j)
			{
				if(cnt.endsWith(CounterSetOp.VALUES[j].suffix))
				{
					op=CounterSetOp.VALUES[j];
					end=cnt.length()-CounterSetOp.VALUES[j].suffix.length();
					break;
				}
			}
			String cVal=cnt.substring(eq+1,end).trim();
			int cInt;
			try
			{
				cInt=Integer.parseInt(cVal);
			} catch(IllegalArgumentException err)
			{
				throw new IllegalArgumentException("Malformed number \""+cVal+"\" in \""+cnt+"\"");
			}
			
			String cName=cnt.substring(0,eq).trim();
			GlobalKeys.validateName(cName);
			/* The last line of the checks (above) has validated that the new counter name is valid,
			 * so if an exception isn't thrown, it's okay to continue...
			 */
			declarations[i]=cName;
			ops[i]=op;
			values[i]=cInt;
		} catch(IllegalArgumentException err)
			{
				System.err.println("Warning: "+err.getMessage());
				
				failures++;
				// On a failure every later declaration is shifted one slot left and i is stepped
				// back, so the shifted-in entry is parsed next; the loop bound shrinks by one each
				// time so the stale tail is never read.
				for(int j=i;j<declarations.length-failures;++j)
					declarations[j]=declarations[j+1];
				i--;
			}
		}
		/* Resize the new arrays if one or more declarations were omitted when the exceptions were caught, and populate the fields
		 * with the new arrays.
		 */
		if(failures>0)
		{
			// Trims all three arrays to the surviving count; e.g. 4 declarations with 1 failure
			// keep the first 3 entries of each.
			counterNames=Arrays.copyOf(declarations, declarations.length-failures);
			counterValues=Arrays.copyOf(values, counterNames.length);
			counterOps=Arrays.copyOf(ops, counterNames.length);
		}
		else
		{
			counterNames=declarations;
			counterValues=values;
			counterOps=ops;
		}
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName.equals(Parameters.SNAP_TO_GROUND))
			return snapToGround;
		else if(propertyName.equals(Parameters.CAMERA_ANGLE))
			return angle;
		else if(propertyName.equals(Parameters.KEYS))
			return keys;
		else if(propertyName.equals(Parameters.COUNTERS))
		{
			String[] ret=new String[counterNames.length];
			for(int i=0;i<ret.length;++i)
			{
				// Rebuilds the NAME=VALUE[suffix] form that parseCounterDeclarations accepts, so a
				// value read here can be set back unchanged.
				ret[i]=counterNames[i]+'='+counterValues[i]+counterOps[i].suffix;
			}
			return ret;
		}
		else if(propertyName.equals(Parameters.HUMAN_READABLE_NAME))
			return humanReadableName;
		else if(propertyName.equals(Parameters.NEVER_HIDE_UPTODATE))
			return neverHideUpToDate;
		else if(propertyName.equals(Parameters.IGNORE_FIRST_STEP))
			return ignoreFirstStep;
		return null;
	}
	@Override
	public Enum<?>[] getParameterNames(){return Parameters.values();}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {return true;}
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}
	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}
	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}
	@Override
	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}
	@Override
	public Object push(Linkable source, Object message)
	{
		// Accepts a TriggerOn or any String message; a String is passed on to gotoCheckpoint, and
		// only while the first-step rule allows it.
		if((message.equals(DefaultMessage.TriggerOn)
				|| (message instanceof String))
			&& (firstStep || (!ignoreFirstStep)))
		{
			triggeredBySavePoint=(source instanceof SavePointI);
			Root.gotoCheckpoint(this, 3, (message instanceof String)?(String)message:null, null, false);
			return true;
		}
		return false;
	}
	public void visit(int eventType)
	{
		// Only event types 1 and 3 autosave; type 3 is the one push() uses, and it shows the
		// up-to-date notice only when forced by a save point or neverHideUpToDate.
		if(eventType==1 || eventType==3)
		{
			/* Create a SaveState. If it matches the last saved state, don't
			 * autosave and instead report it as up to date on the overlay.
			 */
			SaveState newSave=Root.createSaveState(true);
			if(!newSave.matches(SaveState.getLastSavedState()))
			{
				newSave.save("autosave");
				Overlay.me.autosaved(newSave.saveName,false);
			}
			else if(eventType==1 || triggeredBySavePoint || neverHideUpToDate)
				Overlay.me.autosaved(newSave.saveName,true);
			
			// Cleared after each saving visit so a later visit by other means does not show the
			// up-to-date notice.
			triggeredBySavePoint=false;
		}
		if(initialMessageState==INITD)
			for(Linkable l:links.getLinks())
				l.push(this, DefaultMessage.TriggerOn);
		else initialMessageState=VISIT_BEFORE_INITD;
	}
	@Override
	public void sendInitialMessage()
	{
		if(initialMessageState==VISIT_BEFORE_INITD)
			for(Linkable l:links.getLinks())
				l.push(this, DefaultMessage.TriggerOn);
		initialMessageState=INITD;
	}
	@Override
	protected void transformationChangedExt(byte mask) {}
	@Override
	protected void forceEagerEvaluationExt() {}
	@Override
	public boolean acceptLink(Linkable source) {links.failIfRecursive(source);return true;}
	@Override
	public void render()
	{
		super.render();
		
		float s=64;
		EffectDepthUnmasker.me.lineBuffer.put(pos,GFX.RED);EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(),s),GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(pos,GFX.GREEN);EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(),s),GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(pos,GFX.BLUE);EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(),s),GFX.BLUE);
	}// render()
	/**
	 * Hidden during play and the flags cleared so each run begins with firstStep false and no
	 * save-point trigger left over.
	 */
	@Override public void start()
	{
		visible=false;
		triggeredBySavePoint=false;
		firstStep=false;
	}
	/**
	 * Back to NOT_INITD so the early-visit bookkeeping starts fresh on the next run.
	 */
	@Override public void reset() {visible=true;initialMessageState=NOT_INITD;}
	
	public String[] getKeys() {return keys;}
	/** Gets the names of the declared counter values. */
	public String[] getCounterNames() {return counterNames;}
	/** Gets the declared counter values. */
	public int[] getCounterValues() {return counterValues;}
	public CounterSetOp[] getCounterOps() {return counterOps;}
	public boolean getSnapToGround() {return snapToGround;}
	/**
	 * Falls back to the object's name with underscores shown as spaces when no readable name is
	 * set.
	 */
	public String getHumanReadableName() {return humanReadableName.isEmpty()?getName().replace('_', ' '):humanReadableName;}
}
