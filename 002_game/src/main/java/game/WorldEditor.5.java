package game;

import gui.EditorUI;

import io.IOH;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import main.Scene;
import mechanics.CaveLinkable;
import mechanics.editor.Linkable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.ObjectGroup;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StateInfo;
import util.Calc;
import util.IOrderHashSet;
import util.MutableInteger;
import util.Triplet;
import util.V3D;

public class WorldEditor extends Entity
{
    /** Tests whether a point in window coordinates lies inside a selection area */
    private interface Condition2D
    {
        boolean test(double x, double y);
    }

    public enum Trans
    {
        /** No active transformation */
        NONE,
        /** Initial placement of new entity */
        INITIAL_PLACEMENT,
        /** Translation of existing set */
        TRANSLATION,
        /** Rotation of existing set */
        ROTATION,
        /** Scale of existing set */
        SCALE,
        /** Box/circle select */
        BOXSELECT,
        /** Link/Unlink pivot objct and highlighted object. */
        LINK,
        /** Editing object metadata */
        METADATA,
    }

    /** Undo history: selection states, operations, inverse operations and step counts per position. */
    protected StateInfo[] stateList = new StateInfo[128];
    /**
     * The three arrays and the state list share one index; slot i holds the operation, its inverse
     * and the step count for position i.
     */
    protected Operation[] undoList = new Operation[128], redoList = new Operation[128];
    protected MutableInteger[] undoCountList = new MutableInteger[128];
    protected int undoListPosition = 0;

    MapLocalEditorSettings mapSettings;
    Map<String, List<Placeable>> groupObjects = null;

    /** Used for initial placement */
    protected Operation.ConstructorInvoker constructorOp = null;
    /** Used for rotation, translation, scale & metadata */
    protected Operation.Transformation inverseTransformationOp = null;

    /** Maps object names to their last known index in {@link #worldObjects}; keeps at most 10000 entries. */
    protected LinkedHashMap<String, Integer> nameToIndexCache = new LinkedHashMap<String, Integer>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> entry)
        {
            // Once more than 10000 names are cached the oldest inserted entry is dropped, which
            // bounds memory for large maps.
            if (size() > 10000)
            {
                return true;
            }
            return false;
        }
    };
    /** Maps objects to their index in {@link #worldObjects}, or -1 if it cannot be found. */
    protected WeakHashMap<Placeable, Integer> indexCache = new WeakHashMap<>();
    protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<>();
    protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<>();
    
    /** All barriers in the map */
    protected IOrderHashSet<CaveLinkable> barriers;
    protected ArrayList<ArrayList<CaveLinkable>> caveLinkablesBySectionID;

    protected Placeable highlightedObject;

    protected boolean editingEnabled, instancesStarted;

    protected int mouseStartX, mouseStartY;
    protected V3D pivot = new V3D();

    protected boolean boxSelectCircle;

    protected boolean linkReverse;
    protected Trans currentTransformation = Trans.NONE;

    public final EditorUI editorUI;
    
    /**
     * Undo the last {@code maxSteps} operations.
     * 
     * @param maxSteps The number of operations to undo
     */
    private void undo(int maxSteps)
    {
        // Captured before any change so the finally block can tell whether the selection differs
        // and refresh the UI only then.
        final StateInfo oldState = new StateInfo(selectedIndices, mapSettings.activeObjectGroup.get());

        try
        {
            endCurrentTransformation(true);
            
            if (undoListPosition > 0)
            {
                // The current selection is saved at this position before the operation is undone,
                // so a later redo can return to it.
                storeState();
                
                undoListPosition--;
                
                undoList[undoListPosition].apply(this);

                applyState();
                editorUI.message("Undo: " + undoList[undoListPosition]);
                
                /* Do again? */
                if (maxSteps > 1)
                {
                    // Each step recurses instead of looping; a failure in any step stops the rest
                    // through the shared catch.
                    undo(maxSteps-1);
                }
            }
        }
        catch (Operation.OperationFailedException e)
        {
            System.err.println("Could not undo!");
            editorUI.message("Undo failed! " + e.getMessage());
            e.printStackTrace();
            // On failure the position is restored before reapplying the state, so the failed step
            // stays on the undo side and the loop stops there.
            undoListPosition++;
            applyState();
        }
        finally
        {
            if (oldState == null || !oldState.matchesSelection(selectedIndices))
                editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
        }
    }

    /**
     * Undo the last operation.
     */
    private void undo()
    {
        // The step count stored just below the position makes one undo revert a whole batch of
        // operations recorded together.
        if (undoListPosition > 0 && undoCountList[undoListPosition-1] != null)
        {
            undo(undoCountList[undoListPosition-1].value);
        }
    }
    
    /**
     * Redo the last {@code maxSteps} operations.
     * 
     * @param maxSteps The number of operations to redo
     */
    private void redo(int maxSteps)
    {
        // The state saved at the current position is compared with the selection afterwards to
        // decide whether the UI must be told the selection changed.
        final StateInfo oldState = stateList[undoListPosition];
        
        try
        {
            endCurrentTransformation(true);

            // A redo requires the forward and inverse operations at this position and a state
            // saved one position ahead, which applyState will restore after the increment.
            if (undoListPosition < undoList.length-1 &&
                undoList[undoListPosition] != null && redoList[undoListPosition] != null &&
                stateList[undoListPosition+1] != null)
            {
                storeState();
                
                redoList[undoListPosition].apply(this);
                editorUI.message("Redo: " + undoList[undoListPosition]);
                // The position moves only after a successful apply; on failure it stays, and
                // applyState restores the state saved at the current position.
                undoListPosition++;
                applyState();

                /* Do again? */
                if (maxSteps > 1)
                {
                    redo(maxSteps-1);
                }
            }
        }
        catch (Operation.OperationFailedException e)
        {
            System.err.println("Could not redo!");
            editorUI.message("Redo failed! " + e.getMessage());
            e.printStackTrace();
            applyState();
        }
        finally
        {
            if (oldState == null || !oldState.matchesSelection(selectedIndices))
                editorUI.selectionChanged(getPivotObject(), getCheckpointNames());
        }
    }

    /**
     * Redo the last operation.
     */
    private void redo()
    {
        // Redo may go no further than the end of the array; the bound check in the stepwise redo
        // also keeps a state slot ahead of the position.
        if (undoListPosition < undoList.length &&
            undoCountList[undoListPosition] != null)
        {
            redo(undoCountList[undoListPosition].value);
        }
    }
    
    public void storeState()
    {
        stateList[undoListPosition] = new StateInfo(selectedIndices, mapSettings.activeObjectGroup.get());
    }
    
    private void applyState()
    {
        stateList[undoListPosition].apply(this);
    }
    
    private void chooseHighlightedObject()
    {
        // In relative mouse mode the cursor position has no screen meaning, so no object is
        // highlighted.
        if (!IOH.isRelativeMouse())
        {
            double minDist = Double.MAX_VALUE;
            Queue<Placeable> closest = new LinkedList<Placeable>();
            V3D v = new V3D();
            for (int objectIndex = 0; objectIndex < worldObjects.size(); objectIndex++)
            {
                Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(objectIndex);
                boolean selected = isSelected(objectIndex);
                boolean groupVisible = !isObjectGroupFiltered(objectIndex);
                if (selected || groupVisible)
                {
                    Scene.particlePositionLinear(p.a.getPosition(), v);
                    // Selected objects stay pickable when the depth range would hide them;
                    // unselected ones must be visible in the active group and inside the depth
                    // range.
                    if (Overlay.isInScreenBoundsLinear(v) && (selected || (groupVisible && !this.isRangeFilteredLinear(v))))
                    {
                        final double d = Calc.dist(v.x(), v.y(), IOH.mouseX(), IOH.mouseY());
                        if (d < minDist)
                        {
                            minDist = d;
                            closest.clear();
                        }
                        // Equal distances are collected rather than replaced, so objects drawn at
                        // the same screen point all remain candidates for the cycling below.
                        if (d == minDist)
                        {
                            closest.add(p.a);
                        }
                    }
                }
            }
            
            // Highlighting only happens within 16 window units of the cursor; beyond that nothing
            // is highlighted, even if an object was found.
            if (minDist < 16)
            {
                assert !closest.isEmpty();
                if (closest.size() == 1)
                {
                    highlightedObject = closest.poll();
                }
                else
                {
                    Placeable[] candidates = new Placeable[closest.size()];
                    closest.toArray(candidates);
                    closest = null;
                    // Highest ID among the candidates that are already selected
                    long highestSelectedID = -1;
                    for (Placeable p : candidates)
                    {
                        if (isSelected(p) && p.getID() > highestSelectedID)
                        {
                            highestSelectedID = p.getID();
                        }
                    }
                    // With several candidates at the same distance and none selected, the first
                    // one found in world order wins.
                    highlightedObject = candidates[0];
                    // Repeated clicks on stacked objects cycle through them: the pick is the
                    // lowest ID above the highest selected candidate, or, if no candidate lies
                    // above it, the lowest ID overall. For IDs 3, 5 and 8 with 5 selected, the
                    // result is 8; with 8 selected, it is 3.
                    if (highestSelectedID != -1)
                    {
                        // Choose by object ID relative to the highest selected candidate
                        for (int i = 1; i < candidates.length; i++)
                        {
                            Placeable c = candidates[i];
                            if (highlightedObject.getID() > highestSelectedID)
                            {
                                if (c.getID() < highlightedObject.getID())
                                {
                                    highlightedObject = c;
                                }
                            }
                            else if (c.getID() > highestSelectedID || c.getID() < highlightedObject.getID())
                            {
                                highlightedObject = c;
                            }
                        }
                    }
                }
            }
            else
            {
                highlightedObject = null;
            }
        }
        else
        {
            highlightedObject = null;
        }
    }
    
    public boolean isBeingRepositioned(Object t)
    {
        if (isSelected(t) && (currentTransformation == Trans.INITIAL_PLACEMENT ||
                              currentTransformation == Trans.TRANSLATION))
        {
            return true;
        }
        return false;
    }

    public boolean isSelected(Object t)
    {
        int index = indexOf(t);

        if (index >= 0)
        {
            return selectedIndices.contains(index);
        }
        return false;
    }

    public boolean isSelected(int objectIndex)
    {
        return selectedIndices.contains(objectIndex);
    }
    
    public boolean isSelectedOrHighlighted(Object t)
    {
        if (isHighlighted(t))
        {
            return true;
        }
        return isSelected(t);
    }

    public boolean isHighlighted(Object t)
    {
        if (t instanceof Entity && ((Entity)t).getMixinParent() != null)
        {
            return isHighlighted(((Entity)t).getMixinParent());
        }
        if (t instanceof Placeable && highlightedObject == t)
        {
            return true;
        }
        if (t instanceof Triplet && highlightedObject == ((Triplet<?, ?, ?>)t).a)
        {
            return true;
        }
        return false;
    }

    /**
     * @return True if the object is not 'filtered' (i.e. hidden) at the given point. Does not take into account
     * whether or not the object is already selected
     */
    public boolean isSelectableLinear(Placeable p, V3D windowCoordinates)
    {
        // With the selectability limit on, objects off screen cannot be selected whatever their
        // depth or group.
        if (mapSettings.selectabilityLimit.get() && !Overlay.isInScreenBoundsLinear(windowCoordinates))
        {
            return false;
        }
        return !isFilteredLinear(p, windowCoordinates);
    }
    
    /**
     * @return True if the given object is excluded from the active object group.
     */
    private boolean isObjectGroupFiltered(Placeable p)
    {
        // An empty active group name means no group filter applies; an unknown group name also
        // filters nothing.
        if (mapSettings.objectGroupFilter.get() && !mapSettings.activeObjectGroup.get().equals(""))
        {
            // < 0 implies the object is filtered as it is not included in the active object group
            final ObjectGroup group = (ObjectGroup)mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
            if (group != null)
            {
                final int objectIndex = indexOf(p);
                return !group.containsObjectID(objectIndex);
            }
        }
        return false;
    }
    
    private boolean isObjectGroupFiltered(int objectIndex)
    {
        if (mapSettings.objectGroupFilter.get() && !mapSettings.activeObjectGroup.get().equals(""))
        {
            final ObjectGroup group = (ObjectGroup)mapSettings.objectGroupRoot.getGroupMap().get(mapSettings.activeObjectGroup.get());
            if (group != null)
            {
                return !group.containsObjectID(objectIndex);
            }
        }
        return false;
    }
    
    private boolean isRangeFilteredLinear(V3D windowCoordinates)
    {
        return !isInDepthRangeLinear(windowCoordinates.z());
    }
    
    public boolean isFilteredLinear(Placeable p, V3D windowCoordinates)
    {
        if (isRangeFilteredLinear(windowCoordinates))
        {
            return true;
        }
        
        return isObjectGroupFiltered(p);
    }
    
    public boolean isSelectableOrSelectedLinear(Placeable p, V3D windowCoordinates)
    {
        if (isSelected(p))
        {
            return true;
        }
        return isSelectableLinear(p, windowCoordinates);
    }
    
    /**
     * @param index
     * @return A direct reference to the object
     */
    public Placeable getObject(int index)
    {
        return worldObjects.get(index).a;
    }
    
    /**
     * @return The total number of objects
     */
    public int getNumObjects()
    {
        return worldObjects.size();
    }

    public boolean hasObjectGroup(String groupName)
    {
        return mapSettings.objectGroupRoot.getGroupMap().containsKey(groupName);
    }
    
    /**
     * Returns the objects of the given group; <b>do not modify</b>.
     */
    public List<Placeable> getObjectsInGroup(String groupName)
    {
        // The group map is unset while editing, so group lookups return empty results with a
        // warning trace instead of failing.
        if (groupObjects == null)
        {
            new Throwable("Warning: Cannot call this method in edit mode").printStackTrace();
            return Collections.emptyList();
        }
        List<Placeable> list = groupObjects.get(groupName);
        if (list == null)
        {
            new Throwable("Warning: No such group: \"" + groupName + "\"").printStackTrace();
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Returns the groups (and corresponding objects) <b>do not modify</b>.
     */
    public Map<String, List<Placeable>> getObjectGroups()
    {
        if (groupObjects == null)
        {
            new Throwable("Warning: Cannot call this method in edit mode").printStackTrace();
            return Collections.emptyMap();
        }
        return groupObjects;
    }

    /** Also marks the barriers as untraversed */
    public void markCaveLinkablesAsUntraversed()
    {
        // Resets the traversal flag on every cave linkable in every section and then on every
        // barrier.
        for (int j = 0; j < caveLinkablesBySectionID.size(); j++)
        {
            ArrayList<CaveLinkable> list = caveLinkablesBySectionID.get(j);
            for (int i = 0; i < list.size(); i++)
            {
                list.get(i).setTraversed(false);
            }
        }
        for (CaveLinkable n : barriers)
        {
            n.setTraversed(false);
        }
    }

    public List<CaveLinkable> getCaveLinkablesForSection(int sectionID)
    {
        // Throws for a section ID outside the list, as the list is indexed directly.
        return Collections.unmodifiableList(caveLinkablesBySectionID.get(sectionID));
    }

    public Set<CaveLinkable> getBarriers()
    {
        return Collections.unmodifiableSet(barriers);
    }

    /**
     * Get the object with the given name.
     *
     * @param name The name of the required object, as would be returned by this object's {@link Placeable#getName()}
     * method
     *
     * @return The object with the given name, or null if there is none.
     */
    public Placeable getObject(String name)
    {
        final Integer index = nameToIndexCache.get(name);
        // The cached index may be stale after list changes, so both its range and the name at that
        // slot are checked before it is used.
        if (index != null && index < worldObjects.size())
        {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(index);
            if (name.equals(p.a.getName()))
            {
                return p.a;
            }
        }

        for (int i = 0; i < worldObjects.size(); i++)
        {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(i);
            if (p.a.getName().equals(name))
            {
                // Only hits are cached; a missing name costs a full scan every time.
                nameToIndexCache.put(name, i);
                return p.a;
            }
        }
        return null;
    }

    /**
     * Warning: May return first index equal to {@code t} even though the instance used to reference at this index was
     * {@code ==} discarded
     *
     * @param t
     * @return The index of the given instance in {@link #worldObjects}, or -1 if it cannot be found.
     */
    public int indexOf(Object t)
    {
        // Mixin children resolve to their parent's index, the same way isHighlighted delegates to
        // the parent.
        if (t instanceof Entity && ((Entity)t).getMixinParent() != null)
        {
            return indexOf(((Entity)t).getMixinParent());
        }
        Placeable p;
        if (t instanceof Placeable)
        {
            p = (Placeable)t;
        }
        else if (t instanceof Triplet &&
                ((Triplet<?, ?, ?>)t).a instanceof Placeable)
        {
            p = (Placeable)(((Triplet<?, ?, ?>)t).a);
        }
        else
        {
            return -1;
        }
        // Cached -1 misses are returned without a search, so an object added later could be
        // reported missing until its cache entry is replaced or collected.
        Integer cached = indexCache.get(p);
        if (cached != null)
        {
            if (cached == -1)
            {
                return cached;
            }
            else if (cached < worldObjects.size() && worldObjects.get(cached).a == p)
            {
                return cached;
            }
        }
        // List indexOf matches with equals on the triplet, so a bare Placeable normally misses
        // here and falls to the identity-changed scan.
        int index = worldObjects.indexOf(t);
        if (index >= 0)
        {
            indexCache.put(p, index);
            return index;
        }
        // Identity has changed!
        for (int i = 0; i < worldObjects.size(); i++)
        {
            // This scan matches by equals, so an equal but distinct instance returns the index of
            // the first equal entry.
            if (worldObjects.get(i).a.equals(p))
            {
                indexCache.put(p, i);
                return i;
            }
        }
        // Not found
        indexCache.put(p, -1);
        return -1;
    }

    public boolean isEditingEnabled()
    {
        return editingEnabled;
    }

    public boolean isInstancesStarted()
    {
        return instancesStarted;
    }

    public void endCurrentTransformation(boolean cancel)
    {
        assert currentTransformation != null;
        if (currentTransformation == Trans.LINK)
        {
            // Finish link/unlink.
            try
            {
                if (!cancel)
                {
                    final Placeable pivot = getPivotObject();
                    if (highlightedObject == null)
                    {
                        throw new IllegalArgumentException("No highlighted object");
                    }
                    else if (!(pivot instanceof Linkable))
                    {
                        throw new IllegalArgumentException("Pivot object " + pivot + " does not support linking");
                    }
                    else if (!(highlightedObject instanceof Linkable))
                    {
                        throw new IllegalArgumentException("Highlighted object " + highlightedObject + " does not support linking");
                    }
                    else if (pivot == highlightedObject)
                    {
                        throw new IllegalArgumentException("Cannot link object to itself!");
                    }
                    final Linkable a, b;
                    // Determine which object is which
                    if (linkReverse)
                    {
                        b = (Linkable)pivot;
                        a = (Linkable)highlightedObject;
                    }
                    else
                    {
                        a = (Linkable)pivot;
                        b = (Linkable)highlightedObject;
                    }
                    // Snapshot for later
                    final Operation.LinkOperation invOp = new Operation.LinkOperation(a, b);
                    final Linkable[] existingLinksA = a.getLinks();
                    final Linkable[] existingLinksB = b.getLinks();
                    // Add/break and generate forward op + text
                    final boolean breakLink;
                    // The link is toggled: if a already links to b the link is broken, otherwise
                    // it is added.
                    if (existingLinksA != null &&
                            Arrays.asList(existingLinksA).contains(b))
                    {
                        breakLink = true;
                        a.breakLink(b);
                    }
                    else
                    {
                        breakLink = false;
                        a.addLink(b);
                    }
                    // Notify
                    a.transformationChanged((byte)32);
                    // b is notified only if its own link list changed, for example when links are
                    // kept on both sides.
                    if (!Arrays.equals(existingLinksB, b.getLinks()))
                    {
                        b.transformationChanged((byte)32);
                    }

                    final Operation.LinkOperation op = new Operation.LinkOperation(a, b);
                    execute(op,
                            invOp,
                            (breakLink ? "Broke link from " : "Linked ") + pivot + " to " + highlightedObject,
                            false,
                            true,
                            false);
                }
            }
            catch (IllegalArgumentException e)
            {
                editorUI.message(e.getMessage());
            }
        }
        else if (currentTransformation == Trans.BOXSELECT)
        {
            if (!cancel)
            {
                final Condition2D tester;
                if (boxSelectCircle)
                {
                    final double r = Calc.dist(mouseStartX, mouseStartY, IOH.mouseX(), IOH.mouseY());
                    tester = new Condition2D()
                    {
                        @Override
                        public boolean test(double x, double y)
                        {
                            // A circle select uses the drag start as the centre and the drag
                            // length as the radius; for a start at (0,0) and release at (3,4), r
                            // is 5.
                            if (Calc.dist(mouseStartX, mouseStartY, x, y) < r)
                            {
                                return true;
                            }
                            return false;
                        }
                    };
                }
                else
                {
                    final int minX = Math.min(mouseStartX, IOH.mouseX());
                    final int maxX = Math.max(mouseStartX, IOH.mouseX());
                    final int minY = Math.min(mouseStartY, IOH.mouseY());
                    final int maxY = Math.max(mouseStartY, IOH.mouseY());
                    tester = new Condition2D()
                    {
                        @Override
                        public boolean test(double x, double y)
                        {
                            // The bounds are strict, so objects exactly on the box edge are not
                            // included.
                            if (x > minX && y > minY && x < maxX && y < maxY)
                            {
                                return true;
                            }
                            return false;
                        }
                    };
                }
                // Mouse button 2 or key 18 turns the drag into a deselect; key 16 replaces the
                // selection, but only when not deselecting.
                final boolean deselect = IOH.checkMouseReleased(2) || IOH.checkKey(18);
                final boolean redefine = !deselect && IOH.checkKey(16);
                final ArrayList<Integer> affectedIndices = new ArrayList<Integer>();
                for (int i = 0; i < worldObjects.size(); i++)
                {
                    final Placeable p = worldObjects.get(i).a;
                    // With redefine every object is tested; otherwise only unselected ones when
                    // selecting and selected ones when deselecting, since XOR with !deselect is
                    // true exactly when the selection state would change.
                    if (isSelected(p) ^ !deselect || redefine)
                    {
                        final V3D v = new V3D();
                        Scene.particlePositionLinear(p.getPosition(), v);
                        // A positive z is required so that points behind the camera, which can
                        // still project into the box, are never picked.
                        if (v.z() > 0 && isSelectableOrSelectedLinear(p, v))
                        {
                            if (tester.test(v.x(), v.y()))
                            {
                                affectedIndices.add(i);
                            }
                        }
                    }
                }
                // The selection is stored before it is changed so that undo can restore the
                // pre-drag selection.
                storeState();
                if (redefine)
                {
                    clearSelected();
                }
                if (deselect)
                {
                    for (Integer deselIndex : affectedIndices)
                    {
                        if (selectedIndices.remove(deselIndex))
                        {
                            notifySelect(worldObjects.get(deselIndex).a, false);
                        }
                    }
                }
                else
                {
                    for (Integer selIndex : affectedIndices)
                    {
                        if (selectedIndices.add(selIndex))
                        {
                            notifySelect(worldObjects.get(selIndex).a, true);
                        }
                    }
                }
                execute(Operation.NO_OPERATION,
                        Operation.NO_OPERATION,
                        (redefine ? "Selected " : (deselect ? "Deselected " : "Expanded selection with ")) + affectedIndices.size() + " object(s)",
                        false);
            }
        }
        else if (currentTransformation == Trans.INITIAL_PLACEMENT)
        {
            // Placement always works on exactly one selected object, whose final position
            // completes the constructor operation.
            assert selectedIndices.size() == 1;
            assert constructorOp != null;
            constructorOp.placementCompleted(worldObjects.get(selectedIndices.first()).a.getPosition());
            constructorOp = null;
            pivotParametersChanged((byte)1);
            editorUI.message("Placement completed");
        }
        else if (currentTransformation == Trans.ROTATION ||
                 currentTransformation == Trans.TRANSLATION ||
                 currentTransformation == Trans.SCALE ||
                 currentTransformation == Trans.METADATA)
        {
            if (!cancel)
            {
                assert inverseTransformationOp != null;
                // Indices and object references are taken in the same iteration order, so position
                // c in both arrays refers to the same object.
                final Integer[] selected = new Integer[selectedIndices.size()];
                selectedIndices.toArray(selected);
                final Placeable[] objects = new Placeable[selectedIndices.size()];
                int c = 0;
                for (Integer selIndex : selectedIndices)
                {
                    objects[c] = worldObjects.get(selIndex).a;
                    c++;
                }
                final Operation.Transformation transformationOp = new Operation.Transformation(selected, objects, inverseTransformationOp.getMask());
                execute(
                        transformationOp,
                        inverseTransformationOp,
                        "Transformation: " + currentTransformation,
                        true
                        );
            }
            else
            {
                try
                {
                    // A cancelled transformation is undone at once by applying the stored inverse;
                    // a failure here is rethrown unchecked because the edit would otherwise be
                    // left half applied.
                    inverseTransformationOp.apply(this);
                    editorUI.message("Transformation cancelled");
                }
                catch (Operation.OperationFailedException e)
                {
                    throw new RuntimeException(e);
                }
            }
            // Cleared in both cases so that the next transformation cannot reuse a stale inverse.
            inverseTransformationOp = null;
        }
        // Every kind, including a cancelled link or box select, returns to NONE and unlocks the
        // parameters.
        currentTransformation = Trans.NONE;
        editorUI.setParamsLocked(false);
    }

    /**
     * Warn the gui that severe parameter changes have occurred to the pivot object.
     *
     * @param mask
     */
    public void pivotParametersChanged(byte mask)
    {
        editorUI.pivotParametersChanged(mask);
    }

    /**
     * Warn the gui that the object group hierarchy has changed.
     */
    public void objectGroupHierarchyChanged()
    {
        if (editorUI != null)
        {
            editorUI.objectGroupHierarchyChanged();
        }
    }
}
