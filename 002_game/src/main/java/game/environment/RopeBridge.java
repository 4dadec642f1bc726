/*
 * Simulates and draws a rope bridge as two chains of point masses hung between four
 * ground-anchored posts, with wooden planks that ride on the chains and push back on them when
 * bodies land. The posts and links are built lazily by forceEagerEvaluation and rebuilt whenever a
 * transform change marks the state invalid. step then runs the spring simulation and places the
 * planks. The summed rope strain drives a single shared looping strain sound, which is owned by at
 * most one bridge at a time through the static noiseMaker.
 */
package game.environment;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.SphereEntity;
import game.WorldEditor;

import graphics.GFX;
import graphics.Tex;

import java.util.Random;

import main.Main;

import mechanics.MotionAxis;
import mechanics.SectionMask;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class RopeBridge extends Entity implements Placeable, Scaleable, FixedRotateable, StartResettable, Customizable {
	/**
	 * Lifecycle states: the INVALID variants mean rods and links exist but must be rebuilt before
	 * use, and ACTIVE means the bridge is being simulated.
	 */
	private static final byte	NOT_INITIALIZED		= 0;
	private static final byte	INITIALIZED_INVALID	= 1;
	private static final byte	INITIALIZED			= 2;
	private static final byte	ACTIVE_INVALID		= 3;
	private static final byte	ACTIVE				= 4;

	public enum Parameters {
		INIT_Z_DOWN_FACTOR,
	}

	private static String		noise					= "bridgeRopeStrain";
	/**
	 * The one bridge whose strain currently owns the shared looping sound, or null; any instance
	 * that owns it must stop the sound when it gives it up.
	 */
	private static RopeBridge	noiseMaker				= null;

	final static int			plankPadding			= 2;
	final static double			knotElevation			= 16;
	final static int			spacing					= 96;
	/**
	 * Corner signs per post index along the x and y axes: post 0 is (+x,-y), 1 is (-x,-y), 2 is
	 * (-x,+y), 3 is (+x,+y).
	 */
	final static byte[]			xDirs					= new byte[] { 1, -1, -1, 1 };
	final static byte[]			yDirs					= new byte[] { -1, -1, 1, 1 };

	private float				zScale;

	VolAxisCylinder[]			rods;
	V3D							x, y;
	/**
	 * Two ropes: index 0 runs from post 1 to post 0 on the -y side, index 1 runs from post 2 to
	 * post 3 on the +y side.
	 */
	BridgeLink[][]				links;
	VolBlock[]					blocks;
	byte						state					= NOT_INITIALIZED;

	/**
	 * Summed strain from the previous step, and a decaying accumulator of its changes, used to
	 * start and modulate the strain sound.
	 */
	double						lastStrain				= 0;
	double						strainDiff				= 0;
	int							noStrainTimer			= 0;

	/**
	 * Fraction of xScale by which the rope middle sags when the links are respawned; a change
	 * takes effect only at the next respawn.
	 */
	float						initZDownFactor			= .333f;

	/**
	 * One point mass in a rope, chained to its neighbours through prev and next; the constructor
	 * links the previous node forward to it.
	 */
	class BridgeLink {
		V3D			bPos, bSpeed;
		BridgeLink	prev, next;
		double		midness;

		public BridgeLink(V3D p, BridgeLink pl, double mid) {
			midness = mid;
			bPos = p;
			bSpeed = new V3D();
			prev = pl;
			if(prev != null)
				prev.next = this;
		}

		/**
		 * Pulls this node and prev toward a rest distance of 48 with a spring factor of .001,
		 * clamped to ±.5, then damps both speeds a quarter of the way toward their average. For
		 * example, a gap of 148 gives strain 100 and factor .1. Must not be called on the first
		 * node, whose prev is null.
		 */
		public double simulate() {
			final double maxDist = 48;
			final double strain = bPos.distance(prev.bPos) - maxDist;
			final V3D dir = bPos.clone().sub(prev.bPos);
			double nsp;
			nsp = Calc.limit(strain * .001, -.5, .5);
			bSpeed.add(dir, -nsp);
			prev.bSpeed.add(dir, nsp);
			double asp = .25;
			V3D avg = bSpeed.clone().add(prev.bSpeed).multiply(.5);
			bSpeed.makeAverage(avg, asp);
			prev.bSpeed.makeAverage(avg, asp);
			return strain;
		}

		/**
		 * The cross-rope counterpart of simulate, with rest length yScale * 2 (the bridge width),
		 * a ten times weaker spring and only .001 damping; the parameter shadows the prev field.
		 */
		public void connect(BridgeLink prev) {
			final double maxDist = RopeBridge.this.yScale * 2;
			final double strain = bPos.distance(prev.bPos) - maxDist;
			final V3D dir = bPos.clone().sub(prev.bPos);
			double nsp = Calc.limit(strain * .0001, -.5, .5);
			bSpeed.add(dir, -nsp);
			prev.bSpeed.add(dir, nsp);
			double asp = .001;
			V3D avg = bSpeed.clone().add(prev.bSpeed).multiply(.5);
			bSpeed.makeAverage(avg, asp);
			prev.bSpeed.makeAverage(avg, asp);
		}
	}

	public RopeBridge(V3D pos) {
		super(pos);
		xScale = 1024;
		yScale = 128;
		zScale = 1;
		angle = 0;
		x = V3D.X.clone();
		y = V3D.Y.clone();
	}

	/**
	 * Finds the top of post i, writing into vec or a new vector. It probes the ground 512 units
	 * above the bridge height and places the knot 16 units above the ground found.
	 */
	private V3D rodLocation(V3D vec, int i) {
		if (vec == null)
			vec = new V3D();
		vec.set(pos).add(x, xScale * xDirs[i]).add(y, yScale * yDirs[i]);
		vec.p[2] -= 512;
		double gnd = World.me.getGround(vec.x(), vec.y(), vec.z() + 1024, getSectionMask());
		// no ground found: fall back to the bridge's own height
		if (gnd <= -Double.MAX_VALUE)
			gnd = pos.z();
		vec.z(gnd + knotElevation);
		return vec;
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		angle = (float) rotation;
	}

	/**
	 * Rotates the unit axes about Z: angle 0 gives x=(1,0,0) and y=(0,1,0).
	 */
	private void updateDirectionVectors() {
		float h = Calc.fastCos(angle);
		float v = Calc.fastSin(angle);
		x.set(h, -v, 0);
		y.set(v, h, 0);
	}

	@Override
	public void step() {
		// Builds or rebuilds the posts and links when the bridge's section is in use, before they
		// are read below.
		if (World.me.getSectionMask().overlaps(getSectionMask()))
			forceEagerEvaluation();
		final float MAX_DIST = xScale + 128;
		final float MAX_DIST_SQ = MAX_DIST * MAX_DIST;
		// Out of view or while editing, the simulation pauses: the sound is released, plank speeds
		// are zeroed and ACTIVE falls back to the matching INITIALIZED state.
		if (!World.me.isInVisibleSectionAndDetailRange(this) || WorldEditor.me.isEditingEnabled()) {
			if (noiseMaker == this) {
				noiseMaker = null;
				Audio.stop(noise);
			}
			if (state == ACTIVE || state == ACTIVE_INVALID) {
				for (VolBlock b : blocks)
					b.speed.set(V3D.ZERO);
				state = state == ACTIVE ? INITIALIZED : INITIALIZED_INVALID;
			}
		} else {
			state = ACTIVE;
			double strain = 0;
			// Runs from the far end down to index 1 so each node is paired with its predecessor,
			// and ties each node on rope 0 to the node with the same index on rope 1.
			for (int i = links[0].length - 1; i > 0; i--) {
				strain += links[0][i].simulate();
				strain += links[1][i].simulate();
				links[0][i].connect(links[1][i]);
			}
			strainDiff += strain - lastStrain;
			// A bridge claims the sound only if it is free, the strain has changed by more than .5
			// in total, and the camera is within xScale + 128.
			if (noiseMaker == null && Math.abs(strainDiff) > .5 && pos.sqDistance(Camera.me.pos) < MAX_DIST_SQ) {
				strainDiff = 0;
				noiseMaker = this;
				Audio.loop(noise, null, 1, null, 1);
				noStrainTimer = 0;
			}
			if (noiseMaker == this) {
				// Volume is the larger of the step strain change and an eighth of the accumulator,
				// scaled by camera closeness (capped at .5) times 1.5, limited to .125, and faded
				// out linearly over 30 quiet steps. Pitch stays between .9 and 1.1.
				Audio.position(noise, null, (1.f - noStrainTimer / 30.f) * Calc.limit(1.5 * Calc.limit(1 - pos.distance(Camera.me.pos) / MAX_DIST, 0, .5) * Math.max(Math.abs(strain - lastStrain), .125 * Math.abs(strainDiff)), 0, .125));
				Audio.speed(noise, null, 1 - Calc.limit(strainDiff / 24, -.1, .1));
				// The sound is released after more than 30 consecutive steps that are quiet or too
				// far away.
				if (Math.abs(strain - lastStrain) < .05 || pos.sqDistance(Camera.me.pos) > MAX_DIST_SQ) {
					noStrainTimer++;
					if (noStrainTimer > 30) {
						noiseMaker = null;
						Audio.stop(noise);
					}
				} else
					noStrainTimer = 0;
			}
			// Decays the accumulator by an eighth each step, so short jolts fade.
			strainDiff = strainDiff * 7 / 8;
			lastStrain = strain;
			// The end nodes are pinned to the post tops after simulate so the spring pushes
			// applied to them are discarded.
			links[0][0].bPos.set(rods[1].pos).add(0, 0, knotElevation);
			links[0][0].bSpeed.set(V3D.ZERO);
			links[1][0].bPos.set(rods[2].pos).add(0, 0, knotElevation);
			links[1][0].bSpeed.set(V3D.ZERO);
			links[0][links[0].length - 1].bPos.set(rods[0].pos).add(0, 0, knotElevation);
			links[0][links[0].length - 1].bSpeed.set(V3D.ZERO);
			links[1][links[0].length - 1].bPos.set(rods[3].pos).add(0, 0, knotElevation);
			links[1][links[0].length - 1].bSpeed.set(V3D.ZERO);
			// Moves each interior node by its speed and then adds gravity; the end nodes are never
			// moved here.
			for (int i = 1; i < links[0].length - 1; i++) {
				links[0][i].bPos.add(links[0][i].bSpeed);
				links[0][i].bSpeed.add(Main.gravity);
				links[1][i].bPos.add(links[1][i].bSpeed);
				links[1][i].bSpeed.add(Main.gravity);
				// Plank i-2 sits between the rope nodes with index i. Its Y axis points from rope
				// 0 across to rope 1, its X axis follows the neighbouring node midpoints, and its
				// Z axis is their cross product.
				if (i >= 2 && i < links[0].length - 2) {
					VolBlock p = blocks[i - 2];
					p.pos.set(links[0][i].bPos).add(links[1][i].bPos).multiply(.5);
					p.speed.set(links[0][i].bSpeed).add(links[1][i].bSpeed).multiply(.5);
					V3D cs = links[1][i].bPos.clone().sub(links[0][i].bPos).normalize();
					p.getYVector().set(cs);

					V3D nx = links[0][i + 1].bPos.clone().add(links[1][i + 1].bPos).multiply(.5);
					V3D pv = links[0][i - 1].bPos.clone().add(links[1][i - 1].bPos).multiply(.5);
					V3D fw = nx.clone().sub(pv).normalize();

					p.getXVector().set(fw);
					p.getZVector().setCross(fw, cs);
					p.transformationChanged((byte) (1 | 4));
				}
			}
		}
		super.step();
	}

	/**
	 * Discards any old planks and lays out fresh ropes along straight lines between the posts. The
	 * ropes sag parabolically: with num=22 and xScale=1024, the middle drops 1024 * .333 ≈ 341
	 * below the ends.
	 */
	private void respawnLinks() {
		if (state != NOT_INITIALIZED) {
			for (VolBlock b : blocks)
				b.destroy();
		}
		// A fixed seed gives the planks the same texture repeats after every rebuild.
		Random r = new Random(232452);
		Tex woodTexture = GFX.tex("woodDead");
		// With xScale 1024, num = 2048 / 96 + 1 = 22 nodes per rope and 18 planks, because the two
		// nodes at each end carry none.
		final int num = (int) (xScale * 2 / spacing) + 1;
		BridgeLink pl = null;
		BridgeLink pr = null;
		links = new BridgeLink[2][num];
		blocks = new VolBlock[Math.max(0, num - 4)];
		V3D dl = rods[0].pos.clone().sub(rods[1].pos);
		V3D dr = rods[3].pos.clone().sub(rods[2].pos);
		for (int i = 0; i < num; i++) {
			// mid runs from -1 at the first node to 1 at the last, so mid² - 1 is 0 at the ends
			// and -1 in the middle.
			double mid = ((i * 2) / (double) (num - 1) - 1);
			double az = -1 + Math.pow(mid, 2);
			az *= xScale * initZDownFactor;
			BridgeLink b = new BridgeLink(rods[1].pos.clone().add(0, 0, knotElevation + az).add(dl, (double) i / (num - 1)), pl, mid);
			links[0][i] = b;
			pl = b;
			b = new BridgeLink(rods[2].pos.clone().add(0, 0, knotElevation + az).add(dr, (double) i / (num - 1)), pr, mid);
			links[1][i] = b;
			pr = b;
			if (i >= 2 && i < links[0].length - 2) {
				final int index = i;
				// A plank whose collision test, outside editing and for anything other than the
				// camera collider, checks the body against the nearest point on the plank box and
				// pushes the plank and its two rope nodes along.
				VolBlock p = new VolBlock(pl.bPos.clone().add(pr.bPos).multiply(.5), 47.04f, yScale, 8, MotionAxis.XYZ) {
					@Override
					protected byte testCollisionBits(SphereEntity e, V3D atPos, byte passIndex) {
						if (!WorldEditor.me.isEditingEnabled() && !(e instanceof Camera.CameraCollider)) {
							// A quick rejection that needs no contact handling.
							if (earlyTest(atPos, e.radius + e.padding))
								return 0;
							byte[] clamps = new byte[1];
							V3D c0 = atPos.clone().sub(pos);
							double xx = Calc.limit(c0.dot(getXVector()), -xScale, xScale, clamps, (byte) 0);
							double yy = Calc.limit(c0.dot(getYVector()), -yScale, yScale, clamps, (byte) 0);
							double zz = Calc.limit(c0.dot(getZVector()), -zScale, zScale, clamps, (byte) 0);
							if (clamps[0] > 0)
								clamps[0] -= 1;
							V3D cloc = pos.clone().add(getXVector(), xx).add(getYVector(), yy).add(getZVector(), zz);
							// The first call passes false and the second passes true for the same
							// argument; only the second result decides whether -1 is returned.
							boolean r = e.collisionBall(this, atPos, cloc, 0, speed, null, true, .6, 0, null, 0, false, clamps[0], passIndex);
							if (r) {
								// Splits the push between the ropes by where the contact lies
								// across the plank: 0 at the rope 0 edge and 1 at the rope 1 edge.
								// yy = yScale/2 gives .75, so rope 1 receives three quarters of f.
								double ltor = .5 + yy / (yScale * 2);
								V3D referenceSpeed = e.speed.clone().sub(speed).normalize();
								V3D normal = atPos.clone().sub(cloc).normalize();
								// Positive only when the body moves into the plank; head-on
								// contact gives values near 1.
								double d3 = -normal.dot(referenceSpeed);
								if (d3 > 0) {
									double f;
									// Coupling strength: massless bodies give 1, and heavy bodies
									// approach d3. For example, mass 2 with d3 .8 gives .8 * .75 =
									// .6, while light bodies give .5 * d3 * mass.
									if (e.mass == 0)
										f = 1;
									else if (e.mass >= 1)
										f = d3 * (1 - .5 / e.mass);
									else
										f = .5 * d3 * e.mass;
									speed.makeAverage(e.speed, f);
									links[0][index].bSpeed.makeAverage(e.speed, f * (1 - ltor));
									links[1][index].bSpeed.makeAverage(e.speed, f * ltor);
								}
								r = e.collisionBall(this, atPos, cloc, 0, speed, null, true, .6, 0, null, 0, true, clamps[0], passIndex);
								if (r)
									return -1;
							}
							return 0;
						}
						return super.testCollisionBits(e, atPos, passIndex);
					}
				};
				p.setSectionMask(getSectionMask());
				p.getXVector().set(x);
				p.getYVector().set(y);
				p.transformationChanged((byte) 4);
				p.setTexture(0, woodTexture, 0);
				p.setTexture(1, woodTexture, 0);
				if (r.nextFloat() < .5) {
					p.setRepeat(1, 1 + r.nextFloat(), 2);
					p.setRepeat(0, -(2 + r.nextFloat()), .5f + r.nextFloat());
				} else {
					p.setRepeat(1, -1, -(2 + r.nextFloat()));
					p.setRepeat(0, 2 + r.nextFloat(), -(.5f + r.nextFloat()));
				}
				blocks[i - 2] = p;
			}
		}
	}

	@Override
	public void destroy() {
		uninitialize();
		super.destroy();
	}

	/**
	 * Destroys the posts and planks and drops the rope data, so the next forceEagerEvaluation
	 * builds everything anew; the sound is released in any state.
	 */
	protected void uninitialize() {
		if (state != NOT_INITIALIZED) {
			for (VolAxisCylinder c : rods)
				c.destroy();
			for (VolBlock b : blocks)
				b.destroy();
			alarm[0] = 0;
			rods = null;
			blocks = null;
			links = null;
			state = NOT_INITIALIZED;
		}
		if (noiseMaker == this) {
			noiseMaker = null;
			Audio.stop(noise);
		}
	}

	@Override
	public void revive() {
		super.revive();
	}

	@Override
	public double getAxisX() {
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		// Negative scales are stored as their magnitudes.
		this.xScale = Math.abs(xScale);
		this.yScale = Math.abs(yScale);
		this.zScale = Math.abs(zScale);
	}

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 4 marks a rotation change and refreshes the axes; any change marks built rods and
		// links invalid.
		if ((mask & 4) != 0)
			updateDirectionVectors();
		if (state == ACTIVE)
			state = ACTIVE_INVALID;
		else if (state == INITIALIZED)
			state = INITIALIZED_INVALID;
	}

	@Override
	public void forceEagerEvaluation() {
		// First use creates the four posts and the ropes. Afterwards, when invalid, the posts are
		// moved in place by reusing their position vectors, and the ropes are respawned while
		// keeping the ACTIVE or INITIALIZED status.
		if (state == NOT_INITIALIZED) {
			Tex woodTexture = GFX.tex("woodDead");
			rods = new VolAxisCylinder[4];
			for (int i = 0; i < 4; i++) {
				rods[i] = new VolAxisCylinder(rodLocation(null, i), VolAxisCylinder.Axis.ALONG_Z, 14, 14, 24);
				rods[i].setSectionMask(getSectionMask());
				rods[i].setTexture(0, woodTexture, 0);
				rods[i].setRepeat(0, 1, 2);
				rods[i].setTexture(1, woodTexture, 0);
			}
			respawnLinks();
			state = INITIALIZED;
		} else if (state == INITIALIZED_INVALID || state == ACTIVE_INVALID) {
			for (int i = 0; i < 4; i++) {
				rodLocation(rods[i].getPosition(), i);
				rods[i].transformationChanged((byte) 1);
			}
			respawnLinks();
			state = state == ACTIVE_INVALID ? ACTIVE : INITIALIZED;
		}
	}

	@Override
	public void setSectionMask(SectionMask mask) {
		super.setSectionMask(mask);
		if (state != NOT_INITIALIZED) {
			for (VolAxisCylinder c : rods)
				c.setSectionMask(mask);
			for (VolBlock b : blocks)
				b.setSectionMask(mask);
		}
	}

	@Override
	public void render() {
		if (state == NOT_INITIALIZED || !World.me.isInDetailRange(pos))
			return;

		final GL2 gl = GFX.gl;
		gl.glColor3f(0, 0, 0);
		gl.glDisable(GL2.GL_CULL_FACE);

		float w = 6;
		// Each rope is drawn as a black strip lying between 6 and 12 units from its nodes along y.
		// The sign flips for rope 1, so both strips sit on the inner side of the bridge. Face
		// culling is off so both faces show.
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		for (BridgeLink b : links[0]) {
			gl.glVertex3d(b.bPos.x() + y.x() * w, b.bPos.y() + y.y() * w, b.bPos.z() + y.z() * w);
			gl.glVertex3d(b.bPos.x() + y.x() * w * 2, b.bPos.y() + y.y() * w * 2, b.bPos.z() + y.z() * w * 2);
		}
		gl.glEnd();
		w *= -1;
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		for (BridgeLink b : links[1]) {
			gl.glVertex3d(b.bPos.x() + y.x() * w, b.bPos.y() + y.y() * w, b.bPos.z() + y.z() * w);
			gl.glVertex3d(b.bPos.x() + y.x() * w * 2, b.bPos.y() + y.y() * w * 2, b.bPos.z() + y.z() * w * 2);
		}
		gl.glEnd();

		gl.glEnable(GL2.GL_CULL_FACE);
	}

	@Override
	public void start() {
		// Mask 0 leaves the axes alone but marks the bridge invalid, so the ropes return to their
		// initial sag at the next rebuild.
		transformationChanged((byte) 0);
	}

	@Override
	public void reset() {
		transformationChanged((byte) 0);
		if (noiseMaker == this) {
			noiseMaker = null;
			Audio.stop(noise);
		}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// The value must be a Float.
		if (propertyName == Parameters.INIT_Z_DOWN_FACTOR)
			initZDownFactor = (Float) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.INIT_Z_DOWN_FACTOR)
			return initZDownFactor;
		else
			return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
