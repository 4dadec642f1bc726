/*
 * Abstract per-object rendering policy bound to one Static: subclasses react to change
 * notifications, rebuild state in validate, then either supply render units or draw directly in
 * render.
 */
package game.staticmodel;

import game.rendering.RenderUnit;

public abstract class RenderStrategy{
	protected final Static obj;
	
	public RenderStrategy(Static obj){
		this.obj = obj;
	}
	
	public abstract void invalidate();
	public abstract void modelOrMaterialChanged(int detail);
	public abstract void transformChanged();
	public abstract void visualChanged();
	public abstract void validate();
	public abstract void setVisible(boolean v);
	
	public abstract RenderUnit[] getRenderUnits();
	
	public abstract void render();

	public abstract boolean isSupported(Static.Parameters property);
}
