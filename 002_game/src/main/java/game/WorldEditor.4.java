package game;

import audio.Audio;

import game.environment.HeightMap;
import game.environment.SkyBox;
import game.environment.World;
import game.particles.Particle;

import graphics.GFX;

import gui.EditorUI;

import io.IOH;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import main.Main;
import main.Scene;
import mechanics.AttackTarget;
import mechanics.CaveLinkable;
import mechanics.MouseFading;
import mechanics.ObjRefreshServer;
import mechanics.editor.EditorListener;
import mechanics.editor.FreeRotateable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;
import mechanics.editor.StateInfo;
import mechanics.editor.WorldEditorSettings;
import util.Calc;
import util.IOrderHashSet;
import util.MutableInteger;
import util.Pair;
import util.Triplet;
import util.V3D;

public class WorldEditor extends Entity{
	
	public enum Axes{
		
		VIEW,
		
		X, Y, Z,
		
		LOCAL_X,
		LOCAL_Y,
		LOCAL_Z,
		
		YZ, XZ, XY, 
		
		LOCAL_YZ,
		LOCAL_XZ,
		LOCAL_XY;
		
		static Axes[] values = values();
		
		static Axes get(int i){
			return values[i];
		}
		int i(){
			return ordinal();
		}
		
	}
	
	public enum Pivot{
		INDIVIDUAL_ORIGINS,
		MEAN,
		FIRST_SELECTED,
		LAST_SELECTED,
	}
	public enum Trans{
		NONE,
		INITIAL_PLACEMENT,
		TRANSLATION,
		ROTATION,
		SCALE,
		BOXSELECT,
		LINK, METADATA,
		
	}
	
	public static final DecimalFormat threeDecimal;
	
	private ObjRefreshServer objRefreshServer=null;
	private final Queue<Runnable> eventQueue=new LinkedList<>();
	protected StateInfo[] stateList=new StateInfo[128];
	protected Operation[] undoList=new Operation[128];
	protected Operation[] redoList=new Operation[128];
	protected MutableInteger[] undoCountList=new MutableInteger[128];
	protected String[] undoStringList=new String[128];
	protected int undoListPosition=0;
	WorldEditorSettings settings;
	MapLocalEditorSettings mapSettings;
	Map<String, List<Placeable>> groupObjects=null;
	protected Pair<Constructor<?>, Object[]> nextInstantiation=null;
	protected Operation.Transformation inverseTransformationOp=null;
	protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects=new ArrayList<>();
	protected IOrderHashSet<Integer> selectedIndices=new IOrderHashSet<>();
	protected IOrderHashSet<CaveLinkable> barriers;
	protected ArrayList<ArrayList<CaveLinkable>> caveLinkablesBySectionID;
	protected boolean editingEnabled=false;
	protected boolean instancesStarted=false;
	protected int mouseStartX;
	protected int mouseStartY;
	protected V3D pivot=new V3D();
	protected boolean translationOnly=false;
	protected Axes currentAxesMode=Axes.VIEW;
	protected boolean useDepthBuffer=false;
	protected String numberInput=null;
	protected boolean numberNegative;
	protected boolean boxSelectStarted=false;
	protected boolean boxSelectCircle=false;
	protected Trans currentTransformation=Trans.NONE;
	public final EditorUI editorUI;
	protected boolean editorClosed;


	private void projectionTransform(){
		V3D rawTranslationOffset=Cursor3D.me.getCursorPos(GFX.gl).clone().sub(pivot);
		Placeable pivotObj=getPivotObject();
		V3D refX=null;
		V3D refY=null;
		V3D refZ=null;
		float[][] rotation=null;
		// Surface alignment needs a pivot object with its own axes, a single-axis mode and a
		// sampled region at least 2x2, since the normal is taken from differences between samples.
		if(pivotObj instanceof FreeRotateable && ((Cursor3D.me.regionValidW>1) && (Cursor3D.me.regionValidH>1)) &&
				(currentAxesMode==Axes.X
				|| currentAxesMode==Axes.LOCAL_X
				|| currentAxesMode==Axes.Y
				|| currentAxesMode==Axes.LOCAL_Y
				|| currentAxesMode==Axes.Z
				|| currentAxesMode==Axes.LOCAL_Z
					)){
			// While a transformation is running, the reference axes come from the stored start
			// state rather than the live object, so repeated frames never compound the rotation.
			if(inverseTransformationOp!=null){
				int c=0;
				// The counter c must advance in the same order as selectedIndices was copied into
				// the inverse operation, because transformation data is looked up by that
				// position.
				for(Integer objectIndex:selectedIndices){
					Placeable p=worldObjects.get(objectIndex).a;
					if(p==pivotObj){
						refX=inverseTransformationOp.getTransformationData(c).x;
						refY=inverseTransformationOp.getTransformationData(c).y;
						refZ=inverseTransformationOp.getTransformationData(c).z;
						break;
					}
					c++;
				}
			}else{
				refX=((FreeRotateable)pivotObj).getXVector();
				refY=((FreeRotateable)pivotObj).getYVector();
				refZ=((FreeRotateable)pivotObj).getZVector();
			}
			V3D pivotRef;
			if(currentAxesMode==Axes.X){
				pivotRef=refX;
			}else if(currentAxesMode==Axes.LOCAL_X){
				pivotRef=refX.clone().reverse();
			}else if(currentAxesMode==Axes.Y){
				pivotRef=refY;
			}else if(currentAxesMode==Axes.LOCAL_Y){
				pivotRef=refY.clone().reverse();
			}else if(currentAxesMode==Axes.Z){
				pivotRef=refZ;
			}else{
				pivotRef=refZ.clone().reverse();
			}
			V3D[][] region=Cursor3D.me.getRegion(GFX.gl);
			V3D surfNormal;
			if(Cursor3D.me.regionValidW==3 && Cursor3D.me.regionValidH==3){
				V3D vA=new V3D();
				V3D vB=new V3D();
				vA.add(region[2][0]).add(region[2][1]).add(region[2][2]).add(region[1][0]).add(region[1][1]).add(region[1][2]);
				// Rows 1 and 2 of the 3x3 region are summed against row 0 counted twice, giving a
				// rough gradient along the first index; the weights are uneven, so this is a
				// direction estimate, not an exact difference.
				vA.sub(region[0][0]).sub(region[0][1]).sub(region[0][2]).sub(region[0][0]).sub(region[0][1]).sub(region[0][1]);
				vB.add(region[0][2]).add(region[2][2]).add(region[2][2]).add(region[0][1]).add(region[1][1]).add(region[2][1]);
				// Column 2 against column 0 counted twice gives the gradient along the second
				// index; crossing the two gradients in the next line yields the surface normal.
				vB.sub(region[0][0]).sub(region[1][0]).sub(region[2][0]).sub(region[0][0]).sub(region[1][0]).sub(region[2][0]);
				surfNormal=vB.setCross(vA);
			}else{
				//Rougher, less accurate, faster formula for bigger regions:
				int x0=Cursor3D.me.regionValidX0;
				int y0=Cursor3D.me.regionValidY0;
				int x1=x0+Cursor3D.me.regionValidW-1;
				int y1=y0+Cursor3D.me.regionValidH-1;
				V3D ref00=region[y0][x0];
				V3D ref10=region[y0][x1];
				V3D ref01=region[y1][x0];
				V3D ref11=region[y1][x1];
				// The two diagonals of the valid sub-rectangle span the surface, so their cross
				// product is its normal; only the four corner samples are used.
				V3D c1100=ref11.clone().sub(ref00);
				V3D c0110=ref01.clone().sub(ref10);
				surfNormal=c1100.setCross(c0110);
			}
			// Rotating by minus this angle about normal x reference turns the pivot's chosen axis
			// onto the surface normal under the cursor; at angle zero no rotation is built and
			// objects only translate.
			float angle=(float) surfNormal.angle(pivotRef);
			if(angle>0){
				V3D axis=surfNormal.setCross(pivotRef).normalize();
				rotation=Calc.makeEulerMatrix(axis.toFloat(),-angle);
			}
		}
		int c=0;
		for(Integer objectIndex:selectedIndices){
			Placeable p=worldObjects.get(objectIndex).a;
			// Mask bits as used here: 1 is position, 4 (bit 2) is rotation; the object is told
			// which parts changed.
			int mask=1;//1=pos;
			// With no inverse operation there is no start state, so every selected object is
			// placed directly at the cursor.
			if(inverseTransformationOp==null){
				p.getPosition().set(Cursor3D.me.getCursorPos(GFX.gl));
			}else{
				if(rotation==null){
					V3D start=inverseTransformationOp.getTransformationData(c).pos;
					p.getPosition().set(start).add(rawTranslationOffset);
				}else{
					V3D start=inverseTransformationOp.getTransformationData(c).pos;
					// Each start position is rotated about the pivot before the cursor offset is
					// added, so the whole selection turns as one rigid group.
					V3D offset=start.clone().sub(pivot);
					Calc.rotationMatrixPostMultiplyOpt(rotation, offset.p);
					p.getPosition().set(pivot).add(offset).add(rawTranslationOffset);
				}
			}
			if(mapSettings.snap.get() && mapSettings.snapSize.get()>0){//Grid Snap:
				// Objects are nudged half a grid cell toward the camera before rounding, so
				// snapping tends to pick the cell on the visible side of the surface.
				V3D camDir=Camera.me.pos.clone().sub(p.getPosition()).normalize();
				p.getPosition().add(camDir, mapSettings.snapSize.get()/2);
				correctToGrid(p.getPosition());
			}
			if(rotation!=null && p instanceof FreeRotateable){
				V3D objX=((FreeRotateable)p).getXVector();
				V3D objY=((FreeRotateable)p).getYVector();
				V3D objZ=((FreeRotateable)p).getZVector();
				// Axes are restored from the start state before rotating, since the rotation is
				// measured from the start and not from last frame.
				if(inverseTransformationOp!=null){
					objX.set(inverseTransformationOp.getTransformationData(c).x);
					objY.set(inverseTransformationOp.getTransformationData(c).y);
					objZ.set(inverseTransformationOp.getTransformationData(c).z);
				}
				Calc.rotationMatrixPostMultiplyOpt(rotation, objX.p);
				Calc.rotationMatrixPostMultiplyOpt(rotation, objY.p);
				Calc.rotationMatrixPostMultiplyOpt(rotation, objZ.p);
				mask|=1<<2;//set bit
			}
			p.transformationChanged((byte)mask);
			c++;
		}
	}

	private void correctToGrid(V3D position) {
		if(mapSettings.snap.get() && mapSettings.snapSize.get()>0){//Grid Snap:
			position.set(
					correctToGrid(position.x()),
					correctToGrid(position.y()),
					correctToGrid(position.z())
					);
		}
	}

	/**
	 * Rounds to the nearest multiple of the snap size, e.g. 7.3 with size 2 becomes round(3.65)*2
	 * = 8; callers only use it when the size is above zero.
	 */
	private double correctToGrid(double d) {
		return Math.round(d/mapSettings.snapSize.get())*mapSettings.snapSize.get();
	}
	
	
	private String numericalValueString(double literalvalue){
		if(currentTransformation==Trans.ROTATION){
			String degrees;
			// The constant converts radians to degrees; typed input is shown as entered, with the
			// sign kept separately in numberNegative.
			if(numberInput==null) degrees=(threeDecimal.format(literalvalue*57.295780181884766));
			else degrees=((numberNegative?"-":"")+numberInput);
			return degrees+"\u00ef\u00bf\u00bd("+literalvalue+")";
		}else{
			if(numberInput==null) return String.valueOf(literalvalue);
			else return ((numberNegative?"-":"")+numberInput);
		}
	}
	
	
	/**
	 * Clears any typed number and axis constraint and recomputes the pivot; first or last
	 * selection and the mean all need a non-empty selection, and the mean would divide by zero
	 * otherwise.
	 */
	private void setPivot(){
		boxSelectStarted=false;
		boxSelectCircle=false;
		mouseStartX=IOH.mouseX();
		mouseStartY=IOH.mouseY();
		currentAxesMode=Axes.VIEW;useDepthBuffer=false;
		translationOnly=false;
		numberInput=null;
		numberNegative=false;
		if(currentTransformation==Trans.INITIAL_PLACEMENT || currentTransformation==Trans.TRANSLATION ||
				currentTransformation==Trans.SCALE || currentTransformation==Trans.ROTATION ){
			if(settings.pivotMode.get()==Pivot.FIRST_SELECTED){
				pivot.set(worldObjects.get(selectedIndices.first()).a.getPosition());
			}else if(settings.pivotMode.get()==Pivot.LAST_SELECTED){
				pivot.set(worldObjects.get(selectedIndices.last()).a.getPosition());
			}else{//Mean of all selected positions
				pivot.set(V3D.ZERO);
				for(Integer selIndex:selectedIndices){
					pivot.add(worldObjects.get(selIndex).a.getPosition());
				}
				pivot.multiply(1./((double)selectedIndices.size()));
			}
		}
		editorUI.message("Reset");
	}
	

	private void setInverseTransformations() {
		byte mask=0;
		if(currentTransformation==Trans.TRANSLATION){
			// Translation records position and rotation (1|4), because surface-aligned placement
			// can also rotate objects.
			mask|=5;
		}else if(currentTransformation==Trans.SCALE){
			// Outside individual-origin mode, scale and rotation move objects around a shared
			// pivot, so their positions must be stored too.
			if(settings.pivotMode.get()!=Pivot.INDIVIDUAL_ORIGINS) mask|=1;
			mask|=2;
		}else if(currentTransformation==Trans.ROTATION){
			if(settings.pivotMode.get()!=Pivot.INDIVIDUAL_ORIGINS) mask|=1;
			mask|=4;
		}else if(currentTransformation==Trans.METADATA){
			mask|=0x40;
		}
		setInverseTransformations(mask);
	}

	private void setInverseTransformations(byte mask) {
		// The index order here fixes the position order used by getTransformationData.
		Integer[] selected = new Integer[selectedIndices.size()];
		selectedIndices.toArray(selected);
		Placeable[] objects = getSelectedObjects();
		inverseTransformationOp = new Operation.Transformation(selected, objects, mask);
	}

	
	private void toggleEditingEnabled() {
		editingEnabled=!editingEnabled;
		if(editingEnabled){
			resetInstances();
			dumpPlayerPosition(Player.me.pos);
			IOH.disableRelativeMouse(null);
			Camera.me.setTarget(Player.me);
			Camera.me.setTargetMode(-1, Player.me.z);
			Camera.me.setMovementMode(-1, true, null);
			Camera.me.setPivotXDist(Camera.me.pos.distance(Camera.me.getTarget().pos));
			Main.moveFrame(-editorUI.getMinimumWindowWidth()/2, 0);
			World.me.applyMood();
			editorUI.enable(mapSettings, getPivotObject(), getCheckpointNames());
			editorClosed=false;
			Audio.stopMusic(0);
			
			// The previous refresh server is joined before a new one starts, so two never run at
			// once.
			if(objRefreshServer!=null){
				objRefreshServer.join();
			}
			objRefreshServer = new ObjRefreshServer();
			objRefreshServer.start();
			
			MouseFading.mouseEvent();
		}else{
			// Leaving the editor drops pending instantiation and queued events before ending the
			// transformation, then saves the map under its name, using "null" if it has none.
			objRefreshServer.stop();
			nextInstantiation = null;
			eventQueue.clear();
			endCurrentTransformation(true);
			editorUI.disable();
			editorClosed=true;
			Main.window.requestFocus();
			String mapName = World.me.getCurrentMapData().name;
			if(mapName == null) mapName = "null";
	
			saveMap(mapName);
			dumpDefaultMap(mapName);
			Main.moveFrame(editorUI.getMinimumWindowWidth()/2, 0);
			Player.me.resetControls();
			IOH.enableRelativeMouse();
			Camera.me.setTarget(Player.me);
			Camera.me.setTargetMode(0, V3D.Z);
			Camera.me.setMovementMode(0, true,
					(Camera.me.pos.clone().sub(Player.me.pos)).normalize().multiply(Camera.me.getMaxDist()).add(Player.me.pos));
			Root.gotoCheckpoint(null, null, null, null, World.me.getCurrentMapData().name, World.me.getCurrentMapData().initialCheckpointName, 0,null);
		}
	}

	/**
	 * Listeners are told before and after, so their state is reset around object, world and player
	 * resets; selected objects are re-notified afterwards so selection highlighting survives.
	 */
	private void resetInstances() {
		for(EditorListener l:getEditorListeners()){
			l.editorEvent(EditorListener.EditorEvent.PRE_RESET);
		}
		for(Triplet<Placeable, Constructor<?>, Object[]> p:worldObjects){
			if(p.a instanceof StartResettable){
				((StartResettable) p.a).reset();
			}
			if(p.a instanceof Entity && ((Entity) p.a).hasMixins()){
				for(Entity m:((Entity) p.a).getMixins()){
					if(m instanceof StartResettable){
						((StartResettable) m).reset();
					}
				}
			}
			p.a.setSectionMask(SECTION_MASK_ALL);
		}
		AttackTarget.worldReset();
		if(Dialogue.currentDialogue!=null){
			Dialogue.currentDialogue.destroy();
		}
		ExtrasManager.me.reset();
		for(Entity e:Scene.getInstances()){
			if(e instanceof Particle && !e.isDestroyed()){
				e.destroy();
			}
		}
		SkyBox.me.reset();
		Camera.me.reset();
		Overlay.me.reset();
		World.me.reset();
		Player.me.reset();
		Player.me.setSectionMask(SECTION_MASK_ALL);
		Player.me.controls=false;
		Player.me.visible=false;
		for(Integer selIndex:selectedIndices){
			notifySelect(worldObjects.get(selIndex).a, true);
		}
		caveLinkablesBySectionID=null;
		barriers=null;
		groupObjects=null;
		instancesStarted=false;
		World.me.updateSurfaceHidden(mapSettings.hideSurface.get());
		for(EditorListener l:getEditorListeners()){
			l.editorEvent(EditorListener.EditorEvent.POST_RESET);
		}
	}

	
	public static void dumpPlayerPosition(V3D pos){
		System.out.println("Saving default player position: "+pos);
		PrintWriter pw=null;
		try{
			File f=new File("res/generated/defaultPlayerPosition.txt");
			pw=new PrintWriter(f);
			pw.println(pos.x());
			pw.println(pos.y());
			pw.println(pos.z());
		}catch(Exception e){
			System.err.println("Error: Could not save default player position");
			e.printStackTrace();
		}finally{
			Calc.forceClose(pw);
		}
	}
	public static V3D readDefaultPlayerPosition(){
		BufferedReader br=null;
		V3D ret=new V3D();
		HeightMap[][] g = World.me.getCurrentHeightMapGrid();
		if(g!=null){
			// This fallback puts the player above the middle of the height-map grid and is only
			// used if the saved file cannot be read or parsed.
			ret.set(g[0][0].pos)
			.add(World.me.getMapGridWidth()*g[0][0].getMapWidth()/2., World.me.getMapGridHeight()*g[0][0].getMapHeight()/2., 0xFFFFFF);
		}
		try{
			File f=new File("res/generated/defaultPlayerPosition.txt");
			br=new BufferedReader(new FileReader(f));
			String readX=br.readLine();
			String readY=br.readLine();
			String readZ=br.readLine();
			ret.set(Double.parseDouble(readX),Double.parseDouble(readY),Double.parseDouble(readZ));
			System.out.println("Default player position is: "+ret);
		}catch (Exception e) {
			System.out.println("Could not read default player position, using: "+ret);
		}finally{
			Calc.forceClose(br);
		}
		return ret;
	}
	public static void dumpDefaultMap(String name){
		System.out.println("Setting default map: "+name);
		PrintWriter pw=null;
		try{
			File f=new File("res/defaultMap.txt");
			pw=new PrintWriter(f);
			pw.println(name);
		}catch(Exception e){
			System.err.println("Error: Could not save default map");
			e.printStackTrace();
		}finally{
			Calc.forceClose(pw);
		}
	}
	public static String loadDefaultMap(){
		BufferedReader br=null;
		// "empty" is returned when the file is missing; an empty file gives null from readLine.
		String ret="empty";
		try{
			File f=new File("res/defaultMap.txt");
			br=new BufferedReader(new FileReader(f));
			ret=br.readLine();
			System.out.println("Default map is: "+ret);
		}catch (Exception e) {
			System.out.println("Could not read default map, using: "+ret);
		}finally{
			Calc.forceClose(br);
		}
		return ret;
	}
	
	
	public boolean execute(Operation op, Operation inverse, String message, boolean autoStoreState){
		return execute( op, inverse, message, true, autoStoreState, false);
	}
	
	/**
	 * Records the operation at the current undo slot and then advances. A full history shifts all
	 * arrays down by one, dropping the oldest entry; otherwise the next slot is cleared so redo
	 * cannot run past a new operation.
	 */
	public boolean execute(Operation op, Operation inverse, String message, boolean execute, boolean autoStoreState, boolean appendLastOperation){
		StateInfo oldState=null;
		try {
			if(autoStoreState) storeState();
			// Without autoStoreState the caller must already have stored a state for this slot.
			assert stateList[undoListPosition]!=null;
			oldState=stateList[undoListPosition];
			undoStringList[undoListPosition]=message;
			undoList[undoListPosition]=inverse;
			redoList[undoListPosition]=op;
			// Appended operations share one counter object with the previous entry, so a single
			// undo step can revert the whole group.
			if(appendLastOperation && undoListPosition>0){
				undoCountList[undoListPosition]=undoCountList[undoListPosition-1];
				undoCountList[undoListPosition].value++;
			}else{
				undoCountList[undoListPosition]=new MutableInteger(1);
			}
			if(execute) op.apply(this);
			undoListPosition++;
			if(undoListPosition>=undoList.length){
				for(int i=0;i<undoList.length-1;i++){
					undoList[i]=undoList[i+1];
					redoList[i]=redoList[i+1];
					stateList[i]=stateList[i+1];
					undoStringList[i]=undoStringList[i+1];
					undoCountList[i]=undoCountList[i+1];
				}
				undoListPosition--;
			}else{
				undoList[undoListPosition]=null;
				redoList[undoListPosition]=null;
				undoStringList[undoListPosition]=null;
				undoCountList[undoListPosition]=null;
				if(undoListPosition<undoList.length-1){
					stateList[undoListPosition+1]=null;
				}
			}
			editorUI.message(message);
		} catch (Exception e) {
			System.err.println("Could not complete the operation!");
			editorUI.message("Operation failed! "+e.getMessage());
			e.printStackTrace();
            // On failure the slot's entries are cleared and the stored state is re-applied; the
            // position is not advanced.
            undoList[undoListPosition]=null;//Reset everything to initial state.
            redoList[undoListPosition]=null;
            undoStringList[undoListPosition]=null;
            applyState();
            return false;
		}finally{
			// The finally block runs on failure as well, so the UI learns of any selection change
			// either way.
			if(oldState==null || !oldState.matchesSelection(selectedIndices)){
				editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
			}
		}
		return true;
	}
	

}
