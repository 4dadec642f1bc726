package game;
import game.environment.VolZPlane;

import graphics.GFX;

import gui.EditorUI;

import io.IOH;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import main.Scene;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.MapLocalEditorSettings;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.WorldEditorSettings;
import util.Calc;
import util.IOrderHashSet;
import util.Triplet;
import util.V3D;

public class WorldEditor extends Entity {
        
    public enum Axes {
        VIEW, X, Y, Z,
        LOCAL_X, LOCAL_Y, LOCAL_Z,
        YZ, XZ, XY,
        LOCAL_YZ, LOCAL_XZ, LOCAL_XY;

        // cached copy of values() for index lookups
        static Axes[] values;

        static {
            values = values();
        }

        static Axes get(int i) {
            return values[i];
        }

        int i() {
            return ordinal();
        }
    }
    
    public enum Pivot {
        INDIVIDUAL_ORIGINS, MEAN, FIRST_SELECTED, LAST_SELECTED
    }
    
    public enum Trans {
        NONE, INITIAL_PLACEMENT, TRANSLATION, ROTATION, SCALE, BOXSELECT, LINK, METADATA
    }

    WorldEditorSettings settings;
    MapLocalEditorSettings mapSettings;
    
    protected Operation.Transformation inverseTransformationOp = null;
    
    
    
    protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<>();
    
    protected IOrderHashSet<Integer> selectedIndices = new IOrderHashSet<>();
    protected Placeable highlightedObject = null;
    
    //mouse position at the moment the mouse was pressed
    protected int mouseStartX, mouseStartY;
    
    // the zero point for the transformation gizmo
    protected V3D pivot = new V3D();
    protected boolean translationOnly = false;
    
    protected Axes currentAxesMode = WorldEditor.Axes.VIEW;
    protected boolean useDepthBuffer = false;
    
    protected String numberInput = null;
    protected boolean numberNegative;
    protected boolean boxSelectStarted = false;
    
    protected boolean boxSelectCircle = false;
    
    protected boolean linkReverse = false;
    
    protected WorldEditor.Trans currentTransformation = WorldEditor.Trans.NONE;
    
    public final EditorUI editorUI;

    private void doUserTransformations() {
            
            if (IOH.isRelativeMouse())
                return;
            
            //-----------------MOUSE MOVEMENTS----------------------
            //-------------------Linking---------------------
            if (currentTransformation == Trans.LINK) {
                editorUI.replaceMessage("Link: " + (linkReverse ? highlightedObject : getPivotObject()) + " to " + (linkReverse ? getPivotObject() : highlightedObject));
            }
            //-----------------BOX SELECT---------------------
            else if (currentTransformation == Trans.BOXSELECT) {
                editorUI.replaceMessage((boxSelectCircle ? "Circle" : "Box") + " select: " + (boxSelectStarted ? mouseStartX + ", " + mouseStartY + " -> " : "") + IOH.mouseX() + ", " + IOH.mouseY());
            }
            else if (currentTransformation == Trans.INITIAL_PLACEMENT) {
                projectionTransform();
            }
            
            //--------------OBJECT TRANSFORMATIONS-----------------
            else if (currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE) {
                
                Double numericalInput = null;
                // Typed numbers are accepted for rotation and scale, and for translation only
                // along a single axis without depth-buffer projection, since a single number
                // cannot describe a 2D move.
                if ( (currentTransformation == Trans.ROTATION ||
                    currentTransformation == Trans.SCALE ||
                    currentTransformation == Trans.TRANSLATION &&
                    !useDepthBuffer &&
                    (currentAxesMode == Axes.X || currentAxesMode == Axes.LOCAL_X ||
                    currentAxesMode == Axes.Y || currentAxesMode == Axes.LOCAL_Y ||
                    currentAxesMode == Axes.Z || currentAxesMode == Axes.LOCAL_Z)) ) {
                    
                    //paste
                    if (IOH.checkKeyPressed(KeyEvent.VK_V) && IOH.checkKey(KeyEvent.VK_CONTROL)) {
                        try {
                            Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                            // Used only as a check: clipboard text that is not a number throws,
                            // and the catch leaves numberInput as it was.
                            Double.parseDouble((String)data); //test if it is a number
                            numberInput = (String)data;
                        } catch (Exception e) {}
                    }
                    
                    if (IOH.checkKeyPressed(KeyEvent.VK_MINUS)) numberNegative = !numberNegative;
                    
                    if (IOH.checkKeyPressed(KeyEvent.VK_PERIOD)) {
                        if (numberInput == null) numberInput = "0.";
                        else if (!numberInput.contains(".")) numberInput += '.';
                    }
                    
                    if (IOH.checkKeyPressed(KeyEvent.VK_BACK_SPACE) && numberInput != null) {
                        // Removing the last character clears the input and resets the sign,
                        // returning to mouse control.
                        if (numberInput.length() > 1) numberInput = numberInput.substring(0, numberInput.length() - 1);
                        else {
                            numberInput = null;
                            numberNegative = false;
                        }
                    }
                    
                    if (numberInput != null) {
                        // The value is parsed before this frame's digit keys are applied, so a
                        // newly typed digit takes effect on the next frame.
                        numericalInput = (numberNegative ? -1 : 1) * Double.parseDouble(numberInput);
                    }
                    
                    
                    for (int i = 0; i < 10; i++) {
                        int virtualKey = KeyEvent.VK_0 + i;
                        if (IOH.checkKeyPressed(virtualKey)) {
                            char c = (char)('0' + i);
                            if (numberInput == null) numberInput = String.valueOf(c);
                            else
                            numberInput += c;
                        }
                    }
                }
                
                //Projection Transform
                if (useDepthBuffer && currentTransformation == Trans.TRANSLATION) {
                    V3D curp = Cursor3D.me.getCursorPos(GFX.gl);
                    editorUI.replaceMessage("PROJECTION: " + curp.x() + ", " + curp.y() + ", " + curp.z());
                    projectionTransform();
                }
                else {
                    V3D pivot2D = new V3D();
                    Scene.particlePosition(pivot, pivot2D, 0);
                    V3D mouse2D = new V3D(IOH.mouseX(), IOH.mouseY(), 0);
                    V3D mouseOffset2D = new V3D(IOH.mouseX() - mouseStartX, IOH.mouseY() - mouseStartY, 0);

                    // Slot 0 holds the first active axis and slot 1 the second, filled in X, Y, Z
                    // order; plane modes fill both, single-axis modes only slot 0.
                    V3D[] axis3D = new V3D[2];
                    // Single-axis modes leave axis3D[1] as ZERO; later code tests isZero() on it
                    // to choose between one-axis and plane handling.
                    axis3D[1] = V3D.ZERO;
                    int j = 0;

                    int pivotObjectIndexInSelected;
                    Placeable pivotObject;
                    // Every pivot mode other than FIRST_SELECTED uses the last selected object for
                    // local axes; this requires a non-empty selection.
                    if (settings.pivotMode.get() == WorldEditor.Pivot.FIRST_SELECTED) {
                        pivotObjectIndexInSelected = 0;
                        pivotObject = worldObjects.get(selectedIndices.first()).a;
                    }
                    else {
                        pivotObjectIndexInSelected = selectedIndices.size()-1;
                        pivotObject = worldObjects.get(selectedIndices.last()).a;
                    }

                    

                    // Local rotation about one of the pivot object's own axes starts from that
                    // axis as recorded when the transformation began, so a rotation already in
                    // progress does not tilt the axis it uses.
                    if (pivotObject instanceof FreeRotateable && currentTransformation == Trans.ROTATION) {
                        if (currentAxesMode == Axes.LOCAL_X) {((FreeRotateable)pivotObject).getXVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).x);}
                        if (currentAxesMode == Axes.LOCAL_Y) {((FreeRotateable)pivotObject).getYVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).y);}
                        if (currentAxesMode == Axes.LOCAL_Z) {((FreeRotateable)pivotObject).getZVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).z);}
                    }

                    float[][] rotMatrix = null;
                    V3D fixedAxis = null;
                    V3D arbiter0 = null;
                    V3D arbiter1 = null;

                    if (pivotObject instanceof FixedRotateable) {
                        rotMatrix = Calc.makeEulerMatrix(new float[]{(float)((FixedRotateable)pivotObject).getAxisX(),(float)((FixedRotateable)pivotObject).getAxisY(),(float)((FixedRotateable)pivotObject).getAxisZ()}, -(float)((FixedRotateable)pivotObject).getRotation());
                        fixedAxis = new V3D(((FixedRotateable)pivotObject).getAxisX(), ((FixedRotateable)pivotObject).getAxisY(), ((FixedRotateable)pivotObject).getAxisZ());
                        arbiter0 = new V3D(1, 0, 0);
                        // Cross products with a parallel vector are zero, so a second reference
                        // vector is chosen when the fixed axis lies along x.
                        if (fixedAxis.isMultipleOf(arbiter0))
                            arbiter0.set(0, 0, 1);
                        // arbiter1 and the recomputed arbiter0 form, with fixedAxis, a
                        // perpendicular basis used as the object's local x and y axes.
                        arbiter1 = fixedAxis.createCross(arbiter0).normalize();
                        arbiter0.setCross(fixedAxis, arbiter1);
                    }

                    if (currentAxesMode == WorldEditor.Axes.VIEW) {
                        if (currentTransformation == Trans.ROTATION) {
                            axis3D[0] = Camera.me.x;
                        }
                        else {
                            axis3D[0] = Camera.me.y;
                            axis3D[1] = Camera.me.z;
                        }
                    }
                    if (currentAxesMode == WorldEditor.Axes.X ||
                        currentAxesMode == WorldEditor.Axes.XY ||
                        currentAxesMode == WorldEditor.Axes.XZ) {

                        axis3D[j] = V3D.X;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.Y ||
                        currentAxesMode == WorldEditor.Axes.XY ||
                        currentAxesMode == WorldEditor.Axes.YZ) {

                        axis3D[j] = V3D.Y;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.Z ||
                        currentAxesMode == WorldEditor.Axes.XZ ||
                        currentAxesMode == WorldEditor.Axes.YZ) {

                        axis3D[j] = V3D.Z;
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_X ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XY ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XZ) {

                        if (pivotObject instanceof FreeRotateable) {
                            axis3D[j] = ((FreeRotateable)pivotObject).getXVector();
                        }
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0);
                        }
                        else {
                            axis3D[j] = V3D.X;
                        }
                        j++;
                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_Y ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XY ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_YZ) {

                        if (pivotObject instanceof FreeRotateable)
                            axis3D[j] = ((FreeRotateable)pivotObject).getYVector();
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0);
                        }
                        else
                            axis3D[j] = V3D.Y;
                        j++;                    }
                    if (currentAxesMode == WorldEditor.Axes.LOCAL_Z ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_XZ ||
                        currentAxesMode == WorldEditor.Axes.LOCAL_YZ) {

                        if (pivotObject instanceof FreeRotateable)
                            axis3D[j] = ((FreeRotateable)pivotObject).getZVector();
                        else if (pivotObject instanceof FixedRotateable) {
                            axis3D[j] = fixedAxis;
                        }
                        else
                            axis3D[j] = V3D.Z;
                    }

                    // j is advanced here unconditionally, unlike the X, Y and Z branches; axis3D
                    // only has two slots, so it is not read after this point.
                    j++;

                    //Convert 3D axes to screen space
                    V3D[] axis2D = new V3D[2];
                    V3D c0 = new V3D();
                    V3D c1 = new V3D();
                    Scene.particlePosition(pivot, c0, 0);
                    for (int i = 0;i < 2; i++) {
                        // The 256-unit step is arbitrary; only the projected direction matters,
                        // since the difference is flattened to z=0 and normalized.
                        V3D unprojectionAxisFinder = pivot.clone().add(axis3D[i], 256);
                        Scene.particlePosition(unprojectionAxisFinder, c1, 0);
                        
                        // A 3D axis pointing straight at the camera projects to a zero vector
                        // here, so its normalized screen direction carries no usable drag
                        // component.
                        axis2D[i] = c1.clone().sub(c0).z(0).normalize();
                    }

                    //----------ROTATIONS-------------
                    double shiftMultiplier = IOH.checkKey(KeyEvent.VK_SHIFT) ? 0.1 : 1;
                    if (currentTransformation == Trans.ROTATION) {
                        double angle;
                        if (numericalInput != null) {
                            // degrees to radians, single precision factor
                            angle = numericalInput * 0.01745329238474369;
                        }
                        else {
                            double cmAngle = Calc.dir(pivot2D.x(), pivot2D.y(), IOH.mouseX(), IOH.mouseY());
                            double smAngle = Calc.dir(pivot2D.x(), pivot2D.y(), mouseStartX, mouseStartY);
                            angle = cmAngle - smAngle;
                            // Wraps the difference of two screen angles into [-pi, pi]; a drag
                            // across the atan seam (for example 3.1 to -3.1) then reads as a small
                            // turn instead of nearly a full circle.
                            if (angle> Math.PI) angle -= Math.PI * 2;
                            if (angle<-Math.PI) angle += Math.PI * 2;
                            angle *= shiftMultiplier;
                            // When the rotation axis faces away from the camera's x vector,
                            // screen-space clockwise maps to the opposite 3D sense, so the sign is
                            // flipped to keep the drag direction intuitive.
                            if (axis3D[0].dot(Camera.me.x) < 0)
                                angle = -angle;
                        }
                        float[][] rotationMatrix = Calc.makeEulerMatrix(axis3D[0].toFloat(), (float)angle);
                        editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(angle));
                        V3D cPivot = null; //current pivot
                        byte mask = 0;
                        mask|=4;
                            
                        if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                            mask |= 1;
                            cPivot = pivot;
                        }
                        int c = 0;
                        for (int objectIndex : selectedIndices) {
                            Placeable p = worldObjects.get(objectIndex).a;
                            V3D start;
                            if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                                start = p.getPosition();
                            }
                            else {
                                // Positions for non-individual pivots are always taken from the
                                // state recorded at the start, so each frame applies the full
                                // rotation once rather than adding onto the previous frame.
                                start = inverseTransformationOp.getTransformationData(c).pos;
                            }
                            if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                                cPivot = start;
                            }
                            float[] offset = start.clone().sub(cPivot).toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, offset);
                            if (p instanceof FreeRotateable) {
                                V3D startX = inverseTransformationOp.getTransformationData(c).x;
                                V3D startY = inverseTransformationOp.getTransformationData(c).y;
                                V3D startZ = inverseTransformationOp.getTransformationData(c).z;
                                if (translationOnly) {
                                    ((FreeRotateable)p).getXVector().set(startX);
                                    ((FreeRotateable)p).getYVector().set(startY);
                                    ((FreeRotateable)p).getZVector().set(startZ);
                                }
                                else {
                                    // The reference comparison skips rotating the vector that is
                                    // itself the rotation axis, since it is the object's own
                                    // vector and would be rewritten while still in use as
                                    // axis3D[0].
                                    if (axis3D[0] == ((FreeRotateable)p).getXVector()) {}
                                    else {
                                        float[] tmp = startX.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getXVector().set(tmp);
                                    }
                                    if (axis3D[0] == ((FreeRotateable)p).getYVector()) {}
                                    else {
                                        float[] tmp = startY.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getYVector().set(tmp);
                                    }
                                    if (axis3D[0] == ((FreeRotateable)p).getZVector()) {}
                                    else {
                                        float[] tmp = startZ.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        ((FreeRotateable)p).getZVector().set(tmp);
                                    }
                                }
                            }
                            else if (p instanceof FixedRotateable) {
                                double amount;
                                if (translationOnly) {
                                    amount = 0;
                                }
                                else {
                                    V3D fixedAxisTmp = new V3D(((FixedRotateable)p).getAxisX(), ((FixedRotateable)p).getAxisY(), ((FixedRotateable)p).getAxisZ());
                                    // A fixed axis perpendicular to the rotation axis gains no
                                    // rotation about itself; the threshold sits near the smallest
                                    // positive double, so only an exact zero is treated that way.
                                    if (Math.abs(fixedAxisTmp.dot(axis3D[0])) > 5e-323) {
                                        V3D arbiter0Tmp;
                                        if (fixedAxisTmp.isMultipleOf(Camera.me.x)) {
                                            //compute different arbiter
                                            arbiter0Tmp = Camera.me.y;
                                        }
                                        else arbiter0Tmp = fixedAxisTmp.createCross(Camera.me.x);
                                        V3D arbiter1Tmp = fixedAxisTmp.createCross(arbiter0Tmp).normalize();

                                        
                                        float[] tmp = arbiter0Tmp.toFloat();
                                        Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                                        V3D tmpVector = new V3D(tmp, 0);
                                        // Projects the rotated reference onto the plane
                                        // perpendicular to the fixed axis, so only the turn around
                                        // that axis is measured.
                                        tmpVector.add(fixedAxisTmp, -fixedAxisTmp.dot(tmpVector));
                                        // The signed angle between the projected and original
                                        // reference becomes the change in the object's single
                                        // rotation value.
                                        amount = -Math.signum(tmpVector.dot(arbiter1Tmp)) * tmpVector.angle(arbiter0Tmp);
                                    }
                                    else
                                        amount = 0;
                                }
                                ((FixedRotateable)p).setRotation(inverseTransformationOp.getTransformationData(c).rotation+amount);
                            }
                            // The object's new position is the pivot plus the rotated offset; with
                            // individual origins the offset is zero and only the orientation
                            // changes.
                            p.getPosition().set(cPivot).add(offset[0], offset[1], offset[2]);
                            correctToGrid(p.getPosition());
                            p.transformationChanged(mask);
                            c++;
                        }
                        return;
                    }

                    //----------TRANSLATION-------------
                    double u, v, scale, distMultiplier;

                    if (axis3D[1].isZero()) {
                        if (numericalInput == null) {
                            u = shiftMultiplier * mouseOffset2D.dot(axis2D[0]);
                        }
                        else {
                            u = numericalInput;
                        }
                        v = 0;
                        
                        if (numericalInput == null) {
                            // With shift held (multiplier 0.1) the scale moves only a tenth as far
                            // from 1; for example a raw ratio of 2 becomes 1 - 0.1 + 0.2 = 1.1.
                            scale = 1 - shiftMultiplier + shiftMultiplier *
                                c0.set(mouse2D).sub(pivot2D).dot(axis2D[0])/Calc.signedMax(c0.set(mouseStartX, mouseStartY, 0).sub(pivot2D).dot(axis2D[0]), 1);
                        }
                        else {
                            scale = numericalInput;
                        }
                    }
                    else {
                        
                        if (numericalInput == null) {
                            scale = 1 - shiftMultiplier + shiftMultiplier *
                                pivot2D.distance(mouse2D) / Math.max(1, c0.set(mouseStartX, mouseStartY, 0).distance(pivot2D));
                        }
                        else {
                            scale = numericalInput;
                        }
                        
                        V3D v0 = axis2D[0];
                        V3D v1 = axis2D[1];
                        V3D v2 = mouseOffset2D;
                        
                        double dot00 = v0.dot(v0);
                        double dot01 = v0.dot(v1);
                        double dot02 = v0.dot(v2);
                        double dot11 = v1.dot(v1);
                        double dot12 = v1.dot(v2);
                        // Compute barycentric coordinates
                        double invDenom;
                        // Gram determinant of the two screen axes; it is zero when they are
                        // parallel, for example a plane seen edge-on, and then no drag can be
                        // split between them.
                        double denom = (dot00 * dot11 - dot01 * dot01);
                        if (denom == 0) {
                            u = 0;
                            v = 0;
                        }
                        else {
                            invDenom = 1d / (dot00 * dot11 - dot01 * dot01);
                            // Solves mouseOffset = u*axis0 + v*axis1 in screen space, the same
                            // solve used for barycentric coordinates; with perpendicular unit axes
                            // this reduces to plain dot products.
                            u = shiftMultiplier * (dot11 * dot02 - dot01 * dot12) * invDenom;
                            v = shiftMultiplier * (dot00 * dot12 - dot01 * dot02) * invDenom;
                        }
                    }
                    V3D cPivot = null; //current pivot
                    byte mask = 0;
                    if (currentTransformation == Trans.SCALE && !translationOnly) {
                        mask|=2;
                    }
                        
                    if (currentTransformation == Trans.TRANSLATION) {
                        mask|=1;
                    }
                    else if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                        mask|=1;
                        cPivot = pivot;
                    }
                    if (numericalInput == null) {
                        // Converts pixels to world units at the pivot's depth: farther pivots and
                        // wider fields of view move more per pixel, and 4/(height+width)
                        // normalizes by screen size.
                        distMultiplier = Camera.me.pos.distance(pivot) * Camera.me.getAngleTangent() * 4/(double)(Scene.height + Scene.width);
                    }
                    else {
                        // Typed numbers are already world units, so no pixel scaling is applied.
                        distMultiplier = 1;
                    }
                    if (currentTransformation == Trans.TRANSLATION) {
                        if (axis3D[1].isZero()) {
                            editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(u * distMultiplier));
                        }
                        else {
                            editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(u * distMultiplier) + ", " + numericalValueString(v * distMultiplier));
                        }
                    }
                    else if (currentTransformation == Trans.SCALE) {
                        editorUI.replaceMessage(currentAxesMode.toString() + ": " + numericalValueString(scale));
                    }
                    
                    int c = 0;
                    for (int objectIndex : selectedIndices) {
                        Placeable p = worldObjects.get(objectIndex).a;
                        V3D start;
                        // Only scaling about individual origins reads the live position; every
                        // other case starts from the recorded position, so repeated frames do not
                        // build on each other.
                        if (settings.pivotMode.get() == WorldEditor.Pivot.INDIVIDUAL_ORIGINS && currentTransformation == Trans.SCALE) {
                            start = p.getPosition();
                        }
                        else {
                            start = inverseTransformationOp.getTransformationData(c).pos;
                        }
                        float[] startScale = null;
                        if (currentTransformation == Trans.SCALE && p instanceof Scaleable) {
                            startScale = new float[]{inverseTransformationOp.getTransformationData(c).xScale,inverseTransformationOp.getTransformationData(c).yScale,inverseTransformationOp.getTransformationData(c).zScale};
                        }
                        if (settings.pivotMode.get() == Pivot.INDIVIDUAL_ORIGINS) {
                            cPivot = start;
                        }
                        if (currentTransformation == Trans.TRANSLATION) {
                            p.getPosition().set(start).add(axis3D[0], distMultiplier*u).add(axis3D[1], distMultiplier*v);
                            // Translation sets only the position bit; cPivot is never assigned on
                            // this path.
                            assert mask == 1;
                        }
                        else if (currentTransformation == Trans.SCALE) {
                            if (settings.pivotMode.get() != Pivot.INDIVIDUAL_ORIGINS) {
                                c0.set(start).sub(cPivot);
                                if (currentAxesMode == Axes.VIEW) {
                                    p.getPosition().set(cPivot).add(c0, scale);
                                }
                                else if (axis3D[1].isZero()) {
                                    double originalAxisDist = axis3D[0].dot(c0);
                                    p.getPosition().set(start).add(axis3D[0], originalAxisDist * (scale - 1));
                                }
                                else {
                                    double originalAxisDist0 = axis3D[0].dot(c0);
                                    double originalAxisDist1 = axis3D[1].dot(c0);
                                    p.getPosition().set(start).add(axis3D[0], originalAxisDist0 * (scale - 1)).add(axis3D[1], originalAxisDist1 * (scale - 1));
                                }
                            }
                            else {
                                p.getPosition().set(start);
                            }
                            if (!translationOnly) {
                                if (p instanceof Scaleable) {
                                    float[] newScale = startScale.clone();
                                    V3D[] localAxes = null;
                                    if (p instanceof FreeRotateable) {
                                        localAxes = new V3D[]{((FreeRotateable)p).getXVector(), ((FreeRotateable)p).getYVector(), ((FreeRotateable)p).getZVector()};
                                    }
                                    else if (pivotObject instanceof FixedRotateable) {
                                        localAxes = new V3D[]{new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0), new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0), fixedAxis};
                                    }
                                    else {
                                        localAxes = new V3D[]{V3D.X, V3D.Y, V3D.Z};
                                    }

                                    c0.set(start).sub(cPivot);
                                    
                                    if (currentAxesMode != Axes.VIEW) {
                                        if (axis3D[1].isZero()) {
                                            for (int k = 0; k < 3; k++) {
                                                double m = Math.abs(localAxes[k].dot(axis3D[0]));
                                                // m measures how closely a local axis lines up with
                                                // the scale axis: 1 gives the full factor, 0 keeps
                                                // the start scale. abs keeps scales positive after
                                                // dragging across the pivot.
                                                newScale[k] = (float)Math.abs(startScale[k] * (1 - (m) + (m) * scale));
                                            }
                                        }
                                        else {
                                            for (int k = 0; k < 3; k++) {
                                                double m = Calc.dist(localAxes[k].dot(axis3D[0]), localAxes[k].dot(axis3D[1]));
                                                newScale[k] = (float)Math.abs(startScale[k] * (1 - (m) + (m) * scale));
                                            }
                                        }
                                    }
                                    else {
                                        newScale[0] *= scale;
                                        newScale[1] *= scale;
                                        newScale[2] *= scale;
                                    }
                                    // Snapping scales happens only with a positive snap size.
                                    if (mapSettings.snap.get() && mapSettings.snapSize.get() > 0) {
                                        for (int ind = 0; ind < 3; ind++) {
                                            newScale[ind] = (float)correctToGrid(newScale[ind]);
                                        }
                                    }
                                    ((Scaleable)p).setScale(newScale[0], newScale[1], p instanceof KillerZPlane || p instanceof VolZPlane ? startScale[2] : newScale[2]);
                                }
                            }
                            else {
                                if (p instanceof Scaleable) {
                                    ((Scaleable)p).setScale(startScale[0], startScale[1], startScale[2]);
                                }
                            }
                        }
                        correctToGrid(p.getPosition());
                        p.transformationChanged(mask);
                        c++;
                    }
                }
            }
        }
    
}
