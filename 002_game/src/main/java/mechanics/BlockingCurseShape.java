/*
 * Declares a placeable, scalable shape that can be shown, hidden and despawned, along with the
 * state object that drives it. BlockingCurseShapeState is stepped by update: it fades a rise value
 * in, sets a hum volume and pan from the surface point getSurfacePoint gives for the player's
 * position, and plays a blinking despawn that ends in destroy or hide. enable, disable, despawn,
 * start and reset switch visibility and keep the shape's registration with SharedLoopManager
 * paired. updateLoop feeds the hum values to the shared loop.
 */
package mechanics;

import audio.Audio;
import audio.util.SharedLoopManager;

import game.Player;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.Tex;

import main.Scene;

import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public interface BlockingCurseShape extends Placeable, Linkable, StartResettable, Scaleable, SharedLoopManager.LoopUpdater {
	public static final String[] SHARED_LOOPS = new String[]{"ffHum"};
	
	public boolean isDoubleSided();
	public void despawn();
	public void setVisible(boolean visible);
	public boolean isVisible();
	
	public void getSurfacePoint(V3D position, V3D location, V3D normal);
	
	//Whether the shape is internal
	public boolean isInternal();
	
	//Returns a copy of the model in HPRF form
	public HPRF getModelCopy();
	
	public static class BlockingCurseShapeState {
		//Constants
		public static final double HUM_DIST = 128.0;
		//Final fields
		public final BlockingCurseShape container;
		//write fields
		public int riseTime = 15;
		public float rise = 0.0f;
		public float despawning = 0.0f;
		public float humMagnitude = 0.0f;
		public float humPan = 0.0f;
		public V3D humLocation = new V3D();
		public V3D humNormal = new V3D();
		public boolean firstStep = true;
		public boolean destroyFlag = false;
		public boolean initiallyEnabled;
		public boolean internal;
		/**
		 * Tracks whether container is registered with SharedLoopManager so add and remove calls
		 * stay paired.
		 */
		public boolean isRegisteredLoopUpdater;
		
		public BlockingCurseShapeState(BlockingCurseShape container, boolean initiallyEnabled, boolean internal) {
			this.container = container;
			this.initiallyEnabled = initiallyEnabled;
			this.internal = internal;
			if(initiallyEnabled) {
				SharedLoopManager.me.addInstance(container);
			}
			this.isRegisteredLoopUpdater = initiallyEnabled;
		}
		
		public Material genMaterial(float[] color, Tex tex) {
			final Material mat = new Material(
				"BCS",
				"curseShapeMaterial",
				0,
				null,
				color,
				Calc.multiply(color, 0.33f),
				GFX.specularColor,
				32,
				tex
			);
			return mat;
		}
		
		/** step **/
		public void update() {
			if(container.isVisible()) {
				// rise climbs by 1/riseTime per update, reaching 1 after 15 updates with the
				// default, then clamps.
				if(rise != 1.0f) {
					rise += 1.0f/riseTime;
					if(rise >= 1.0f) {
						rise = 1.0f;
					}
				}
				container.getSurfacePoint(Player.me.pos, humLocation, humNormal);
				// The hum fades linearly with distance from the surface point and reaches zero at
				// HUM_DIST: with rise 1, a point 64 units away gives 1 - 64/128 = 0.5.
				humMagnitude = rise * (float)Math.max(0, 1.0 - humLocation.distance(Player.me.pos)/HUM_DIST);
				humPan = (float)Audio.getPan(humLocation);
			}	else {
				humMagnitude = 0.0f;
				humPan = 0.0f;
			}
			
			// despawning starts at 1 and drops 0.25 per update, so the shape blinks with
			// Scene.blink for four updates before it is destroyed or hidden.
			if(despawning != 0) {
				container.setVisible(Scene.blink == 0);
				despawning -= .25f;
				if(despawning <= 0.0f) {
					despawning = 0.0f;
					if(destroyFlag) {
						container.destroy();
					}	else {
						container.setVisible(false);
					}
				}
			}
			// start clears firstStep and only this line sets it, so the sounds in enable and
			// despawn stay silent until the first update after start.
			firstStep = true;
		}

		public void enable() {
			if(!isEnabled()) {
				if(firstStep)
					Audio.play("laser1", container.getPosition(), 1.0, null, 0.25);
				despawning = 0.0f;
				rise = 0.0f;
				container.setVisible(true);
				if(!isRegisteredLoopUpdater) {
					SharedLoopManager.me.addInstance(container);
				}
				isRegisteredLoopUpdater = true;
			}
		}

		public boolean isEnabled() {
			if(container.isVisible() && despawning == 0.0f) {
				return true;
			} else {
				return false;
			}
		}

		public void disable() {
			despawn(false);
		}

		public void despawn() {
			despawn(true);
		}

		/**
		 * Once destroyFlag is set, the end of the blink calls destroy; disable leaves it unset, so
		 * the shape is only hidden.
		 */
		protected void despawn(boolean destroy) {
			if(destroy)
				destroyFlag = true;
			if(isEnabled()) {//Avoid replaying the sound when already disabled
				if(firstStep)
					Audio.play("laser2", container.getPosition(), .75, null, 1.0);
				despawning = 1.0f;
				if(isRegisteredLoopUpdater) {
					SharedLoopManager.me.removeInstance(container);
				}
				isRegisteredLoopUpdater = false;
			}
		}

		/**
		 * start shows the shape only if initiallyEnabled and registers it, whereas reset always
		 * shows it and unregisters it.
		 */
		public void start() {
			firstStep = false;
			destroyFlag = false;
			despawning = 0.0f;
			rise = 1.0f;
			container.setVisible(initiallyEnabled);
			if(!isRegisteredLoopUpdater) {
				SharedLoopManager.me.addInstance(container);
			}
			isRegisteredLoopUpdater = true;
		}

		public void reset() {
			destroyFlag = false;
			despawning = 0.0f;
			rise = 1.0f;
			container.setVisible(true);
			if(isRegisteredLoopUpdater) {
				SharedLoopManager.me.removeInstance(container);
			}
			isRegisteredLoopUpdater = false;
		}

		public boolean isCollidable() {
			if(container.isVisible() && despawning == 0.0f) {
				return true;
			}	else {
				return false;
			}
		}

		public void updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
			// Volume is a third of humMagnitude; the last argument, 10*(m(1-m))^2, is 0 at m = 0
			// and m = 1 and peaks at 0.625 when m = 0.5.
			s.blend(0.33*humMagnitude, humPan, 10*Math.pow(humMagnitude*(1-humMagnitude), 2));
		}
	}
}
