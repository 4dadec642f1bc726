/*
 * Static input hub that merges keyboard, mouse and game-controller input into per-step snapshots
 * kept by stateman, and tracks focus through focusman. init registers both managers as listeners
 * on the NEWT or AWT canvas and loads the controller manager; initd later allows pointer warping
 * and confinement. Each frame, endStep submits a rumble-and-poll task to the thread pool, and the
 * next beginStep waits for it, copies controller buttons and POV hats into stateman, fires focus
 * events, swaps the state and dispatches the queued events to listeners. The accessors read
 * stateman.currentIOState, or return defaults such as 0, -1, "N/A" or null when no controller
 * manager loaded. Controller skin textures are loaded lazily and discarded whenever the controller
 * or the skin override changes.
 */
package io;

import com.jogamp.newt.Window;

import graphics.GFX;
import graphics.Tex;

import io.controlMap.AxisMapping;
import io.controlMap.ButtonMapping;
import io.controlMap.ControlMap;
import io.controlMap.DoubleMapping;
import io.controlMap.Mapping;
import io.controlMap.MappingGroup;
import io.controllers.ControllerID;
import io.controllers.ControllerModelInfo;
import io.controllers.Controllers;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.PatternSyntaxException;

import main.GameState;
import main.GameStateManager;
import main.Main;

import owg.shallowserializer.ShallowSerializer;

import settings.Decorations;

import util.Calc;
import util.IOrderHashSet;
import util.NativeLibraryUtil;
import util.Pair;

public class IOH{
	
	/**
	 * Prevents instantiation; every member is static.
	 */
	private IOH() {}
	
	/**Divisor for relative mouse movement, also passed to the controller manager.*/
	private static final float RELATIVE_DIVISION=12.8f;
	
	//---STATE
	final static IOHStateManager stateman=new IOHStateManager();
	/**
	 * beginStep hands this manager the focus listener set through fire once per step, so focus
	 * notifications run on the step that calls beginStep.
	 */
	final static IOHFocusManager focusman=new IOHFocusManager();
	
	//---CONTROLS, maps the controls to physical inputs, like mouse & keyboard buttons and controller buttons and axes
	public static final ControlMap controls=ControlMap.serializer.read("controls.txt");
	
	/**
	 * A relative path, so java.io.File resolves it against the process working directory.
	 */
	public static final File CONTROLLERS_DIR=new File("res/controllers");
	public static final String CONTROLLER_INFO_FILE_NAME="info.txt";
	public static final String CONTROLLER_SKIN_FILE_SUFFIX="Skin.txt";
	public static final String CONTROLLER_PRESET_FILE_SUFFIX="Preset.txt";
	/**
	 * Null means not loaded: validateControllerSkin builds it on demand, and
	 * invalidateControllerSkin destroys it and sets it back to null.
	 */
	static ControllerSkin controllerSkin=null;
	
	//---INTERNAL LISTENERS
	private static final ArrayList<IOHListener> inputEventListeners=new ArrayList<>();
	private static final IOrderHashSet<IOHFocusManager.GameFocusListener> gameFocusListeners=new IOrderHashSet<>();
	//Index of the listener currently being notified; adjusted when a listener before it is removed
	private static int iterator;
	
	//---CONTROLLERS
	private static Controllers controllerManager;
	/**
	 * Set by endStep and consumed and cleared by beginStep; null when no controller is selected or
	 * the result was already collected.
	 */
	private static Future<Boolean> pollResult;
	
	//---RUMBLERS
	private static float rumbling=0;
	/**
	 * Indices of the motors given a nonzero rumble, so that once the rumble decays to 0 each of
	 * them is sent 0 once and the set is cleared.
	 */
	private static IOrderHashSet<Integer> activeRumblers=new IOrderHashSet<>();
	
	//---INIT
	private static boolean initd=false;
	
	//---AWT BACKUP INPUT SOLUTION
	private static Robot awtRobot;
	
	public static void init(){
		
		//--Read all control mapping names and descriptions from their annotations
		for(Field f:controls.getClass().getFields()){
			if(Mapping.class.isAssignableFrom(f.getType())){
				try{
					MappingGroup g=f.getAnnotation(MappingGroup.class);
					ShallowSerializer.Comment c=f.getAnnotation(ShallowSerializer.Comment.class);
					Decorations.Min min=f.getAnnotation(Decorations.Min.class);
					Decorations.Max max=f.getAnnotation(Decorations.Max.class);
					
					// This is the live mapping object inside controls, so the assignments below
					// change controls itself.
					Mapping m=(Mapping)f.get(controls);
					
					if(c!=null) m.name=c.value();
					if(g!=null){
						m.group=g.group();
						m.simpleName=g.simpleName();
					}
					m.fieldName=f.getName();
					
					// Min and Max annotations take effect only on DoubleMapping fields; other
					// mapping types ignore them.
					if(min!=null&&m instanceof DoubleMapping) ((DoubleMapping)m).min=min.value();
					if(max!=null&&m instanceof DoubleMapping) ((DoubleMapping)m).max=max.value();
				}catch(Exception e){
					System.err.println("Could not assign control mapping names!"); e.printStackTrace();
				}
			}
		}
		
		//--Internal listeners that reapply pointer confinement
		addGameFocusListener(new IOHFocusManager.GameFocusListener(){
			// A null affiliation marks a listener that belongs to no game state.
			public GameState getAffiliation(){return null;}
			public void focusChanged(IOHFocusManager.GameFocus f){
				applyConfinePointer();
			}
		});
		// beginStep delivers every event to a listener whose affiliation is null, whatever game
		// state is active; this one reapplies pointer confinement for one event type.
		addInputEventListener(new IOHListener(){
			public void handle(IOHEvent e){
				// Checks that dispatch runs without stateman.swapLock held, because
				// applyConfinePointer goes on to the window's pointer calls.
				assert !Thread.holdsLock(stateman.swapLock);
				if(e.eventType==6) applyConfinePointer();
			}
			public GameState getAffiliation(){return null;}
		});
		
		//--Add this class to the various hardware input listeners
		if(Main.canvas instanceof Window){
			// A NEWT window warps its pointer itself, so no Robot is needed and warpPointer takes
			// the Window branch.
			awtRobot=null;
			((Window)Main.canvas).addKeyListener(stateman);
			((Window)Main.canvas).addMouseListener(stateman);
			((Window)Main.canvas).addWindowListener(focusman);
		}else{
			try{
				// On the AWT path the Robot is the only way to move the pointer; if creating it
				// fails, awtRobot stays null and warpPointer skips the physical move.
				awtRobot=new Robot();
			}catch(AWTException e){
				e.printStackTrace();
			}
			((Component)Main.canvas).addMouseListener(stateman);
			((Component)Main.canvas).addMouseWheelListener(stateman);
			((Component)Main.canvas).addMouseMotionListener(stateman);
		}
		// Registered for both canvas types, so AWT key events arrive through the dispatcher even
		// when the canvas is a Component with no key listener.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(stateman);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(focusman);
		
		//--Initialize JInput, fetch controllers
		reloadJInput();
		
		//--Find a better ID if our old one is missing
		ControllerID newControllerID;
		// Without a controller manager, an empty ID is used; otherwise getBestMatch looks for a
		// substitute for the saved ID.
		if(controllerManager==null) newControllerID=new ControllerID();
		else newControllerID=controllerManager.getBestMatch(controls.currentControllerID);
		// The saved ID is replaced, with a message, only when the match differs from it.
		if(!newControllerID.equals(controls.currentControllerID)){
			//If our controller is gone, let's try to find a similar one.
			String error;
			if(newControllerID.isNull()){
				error="The controller "+controls.currentControllerID.toString()+" was disconnected and no match could be found.";
			}else{
				error="The controller "+controls.currentControllerID.toString()+" was disconnected. Using "+newControllerID.toString()+" instead.";
			}
			System.out.println(error);
			controls.currentControllerID=newControllerID;
		}
	}
	
	public static void reloadJInput(){
		// The old manager is dropped and garbage collection is requested twice before a new one is
		// built. System.gc is only a request, so the old instance may still be alive at that
		// point.
		if(controllerManager!=null){
			System.out.println("Attempting to unload JInput.");
			controllerManager=null;
			System.gc();
			System.gc();
		}
		try{
			// If construction throws, controllerManager stays null, and every controller accessor
			// falls back to its default.
			controllerManager=new Controllers(RELATIVE_DIVISION);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	//--Other
	
	public static void addGameFocusListener(IOHFocusManager.GameFocusListener l){
		gameFocusListeners.add(l);
	}
	
	public static void removeGameFocusListener(IOHFocusManager.GameFocusListener l){
		gameFocusListeners.remove(l);
	}
	
	public static void addInputEventListener(IOHListener l){
		inputEventListeners.add(l);
	}
	
	public static void removeInputEventListener(IOHListener l){
		// Moving iterator keeps the dispatch loop in beginStep from skipping a listener. Example:
		// while index 2 is being notified, removing index 1 shifts the list, iterator drops to 1,
		// and the loop's increment lands on 2, which now holds the old index-3 listener. Removing
		// the current listener works the same way.
		int i=inputEventListeners.indexOf(l);
		if(i==-1){
			new Throwable("Warning: Attempting to remove nonexisting input event listener "+l).printStackTrace();
		}else{
			if(i<=iterator) iterator--;
			inputEventListeners.remove(i);
		}
	}
	
	//--Keyboard inputs
	
	//The following are simple pass-through convenience methods for the current IOHState
	
	public static boolean checkKey(int key){
		return stateman.currentIOState.isKeyDown(key);
	}
	public static boolean checkKeyPressed(int key){
		return stateman.currentIOState.isKeyPressing(key);
	}
	public static boolean checkKeyPressedNoRepeat(int key){
		return stateman.currentIOState.isKeyPressingNoRepeat(key);
	}
	public static boolean checkKeyReleased(int key){
		return stateman.currentIOState.isKeyReleasing(key);
	}
	
	//--Controller accessors
	
	public static boolean checkButton(int index){
		return stateman.currentIOState.isButtonDown(index);
	}
	public static boolean checkButtonPressed(int index){
		return stateman.currentIOState.isButtonPressing(index);
	}
	public static boolean checkButtonReleased(int index){
		return stateman.currentIOState.isButtonReleasing(index);
	}
	
	public static boolean checkPOV(int index,int direction){
		return stateman.currentIOState.isPOVDown(index,direction);
	}
	public static boolean checkPOVPressed(int index,int direction){
		return stateman.currentIOState.isPOVPressing(index,direction);
	}
	public static boolean checkPOVReleased(int index,int direction){
		return stateman.currentIOState.isPOVReleasing(index,direction);
	}
	
	//--Mouse accessors
	
	public static boolean checkMouse(int button){
		return stateman.currentIOState.isMouseDown(button);
	}
	public static boolean checkMousePressed(int button){
		return stateman.currentIOState.isMousePressing(button);
	}
	public static boolean checkMouseReleased(int button){
		return stateman.currentIOState.isMouseReleasing(button);
	}
	public static double getScrollWheelAmount(){
		return stateman.currentIOState.getScrollWheelAmount();
	}
	
	public static void endStep(){
		//Decay the rumble
		if(rumbling>0){
			// The halving plus the fixed subtraction brings the level to exactly 0 instead of
			// toward 0 without end: 1 → 0.495 → 0.2425 → 0.116 → 0.053 → 0.022 → 0.0058 → 0, which
			// is seven steps.
			rumbling=rumbling*0.5f-0.005f;
			if(rumbling<0) rumbling=0;
		}
		if(controllerManager!=null){
			//Prepare rumblers for threaded submission
			final Controllers cnt=controllerManager;
			final ControllerID c=controls.currentControllerID;
			final float[] rumblers=controls.rumblers;
			final float rumble=rumbling;
			
			//Submit rumble & poll to the thread pool; the result is collected in beginStep.
			if(c.isNull()){
				// No task is sent for an empty ID, so the next beginStep reads no controller
				// state.
				pollResult=null;
			}else{
				pollResult=Main.threadPool.submit(new Callable<Boolean>(){
					public Boolean call() throws Exception{
						//Rumble
						if(rumble>0){
							// Each motor with a positive weight gets weight times level; for
							// example, weight 0.8 at level 0.5 sends 0.4.
							for(int i=0;i<rumblers.length;i++){
								if(rumblers[i]>0){
									controllerManager.rumble(controls.currentControllerID,i,rumblers[i]*rumble);
									activeRumblers.add(i);
								}
							}
						}else if(!activeRumblers.isEmpty()){
							if(controllerManager!=null){
								for(Integer r:activeRumblers){
									controllerManager.rumble(controls.currentControllerID,r,0);
								}
							}
							activeRumblers.clear();
						}
						
						//Poll
						return cnt.poll(c);
					}
				});
			}
		}
	}
	
	public static void beginStep(){
		
		//--Read state from controllers
		if(controllerManager!=null){
			boolean polled=false;
			if(pollResult!=null){
				try{
					// get blocks until the task from the previous endStep has finished. An
					// exception, including one thrown inside the task, is printed and leaves
					// polled false, so buttons and POVs keep their previous state for this step.
					polled=pollResult.get();
				}catch(Exception err){
					err.printStackTrace();
				}
				pollResult=null;
			}
			
			if(polled){
				ControllerID c=controls.currentControllerID;
				
				//Read all relevant button states
				for(int index=0;index<controllerManager.getNumButtons(c);index++){
					if(controllerManager.isButtonPressed(c,index)) stateman.pressButton(index);
					else stateman.releaseButton(index);
				}
				
				//Read all relevant POV states
				for(int index=0;index<controllerManager.getNumPOVs(c);index++){
					float val=controllerManager.getPOVValue(c,index);
					//Split the POV value into four directions; diagonals set two of them
					boolean[] cp=new boolean[4];
					
					// A negative value means the hat is centered and releases all four directions.
					// Otherwise each direction covers a window 0.375 wide centered on 0, 0.25, 0.5
					// or 0.75, and neighbouring windows overlap by 0.125. For example, 0.125 sets
					// directions 0 and 1, while 0.25 sets only 1. getControllerTexture names these
					// directions right, up, left and down.
					if(val>=0){
						if(val<0.1875f||val>0.8125f) cp[0]=true;
						if(val>0.0625f && val<0.4375f) cp[1]=true;
						if(val>0.3125f && val<0.6875f) cp[2]=true;
						if(val>0.5625f && val<0.9375f) cp[3]=true;
					}
					
					//Apply single-direction POV states
					for(int i=0;i<4;i++){
						if(cp[i]) stateman.pressPOV(index,i);
						else stateman.releasePOV(index,i);
					}
				}
			}
		}
		
		//--Fire game focus events if needed
		focusman.fire(gameFocusListeners);
		
		//--Swap current state to the state buffer
		Queue<IOHEvent> events=new LinkedList<>();
		// swap fills the queue with the events gathered since the last step; they are dispatched
		// only after it returns.
		stateman.swap(events);
		
		//--Fire the events
		while(!events.isEmpty()){
			IOHEvent evt=events.poll();
			// The static iterator lets removeInputEventListener correct the position during
			// dispatch. Each event goes to every listener before the next event. A listener whose
			// state is not instated is skipped, and the listener's state is made current while its
			// handler runs.
			for(iterator=0;iterator<inputEventListeners.size();iterator++){	
				IOHListener l=inputEventListeners.get(iterator);
				if(l.getAffiliation()==null||l.getAffiliation().isInstated()){
					GameStateManager.setCurrent(l.getAffiliation());
					l.handle(evt);
				}
			}
		}
		
		//--Centralize mouse if in relative mode
		GameStateManager.setCurrent(null);
		// Recentering each step means the next relative movement is measured from the middle of
		// the surface.
		if(isRelativeMouse()) centerMouse();
		
		//--Make sure a controller skin is loaded
		validateControllerSkin();
	}
	
	static void centerMouse(){
		warpPointer(Main.canvas.getSurfaceWidth()/2,Main.canvas.getSurfaceHeight()/2);
	}
	
	//--Accessors and stuff
	
	public static boolean isRelativeMouseActive(){
		// Reads the flag stored in the current snapshot; isRelativeMouse asks stateman instead.
		// mouseH and mouseV use this snapshot flag.
		return stateman.currentIOState.useRelativeMouse;
	}
	public static boolean isRelativeMouse(){
		return stateman.isRelativeMouse();
	}
	
	public static String jumpInputName(){
		return controls.jump.name+" Button";
	}
	
	public static String flapInputName(){
		return controls.flap.name+" Button";
	}
	
	public static String movementInputName(){
		return "Movement Controls";
	}
	
	public static String rollInputName(){
		return "Roll Controls";
	}
	
	public static String cameraInputName(){
		return "Camera Controls";
	}
	
	public static String zoomInputName(){
		return "Zoom Controls";
	}
	
	public static String resetZoomInputName(){
		return controls.cameraZoomReset.name+" Button";
	}
	
	public static String attackInputName(){
		return controls.attack.name+" Button";
	}
	
	public static String dodgeInputName(){
		return controls.dodge.name+" Button";
	}
	
	public static String walkInputName(){
		return controls.walk.name+" Button";
	}
	
	public static String pauseInputName(){
		// This name also mentions Escape, unlike the other button names.
		return controls.pause.name+" Button or Escape";
	}
	
	//---FOCUS
	
	public static Object getFocusedComponent(){
		return focusman.getFocusedComponent();
	}
	
	public static boolean gameHasFocus(){
		if(focusman.getFocusType()==IOHFocusManager.GameFocus.GAME_FOCUS) return true;
		return false;
	}
	
	public static boolean modalFocus(){
		if(focusman.getFocusType()==IOHFocusManager.GameFocus.MODAL_FOCUS) return true;
		return false;
	}
	
	public static boolean hasFocus(){
		if(focusman.getFocusType()!=IOHFocusManager.GameFocus.FOCUS_LOST) return true;
		return false;
	}
	
	//---MOUSE
	
	public static boolean isMouseInside(){
		return stateman.currentIOState.isMouseInside();
	}
	
	public static boolean mouseMoved(){
		return stateman.currentIOState.mouseMoved;
	}
	
	public static int mouseX(){
		return stateman.currentIOState.mouseX;
	}
	
	public static int mouseY(){
		return stateman.currentIOState.mouseY;
	}
	
	public static double mouseH(){
		// The raw delta is scaled down; for example, a raw 64 gives 5.0. Outside relative mode it
		// returns 0.
		if(isRelativeMouseActive()) return stateman.currentIOState.mouseH/RELATIVE_DIVISION;
		return 0;
	}
	
	public static double mouseV(){
		if(isRelativeMouseActive()) return stateman.currentIOState.mouseV/RELATIVE_DIVISION;
		return 0;
	}
	
	public static void setController(ControllerID c){
		// Null is reported and replaced by an empty ID rather than stored.
		if(c==null){
			new Throwable("Warning: ControllerID cannot be null!").printStackTrace();
			c=new ControllerID();
		}
		// The skin is dropped only when the ID actually changes, so the next texture request
		// reloads the skin for the new controller.
		if(!c.equals(controls.currentControllerID)){
			controls.currentControllerID=c;
			invalidateControllerSkin();
		}
	}
	
	public static ControllerID[] getControllers(){
		// Returns an empty array when no controller manager loaded.
		if(controllerManager==null) return new ControllerID[]{};
		return controllerManager.getControllers();
	}
	
	public static boolean isValidAxis(AxisMapping mapping){
		if(controllerManager==null) return false;
		if(mapping.componentIndex==-1) return false;
		return controllerManager.isValidAxis(controls.currentControllerID,mapping.componentIndex);
	}
	
	public static float getAxisValue(int index,boolean excludeDeadZone){
		if(controllerManager==null) return 0;
		float v=controllerManager.getAxisValue(controls.currentControllerID,index);
		// Rescales the range beyond the dead zone back to full scale. With a dead zone of 0.2, a
		// value of 0.6 gives (0.6 - 0.2) / 0.8 = 0.5, -0.1 gives 0, and 1 stays 1.
		if(excludeDeadZone&&v!=0){
			float deadZone=getAxisDeadZone(index);
			float divisor=1-deadZone;
			if(v>0) v=Math.max(0,v-deadZone)/divisor;
			else if(v<0) v=Math.min(0,v+deadZone)/divisor;
		}
		return v;
	}
	
	public static float getAxisDeadZone(int index){
		if(controllerManager==null) return 0;
		// The device's dead zone plus the user setting, capped at 0.99 so that the divisor in
		// getAxisValue never falls below 0.01. For example, 0.15 + 0.1 = 0.25.
		return Math.min(controllerManager.getAxisDeadZone(
				controls.currentControllerID,index
		)+((float)controls.deadZone.value),0.99f);
	}
	
	public static void setControllerSkinOverride(String controllerDirName){
		// The old skin is dropped first; the new override takes effect when validateControllerSkin
		// next builds a skin.
		if(!Calc.equals(controllerDirName,controls.controllerSkinOverride)){
			invalidateControllerSkin();
			controls.controllerSkinOverride=controllerDirName;
		}
	}
	
	public static String getHumanReadableControllerSkinName(){
		// validateControllerSkin assigns a skin whenever none is loaded, so controllerSkin is
		// non-null here.
		validateControllerSkin();
		return controllerSkin.toString();
	}
	
	private static void invalidateControllerSkin(){
		if(controllerSkin!=null){
			controllerSkin.destroy();
			controllerSkin=null;
		}
	}
	
	public static ControllerModelInfo findSuggestedControllerModel(ControllerID controllerID){
		File skinDir;
		// Each failure case below leaves skinDir null, and the method then returns null.
		if(!CONTROLLERS_DIR.exists()){
			System.err.println("Warning: "+CONTROLLERS_DIR+" is missing, proceeding without controller skins.");
			skinDir=null;
		}else if(!CONTROLLERS_DIR.isDirectory()){
			System.err.println("Warning: "+CONTROLLERS_DIR+" exists but is not a directory...");
			skinDir=null;
		}else{
			// The mapping file is chosen per operating system, as the OS base name followed by
			// Mapping.txt.
			File mapping=new File(CONTROLLERS_DIR,NativeLibraryUtil.getOSBaseName()+"Mapping.txt");
			if(!mapping.exists()){
				System.out.println("Info: "+mapping+" is missing, proceeding without controller skins.");
				skinDir=null;
			}else if(mapping.isDirectory()){
				System.err.println("Warning: "+mapping+" exists, but is not a file...");
				skinDir=null;
			}else{
				//Read skin mappings, find the matching one
				File candidateDir=null;
				BufferedReader reader=null;
				try{
					reader=new BufferedReader(new FileReader(mapping));
					String line;
					while((line=reader.readLine())!=null){
						// Each line has the form "dirName = regex", and lines without " = " are
						// skipped. For example, "padA = .*Pad.*" selects res/controllers/padA for
						// a controller named "Generic Pad".
						int split=line.indexOf(" = ");
						if(split==-1) continue;
						
						String skinDirName=line.substring(0,split);
						String regex=line.substring(split+3);
						
						try{
							// String.matches requires the whole name to match, not a substring.
							if(controllerID.name.matches(regex)){
								candidateDir=new File(CONTROLLERS_DIR,skinDirName);
								if(!candidateDir.exists()){
									System.err.println("Warning: "+mapping+" refers to the directory "+candidateDir+", which does not exist.");
									candidateDir=null;
									continue;
								}else if(!candidateDir.isDirectory()){
									System.err.println("Warning: "+mapping+" refers to the directory "+candidateDir+", which is not a directory.");
									candidateDir=null;
									continue;
								}else{
									// The first matching line that names an existing directory
									// wins. Lines naming a missing path or a non-directory are
									// logged, and scanning continues.
									break;
								}
							}
						}catch(PatternSyntaxException e){
							// A malformed regex is logged and only its own line is skipped.
							System.err.println("Regex error in "+mapping+": \""+regex+"\" could not be compiled."); e.printStackTrace();
						}
					}
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					Calc.forceClose(reader);
					// Assigned in finally, so skinDir ends up as the match found, or null if none
					// was found.
					skinDir=candidateDir;
				}
			}
		}
		if(skinDir==null) return null;
		return new ControllerModelInfo(skinDir);
	}
	
	private static void validateControllerSkin(){
		if(controllerSkin==null){
			// A valid override directory takes priority. An unknown one is only reported, and the
			// skin then falls back to one chosen from the current controller ID.
			if(controls.controllerSkinOverride!=null){
				File controllerDir=new File(CONTROLLERS_DIR,controls.controllerSkinOverride);
				if(!controllerDir.isDirectory()){
					System.err.println("Warning: The specified controller skin override \""+controls.controllerSkinOverride+"\" refers to an unknown controller model.");
				}else{
					controllerSkin=new ControllerSkin(new ControllerModelInfo(controllerDir));
					return;
				}
			}
			controllerSkin=new ControllerSkin(controls.currentControllerID);
		}
	}
	
	public static Pair<Tex,Integer> getMouseButtonTexture(ButtonMapping bm){
		Tex t=GFX.tex("mouseButtons");
		int img=-1;
		// Only the first three AWT mouse buttons have frames, 0 to 2; any other button gives null.
		if(bm.mouseButton==MouseEvent.BUTTON1) img=0;else
		if(bm.mouseButton==MouseEvent.BUTTON2) img=1;else
		if(bm.mouseButton==MouseEvent.BUTTON3) img=2;
		if(img==-1) return null;
		return new Pair<Tex,Integer>(t,img);
	}
	
	public static Pair<Tex,Integer> getControllerButtonTexture(ButtonMapping bm){
		// A povDirection of -1 marks a plain button (type 0); any other value means a POV hat
		// direction (type 2).
		return getControllerTexture((bm.povDirection==-1)?0:2,bm.componentIndex,bm.povDirection);
	}
	
	public static String getButtonName(int componentIndex){
		if(controllerManager==null) return "N/A";
		return controllerManager.getButtonName(controls.currentControllerID,componentIndex);
	}
	
	public static String getPOVName(int componentIndex,int direction){
		if(controllerManager==null) return "N/A";
		return controllerManager.getPOVName(controls.currentControllerID,componentIndex,direction);
	}
	
	public static String getButtonName(ButtonMapping bm){
		if(bm.povDirection==-1) return getButtonName(bm.componentIndex);
		return getPOVName(bm.componentIndex,bm.povDirection);
	}
	
	public static Pair<Tex,Integer> getMouseAxisTexture(AxisMapping am){
		Tex t=GFX.tex("mouseAxes");
		// The axis number is the frame index: 0 horizontal, 1 vertical, 2 wheel, matching
		// axisValue.
		if(am.mouseAxis<0||am.mouseAxis>2) return null;
		return new Pair<Tex,Integer>(t,am.mouseAxis);
	}
	
	/**Component types: 0 = button, 1 = axis, 2 = POV hat.*/
	public static Pair<Tex,Integer> getControllerTexture(int componentType,int componentIndex,int povDirection){
		// Each POV direction has its own texture sheet. An optional remap table, indexed by
		// component type, turns a component index into a frame; for example, with remap[0] = {3,
		// 1}, button 0 draws frame 3. Any index out of range returns null, and an unknown type
		// throws.
		validateControllerSkin();
		if(controllerManager==null) return null;
		if(controllerSkin==null) return null;
		
		String typeName;
		if(componentType==1){
			typeName="axes";
		}else if(componentType==2){
			if(povDirection==2) typeName="povHatsL";
			else if(povDirection==0) typeName="povHatsR";
			else if(povDirection==3) typeName="povHatsD";
			else typeName="povHatsU";
		}else if(componentType==0){
			typeName="buttons";
		}else throw new RuntimeException("Unexpected component type: "+componentType);
		
		Tex tex=controllerSkin.textures.get(typeName);
		if(tex==null) return null;
		
		int imageIndex;
		if(controllerSkin.remap==null){
			imageIndex=componentIndex;
		}else{
			int[] remap=controllerSkin.remap[componentType];
			if(componentIndex<0||componentIndex>=remap.length) return null;
			imageIndex=remap[componentIndex];
		}
		
		if(imageIndex<0||imageIndex>=tex.length) return null;
		return new Pair<Tex,Integer>(tex,imageIndex);
	}
	
	public static Pair<Tex,Integer> getControllerAxisTexture(AxisMapping am){
		return getControllerTexture(1,am.componentIndex,-1);
	}
	
	public static String getAxisName(int componentIndex){
		if(controllerManager==null) return "N/A";
		return controllerManager.getAxisName(controls.currentControllerID,componentIndex);
	}
	
	public static String getAxisName(AxisMapping am){
		return getAxisName(am.componentIndex);
	}
	
	public static int getXAxisIndex(){
		// Returns -1 when no controller manager loaded.
		if(controllerManager==null) return -1;
		return controllerManager.getXAxisIndex(controls.currentControllerID);
	}
	
	public static int getYAxisIndex(){
		if(controllerManager==null) return -1;
		return controllerManager.getYAxisIndex(controls.currentControllerID);
	}
	
	public static String getMouseButtonName(int button){
		if(button==MouseEvent.BUTTON1) return "Left";
		if(button==MouseEvent.BUTTON2) return "Middle";
		if(button==MouseEvent.BUTTON3) return "Right";
		// An unrecognised button yields an empty string.
		return "";
	}
	
	public static int getNumAxes(){
		if(controllerManager==null) return 0;
		return controllerManager.getNumAxes(controls.currentControllerID);
	}
	
	public static int getNumButtons(){
		if(controllerManager==null) return 0;
		return controllerManager.getNumButtons(controls.currentControllerID);
	}
	
	public static int getNumPOVs(){
		if(controllerManager==null) return 0;
		return controllerManager.getNumPOVs(controls.currentControllerID);
	}
	
	public static int getNumRumblers(){
		if(controllerManager==null) return 0;
		return controllerManager.getNumRumblers(controls.currentControllerID);
	}
	
	//---MOUSE INPUT CONTROL
	
	@Deprecated
	public static void setRelativeMouse(boolean b,boolean restorePosition){
		// restorePosition is ignored, and disabling restores no position.
		if(b){
			enableRelativeMouse();
		}else{
			disableRelativeMouse(null);
		}
	}
	
	public static void enableRelativeMouse(){
		stateman.setRelativeMouse(true,null);
	}
	
	public static void disableRelativeMouse(Point restorePosition){
		stateman.setRelativeMouse(false,restorePosition);
	}
	
	public static void warpPointer(int x,int y){
		// The pointer is only moved physically while the game has focus, initd has run and the
		// mouse is inside. On AWT the window coordinates are offset by the component's screen
		// position; NEWT takes window coordinates directly.
		if(gameHasFocus()&&initd&&isMouseInside()){
			if(Main.canvas instanceof Component){
				Point leftTop=((Component)Main.canvas).getLocationOnScreen();
				if(awtRobot!=null) awtRobot.mouseMove(leftTop.x+x,leftTop.y+y);
			}else{
				assert !Thread.holdsLock(stateman.swapLock);
				((Window)Main.canvas).warpPointer(x,y);
			}
		}
		// Called whether or not the pointer moved, so stateman's recorded position always becomes
		// (x, y).
		stateman.mv(null,x,y);
	}
	
	public static void initd(){
		initd=true;
		applyConfinePointer();
	}
	
	static void applyConfinePointer(){
		// Does nothing until initd has been called. Only a NEWT window can confine the pointer,
		// and it is released whenever relative mode, mouse-inside or game focus is missing; AWT
		// only gets recentering.
		if(initd){
			if(Main.canvas instanceof Window){
				assert !Thread.holdsLock(stateman.swapLock);
				((Window)Main.canvas).confinePointer(isRelativeMouse()&&isMouseInside()&&gameHasFocus());
			}
			if(isRelativeMouse()&&gameHasFocus()) centerMouse();
		}
	}
	
	public static void windowResized(){
		if(isRelativeMouse()) centerMouse();
	}

	public static Controllers getControllerManager(){
		return controllerManager;
	}
	
	public static boolean isPressing(ButtonMapping bm){
		// ORs together every input bound to the mapping, where -1 marks an unbound slot; a
		// controller component is a POV direction when povDirection is not -1.
		boolean r=false;
		if(bm.mouseButton!=-1) r|=checkMousePressed(bm.mouseButton);
		if(bm.keyCode!=-1) r|=checkKeyPressed(bm.keyCode);
		if(bm.componentIndex!=-1){
			if(bm.povDirection==-1) r|=checkButtonPressed(bm.componentIndex);
			else{
				r|=checkPOVPressed(bm.componentIndex,bm.povDirection);
			}
		}
		return r;
	}
	
	public static boolean isReleasing(ButtonMapping bm){
		boolean r=false;
		if(bm.mouseButton!=-1) r|=checkMouseReleased(bm.mouseButton);
		if(bm.keyCode!=-1) r|=checkKeyReleased(bm.keyCode);
		if(bm.componentIndex!=-1){
			if(bm.povDirection==-1) r|=checkButtonReleased(bm.componentIndex);
			else{
				r|=checkPOVReleased(bm.componentIndex,bm.povDirection);
			}
		}
		return r;
	}
	
	public static boolean isDown(ButtonMapping bm){
		boolean r=false;
		if(bm.mouseButton!=-1) r|=checkMouse(bm.mouseButton);
		if(bm.keyCode!=-1) r|=checkKey(bm.keyCode);
		if(bm.componentIndex!=-1){
			if(bm.povDirection==-1) r|=checkButton(bm.componentIndex);
			else{
				r|=checkPOV(bm.componentIndex,bm.povDirection);
			}
		}
		return r;
	}
	
	public static float axisValue(AxisMapping am){
		return axisValue(am,true);
	}
	
	public static float axisValue(AxisMapping am,boolean excludeDeadZone){
		// The mouse and controller contributions are added, not clamped, so the result can exceed
		// 1. For example, a raw mouseH of 25.6 gives 2.0, plus an axis value of 0.5, makes 2.5.
		float r=0;
		if(am.mouseAxis==0) r+=mouseH();
		if(am.mouseAxis==1) r+=mouseV();
		if(am.mouseAxis==2) r+=getScrollWheelAmount();
		if(am.componentIndex!=-1) r+=getAxisValue(am.componentIndex,excludeDeadZone);
		return r;
	}
	
	public static int getModifiers(){
		int mod=0;
		// The bit values 1, 2 and 8 equal the legacy InputEvent constants SHIFT_MASK, CTRL_MASK
		// and ALT_MASK.
		if(checkKey(KeyEvent.VK_CONTROL)) mod|=2;
		if(checkKey(KeyEvent.VK_ALT)) mod|=8;
		if(checkKey(KeyEvent.VK_SHIFT)) mod|=1;
		return mod;
	}
	
	public static void loadPreset(ControllerModelInfo info){
		ControlMap preset=new ControlMap();
		ControllerModelInfo.PresetTypeSet type;
		BufferedReader br=null;
		try{
			// Without model info, a freshly constructed ControlMap is copied for the categories in
			// DEFAULT_TYPE; with it, the preset file is read using the serializer's charset.
			if(info==null){
				type=ControllerModelInfo.DEFAULT_TYPE;
			}else{
				type=info.type;
				br=new BufferedReader(new InputStreamReader(new FileInputStream(info.presetFile),ControlMap.serializer.getCharset()));
				ControlMap.serializer.read(br,preset,null);
			}
			// The two flags choose whether the keyboard-and-mouse mappings, the controller
			// mappings, or both are copied. A read error throws before this line, which leaves
			// controls unchanged.
			controls.copyFrom(preset,type.contains(ControllerModelInfo.PresetType.keyboardMouse),type.contains(ControllerModelInfo.PresetType.controller));
		}catch(IOException err){
			System.err.println("Failed to apply control preset \""+info+"\":");
			err.printStackTrace();
		}finally{
			Calc.forceClose(br);
		}
	}
	
	public static void rumble(float f){
		// The current level and 1 are passed to Calc.limit as bounds, and endStep decays the
		// stored level each step.
		rumbling=Calc.limit(f,rumbling,1f);
	}
}
