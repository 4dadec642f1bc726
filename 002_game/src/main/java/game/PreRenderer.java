/*
 * Calls preRender on each registered listener during its own render, skipping listener Entities
 * the Scene will not render. It registers as a destruction listener on each one, so destroyed
 * listeners drop out and revived ones come back.
 */
package game;

import main.Scene;

import mechanics.Destructible;
import mechanics.DestructionListener;

import util.IOrderHashSet;
import util.V3D;

/** call preRender on {@link PreRenderListener} objects so they
 * can be certain to guarantee certain drawing order relative to other Entities. 
 */
public class PreRenderer extends Entity implements DestructionListener{

	protected IOrderHashSet<PreRenderListener> preRenderListeners;
	
	public PreRenderer(){
		super(new V3D(), 2147483642, 0);
		isPermanent = true;
		preRenderListeners = new IOrderHashSet<PreRenderListener>();
	}
	
	public void render() {
		for (PreRenderListener p : preRenderListeners) {
			if(p instanceof Entity && !Scene.willRender((Entity)p)){
				continue;
			}
			p.preRender();
		}
	}

	
	public void addPreRenderListener(PreRenderListener p){
		// add is true only for a new member, so re-adding does not attach a second destruction
		// listener.
		if(preRenderListeners.add(p)){
			p.addDestructionListener(this);
		}
	}
	
	public void removePreRenderListener(PreRenderListener p){
		if(preRenderListeners.remove(p)){
			p.removeDestructionListener(this);
		}
	}
	
	public void instanceDestroyed(Entity e) {
		// The destruction listener stays attached here, which lets instanceRevived add the
		// listener back.
		preRenderListeners.remove((PreRenderListener)e);
	}

	
	public void instanceRevived(Entity e) {
		preRenderListeners.add((PreRenderListener)e);
	}


	public static interface PreRenderListener extends Destructible{
		public void preRender();
	}
}
