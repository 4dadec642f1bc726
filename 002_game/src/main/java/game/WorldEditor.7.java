package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import game.environment.World;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

import main.GameStateManager;
import main.Main;
import mechanics.AttackTarget;
import mechanics.BitField;
import mechanics.CaveLinkable;
import mechanics.MapData;
import mechanics.Octree;
import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.EditorListener;
import mechanics.editor.Linkable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;
import util.Calc;
import util.IOrderHashSet;
import util.Triplet;

public class WorldEditor extends Entity{
   public static WorldEditor me;

   MapLocalEditorSettings mapSettings;

   Map<String, List<Placeable>> groupObjects = null;

   protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList();
   protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet();
   protected IOrderHashSet<CaveLinkable> barriers;
   protected ArrayList<ArrayList<CaveLinkable>> caveLinkablesBySectionID;
   protected boolean instancesStarted = false;


   public void startInstances(){
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.PRE_START);
      World.me.updateSurfaceHidden(false);
      Player.me.resetControlModifiers();
      Player.me.visible = true;
      validateGroupObjects();
      instancesStarted = true;
      for (Integer selIndex:selectedIndices)
         notifySelect(worldObjects.get(selIndex).a, false);
      //section analysis
      //first get the cave objects, barriers and other objects
      System.out.print("Section analysis: ");
      GameStateManager.loadingScreen(0.7, GameStateManager.lang1.text("LoadScreenCaveObjs", "Analysis: Counting Cave Objects"), true);
      ArrayList<CaveLinkable> caveObjects = new ArrayList();
      ArrayList<SectionAnalysisAABB> nonCaveObjects = new ArrayList();
      for (int i = 0; i < worldObjects.size(); i++){
         Triplet<Placeable, Constructor<?>, Object[]> triple = worldObjects.get(i);
         if (Linkable.LinkState.isCaveLinkable(triple.a) && (((CaveLinkable)triple.a).hasCaveLinks()||!((CaveLinkable)triple.a).isBarrier())){
            CaveLinkable cave = (CaveLinkable)triple.a;
            cave.setTraversed(false);
            if (!cave.isTraversed()){
               cave.setSectionMask(cave.isEntrance()?SECTION_MASK_SURFACE:SECTION_MASK_NONE);
               // Section separators go to the front so that traversal starts from them before any
               // other cave object.
               if (cave instanceof SectionSeparator)
                  caveObjects.add(0, cave);
               else
                  caveObjects.add(cave);
            }
         }else nonCaveObjects.add(new SectionAnalysisAABB((Entity)triple.a));
      }
      System.out.print("Found "+caveObjects.size()+" cave objects and "+nonCaveObjects.size()+" non-cave objects. ");
      //then build the graph and find unique sections
      GameStateManager.loadingScreen(0.71, GameStateManager.lang1.text("LoadScreenCaveGraph", "Analysis: Cave Graph"), true);
      // Cave section IDs start at 1 because ID 0 is reserved for the surface.
      int sectionCounter = 1;
      Stack<CaveLinkable> sectionStack = new Stack();
      Queue<CaveLinkable> sectionQueue = new LinkedList();
      caveLinkablesBySectionID = new ArrayList();
      caveLinkablesBySectionID.add(new ArrayList());
      barriers = new IOrderHashSet();
      for (CaveLinkable start:caveObjects){
         // Barriers never seed a section. They are reached only as neighbours of non-barrier
         // nodes, so one barrier can be touched by several sections.
         if (!start.isTraversed() && !start.isBarrier()){
            boolean surface = false;
            sectionQueue.clear();
            sectionStack.clear();
            sectionStack.push(start);
            while (!sectionStack.isEmpty()){
               CaveLinkable node = sectionStack.pop();
               sectionQueue.offer(node);
               // A barrier is queued but its links are not followed, so the search stops at it.
               // Its mask then collects the bits of every section that reaches it through the OR
               // below.
               if (!node.isBarrier()){
                  surface |= node.isEntrance();
                  node.setTraversed(true);
                  for (Linkable link:node.getLinks())
                     if (Linkable.LinkState.isCaveLinkable(link) && !((CaveLinkable)link).isTraversed())
                        sectionStack.push((CaveLinkable)link);
               }
            }
            int sectionID;
            BitField mask;
            // If any node in the connected group is an entrance, the whole group joins the surface
            // section 0. It shares index 0 of caveLinkablesBySectionID, which was created up
            // front.
            if (surface){
               sectionID = 0;
               mask = Entity.SECTION_MASK_SURFACE.bitField();
            }else{
               caveLinkablesBySectionID.add(new ArrayList());
               sectionID = sectionCounter;
               // The size is one byte per eight sections plus one, enough to hold bit
               // sectionCounter. For example, section 9 gets 1+9/8 = 2 bytes with bit 9 set.
               mask = new BitField(1+sectionCounter/8).set(sectionCounter, true);
               ++sectionCounter;
            }
            CaveLinkable node;
            while ((node = sectionQueue.poll()) != null){
               if (!node.isBarrier())
                  caveLinkablesBySectionID.get(sectionID).add(node);
               else
                  barriers.add(node);
               // The mask is cloned and ORed with the node's current mask rather than replacing
               // it. This keeps bits already set, such as the entrance surface bit or bits from an
               // earlier section that met the same barrier.
               BitField tmp = mask.clone();
               tmp.or(node.getSectionMask().bitFieldReadOnly());
               node.setSectionMask(new SectionMask.MultiSectionMask(tmp));
            }
         }
      }
      System.out.println(caveLinkablesBySectionID);
      // The counter is one past the last cave ID, so this count includes the surface section.
      System.out.print("Discovered "+sectionCounter+" unique sections. ");
      System.out.print("Player is at: "+Player.me.pos+". ");
      // The player is added as a non-cave box so it receives a section mask like any other object.
      nonCaveObjects.add(new SectionAnalysisAABB(Player.me));
      //time to start turning on bits on our new sections
      GameStateManager.loadingScreen(0.72, GameStateManager.lang1.text("LoadScreenSecAffils", "Analysis: Section Affiliations"), true);
      Octree<SectionAnalysisAABB> nonCaveOctree = new Octree(nonCaveObjects, World.me.getWorldCenter(), World.me.getWorldSize(), 5);
      Octree.OTPredicate<SectionAnalysisAABB> nonVetoPredicate = new Octree.OTPredicate<SectionAnalysisAABB>(){
         @Override
         public boolean test(SectionAnalysisAABB e){
            return e.vetoMask;
         }   
      };
      ArrayList<SectionAnalysisAABB> buf = new ArrayList(nonCaveObjects.size());
      for (int i = 0; i < caveObjects.size(); i++){
         CaveLinkable caveObj = caveObjects.get(i);
         //extra margin around the cave object's bounds
         double slack;
         if (caveObj instanceof CaveLinkable.SlackedCaveLinkable)
            slack = ((CaveLinkable.SlackedCaveLinkable)caveObj).getSlack();
         else
            slack = 32.0;
         double minX = caveObj.getMinimumX();
         double minY = caveObj.getMinimumY();
         double minZ = caveObj.getMinimumZ();
         double maxX = caveObj.getMaximumX();
         double maxY = caveObj.getMaximumY();
         double maxZ = caveObj.getMaximumZ();
         double cenX = (minX+maxX)/2.0;
         double cenY = (minY+maxY)/2.0;
         double cenZ = (minZ+maxZ)/2.0;
         // The query uses the half extents plus slack around the centre. For example, min 0, max
         // 64 and slack 32 give centre 32 and half size 64, covering -32 to 96.
         nonCaveOctree.getInstancesInCuboid(buf, cenX, cenY, cenZ, maxX-cenX+slack, maxY-cenY+slack, maxZ-cenZ+slack, nonVetoPredicate);
         caveObj.getMasksFor(buf, slack);
         buf.clear();
      }
      // Masks are applied only after every cave object has contributed, so each box gets the
      // combined result.
      for (SectionAnalysisAABB box:nonCaveObjects)
         box.applyMask();
      //end of section analysis, should be set at this point
      System.out.println("Player mask: "+Player.me.getSectionMask()+". ");
      World.me.updateSectionVisibilty();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.POST_SECTION_ANALYSIS);
      System.out.print("Starting instances... ");
      for (int i = 0; i < worldObjects.size(); i++){
         Triplet<Placeable, Constructor<?>, Object[]> triple = worldObjects.get(i);
         // Progress runs from 0.72 up to just under 0.99 across the objects, matching the
         // neighbouring loading steps.
         GameStateManager.loadingScreen(0.72 + (0.27*i/worldObjects.size()), GameStateManager.lang1.text("LoadScreenStartObjs", "Starting Objects"), false);
         if (triple.a instanceof StartResettable)
            ((StartResettable)triple.a).start();
         if (triple.a instanceof Entity && ((Entity)triple.a).hasMixins())
            for (Entity m:((Entity)triple.a).getMixins())
               if (m instanceof StartResettable)
                  ((StartResettable)m).start();
      }
      GameStateManager.loadingScreen(0.99, GameStateManager.lang1.text("LoadScreenOctree", "Analysis: Octree"), true);
      // The octree is rebuilt only after all objects and mixins have been started.
      World.me.invalidateOctree();
      World.me.buildOctree();
      AttackTarget.worldStarted();
      World.me.windManager.worldStarted();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.PRE_INITIAL_MESSAGES);
      ArrayList<Entity> triggers = new ArrayList();
      for (Triplet<Placeable, Constructor<?>, Object[]> triple:worldObjects)
         if (triple.a instanceof Linkable)
            triggers.add((Entity)triple.a);
      // Triggers are sorted so that initial messages go out in the order set by Entity.COMPARATOR
      // and not in list order.
      Collections.sort(triggers, Entity.COMPARATOR);
      for (Entity trigger:triggers)
         ((Linkable)trigger).sendInitialMessage();
      ExtrasManager.me.start();
      Overlay.me.start();
      for (EditorListener listener:getEditorListeners())
         listener.editorEvent(EditorListener.EditorEvent.POST_START);
      GameStateManager.loadingScreen(1.0, "", true);
      System.out.println("Done("+(System.currentTimeMillis()-Main.SYSTEM_START_TIME)+"ms since JVM started).");
      GameStateManager.setLoadTextureOverride(null);
      GameStateManager.resetFPSCounter();
   }

   /**
    * Builds an unmodifiable map from group name to objects. An object appears in its own group and
    * in every ancestor group.
    */
   private void validateGroupObjects(){
      // A linked map keeps groups in the order the group map returned them.
      LinkedHashMap<String, ArrayList<Placeable>> members = new LinkedHashMap();
      HashMap<String, ArrayList<String>> supGroups = new HashMap();
      for (ObjectGroup group:mapSettings.objectGroupRoot.getGroupMap().values()){
         members.put(group.getName(), new ArrayList());
         //the group itself and all its ancestors
         ArrayList<String> sups = new ArrayList();
         ObjectGroup sup = group;
         while (sup != null){
            sups.add(sup.getName());
            sup = sup.getParent();
         }
         supGroups.put(group.getName(), sups);
      }
      // Each membership key must be a valid index into worldObjects and each value the name of an
      // existing group. Otherwise the lookups here find nothing to add to.
      for (Map.Entry<Integer, String> e:mapSettings.objectGroupRoot.getObjectMemberships().entrySet())
         for (String supName:supGroups.get(e.getValue()))
            members.get(supName).add(worldObjects.get(e.getKey()).a);
      groupObjects = new HashMap();
      for (Map.Entry<String, ArrayList<Placeable>> e:members.entrySet())
         groupObjects.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
      groupObjects = Collections.unmodifiableMap(groupObjects);
   }

   public static void saveMap(String mapName) {
      OutputStream os = null;
      Output objOut = null;
      try {
         File outFile = new File(MapData.DIR, mapName+".dat");
         // Slot 0 is the live file and slots 1 to 16 are .bak1 to .bak16. A slot is filled only
         // while the previous file exists, so the chain stops at the first gap.
         File[] backups = new File[17];
         Calc.ensureWritable(outFile);
         backups[0] = outFile;
         for (int i = 1; i < backups.length && backups[i-1].exists(); i++)
            backups[i] = new File("res/generated/"+mapName+".bak"+i);
         // When all 16 backups exist, the oldest is deleted to make room for the shift.
         if (backups[backups.length-1] != null && backups[backups.length-1].exists())
            if (!backups[backups.length-1].delete())
               System.err.println("There was a problem deleting oldest backup: "+backups[backups.length-1]);
         // Renaming goes from the highest slot down, so each file moves into a slot that has just
         // been freed and nothing is overwritten.
         for (int i = backups.length-1; i > 0; i--)
            if (backups[i] != null){
               Calc.ensureWritable(backups[i]);
               if (!backups[i-1].renameTo(backups[i]))
                  System.err.println("There was a problem renaming backup: "+backups[i-1]+" to: "+backups[i]);
            }
         os = new FileOutputStream(outFile);
         String version = "VERSION_009";
         int version2 = 1;
         // The header is one byte with value 1, then the version string one byte per character,
         // then a zero terminator. write(int) keeps only the low 8 bits of its argument.
         os.write(version2);
         for (int i = 0; i < version.length(); i++)
            os.write(version.charAt(i));
         os.write(0);
         System.out.print("Writing World Objects to "+mapName+".dat... ");
         objOut = new Output(os);
         // Everything after the header goes through Kryo. Readers must consume the settings, the
         // map data, the object count and then the records, in this exact order.
         Kryo kryo = getKryo(true, true, true);
         kryo.writeObject(objOut, me.mapSettings);
         kryo.writeObject(objOut, World.me.getCurrentMapData());
         System.out.print("Size: "+me.worldObjects.size()+"... ");
         // The count comes before the records so a reader knows how many to read.
         kryo.writeObject(objOut, me.worldObjects.size());
         for (int i = 0; i < me.worldObjects.size(); i++) {
            Triplet<Placeable, Constructor<?>, Object[]> triple = me.worldObjects.get(i);
            //constructor data
            kryo.writeObject(objOut, 'o');
            kryo.writeObject(objOut, triple.a.getClass());
            kryo.writeObject(objOut, triple.b.getParameterTypes());
            kryo.writeObject(objOut, triple.c);
            //transformation data
            kryo.writeObject(objOut, 't');
            kryo.writeObject(objOut, new Operation.Transformation.TransformationData(i, triple.a, (byte) 71, false));
            //visual data
            if (triple.a instanceof Placeable.VisualDataUser) {
               kryo.writeObject(objOut, 'v');
               kryo.writeObject(objOut, new Operation.VisualOperation.VisualData(i, triple.a));
            }
            //customization data
            if (triple.a instanceof Customizable) {
               kryo.writeObject(objOut, 'c');
               Enum[] params = ((Customizable) triple.a).getParameterNames();
               // The length is written first, then name and value pairs. Both use
               // writeClassAndObject because their concrete types vary.
               kryo.writeObject(objOut, params.length);
               for (int j = 0; j < params.length; j++){
                  kryo.writeClassAndObject(objOut, params[j]);
                  kryo.writeClassAndObject(objOut, ((Customizable) triple.a).getParameterValue(params[j]));
               }
            }
            //link data
            if (triple.a instanceof Linkable){
               kryo.writeObject(objOut, 'l');
               kryo.writeObject(objOut, new Operation.LinkOperation.LinkData((Linkable)triple.a));
            }
         }
         System.out.println("Success.");
         if (me != null && me.editorUI != null)
            me.editorUI.message(mapName+" saved!");
      } catch (IOException ex) {
         System.err.println("Unexpected error while writing file.");
         ex.printStackTrace();
      } finally {
         // objOut is closed before os so that Kryo's buffered bytes are flushed into the stream
         // before it is closed.
         Calc.forceClose(objOut);
         Calc.forceClose(os);
      }
   }
}
