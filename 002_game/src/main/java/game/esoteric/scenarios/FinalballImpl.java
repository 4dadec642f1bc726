/*
 * Runs a boss scenario for its cave spawner. spawn creates the Finalball and, once the intro key
 * is set, a Melinda pony at a marker or riding the player. createProps builds a textured sphere
 * far from the scenario, and the scenario reports that sphere's bounds as its own. goToHeartWorld
 * teleports the player into the sphere and spawns a HorseHeart whose sizes and timer shrink with
 * each iteration. The heart's callbacks end in leaveHeartWorld, which returns the player, may
 * throw Melinda back out and reports to the ball. The melinda field is shared state, kept current
 * by the transformation listener and cleared on despawn or death.
 */
package game.esoteric.scenarios;

import audio.Audio;

import game.Camera;
import game.Entity;
import game.Finalball;
import game.GoArrow;
import game.HorseHeart;
import game.MelindaRiding;
import game.MelindaThrown;
import game.Overlay;
import game.Player;
import game.Pony;
import game.WorldEditor;
import game.environment.VolSphere;
import game.environment.World;
import game.esoteric.ScenarioSpawner;
import game.particles.Explosion;

import graphics.GFX;

import java.util.ArrayList;
import java.util.List;

import mechanics.GlobalKeys;
import mechanics.Transformable;
import mechanics.TransformationListener;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.localization.ScriptLanguage;

import util.V3D;

public class FinalballImpl implements ScenarioSpawner.CaveScenarioImpl, TransformationListener<Pony, Pony> {
	
	/**
	 * Added to the scenario position, so a scenario at (100,0,0) gets its sphere centre at
	 * (-65436,-65536,-65536).
	 */
	public static final V3D HEART_WORLD_POS_OFFSET = new V3D(-65536,-65536,-65536);
	public static final float HEART_WORLD_RADIUS = 512;
	public static final String INTRO_COMPLETE_KEY = "FinalballIntroComplete";
	
	private final ScriptLanguage lang = new ScriptLanguage(getClass().getPackage().getName(), getClass().getSimpleName(), 0);
	
	private final ScenarioSpawner spawner;
	public Finalball ball;
	public Pony melinda;
	public HorseHeart heart;
	public VolSphere heartWorldSphere;
	
	public FinalballImpl(ScenarioSpawner spawner) {
		this.spawner = spawner;
	}
	
	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		boolean skipIntro = GlobalKeys.hasKey(INTRO_COMPLETE_KEY);
		heart = null;
		
		ball = new Finalball(pos.clone(), this, skipIntro);
		ball.setSectionMask(World.SECTION_MASK_SURFACE);
		scenarioObjects.add(ball);
		String hint = getGunHint();
		
		// Melinda is only created when the ball is not dying and the intro was already completed;
		// otherwise melinda keeps its prior value.
		if(ball.getPhase() != Finalball.Phase.DYING) {
			if (skipIntro) {
				try {
					// getObject throws IllegalStateException when the marker is absent or not
					// FreeRotateable, which the catch below turns into the riding fallback.
					FreeRotateable melindaEnd = getObject(FreeRotateable.class, "FinalballIntroMelindaEndMarker");
					melinda = new MelindaThrown(melindaEnd.getPosition().clone(), null, true, hint);
					melinda.setOrientation(melindaEnd.getXVector(),melindaEnd.getZVector(), true);
					((MelindaThrown) melinda).setLookAt(Player.me.pos, true);
					melinda.resetGroundState();
				} catch (IllegalStateException err) {
					// Marker not found. Just put Melinda on Player.
					melinda = new MelindaRiding(Player.me, true, hint);
				}
				// Registered so that a transformation of Melinda replaces the melinda field
				// through objectTransformed.
				installTransformationListener();
			}
		}	
	}
	
	public void installTransformationListener() {
		// Requires melinda to be non-null and to implement Transformable, or the cast or the call
		// fails.
		Transformable<? extends Pony, ? extends Pony> tfm = (Transformable) melinda;
		tfm.setTransformationListener(this);
	}

	@Override
	public void despawning() {
		if(melinda != null) {
			if(! melinda.isDestroyed()) {
				melinda.destroy();
			}
			melinda = null;
		}
		// The boss overlay is cleared only when it shows this scenario's heart or ball, and this
		// check must run before heart and ball are nulled.
		if(Overlay.boss == heart || Overlay.boss == ball) {
			Overlay.boss = null;
		}
		if(heart != null) {
			if(! heart.isDestroyed() ) {
				heart.destroy();
			}
			heart = null;
		}
		ball = null;
	}

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		heartWorldSphere = new VolSphere(pos.clone().add(HEART_WORLD_POS_OFFSET), HEART_WORLD_RADIUS, true, true);
		heartWorldSphere.setColor(GFX.WHITE);
		heartWorldSphere.setTexture(0, GFX.tex("purpleScanIn"), 0);
		heartWorldSphere.setRepeat(0, 3, 1);
		heartWorldSphere.setImageSpeed(0, -0.5f);
		propObjects.add(heartWorldSphere);
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}

	@Override
	public void objectTransformed(Pony from, Pony to) {
		// The listener sits on the old object, so it is moved to the replacement.
		melinda = to;
		installTransformationListener();
	}
	
	public void removeMelinda() {
		if(melinda != null) {
			V3D p;
			// A riding Melinda takes its explosion position from tpPos instead of its own pos.
			if (melinda instanceof MelindaRiding)
				p = ((MelindaRiding) melinda).tpPos();
			else
				p = melinda.pos.clone();
			
			new Explosion(p, -2, true);
			melinda.destroy();
			melinda = null;
		}
	}

	public void goToHeartWorld(final int iteration) {
		World.me.updateSectionVisibility(spawner.getSectionMask());
		Player.me.setSectionMask(spawner.getSectionMask());
		// The offset of -487.984 on X keeps the player inside the sphere's radius of 512.
		Player.me.setLocation(spawner.pos.clone().add(HEART_WORLD_POS_OFFSET).add(-487.984, 0, 0));
		Player.me.setOrientation(V3D.Z, V3D.X, true);
		Camera.me.look(V3D.Z, V3D.X);
		new Explosion(Player.me.pos.clone(), -2, false);
		Audio.play("teleport", null, 0.5, null, 0.5);
		
		// Fixed on entry, so damage to the ball dealt after teleporting does not change which path
		// the first callback takes.
		final boolean unchain = ball.getLife(null) <= 0;
		final float maxRadius = 30;
		// With a step of 10, iteration 0 passes 30, 30, 20 and 480; iteration 1 passes 20, 30, 10
		// and 360; iteration 2 passes 10, 30, 0 and 240.
		final float radiusStep = maxRadius / 3;
		
		heart = new HorseHeart(heartWorldSphere.pos.clone().add(0, 0, 472.0),
				maxRadius - radiusStep * iteration,
				maxRadius,
				maxRadius - radiusStep * (1 + iteration),
				new Runnable() {
					// When the ball had no life on entry, the heart is unchained and alarm 15 is
					// armed to end the visit later; otherwise the visit ends at once with damage
					// dealt.
					public void run() {
						if (heart != null) {
							if (unchain) {
								heart.alarm[15] = 100;
								heart.unchain();
								if (ball.musicPlaying) {
									Audio.stopMusic(100);
									ball.musicPlaying = false;
								}
							} else {
								heart.destroy();
								leaveHeartWorld(true);
							}
						}
					}
				},
				30 * (16 - 4 * iteration),
				new Runnable() {
					// Ends the visit without damage dealt.
					public void run() {
						if (heart != null) {
							heart.destroy();
							leaveHeartWorld(false);
						}
					}
				}
			) {
				@Override
				public void alarmTriggered(int index) {
					// Alarm 15 is the one armed in the first callback, and it leaves the heart
					// world with damage dealt; other alarms keep HorseHeart's handling.
					if (index == 15) { 
						if (FinalballImpl.this.heart != null) {
							FinalballImpl.this.heart.destroy();
							FinalballImpl.this.leaveHeartWorld(true);
						}
					} else {
						super.alarmTriggered(index);
					}
				}
		};
		
		new GoArrow(heart.pos, null, GoArrow.Mode.TOWARDS, (byte) 4);
		Overlay.boss = heart;
	}

	public void leaveHeartWorld(boolean damageDealt) {
		
		// The section masks are reset before the check below, so a final hit on a dead ball leaves
		// the player in place with surface visibility.
		World.me.updateSectionVisibility(Entity.SECTION_MASK_SURFACE);
		Player.me.setSectionMask(Entity.SECTION_MASK_SURFACE);
		
		// Needs heart to be non-null, since its position sets the exit direction.
		if (ball.getLife(null) > 0 || ! damageDealt) {
			// Points from the heart toward the player, with z forced to 0.5 and renormalised so
			// the push always has an upward part.
			V3D dir = Player.me.pos.clone().sub(heart.pos).normalize().z(0.5).normalize();
			// After damage the player lands 3 ball scales out and moves at 60; without damage it
			// lands 1.5 scales out at rest.
			float radiusMultiplier = damageDealt ? 3 : 1.5f;
			float speedo = damageDealt ? 60 : 0;
			Player.me.setLocation(spawner.pos.clone().add(dir, ball.getXScale() * radiusMultiplier));
			Player.me.speed.set(dir).multiply(speedo);
			Player.me.setOrientation(dir, V3D.Z, true);
			Player.me.setState(11);
			Player.me.rollTime = 60;
			Player.me.dodgeRoll = false;
			Player.me.gnd = 0;
			new Explosion(Player.me.pos.clone(), -2, false);
			Audio.play("teleport", null, 0.5, null, 0.5);
			if (damageDealt) {
				// Melinda starts 512 units beyond the player along the same direction with
				// velocity dir times 50.
				melinda = new MelindaThrown(Player.me.pos.clone().add(dir, 512), dir.clone().multiply(50), true, null);
				installTransformationListener();
				new GoArrow(melinda.pos, null, GoArrow.Mode.TOWARDS, (byte) 4);
			}
		}
		
		// The ball is notified before heart is cleared.
		ball.heartWorldExited(damageDealt);
		heart = null;
	}
	
	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		return false;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		if (heartWorldSphere.pos.distance(position) < HEART_WORLD_RADIUS + slack)
			return true;
		else
			return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		for (SectionAnalysisAABB obj : objects) {
			// Only objects with vetoMask set that lie within the sphere plus slack get the
			// spawner's section bits ORed into their fullMask.
			if (obj.vetoMask && isInside(obj.position, slack))
				obj.fullMask.or(spawner.getSectionMask().bitFieldReadOnly());
		}
	}

	@Override
	public boolean acceptCaveLink(Linkable source) throws IllegalArgumentException {
		// Linking is refused in every case by throwing.
		throw new IllegalArgumentException("Finalball can not be linked with other cave objects");
	}

	@Override
	public void caveLinksChanged(Linkable.LinkState links) {		
	}

	/**
	 * Hands control and the camera back to the player and removes Melinda before the spawner is
	 * told that the scenario ended with true.
	 */
	public void finalballDied() {
		Player.me.controls = true;
		Camera.me.setMovementMode(0, true, null);
		Camera.me.setTargetMode(0, V3D.Z);
		Camera.me.setTarget(Player.me);
		if (melinda != null) {
			if (! melinda.isDestroyed()) {
				melinda.destroy();
			}
			melinda = null;
		}
		spawner.scenarioEnded(true);
	}
	

	public void fetchDyingTpOrientation(V3D dir, V3D mPos, V3D side) {
		fetchTpOrientation("FinalballDyingMarker", dir, mPos, side);
	}
	
	public void fetchIntroTpOrientation(V3D dir, V3D mPos, V3D side) {
		fetchTpOrientation("FinalballIntroTpMarker", dir, mPos, side);
	}
	
	/**
	 * Writes its results into the caller's vectors. A missing marker, or one that is not
	 * FreeRotateable, gives dir X, side Y and a position 10000 units behind the spawner along X.
	 */
	private void fetchTpOrientation(String markerName, V3D dir, V3D mPos, V3D side) {
		Placeable marker = WorldEditor.me.getObject(markerName);
		if (marker != null && marker instanceof FreeRotateable) {
			mPos.set(marker.getPosition());
			dir.set(((FreeRotateable) marker).getXVector());
			side.set(((FreeRotateable) marker).getYVector());
		} else {
			System.err.println("Warning: Object " + markerName + " not found");
			dir.set(V3D.X);
			side.set(V3D.Y);
			mPos.set(spawner.pos.clone().add(dir,-10000));
		}
	}
	
	/**
	 * Both failures throw IllegalStateException: a missing name and an object of the wrong type.
	 */
	public <T> T getObject(Class<T> asType,String name) throws IllegalStateException {
		Object obj = WorldEditor.me.getObject(name);
		if(obj == null)
			throw new IllegalStateException("There was no object with the name \"" + name + "\"");
		if(asType.isInstance(obj))
			return asType.cast(obj);
		else
			throw new IllegalStateException("The object \"" + name + "\" could not be cast to " + asType);
	}
	
	@Override
	public double getMinimumX() {
		// These bounds come from the sphere, so createProps must run before any of them are
		// queried.
		return heartWorldSphere.getMinimumX();
	}

	@Override
	public double getMinimumY() {
		return heartWorldSphere.getMinimumY();
	}

	@Override
	public double getMinimumZ() {
		return heartWorldSphere.getMinimumZ();
	}

	@Override
	public double getMaximumX() {
		return heartWorldSphere.getMaximumX();
	}

	@Override
	public double getMaximumY() {
		return heartWorldSphere.getMaximumY();
	}

	@Override
	public double getMaximumZ() {
		return heartWorldSphere.getMaximumZ();
	}
	
	public String getGunHint() {
		// Text S1 is looked up in this class's language table, with the English sentence given as
		// its default.
		return lang.text("S1", "The gun will automatically shoot at objects near the center of the screen.");
	}
}
