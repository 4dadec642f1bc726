/*
 * Makes a solid, textured plane that breaks into particle pieces and is started hidden and
 * non-solid while its global key exists. start checks that key and, if targetable, creates an
 * AuxTarget whose hits arrive in hit. testCollision also breaks it when the player touches it
 * during a dash window or an attack frame window. breakGrate stores the key, removes the target
 * and spawns one SubTextureParticle per texture sub-tile. reset restores visibility and solidity
 * and removes the target, but leaves the key stored.
 */
package game;

import audio.Audio;

import game.environment.VolPlane;
import game.environment.World;
import game.particles.SubTextureParticle;

import graphics.GFX;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.SP;
import mechanics.Sonancy;
import mechanics.editor.Operation;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/** A textured grate quad that shatters into pieces when dashed through or hit hard enough; stays broken via a global key. */
public class BreakableGrate extends VolPlane implements StartResettable,  AttackTarget.HitListener {
	public BreakableGrate(V3D pos, @SP.HPRF @SP.Filter(".*(?i)square(?-i).*") String modelName, @PN("xScale") float xScale,
			@PN("yScale") float yScale, @PN("Color") @SP.Color float[] color) {
		super(pos, modelName, xScale, yScale, color, true, true, true, MotionAxis.NONE);
		// The 3 by 3 repeat also sets the piece count in breakGrate: 4 pieces per repeat on each
		// axis, so 12 by 12.
		setTexture(0, GFX.tex("rustedGridBroken"), 0);
		setRepeat(0, 3, 3);
	}
	
	AuxTarget myTarget = null;
	/**
	 * started records that start has run, so later parameter changes create or toggle the target
	 * at once.
	 */
	boolean targetable = true, started = false, singleSided =false;
	
	@Override public void start() {
		// A key already stored under this map and name means the grate was broken; it starts
		// hidden and non-solid, with no target.
		if(GlobalKeys.hasKey(getKey())) { setVisible(false); setSolid(false); }
		else if(targetable) mkTarget();
		started = true;
	}
	
	private void mkTarget() {
		myTarget = new AuxTarget(pos.clone(), this, 0, true, false) {
			@Override public boolean isTargetable(V3D fromPos) {
				// With singleSided set, only positions on the side z points to are accepted, where
				// the offset from pos has a positive dot product with z.
				if(super.isTargetable(fromPos) && (!BreakableGrate.this.singleSided || fromPos.clone().sub(BreakableGrate.this.pos).dot(BreakableGrate.this.z) > 0))
					return true;
				else return false;
			}
		};
		myTarget.setHostile(false);
		// Non-hostile and massless; hit reports go to this grate's hit method.
		myTarget.mass = 0.0;
		myTarget.setHitListener(this);
	}
	
	@Override
	public void reset() {
		setSolid(true);
		setVisible(true);
		// Destroys the target unless it is already destroyed, and clears started so the next start
		// rebuilds the state.
		if(myTarget != null) { if(!myTarget.isDestroyed()) myTarget.destroy(); myTarget = null; }
		started = false;
	}

	
	@Override protected boolean testCollision (SphereEntity e, V3D atPos, V3D closestPoint, byte geometryLevel, byte passIndex) {
		if(targetable) {
			// With dashTimer above 5 and below 20, contact breaks the grate with the player's
			// speed as impulse. false is returned so the grate doesn't stop the player.
			if(e == Player.me && Player.me.dashTimer > 5 && Player.me.dashTimer < 20) {
				if(e.collisionBall(this, atPos, closestPoint, 0, speed, z, doubleSided, 0.6, 0, null, 0, false, geometryLevel, passIndex))
					breakGrate(Player.me.speed, 1);
				return false;
			} else if(e == Player.me && Player.me.state == 25
					&& Player.me.frame > Pony.START_FRAME_ATTACK+85 && Player.me.frame < Pony.START_FRAME_ATTACK+90) {
				if(e.collisionBall(this, atPos, closestPoint, 0, speed, z, doubleSided, 0.6, 0, null, 0, false, geometryLevel, passIndex))
					breakGrate(Player.me.vX, 16);
				return false;
			}
		}
		// Otherwise the grate collides like a plain plane.
		return e.collisionBall(this, atPos, closestPoint, 0, speed, z, doubleSided, 0.6, 0, null, 0, true, geometryLevel, passIndex);
	}
	
	/** destroy this grate
	 * @param impulse Impulse with which grate pieces are hit
	 * @param multiplicator Controls how strong the hit is */
	public void breakGrate(V3D impulse, double multiplicator) {
		// The key stored here is what start checks, so the grate stays broken; the sound and
		// pieces follow only when addKey returns true.
		if(GlobalKeys.addKey(getKey())) {
			setVisible(false);
			setSolid(false);
			Audio.play (Calc.choose(Sonancy.getSonancyFor(tex).breakageSounds),
					pos, 0.8 + Math.random()*0.1, speed, 0.9+0.2*Math.random());
			if(myTarget != null && !myTarget.isDestroyed()) myTarget.destroy();
			myTarget = null;
			int uvSubdivide = 4;
			// Each texture repeat is cut into 4 by 4 pieces; with 3 by 3 repeats that gives 12 by
			// 12 pieces, each xScale/12 by yScale/12.
			float numX = uvSubdivide * getHRepeat(0), numY = uvSubdivide * getVRepeat(0);
			float xs = xScale/numX, ys = yScale/numY;
			for(int y=0; y<numY; y++) {
				float v0 = (float)(y%uvSubdivide)/uvSubdivide;
				float v1 = (float)((y%uvSubdivide)+1)/uvSubdivide;
				// Piece centres run from -yScale+ys to yScale-ys; with numY 12, row 0 sits at -11
				// ys and row 11 at +11 ys.
				float yt = 2*(0.5f+y-numY/2) * ys;
				for(int x=0; x<numX; x++) {
					float xt = 2*(0.5f+x-numX/2) * xs;
					// u and v pick the piece's quarter of one texture repeat, so x 5 uses u 0.25
					// to 0.5.
					float u0 = (float)(x%uvSubdivide)/uvSubdivide;
					float u1 = (float)((x%uvSubdivide)+1)/uvSubdivide;
					SubTextureParticle p = new SubTextureParticle(pos.clone().add(this.x, xt).add(this.y, yt), tex, u0, v0, u1, v1);
					p.xScale = xs; p.yScale = ys;
					// The outward push along the plane's axes grows from the centre to the edges,
					// from about -0.92 to +0.92 for 12 pieces.
					p.speed.add(this.x, 2*(0.5f+x-numX/2)/numX); p.speed.add(this.y, 2*(0.5f+y-numY/2)/numY);
					// The impulse weakens with squared distance to the player; at 128 units it is
					// scaled by multiplicator/2.
					p.speed.add(impulse, multiplicator/(1+Player.me.pos.sqDistance(p.pos)/16384));
					p.color = GFX.GRAY;
				}
			}
		}
	}
	
	/** The global key used to store this grate */
	public String getKey() { return World.me.getCurrentMapData().name+"_"+getName(); }

	@Override public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Damage below 3 leaves the grate whole and reports ARMORED.
		if(damage < 3) return AttackTarget.Hit.ARMORED;
		breakGrate(impulse, multiplicator);
		return AttackTarget.Hit.TRUE;
	}
	
	@Override public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) { return 0; }
	@Override public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) { return 0; }
	
	public static enum AdditionalParameters { TARGETABLE, SINGLE_SIDED }
	/**
	 * Adds TARGETABLE and SINGLE_SIDED to the plane's own editor parameters.
	 */
	@Override public Enum<?>[] getParameterNames() { return Calc.mergeArrays(Enum.class, super.getParameterNames(), AdditionalParameters.values()); }
	
	@Override public boolean isParameterEnabled(Enum<?> propertyName) {
		if(propertyName == AdditionalParameters.TARGETABLE || propertyName == AdditionalParameters.SINGLE_SIDED) return true;
		return super.isParameterEnabled(propertyName);
	}
	
	@Override public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName == AdditionalParameters.TARGETABLE) return targetable;
		else if(propertyName == AdditionalParameters.SINGLE_SIDED) return singleSided;
		return super.getParameterValue(propertyName);
	}
	
	@Override public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName == AdditionalParameters.TARGETABLE) {
			targetable = (Boolean) value;
			// Before start the flag is only stored. After start, enabling reuses the target or
			// creates one, and disabling switches the target off.
			if(started)
				if(targetable) {
					if(myTarget != null) myTarget.setTargetable(targetable);
					else mkTarget();
				} else if(myTarget != null) myTarget.setTargetable(false);
		} else if(propertyName == AdditionalParameters.SINGLE_SIDED) {
			singleSided = (Boolean) value;
		} else super.setParameterValue(propertyName, value);
	}
}
