/*
 * Editor-placed, rotatable marker whose only job is to carry lines of text that other code reads
 * through getData(). In the editor it draws its icon plus three coloured axis lines showing its
 * orientation. start() hides it for play and reset() shows it again.
 */
package game.esoteric;

import game.EffectDepthUnmasker;
import game.PointSpriteRenderer;

import graphics.GFX;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

public class DataMarker extends FreeRotateableImpl implements Placeable, FreeRotateable, Customizable, StartResettable {

	
	/**
	 * One entry per line of the DATA parameter, empty lines kept; starts as an empty array rather
	 * than null.
	 */
	private String[] data;
	
	
	public enum Parameters {
		@PN("Data")
		@SP.Delimiters(display = "\n", split = "\n", retainEmptyStrings = true)
		DATA
	}
	
	public DataMarker(V3D pos) {
		super(pos, 65664);
		this.tex = GFX.spr("iconMarker");
		this.data = new String[0];
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName.equals(Parameters.DATA)) {
			this.data = (String[]) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.DATA)) {
			return this.data;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	protected void transformationChangedExt(byte mask) {
	}

	@Override
	protected void forceEagerEvaluationExt() {
	}

	@Override
	public void render() {
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.CENTER, 1, 1, 0);
		
		// Axis line length. Each line is two points, pos and an end point built from a clone of
		// pos, the axis vector and s: red for X, green for Y, blue for Z.
		float s = 64;
		EffectDepthUnmasker.me.lineBuffer.put(this.pos, GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(this.pos.clone().add(this.getXVector(), s), GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(this.pos, GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(this.pos.clone().add(this.getYVector(), s), GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(this.pos, GFX.BLUE);
		EffectDepthUnmasker.me.lineBuffer.put(this.pos.clone().add(this.getZVector(), s), GFX.BLUE);
	}

	@Override
	public void start() {
		this.visible = false;
	}

	@Override
	public void reset() {
		this.visible = true;
	}
	
	public String[] getData() {
		// Returns the stored array itself, the same one getParameterValue hands to the editor.
		return this.data;
	}

}
