package gui.objectParamEditors;

import javax.swing.JPanel;

/**
 * A generic JPanel class that is used to edit parameters for objects.
 * 
 * @param <T>  the type of object that this editor is used for.
 */
public abstract class ObjectParamEditor<T> extends JPanel{
	private static final long serialVersionUID = -1454825942559090900L;
	
	/**
	 * The object that is the target of this editor.
	 */
	protected final T target;
	
	/**
	 * Creates a new ObjectParamEditor.
	 * 
	 * @param target  the target of this editor - the object whose parameters are changed
	 */
	public ObjectParamEditor(T target){
		// The target is fixed for the lifetime of the editor; every subclass edits this one
		// object.
		this.target = target;
	}
	
	/**
	 * Updates all editors so that the values shown match the corresponding parameters of the target.
	 * 
	 * @param mask  a bit string in which each 1-bit index is a change that happened to the object
	 */
	public abstract void parametersChanged(byte mask);
	
	@Override
	public void setEnabled(boolean en){
		// Enabling or disabling the panel always reaches the subcomponents, because Swing does not
		// pass a container's enabled state on to its children.
		super.setEnabled(en);
		setSubcomponentsEnabled(en);
	}
	
	/**
	 * Updates the enabled state of the subcomponents of the editors.
	 * 
	 * @param en  the state that the components should be set to
	 */
	protected abstract void setSubcomponentsEnabled(boolean en);
	
	/**
	 * Removes all connections to and between the edited object and the subcomponents of this editor to prevent a memory leak.
	 */
	public void destroy(){
		
	}
	
}
