/*
 * Placeholder editor for any Placeable: it adds no components, ignores parameter notifications and
 * has nothing to enable or disable.
 */
package gui.objectParamEditors;

import mechanics.editor.Placeable;

public class DummyParamEditor extends ObjectParamEditor<Placeable> {
	private static final long serialVersionUID = -3331004894340099999L;
	
	public DummyParamEditor(Placeable target) {
		super(target);
		// No components created here!
	}
	
	@Override
	public void parametersChanged(byte mask) { }

	@Override
	protected void setSubcomponentsEnabled(boolean en) { }

}
