/*
 * Runs a spherical boss built from twenty deformable faces. Its phase moves LOOMING, SPARKING,
 * SHRINK, FALLING through alarms: begin arms alarm 0 for the sparks, the last spark starts the
 * shrink, and alarm 1 enters FALLING with reversed gravity. In FALLING, step protrudes randomly
 * chosen weak-point faces as AuxTargets. It switches between timed pie attacks and proximity
 * attacks (vertical weapons or a disc) by the player's height. hit takes a life, clears weapons
 * and picks new weak points and spin. render blends model vertices between a sphere and the full
 * shape using per-face group weights, and restore resets everything for a retry or after death.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.esoteric.Checkpoint;
import game.esoteric.scenarios.MinionBallImpl;
import game.particles.Explosion;

import graphics.Armature;
import graphics.GFX;
import graphics.Material;
import graphics.Model;
import graphics.Mtllib;
import graphics.Tex;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;
import util.V3F;

/**
 * Listens to its weak-point AuxTargets for hits and to its pie weapons for destruction, and
 * registers itself as movable terrain so entities collide with the sphere.
 */
public class MinionBall extends Entity implements AttackTarget.HitListener, DestructionListener, RegisteredTerrain.MovableTerrain, RegisteredTerrain.NonTerrain, RegisteredTerrain.UnobstructiveTerrain {
	public static final String INTRO_COMPLETE_KEY = "MinionBallIntroComplete";

	/**
	 * Radius of the unscaled sphere; multiplied by scale to get the world radius.
	 */
	static final float US_RADIUS = 1.00f;
	/**
	 * Elevations of the face centres: the ten middle faces alternate at plus and minus the minor
	 * angle, and the up and down rings sit at the major angle.
	 */
	static final float MINOR_V_ANGLE_DEG = 8.1f;
	static final float MAJOR_V_ANGLE_DEG = 53.8f;
	/**
	 * Multiplies weak-face vertex weights at full protrusion, so those vertices reach past their
	 * modelled position.
	 */
	static final float OVEREXTENSION = 1.5f;
	static final float US_FACE_EDGE_R = 1.33f;
	static final float US_FACE_TARGET_R = 0.46602f;

	/**
	 * minWeight runs from LOOM_MIN_WEIGHT to STD_MIN_WEIGHT during SHRINK: (1 - 0.25) / 60 =
	 * 0.0125 per step, so 60 steps.
	 */
	static final float STD_MIN_WEIGHT = 0.25f;
	static final float LOOM_MIN_WEIGHT = 1.0f;

	static final short SHRINK_TIME = 60;
	static final short A_PIES = 2;
	/**
	 * Matches the twenty Face constants and the first twenty texels of the weak-point texture.
	 */
	static final byte N_FACES = 20;

	public static enum Attack {
		NONE, PIES, SQUARE, DISC;
	}

	/**
	 * The twenty faces, each tied to the vertex group of the same name and a unit direction from
	 * the centre.
	 */
	private static enum Face {
		mid0 ("HeadM.000", 0,0, -MINOR_V_ANGLE_DEG, 180),
		mid1 ("HeadM.001", 1,0, MINOR_V_ANGLE_DEG, 144),
		mid2 ("HeadM.002", 2,0, -MINOR_V_ANGLE_DEG, 108),
		mid3 ("HeadM.003", 3,0, MINOR_V_ANGLE_DEG, 72),
		mid4 ("HeadM.004", 4,0, -MINOR_V_ANGLE_DEG, 36),
		mid5 ("HeadM.005", 5,0, MINOR_V_ANGLE_DEG, 0),
		mid6 ("HeadM.006", 6,0, -MINOR_V_ANGLE_DEG, -36),
		mid7 ("HeadM.007", 7,0, MINOR_V_ANGLE_DEG, -72),
		mid8 ("HeadM.008", 8,0, -MINOR_V_ANGLE_DEG, -108),
		mid9 ("HeadM.009", 9,0, MINOR_V_ANGLE_DEG, -144),
		down0("HeadD.000", 10,0, -MAJOR_V_ANGLE_DEG, 0),
		down1("HeadD.001", 11,0, -MAJOR_V_ANGLE_DEG, 72),
		down2("HeadD.002", 12,0, -MAJOR_V_ANGLE_DEG, 144),
		down3("HeadD.003", 13,0, -MAJOR_V_ANGLE_DEG, 216),
		down4("HeadD.004", 14,0, -MAJOR_V_ANGLE_DEG, 288),
		up0  ("HeadU.000", 15,0, MAJOR_V_ANGLE_DEG, 180),
		up1  ("HeadU.001", 16,0, MAJOR_V_ANGLE_DEG, 108),
		up2  ("HeadU.002", 17,0, MAJOR_V_ANGLE_DEG, 36),
		up3  ("HeadU.003", 18,0, MAJOR_V_ANGLE_DEG, -36),
		up4  ("HeadU.004", 19,0, MAJOR_V_ANGLE_DEG, -108);

		final String bName;
		final V3D faceDir;
		Face(String bName, int tx, int ty, float vAngleDegrees, float hAngleDegrees) {
			this.bName = bName;

			//Calculate direction vector
			double hAngle = Calc.toRad(hAngleDegrees);
			double hc = Math.cos(hAngle);
			double hs = Math.sin(hAngle);

			double vAngle = Calc.toRad(vAngleDegrees);
			double vc = Math.cos(vAngle);
			double vs = Math.sin(vAngle);

			// Spherical to Cartesian with y negated: v=0, h=0 gives (1,0,0) and h=90 gives
			// (0,-1,0). The length is always 1 because vc²(hc²+hs²)+vs² = 1.
			faceDir = new V3D(vc*hc, -vc*hs, vs);
		}
	}

	/**
	 * Cached once so the shuffled indices in chooseNextWeakPoints can address faces directly.
	 */
	static final Face[] FACES = Face.values();

	V3D startPos;
	/**
	 * Seeded once here and not reseeded by restore, so weak-point picks continue the same sequence
	 * across retries of this instance.
	 */
	Random faceRNG;
	/**
	 * Eight fixed values each, read by the current life, so every life count always gives the same
	 * choices.
	 */
	double[] lifeRand1, lifeRand2;	//TODO: make a proper faceRNG heirarchie

	/**
	 * For each face, one weight per vertex: that vertex's weight in the face's group, or 0 if it
	 * is not in the group.
	 */
	HashMap<Face, float[]> vWeightsByFace;
	/**
	 * Distance of each original vertex from the model origin, used to pull vertices onto the unit
	 * sphere.
	 */
	float[] vertexDistances;

	Armature armature;
	Model model;
	/**
	 * Set whenever minWeight or weakPointProtrusion changes; render rebuilds the deformed vertices
	 * and then clears it.
	 */
	boolean modelOutdated;

	//stats
	final float maxLife;
	float life;
	float hitFader;
	/**
	 * hitExploder counts down from 120 after a non-fatal hit and counts up after death.
	 * boosterTimer adds its own value to vertical speed each step: 8 gives 8+7+...+1 = 36.
	 */
	short hitExploder, boosterTimer;
	LinkedHashMap<Face, AuxTarget> weakPoints;
	/**
	 * Non-null means the current weak points are retracting and will be replaced by these faces.
	 */
	LinkedHashSet<Face> nextWeakPoints;
	/**
	 * 0 means flush with the sphere and 1 means fully protruding.
	 */
	float weakPointProtrusion;

	MinionBallVerticalWeapon vWeapon1, vWeapon2;
	MinionBallDiscWeapon dWeapon;
	BlockingCurseSphere bcSphere;
	LinkedHashSet<MinionBallPieWeapon> pies;
	boolean oddPie;		//Alternates the texture of new pies.
	float prevPieAngle;	//Controls the difference between the angles of the newest pie and the new pie.

	float minWeight;

	//visual... spark, flash, spin
	byte numSparks;
	float spark;

	float spin, targetSpin, rotationMatrix[][], spinAxis[];

	//combat phase: 0=looming 1=sparking 2=shrinking 3=falling
	Attack nextProximityAttack, attack;
	Ph phase;
	/**
	 * Zero until FALLING, where it becomes reversed world gravity and is also given to the player.
	 */
	V3D gravity;

	float radius, scale;

	MinionBallImpl minionBallImpl;

	Tex weakPointTexture;
	/**
	 * One byte per texel of the 32-wide texture. Only the first N_FACES are uploaded, and -1 (255
	 * unsigned) marks a weak face.
	 */
	byte[] weakPointValues;
	boolean weakPointTextureDirty;

	public static enum Ph { LOOMING, SPARKING, SHRINK, FALLING; }

	public MinionBall(V3D pos, MinionBallImpl minionBallImpl) {
		super(pos, 65792);
		// Fixed seeds here and for lifeRNG make the face and attack choices repeat on every run.
		faceRNG = new Random(3469);
		modelOutdated = true;
		maxLife = 7;
		boosterTimer = 0;
		weakPoints = new LinkedHashMap<Face, AuxTarget>();
		nextWeakPoints = null;
		weakPointProtrusion = 0;
		pies = new LinkedHashSet<MinionBallPieWeapon>();
		oddPie = false;

		startPos = pos.clone();
		this.minionBallImpl = minionBallImpl;

		lifeRand1 = new double[8];
		lifeRand2 = new double[8];
		Random lifeRNG = new Random(1366768);
		for(int i = 0; i < lifeRand1.length; ++i) {
			lifeRand1[i] = lifeRNG.nextDouble();
			lifeRand2[i] = lifeRNG.nextDouble();
		}

		// Armatures are shared by name; a soft copy is taken if another instance already holds it,
		// so the two do not share a pose. destroy releases it.
		armature = Armature.get("minionball.bvh");
		if(armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;
		model = Model.getUnusedInstance("minionball.obj", armature, null, true);
		tex = GFX.tex("minionWing");

		weakPointValues = new byte[32];
		{
			int[] t = new int[1];
			GL2 gl = GFX.gl;
			// A 1D luminance texture with nearest filtering, so each face's texel stays sharp
			// instead of blending into its neighbour.
			gl.glGenTextures(1, t, 0);
			gl.glBindTexture(GL2.GL_TEXTURE_1D, t[0]);
			gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_LUMINANCE8, weakPointValues.length, 0, GL2.GL_LUMINANCE, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(weakPointValues));
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
			gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
			
			weakPointTexture = new Tex("MinionBallWeakPointTexture", t, GL2.GL_TEXTURE_1D, N_FACES, 1, 1, weakPointValues.length, 1, 1);
			weakPointTextureDirty = false;
		}
		// Builds a second coordinate set from the first texture coordinate of each vertex divided
		// by the 32-texel width, so a u of 5 becomes 5/32, the left edge of texel 5.
		float[] tc = model.getTexCoords();
		float[] tc2 = new float[tc.length/2];
		for(int i = 0; i < tc2.length; ++i)
			tc2[i] = tc[i*2]/32;
		model.setTexCoords2(tc2, 1);

		vWeightsByFace = new HashMap<>();

		float[] origVs = model.getVertices();
		float[] vs = model.getTransformedVertices();
		String[] groupNames = model.getVertexGroups();
		int[][] vGroups = model.getVertexGroupMemberships();
		float[][] vWeights = model.getVertexGroupWeights();

		// Resolves each face to its vertex group by name. The assert only runs with assertions
		// enabled.
		for(Face f : Face.values()) {
			boolean ok = false;
			for(int groupIdx = 0; groupIdx < groupNames.length; ++groupIdx) {
				if(f.bName.equals(groupNames[groupIdx])) {

					float[] weights = new float[vs.length/3];
					int gi = 0;
					for(int j = 0; j < vs.length; j += 3, ++gi) {
						//Get weight of the group.
						float weight = 0;
						// A vertex can belong to several groups; only the weight paired with this
						// group's index is kept.
						for(int g = 0; g < vGroups[gi].length; ++g) {
							if(vGroups[gi][g] == groupIdx)
								weight = vWeights[gi][g];
						}

						weights[gi] = weight;
					}

					vWeightsByFace.put(f, weights);
					ok = true;
					break;
				}
			}
			assert ok :  "No group with the name: " + f.bName + " on the model " + model + "!";
		}

		vertexDistances = new float[vs.length/3];
		for(int i = 0, gi = 0; i < vs.length; i += 3, ++gi)
			vertexDistances[gi] = (float)Calc.dist(origVs[i], origVs[i+1], origVs[i+2]);

		// World scale of 256, so the starting radius is 256.
		scale = 2*128f;
		radius = US_RADIUS * scale;
		World.me.addTerrain(this);

		// restore sets every phase, motion and weak-point field, so the constructor leaves those
		// to it.
		restore();
	}

	@Override
	public void step() {
		// While falling and alive, a player over 4500 above or 13000 below the ball is carried by
		// transportPlayer.
		if(phase == Ph.FALLING && !isDead() && !Player.me.isInvulnerable() && (Player.me.pos.z() > pos.z() + 4500 || Player.me.pos.z() < pos.z() - 13000))
			transportPlayer();
		// Multiplicative plus linear decay: from 1 the next value is 0.9 - 1/60 ≈ 0.883, clamped
		// at 0.
		if(spark > 0) {
			spark *= .9f;
			spark -= 1/60f;
			if(spark <= 0) spark = 0;
		}
		if(boosterTimer > 0) {
			speed.p[2] += boosterTimer;
			--boosterTimer;
		}

		if(phase == Ph.SHRINK && minWeight > STD_MIN_WEIGHT) {
			minWeight -= (LOOM_MIN_WEIGHT - STD_MIN_WEIGHT) / SHRINK_TIME;
			if(minWeight < STD_MIN_WEIGHT)
				minWeight = STD_MIN_WEIGHT;
			modelOutdated = true;
		}

		// Eases 1/32 of the gap plus at least 0.01 per step toward targetSpin, snapping once
		// within 0.01. For example, 0.05 toward 0 becomes 0.0484 - 0.01 = 0.0384.
		if(spin != targetSpin) {
			final float T = 0.01f;	//Minimum change of the spin per step.
			spin = (spin*31 + targetSpin)/32 + Math.signum(targetSpin-spin)*T;
			if(Math.abs(spin-targetSpin) <= T)
				spin = targetSpin;
		}
		if(hitFader > 0)
			hitFader = Math.max(0, hitFader - 1/60f);

		//bring speed into proportion with wind
		V3D rest = World.me.wind(pos);
		// Drag grows with the squared speed relative to the wind, and is halved in hard mode.
		double airForce = speed.sqDistance(World.me.wind(pos))*Main.airResistance;
		if(ExtrasManager.me.isHardMode())
			airForce *= .5;
		speed.accelerateTowards(rest, airForce);

		//Make weak point permanent and calculation
		if(nextWeakPoints != null) {
			weakPointProtrusion -= 1/30.;
			if(weakPointProtrusion <= 0) {
				clearWeakPoints();

				Arrays.fill(weakPointValues, (byte)0);

				for(Face f : nextWeakPoints) {
					// Weak-point targets ignore other AuxTargets, so neighbouring weak points do
					// not collide with each other.
					AuxTarget target = new AuxTarget(pos.clone(), this, 3, true, true) {
						@Override
						public boolean canCollideWith(SphereEntity other) {
							if(super.canCollideWith(other) && !(other instanceof AuxTarget))
								return true;
							return false;
						}
					};
					target.setHitListener(this);
					weakPoints.put(f, target);

					// Full luminance for this face; the upload is deferred to render by the dirty
					// flag.
					weakPointValues[f.ordinal()] = (byte)-1;
				}

				weakPointProtrusion = 0;
				nextWeakPoints = null;
				weakPointTextureDirty = true;
			}
			modelOutdated = true;
		}else
		if(!weakPoints.isEmpty() && weakPointProtrusion < 1) {
			weakPointProtrusion += 1/30.;
			if(weakPointProtrusion >= 1)
				weakPointProtrusion = 1;
			modelOutdated = true;
		}
		updateWeakPointTargets();

		//stuff to do in the phase 'falling'
		//Difficulty and attack radius (if not square)
		if(phase == Ph.FALLING && hitExploder == 0) {
			// Difficulty 0 to 3 from life lost: life 7 gives 0, life 4 gives round(1.29) = 1, life
			// 1 gives round(2.57) = 3.
			int difficulty = Math.round(3 * (1 - life/maxLife));
			// Trigger distance below the ball; in hard mode with a square next, it grows by 500
			// per difficulty.
			int dist = ExtrasManager.me.isHardMode() && nextProximityAttack == Attack.SQUARE ? 2750 + difficulty*500 : 2750;

			//start square
			if(attack == Attack.PIES && Player.me.pos.z() > pos.z() - dist) {
				//Pick between disc and square up.
				clearWeapons();

				if(nextProximityAttack == Attack.SQUARE) {
					attack = Attack.SQUARE;

					//Prepare for the square
					float spin;
					// Spin per step in radians: 2.5° in hard mode, otherwise 0.5° to 1.5° by
					// difficulty, with the sign taken from lifeRand1.
					if(ExtrasManager.me.isHardMode())
						spin = 2.5f/180*(float)Math.PI * (lifeRand1() < .5 ? -1 : 1);
					else
						spin = 1f/180*(float)Math.PI * (.5f + difficulty/3.f) * (lifeRand1() < .5 ? -1 : 1);
					// Horizontal direction to the player, turned by 90°.
					float dir = (float)(Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) + Math.PI/2);
					// Two weapons at ±45° from that direction when below half life or in hard
					// mode. In hard mode they are taller by difficulty*500 and shifted down by
					// half of that.
					if(life < maxLife/2 || ExtrasManager.me.isHardMode()) {
						//Double diagonal
						float aOffset = ExtrasManager.me.isHardMode() ? 3 : 7.5f;
						float ys = ExtrasManager.me.isHardMode() ? difficulty*500 : 0;
						V3D offset = new V3D(0, 0, -ys/2);

						vWeapon1 = new MinionBallVerticalWeapon(this, offset, 1280, 1024 + ys/2, dir + (float)Math.PI/4, 1f/180*(float)Math.PI * aOffset, spin);
						vWeapon2 = new MinionBallVerticalWeapon(this, offset, 1280, 1024 + ys/2, dir - (float)Math.PI/4, 1f/180*(float)Math.PI * aOffset, spin);

						vWeapon2.tex = GFX.tex("lava");
					}else {
						//Only on square.
						vWeapon1 = new MinionBallVerticalWeapon(this, new V3D(), 1280, 1024, dir, 1f/180*(float)Math.PI * (ExtrasManager.me.isHardMode() ? 0 : 6), spin);
					}
				}else {
					attack = Attack.DISC;

					// Disc spin of 0.75° + difficulty/2 degrees per step; hard mode averages it
					// with 3.5°.
					float spin = 1f/180*(float)Math.PI * (0.75f + difficulty/2.f);
					if(ExtrasManager.me.isHardMode())
						spin = (spin + 3.5f/180.f*(float)Math.PI) * .5f;
					if(lifeRand1() < .5)
						spin *= -1;
					// Horizontal disc axis at an angle drawn from lifeRand2.
					double a = lifeRand2()*Math.PI*2;
					float[] axis = new float[] { (float)Math.cos(a), -(float)Math.sin(a), 0 };

					dWeapon = new MinionBallDiscWeapon(this, 1280, axis, spin);
					if(ExtrasManager.me.isHardMode())
						Calc.matrixMultiply3OptFirst(dWeapon.rotationMatrix, Calc.makeEulerMatrix(axis, (float)Math.PI/2));
				}
			}

			//end square if too far
			if(attack != Attack.NONE && attack != Attack.PIES && Player.me.pos.z() < pos.z() - dist - 500) {
				clearWeapons();
				attack = Attack.PIES;
				alarmTriggered(2);
			}
		}
		// The blocking sphere is moved with the ball each step.
		if(bcSphere != null) {
			bcSphere.pos.set(pos);
			bcSphere.speed.set(speed);
		}

		// The ball's own gravity is added before the base entity step.
		speed.add(gravity);
		super.step();
		// Accumulates this step's spin into the rotation matrix; render undoes part of it for
		// interpolation.
		if(spin != 0 && spinAxis != null) {
			float[][] spinMatrix = Calc.makeEulerMatrix(spinAxis, spin);
			Calc.matrixMultiply3OptLast(spinMatrix, rotationMatrix);
		}

		//Blow up with explosions into light when killed!
		if(hitExploder > 0) {
			if(hitExploder % 4 == 0)
				Audio.play("explosion7", pos.clone().makeAverage(Camera.me.pos, .75), 1, speed, 0.95 + Math.random()*0.1);
			if(hitExploder % 2 == 0)
				new Explosion(pos.clone().add(V3D.unitRandom(), US_FACE_EDGE_R*scale), 3, false);
			if(life > 0)
				--hitExploder;
			else {
				++hitExploder;

				final int FADE_OUT_THRESHOLD = 210;
				final int FADE_OUT_TIME = 90;

				if(hitExploder > FADE_OUT_THRESHOLD) {
					float f = (hitExploder - FADE_OUT_THRESHOLD) / (float)FADE_OUT_TIME;
					Overlay.me.white = -f;
					if(f >= 1) {
						minionBallImpl.minionBallDied();
						restore();
					}
				}
			}
		}
	}

	/**
	 * Reads by truncated life through Calc.cyclic over the eight values, so equal lives give equal
	 * picks.
	 */
	private double lifeRand1() { return lifeRand1[Calc.cyclic((int)life, lifeRand1.length)]; }
	private double lifeRand2() { return lifeRand2[Calc.cyclic((int)life, lifeRand2.length)]; }

	public void transportPlayer() {
		// Sends the player 6000 below the ball.
		TransportationBlob tpBlob = new TransportationBlob(Player.me, pos.clone().add(0, 0, -6000));
		tpBlob.topToBottom = true;
	}

	private void clearWeakPoints() {
		for(AuxTarget t : weakPoints.values())
			t.destroy();
		weakPoints.clear();
	}

	/**
	 * Despawns every weapon and drops its reference. For pies, the listener is removed first so
	 * instanceDestroyed cannot edit pies while the iterator walks it.
	 */
	private void clearWeapons() {
		if(vWeapon1 != null) {
			if(!vWeapon1.isDestroyed())
				vWeapon1.despawn();
			vWeapon1 = null;
		}
		if(vWeapon2 != null) {
			if(!vWeapon2.isDestroyed())
				vWeapon2.despawn();
			vWeapon2 = null;
		}
		if(dWeapon != null) {
			if(!dWeapon.isDestroyed())
				dWeapon.despawn();
			dWeapon = null;
		}
		if(bcSphere != null) {
			if(!bcSphere.isDestroyed())
				bcSphere.despawn();
			bcSphere = null;
		}
		Iterator<MinionBallPieWeapon> it = pies.iterator();
		while(it.hasNext()) {
			MinionBallPieWeapon p = it.next();
			p.removeDestructionListener(this);
			p.despawn();
			it.remove();
		}
	}

	private void updateWeakPointTargets() {
		for(Map.Entry<Face, AuxTarget> e : weakPoints.entrySet()) {
			Face weakPoint = e.getKey();
			AuxTarget weakPointTarget = e.getValue();

			// Radius and offset come from protrusion. At 1 the radius is 256*0.46602 ≈ 119.3,
			// centred 256*1.33 - 119.3 ≈ 221.2 out along the rotated face direction, then widened
			// to ≈149.1 for hits. At 0 the radius is 0 at the surface.
			weakPointTarget.visible = false;
			weakPointTarget.radius = weakPointProtrusion*scale*US_FACE_TARGET_R;

			weakPointTarget.pos.set(pos);
			weakPointTarget.speed.set(speed);

			V3D modFaceDir = weakPoint.faceDir.clone();
			Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, modFaceDir.p);

			weakPointTarget.pos.add(modFaceDir, scale*(1 - weakPointProtrusion + weakPointProtrusion*US_FACE_EDGE_R) - weakPointTarget.radius);
			weakPointTarget.radius *= 1.25;
			weakPointTarget.targetSizeMultiplier = 2;
		}
	}

	@Override
	public void destroy() {
		// Destroyed during the intro phases with the checkpoint present, it ends the running
		// cutscene.
		if((phase == Ph.SPARKING || phase == Ph.SHRINK) && WorldEditor.me.getObject("MinionBallIntroComplete") instanceof Checkpoint)
			Root.cutsceneEnd();

		super.destroy();
		clearWeapons();
		// Frees the GL texture and releases the model and armature for reuse by a later instance.
		weakPointTexture.destroy();
		model.isInUse = false;
		armature.isInUse = false;
	}

	@Override
	public void render() {
		// While minWeight is above its standard value the weak-point texture is not bound, so
		// every face is drawn alike.
		boolean showAllFaces = minWeight > STD_MIN_WEIGHT;

		GL2 gl = GFX.gl;

		// The texture update made in step is uploaded here, where GL is drawn, and only for the
		// N_FACES used texels.
		if(weakPointTextureDirty) {
			gl.glBindTexture(GL2.GL_TEXTURE_1D, weakPointTexture.tex[0]);
			gl.glTexSubImage1D(GL2.GL_TEXTURE_1D, 0, 0, N_FACES, GL2.GL_LUMINANCE, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(weakPointValues));
			gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
			weakPointTextureDirty = false;
		}

		gl.glDisable(GL2.GL_LIGHTING);
		if(spark > 0) {
			gl.glColor4f(1, 1, 0, spark);
			for(Face face : Face.values()) {
				V3D src = pos.clone().add(face.faceDir, radius);
				// Dividing by the face direction's horizontal length puts each bolt end 1280 out
				// horizontally: for an up face, cos 53.8° ≈ 0.59 gives ≈2168 along the direction.
				V3D dst = pos.clone().add(face.faceDir, 1280/Calc.dist(face.faceDir.x(), face.faceDir.y()));
				GFX.drawLightningBolt(src, dst, 16*spark, 8, 128);
			}
		}
		gl.glEnable(GL2.GL_LIGHTING);

		gl.glPushMatrix();

		V3D iPos = iPos();
		float[][] rm;
		// rotationMatrix already holds this step's spin; rotating back by spin*(1 - interp) on a
		// copy gives the in-between pose.
		if(Scene.interp != 1 && spin != 0 && spinAxis != null) {
			rm = Calc.clone2D(rotationMatrix);

			float[][] spinMatrix = Calc.makeEulerMatrix(spinAxis, spin * (-1 + Scene.interp));
			Calc.matrixMultiply3OptLast(spinMatrix, rm);
		}else
			rm = rotationMatrix;

		// Column-major OpenGL matrix: each rotation column times scale, with the interpolated
		// position as translation.
		float[] m = new float[16];
		m[0] = rm[0][0]*scale;
		m[1] = rm[1][0]*scale;
		m[2] = rm[2][0]*scale;

		m[4] = rm[0][1]*scale;
		m[5] = rm[1][1]*scale;
		m[6] = rm[2][1]*scale;

		m[8] = rm[0][2]*scale;
		m[9] = rm[1][2]*scale;
		m[10] = rm[2][2]*scale;

		m[12] = (float)iPos.x();
		m[13] = (float)iPos.y();
		m[14] = (float)iPos.z();
		m[15] = 1;

		gl.glMultMatrixf(m, 0);

		if(modelOutdated) {
			float[] origVs = model.getVertices();
			float[] vs = model.getTransformedVertices();
			float[] origNs = model.getNormals();
			float[] ns = model.getTransformedNormals();

			// Sums the vertex weights of all weak faces, scales them by protrusion*1.5, and maps
			// the result into minWeight..1. Each vertex blends between its modelled position and
			// its unit-sphere point orig/dist. At minWeight 0.25 and full protrusion, a weight of
			// 1 becomes 0.25 + 1.5*0.75 = 1.375.
			for(int i = 0, gi = 0; i < vs.length; i += 3, ++gi) {
				float dist = vertexDistances[gi];

				float weight = 0;
				for(Face face : weakPoints.keySet())
					weight += vWeightsByFace.get(face)[gi];
				weight *= weakPointProtrusion*OVEREXTENSION;
				weight = minWeight  + weight * (1 - minWeight);

				vs[i  ] = origVs[i  ] *    weight     + origVs[i  ] * (1/dist)* (1-weight);
				vs[i+1] = origVs[i+1] *    weight     + origVs[i+1] * (1/dist)* (1-weight);
				vs[i+2] = origVs[i+2] *    weight     + origVs[i+2] * (1/dist)* (1-weight);

				// Normals blend toward the radial direction by the same weight, so sphere parts
				// are lit as a sphere.
				ns[i  ] = origNs[i  ] *    weight     + origVs[i  ] * (1/dist)* (1-weight);
				ns[i+1] = origNs[i+1] *    weight     + origVs[i+1] * (1/dist)* (1-weight);
				ns[i+2] = origNs[i+2] *    weight     + origVs[i+2] * (1/dist)* (1-weight);
			}
			model.update();
			modelOutdated = false;
		}

		// Unit 1 modulates by the face texels: faces at 0 turn black and weak faces at 255 keep
		// their colour.
		if(!showAllFaces) {
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
			gl.glBindTexture(GL2.GL_TEXTURE_1D, weakPointTexture.tex[0]);
			gl.glEnable(GL2.GL_TEXTURE_1D);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}

		// The shared material is tinted by protrusion plus spark and loses green and blue during
		// hitFader, then restored so other users see the original colours.
		Material mat = Mtllib.getMaterial(model.getMaterial(), "MinionSkin");
		float[] orig = mat.diffuseColor;
		float c = weakPointProtrusion + spark;
		float gb = 1 - hitFader;
		mat.diffuseColor = new float[] { c, c*gb, c*gb, 1 };
		mat.ambientColor = mat.diffuseColor;
		mat.emitColor = mat.diffuseColor;
		model.render();
		mat.diffuseColor = orig;
		mat.ambientColor = orig;
		mat.emitColor = orig;

		// Turns unit 1 off again so other draws are not modulated.
		if(!showAllFaces) {
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glDisable(GL2.GL_TEXTURE_1D);
			gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		}

		gl.glPopMatrix();
	}

	////TARGET////

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Further hits are refused while hitExploder runs.
		if(hitExploder != 0)
			return AttackTarget.Hit.FALSE;

		if(weakPoints.isEmpty()) {
			System.err.println("Warning: Hit MinionBall when it had no weak point");
			return AttackTarget.Hit.FALSE;
		}

		clearWeapons();

		Audio.play("schnabel", pos, 1, speed, 0.95 + Math.random()*0.1);
		hitFader = 1;
		--life;
		hitExploder = 120;
		spin = 1/9f * (float)Math.PI;
		speed.p[2] += 128;
		// A longer upward boost as life drops: at life 6 it is 8 + 24/7 ≈ 11 steps.
		boosterTimer = (short)(8 + 24 * (1 - life/maxLife));

		// Alternates square and disc, but at full life or at death the next attack is always
		// SQUARE.
		if(nextProximityAttack != Attack.DISC && !(life >= maxLife || life <= 0))
			nextProximityAttack = Attack.DISC;
		else
			nextProximityAttack = Attack.SQUARE;

		// Must follow the choice above, since chooseSpin reads nextProximityAttack and the reduced
		// life.
		chooseSpin();

		if(life > 0) {
			chooseNextWeakPoints();
			attack = Attack.PIES;
			// Resumes pies, with the first one after 90 steps.
			alarm[2] = 90;
		} else {
			if(Overlay.boss == this)
				Overlay.boss = null;
			// An empty next set makes step retract the current weak points and create none.
			nextWeakPoints = new LinkedHashSet<>();
			attack = Attack.NONE;
			Audio.stopMusic(180);
		}

		return AttackTarget.Hit.TRUE;
	}

	public boolean isDead() {
		if(life <= 0)
			return true;
		return false;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return maxLife;
	}

	////DESTRUCTION LISTENER////

	@Override
	public void instanceDestroyed(Entity e) {
		// Drops a destroyed pie so clearWeapons does not despawn it again.
		pies.remove(e);
	}

	@Override
	public void instanceRevived(Entity e) {
		(new Throwable("Pie " + e + " should not revive")).printStackTrace();
	}

	public void shift(V3D offset) {
		// Moves the start point too, so a later restore keeps the shift.
		pos.add(offset);
		startPos.add(offset);
	}

	//// MOVABLE TERRAIN ////

	@Override
	public Double getGround(V3D position) {
		return null;
	}

	@Override
	public boolean hasDoubleSidedFaces() { return false; }

	@Override
	public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex) {
		// The collision radius grows with minWeight: at 1 it is 256*1.375 = 352, and at the
		// standard weight it is 256.
		return entity.collisionBall(this, atPos, pos, radius*(1 + (minWeight-STD_MIN_WEIGHT)*.5), speed, atPos.clone().sub(pos).normalize(), false, 0, 0, spinAxis == null ? null : new V3D(spinAxis, 0), spin, true, (byte)-1, passIndex);
	}
	@Override public double getMinimumX() { return pos.x() - radius - 1; }
	@Override public double getMinimumY() { return pos.y() - radius - 1; }
	@Override public double getMinimumZ() { return pos.z() - radius - 1; }
	@Override public double getMaximumX() { return pos.x() + radius + 1; }
	@Override public double getMaximumY() { return pos.y() + radius + 1; }
	@Override public double getMaximumZ() { return pos.z() + radius + 1; }
	@Override public void setMotionAxis(MotionAxis newMotionAxis) { throw new UnsupportedOperationException(); }
	@Override public MotionAxis getMotionAxis() { return MotionAxis.XYZ; }
	@Override public boolean isNonTerrain() { return true; }
	@Override public Obstruction getObstruction() { return Obstruction.NEAR_OR_FAR; }
	@Override public void setObstruction(Obstruction obs) { throw new UnsupportedOperationException(); }

	////JOB METHODS////

	public void restore() {
		resetAlarms();

		if(Overlay.boss == this)
			Overlay.boss = null;

		// Undoes the reversed gravity given to the player in alarm 1.
		Player.me.setGravity(Main.gravity);

		pos.set(startPos);
		speed.set(V3D.ZERO);

		phase = Ph.LOOMING;
		nextProximityAttack = Attack.SQUARE;
		attack = Attack.NONE;
		gravity = V3D.ZERO;

		clearWeapons();
		spark = 0;
		numSparks = 0;
		modelOutdated = true;
		prevPieAngle = -1;
		minWeight = 1;

		clearWeakPoints();
		nextWeakPoints = null;
		weakPointProtrusion = 0;

		boosterTimer = 0;
		// Fresh identity rotation with a slow spin of 0.5° per step about z.
		rotationMatrix = new float[3][3];
		rotationMatrix[0][0] = 1;
		rotationMatrix[1][1] = 1;
		rotationMatrix[2][2] = 1;
		spinAxis = V3F.Z.p.clone();
		spin = 1/180f*(float)Math.PI * 0.5f;
		targetSpin = spin;

		life = maxLife;
		hitFader = 0;
		hitExploder = 0;
	}

	public void begin() {
		// With the intro already seen, it skips sparking and shrinking and enters FALLING at once
		// through alarm 1. Otherwise it starts the cutscene and the first spark after 60 steps.
		if(GlobalKeys.hasKey("MinionBallIntroComplete")) {
			minWeight = STD_MIN_WEIGHT;
			modelOutdated = true;
			alarmTriggered(1);
			speed.z(24.5);
			Player.me.setState(10);
			Player.me.speed.z(5);

			Overlay.me.white = 0.6f;
		}else {
			Placeable obj = WorldEditor.me.getObject(INTRO_COMPLETE_KEY);
			if(obj instanceof Checkpoint)
				Root.cutsceneStart((Checkpoint)obj, new String[] { INTRO_COMPLETE_KEY });
			phase = Ph.SPARKING;
			spark = 0;
			numSparks = 0;
			alarm[0] = 60;
			speed.p[2] = 1;
		}
		Audio.playMusic(1, 120, 0.7, new String[] { "Ball/Ball0.ogg", "Ball/Ball1.ogg" });
	}

	@Override
	public void alarmTriggered(int index) {
		// Spark alarm. With five timings it sparks six times, and the sixth spark stops the spin
		// and starts SHRINK, with alarm 1 after SHRINK_TIME.
		if(index == 0) {	//Spark
			short[] timings = new short[] { 30, 45, 45, 60, 30 };
			if(numSparks < timings.length)
				alarm[0] = timings[numSparks];
			else {
				targetSpin = 0;
				phase = Ph.SHRINK;
				alarm[1] = SHRINK_TIME;
			}

			spark = 1;
			++numSparks;

			Camera.me.shakeScreen(4);
			Overlay.me.white = 0.05f;
			Audio.play("gun1", pos, 0.75, speed, (0.9 + Math.random() * .2));

		}else if(index == 1) {	//Full spread
			// Records the intro as done, so later begin calls skip it.
			Placeable obj = WorldEditor.me.getObject(INTRO_COMPLETE_KEY);
			GlobalKeys.addKey(INTRO_COMPLETE_KEY);
			if(obj instanceof Checkpoint) {
				((Checkpoint)obj).push(minionBallImpl.getSpawner(), Linkable.DefaultMessage.TriggerOn);
				Root.cutsceneEnd();
			}

			minWeight = STD_MIN_WEIGHT;
			phase = Ph.FALLING;
			attack = Attack.NONE;
			chooseSpin();
			spin = targetSpin;
			chooseNextWeakPoints();
			Overlay.boss = this;
			// Gives the ball and player the reversed world gravity.
			gravity = Main.gravity.clone().reverse();
			Player.me.setGravity(gravity);

		}else if(index == 2 && attack == Attack.PIES) {
			// Difficulty 0 to 4. Each pie turns a random way from the previous one by 20.5° at
			// difficulty 0 and up to 20.5 + 16.4 = 36.9° at 4, or 30° in hard mode. The constant
			// is π/180.
			int difficulty = Math.round(4 * (1 - life/maxLife));

			final float pieAngle;
			if(prevPieAngle == -1)
				pieAngle = (float)(Math.random()*Math.PI);
			else {
				double diffA;
				if(ExtrasManager.me.isHardMode())
					diffA = 30;
				else
					diffA = 20.5 + 20.5 * difficulty / (1+difficulty);
				pieAngle = (float)(prevPieAngle + Math.signum(Math.random()-0.5) * diffA*0.01745329238474369);
			}
			final float pieOpenAngle;
			if(ExtrasManager.me.isHardMode())
				pieOpenAngle = 0.017453292f * (35 + 25 * life / maxLife);
			else
				pieOpenAngle = 0.017453292f * (45 + 135 * life / maxLife);
			MinionBallPieWeapon pie = new MinionBallPieWeapon(pos.clone(), new V3D(0, 0, -12), 1280, pieAngle, pieOpenAngle, 150);
			if(oddPie)
				pie.tex = GFX.tex("lava");
			oddPie = !oddPie;
			pies.add(pie);
			pie.addDestructionListener(this);

			// The next pie comes sooner with difficulty: 90 - 4*12 = 42 steps at difficulty 4.
			if(ExtrasManager.me.isHardMode())
				alarm[2] = (short)( 40 - difficulty * 3);
			else
				alarm[2] = (short)( 90 - difficulty * 12);
			prevPieAngle = pieAngle;
		}
	}

	private void chooseSpin() {
		// Resets the rotation so each new spin starts from the base pose.
		Calc.identity3Opt(rotationMatrix);
		// A disc next spins about z; a square next spins about a horizontal axis from lifeRand2.
		// Both spin at 1.5° per step.
		if(nextProximityAttack == Attack.DISC) {
			targetSpin = 1.5f/180f*(float)Math.PI * (lifeRand1() < .5 ? -1 : 1);
			spinAxis = new float[] { 0, 0, 1 };
		}else {
			double a = lifeRand2()*Math.PI*2;
			targetSpin = 1.5f/180f*(float)Math.PI * (lifeRand1() < .5 ? -1 : 1);
			spinAxis = new float[] { (float)Math.cos(a), -(float)Math.sin(a), 0 };	//TODO: just grab whatever is in lifeRand1/2
		}
	}

	private void chooseNextWeakPoints() {
		nextWeakPoints = new LinkedHashSet<>();

		// A partial Fisher-Yates shuffle of the indices from Calc.getCountingArray, using faceRNG.
		int[] rangeRand = Calc.getCountingArray(0, N_FACES);
		for(int i = 0; i < N_FACES; ++i) {
			int j = i + (int)(faceRNG.nextDouble() * (N_FACES - i));
			if(i != j) {
				int  tmp   = rangeRand[i];
				rangeRand[i] = rangeRand[j];
				rangeRand[j] = tmp;
			}
		}
		// At least one face, and more with life: 20 at life 7, round(17.14) = 17 at 6, round(2.86)
		// = 3 at 1.
		int n = Math.max(1, Math.round(N_FACES * life/maxLife));
		for(int i = 0; i < n; ++i)
			nextWeakPoints.add(FACES[rangeRand[i]]);
	}
}
