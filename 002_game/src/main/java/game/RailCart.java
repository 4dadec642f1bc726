/*
 * A rail cart entity that stays still or runs along a linked Railroad track, with gravity, wind
 * drag and a speed cap applied along the track direction. It stops against barricades and sends
 * TriggerOn or TriggerOff to its linked objects when it reaches or leaves its trigger end. While
 * the world's section mask overlaps its own, each step tests box-against-sphere collisions with
 * the world's collision listeners, lets the player climb into an empty open bucket and ride, and
 * rebuilds its frame and two fork matrices from sampled track points. start() snapshots the pose
 * and locks a linked cart to its track, and reset() restores that pose; section changes add or
 * remove player collision notification and an auxiliary attack target.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smash;

import graphics.GFX;
import graphics.HPRF;
import graphics.Model;
import graphics.VertexF;

import io.IOH;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class RailCart extends Entity implements Linkable, Customizable, Scaleable, AttackTarget.HitListener, SharedLoopManager.LoopUpdater, FreeRotateable, StartResettable, SectionMaskListener, CollisionNotifyable {

	/**
	 * Editor parameter keys, each read and written through get/setParameterValue; TRACK_POSITION
	 * is the normalized 0..1 fraction of track length.
	 */
	enum Parameters {TRACK_POSITION, REVERSED, LADLE, TILTER, MASS, REVERSE_TRIGGER}

	private static String TRACKS = "train1", RAILS = "train2";
	/**
	 * Clip names handed to SharedLoopManager; updateLoop compares the clip name with RAILS by
	 * reference, so these exact String instances must stay in use.
	 */
	private static final String[] SHARED_LOOPS = new String[]{TRACKS, RAILS};
	static Model chassisModel = StaticModel.procureStaticModel("railcarChassis.obj");
	static Model tilterModel = StaticModel.procureStaticModel("railcarTilter.obj");
	static Model lidModel = StaticModel.procureStaticModel("railCartLid.obj");
	static Model bucketModel = StaticModel.procureStaticModel("railcarBucket.obj");
	static Model forkModel = StaticModel.procureStaticModel("railcarFork.obj");
	static Model wheelModel = StaticModel.procureStaticModel("railcarWheel.obj");
	/**
	 * Bucket pivot height in model units: multiplied by zScale for world positions such as the
	 * rider's, but used unscaled inside render, whose matrix already carries the scale.
	 */
	public static final float UNSCALED_BUCKET_Z_OFFSET = 0.2736f;
	/**
	 * Disc of radius 1 in the xy plane at z 0, drawn as the bucket contents and scaled by the fill
	 * radius in render.
	 */
	static HPRF contentModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 6, true, false, false, true, false, "Railcart content circle");

	public boolean isWalkable;
	float zScale;
	/**
	 * trackPosition is a 0..1 fraction of the current track's length; wheelAngle is in radians
	 * modulo 2π, and lastWheelAngle keeps the previous step's value for render interpolation.
	 */
	float trackPosition, wheelAngle, lastWheelAngle;
	boolean started, messageSent;
	Railroad currentTrack;
	boolean hasBucket, hasTilter, lockToTrack, isRiding, isMobile,
			isReversed, reverseTrigger = false, isCollisionListening;
	/**
	 * lastCollisionPerversion holds the lowest value notifyCollision has seen since the last
	 * collision pass; killTimer grows by 2 per damaging hit on the player and drops by 1 per step.
	 */
	float lastCollisionPerversion, killTimer;

	public float bucketTilt;
	public float[] contentColor;
	public float contentLevel;
	public boolean shadelessContent, lidded = false;
	/**
	 * Used in drag (mass / 150), in sharing collision pushes in colliding, and as the divisor for
	 * hit impulses.
	 */
	float mass = 3;
	AuxTarget target;

	float startTrackPosition;
	V3D startPos, startX, startY, startZ;
	/**
	 * Two 4x4 column-major matrices, one per wheel fork, whose translation is relative to pos;
	 * render adds the interpolated position only while drawing.
	 */
	float[][] forkTransformation;
	/**
	 * Orthonormal frame with x along the track, z as near to world up as the track allows and y =
	 * z × x; prevX is x before the current step's alignment.
	 */
	V3D x, y, z, prevX;
	final Linkable.LinkState links;

	static {
		// One centre vertex followed by 11 rim vertices for i = 0..10; the last repeats angle 2π
		// so the ring closes, and texture coordinates equal the xy position in -1..1.
		float[] normal = new float[]{0, 0, 1};

		contentModel.addVertex(new VertexF(new float[]{0, 0, 0}, normal, null, new float[]{0, 0}, null));
		contentModel.addIndex(0);
		for (int i = 0; i <= 10; i++) {
			float h = Calc.fastCos(2 * i * (float) Math.PI / 10), v = Calc.fastSin(2 * i * (float) Math.PI / 10);

			contentModel.addVertex(new VertexF(new float[]{h, v, 0}, normal, null, new float[]{h, v}, null));
			contentModel.addIndex(i + 1);
		}
		contentModel.end();
	}

	// Constructors
	public RailCart(V3D pos, float scale) {
		super(pos);
		// Registers for shared loop audio at construction; the cart starts immobile, unlocked,
		// with bucket and tilter, identity orientation and uniform scale.
		SharedLoopManager.me.addInstance(this);
		startPos = pos.clone();
		links = new Linkable.LinkState(this);

		isCollisionListening = false;
		lastCollisionPerversion = 0;
		killTimer = 0;

		isMobile = false;
		hasBucket = true;
		hasTilter = true;
		shadelessContent = false;
		contentColor = GFX.WHITE;
		tex = null;
		image = 0;
		imageSpeed = 0;
		contentLevel = 0;

		x = V3D.X.clone();
		y = V3D.Y.clone();
		z = V3D.Z.clone();
		prevX = x.clone();
		startX = x.clone();
		startY = y.clone();
		startZ = z.clone();
		isReversed = false;

		messageSent = false;
		currentTrack = null;
		lockToTrack = false;

		forkTransformation = new float[2][16];
		bucketTilt = 0;
		wheelAngle = 0;
		lastWheelAngle = wheelAngle;
		xScale = scale;
		yScale = scale;
		zScale = scale;

		isRiding = false;
	}

	// Scale stuff
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	public float getZScale() {
		return zScale;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.TRACK_POSITION) {
			// Clamped so the cart cannot be placed beyond either track end; a value that is not a
			// Float throws ClassCastException.
			trackPosition = util.Calc.limit((((Float) value).floatValue()), 0.f, 1.f);
		}
		else if (propertyName == Parameters.REVERSED) {
			isReversed = ((Boolean) value);
		}
		else if (propertyName == Parameters.LADLE) {
			hasBucket = ((Boolean) value);
		}
		else if (propertyName == Parameters.TILTER) {
			hasTilter = ((Boolean) value);
		}
		else if (propertyName == Parameters.MASS) {
			mass = ((Float) value);
		}
		else if (propertyName == Parameters.REVERSE_TRIGGER) {
			reverseTrigger = ((Boolean) value);
		}
	}

	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.TRACK_POSITION) {
			return trackPosition;
		}
		else if (propertyName == Parameters.REVERSED) {
			return isReversed;
		}
		else if (propertyName == Parameters.LADLE) {
			return hasBucket;
		}
		else if (propertyName == Parameters.TILTER) {
			return hasTilter;
		}
		else if (propertyName == Parameters.MASS) {
			return mass;
		}
		else if (propertyName == Parameters.REVERSE_TRIGGER) {
			return reverseTrigger;
		}

		// Keys not listed above give null.
		return null;
	}

	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	// Collisions etc
	public void step() {

		// Saved before any update so render can blend the previous and current wheel angle.
		lastWheelAngle = wheelAngle;
		if (isInSection()) {
			if (target != null) {
				target.speed.set(speed);
				// The aux target sits at half the unlidded cart height, set back by one step of
				// speed.
				target.pos.set(pos).add(z, zScale * 0.36015f / 2).sub(speed);
			}
			// Pound the player with tough love
			if (killTimer > 0) {
				// Decay happens before this step's collision tests, so hits on consecutive steps
				// give 2, 3, 4, 5 and only the fourth goes over 4 and is lethal.
				killTimer -= 1;
				if (killTimer <= 0) {
					killTimer = 0;
				}
			}

			// Cancel out riding
			if (IOH.isPressing(IOH.controls.jump) && isRiding) {
				setRiding(false);
			}

			// Collisions; default to wall
			for (SphereEntity e : World.me.getCollisionListeners()) {
				// A rider and their tail links are skipped so the cart does not push them out of
				// its own bucket; camera colliders are never tested.
				if (!isRiding || (e != Player.me && !(e instanceof TailLink))) {
					if (!(e instanceof Camera.CameraCollider)) {
						testCollision(e);
					}
				}
			}

			// Cleared after this step's tests so the next step only sees notifications that arrive
			// in between.
			lastCollisionPerversion = 0;

			// Motion
			V3D tmp = speed;
			// The base step runs with zero speed; motion along the track is handled here instead,
			// and speed is put back afterwards.
			speed = V3D.ZERO;
			super.step();
			speed = tmp;
			// Snapshot before alignment, so colliding can measure how far the cart turned this
			// step.
			prevX.set(x);

			if (lockToTrack) {
				// dir picks which of the two sampled points lies ahead, so that x points toward
				// rising track position unless reversed.
				byte dir = (byte) (isReversed ? 1 : -1);
				if (isMobile) {
					// Integrate
					this.speed.add(Main.gravity);
					// Speed eases toward the local wind at a rate from the squared relative speed
					// times air resistance plus mass / 150.
					this.speed.accelerateTowards(World.me.wind(pos), (speed.sqDistance(World.me.wind(pos)) * Main.airResistance + mass / 150) * 1.0);
					double l = speed.len();
					// Caps speed at 16 per step; a length of 20 is scaled by 0.8.
					if (l > 16) {
						speed.multiply(16 / l);
					}
					// s is speed along x. The wheel turns s / (0.0225 · zScale) radians, so s
					// 0.045 at zScale 1 gives 2 rad. When reversed, x points toward decreasing
					// track position, so s is negated before moving along the track.
					float s = (float) (1.0 * this.speed.dot(x));
					wheelAngle = (wheelAngle + s / (zScale * 0.0225f)) % (2 * (float) Math.PI);
					if (isReversed) {
						s = -s;
					}
					float prevRealPosition = trackPosition * currentTrack.getTrackLength();
					// Converts distance to a fraction; on a track of length 100, s 2 adds 0.02.
					trackPosition += s / currentTrack.getTrackLength();

					boolean atEnd = false;
					// xr is half the cart length; the centre is kept at least xr inside the
					// barricades, nneg bounding the low side and npos the high side.
					float xr = 0.17f * xScale;
					float realPosition = trackPosition * currentTrack.getTrackLength();
					float nneg = currentTrack.getNearestBarricadePosition(realPosition, true), npos = currentTrack.getNearestBarricadePosition(realPosition, false);

					// At the low limit the cart is clamped and stopped, and atEnd is true if this
					// is the trigger end. Sound plays only on the step it arrives, with volume
					// from impact speed / 16, so speed 8 gives 0.5. TriggerOn is sent only when
					// that barricade sits at track position 0.
					if (realPosition <= nneg + xr) {
						trackPosition = (nneg + xr) / currentTrack.getTrackLength();
						atEnd = (reverseTrigger ^ isReversed);
						V3D pSpeed = speed.clone();
						speed.set(0, 0, 0);

						if (prevRealPosition > nneg + xr) {
							if ((reverseTrigger ^ isReversed) && nneg == 0) {
								broadcast(Linkable.DefaultMessage.TriggerOn);
							}
							Audio.play("heavyClose", pos, Calc.limit(pSpeed.len() / 16, 0.0, 1.0), pSpeed, 1 + Math.random() * 0.1);
						}
					}
					// Mirror of the low-limit case; TriggerOn needs the barricade at the full
					// track length.
					if (realPosition >= npos - xr) {
						trackPosition = (npos - xr) / currentTrack.getTrackLength();
						atEnd = (!reverseTrigger ^ isReversed);
						V3D pSpeed = speed.clone();
						speed.set(0, 0, 0);
						if (prevRealPosition < npos - xr) {
							if ((!reverseTrigger ^ isReversed) && npos == currentTrack.getTrackLength()) {
								broadcast(Linkable.DefaultMessage.TriggerOn);
							}
							Audio.play("heavyClose", pos, Calc.limit(pSpeed.len() / 16, 0.0, 1.0), pSpeed, 1 + Math.random() * 0.1);
						}
					}
					// Not resting at the trigger end while the previous position was within xr of
					// it means the cart has just left, so linked objects get TriggerOff.
					if (!atEnd && (reverseTrigger ^ isReversed ? prevRealPosition <= xr : prevRealPosition >= currentTrack.getTrackLength() - xr)) {
						broadcast(Linkable.DefaultMessage.TriggerOff);
					}
				}

				// Align
				float axleX = xScale * 0.08f, wheelX = xScale * 0.025f;
				// pos becomes the midpoint of two track samples and x points from a to b. y = Z ×
				// x and z = x × y then rebuild an orthonormal frame with z as near to world up as
				// possible.
				V3D a = currentTrack.getTrackPosition(trackPosition * currentTrack.getTrackLength() + dir * axleX), b = currentTrack.getTrackPosition(trackPosition * currentTrack.getTrackLength() - dir * axleX);
				pos.set(a).makeAverage(b, 0.5);
				x.set(b).sub(a).normalize();
				z.set(V3D.Z);
				y.setCross(z, x).normalize();
				z.setCross(x, y);
				// Removes speed across the track and vertical to it, so velocity stays along the
				// tangent.
				speed.add(y, -speed.dot(y));
				speed.add(z, -speed.dot(z));

				// Fork transformations
				for (int i = 0; i < 2; i++, dir = (byte) -dir) {
					// dir carries its value from above and flips after each pass. Each fork frame
					// is built from its axle's two wheel contact points, raised 0.0572 · zScale,
					// and the first fork's x and y are turned half round.
					a = currentTrack.getTrackPosition(trackPosition * currentTrack.getTrackLength() + (axleX - wheelX) * dir);
					b = currentTrack.getTrackPosition(trackPosition * currentTrack.getTrackLength() + (axleX + wheelX) * dir);
					V3D mid = a.clone().makeAverage(b, 0.5), mx = b.clone().sub(a).normalize(),
							mz = V3D.Z.clone(), my = mz.createCross(mx).normalize();
					mz.setCross(mx, my);

					mid.add(mz, 0.0572f * zScale);
					if (i == 0) {
						mx.reverse();
						my.reverse();
					}

					// Translation is stored relative to pos, matching render's temporary offset.
					setForkTransformation(i, mid.sub(pos), mx, my, mz);
				}
			} else {
				// Off the track, forks sit at ±0.09 · xScale along the cart's own frame and the
				// cart does not move.
				setForkTransformation(0, new V3D().add(x, -0.09 * xScale).add(z, 0.0572 * zScale), x, y, z);
				setForkTransformation(1, new V3D().add(x, 0.09 * xScale).add(z, 0.0572 * zScale), x, y, z);
				speed.set(V3D.ZERO);
			}

			if (isRiding) {
				// The rider is held at the bucket, set back by one step of speed, shares the
				// cart's speed and facing, and is given a fixed riding frame.
				V3D rc = pos.clone().add(z, zScale * UNSCALED_BUCKET_Z_OFFSET);
				Player.me.speed.set(speed);
				Player.me.setLocation(rc.add(speed, -1.0));
				Player.me.setOrientation(x, z, true);
				Player.me.frame = Pony.START_FRAME_EXT + 92;
			}
		}
	}

	/**
	 * Pulls any tail link farther than 0.12 · xScale from a point 0.3 · zScale above the cart back
	 * onto that sphere; at xScale 1, a link 0.2 away is moved to 0.12 along the same direction.
	 */
	public void endStep() {
		if (isRiding) {
			V3D rc = pos.clone().add(z, zScale * 0.3f);
			if (Player.me.tail != null) {
				for (TailLink t : Player.me.tail) {
					V3D offs = t.pos.clone().sub(rc);
					double d = offs.len();
					double r = 0.12 * xScale;
					if (d > r) {
						t.collide(this, t.pos, rc.clone().add(offs, r / d),
								speed, offs.clone().multiply(-1 / d),
								null, 0, 0, .01, 0, (byte) -1, (byte) 0);
					}
				}
			}
		}
	}

	private boolean isInSection() {
		return World.me.getSectionMask().overlaps(getSectionMask());
	}

	private boolean testCollision(SphereEntity other) {
		// The cart is a box with half-extents rx and ry and height h, taller when lidded. The
		// sphere's offset is clamped into it in the cart frame, giving the closest box point edge.
		float rx = xScale * 0.1822f, ry = yScale * 0.1443f, h = zScale * (lidded ? 0.405f : 0.36015f);

		// Get offset vector and crunch to cart's fixed length
		V3D offset = other.pos.clone().sub(pos);
		byte[] limitFlags = new byte[]{0};
		double dx = Calc.limit(offset.dot(x), -rx, rx, limitFlags, (byte) 0), dy = Calc.limit(offset.dot(y), -ry, ry, limitFlags, (byte) 0),
				dz = Calc.limit(offset.dot(z), 0, h, limitFlags, (byte) 0);
		if (limitFlags[0] > 0) {
			limitFlags[0]--;
		}

		// Check for collision; collide if necessary
		V3D edge = pos.clone().add(x, dx).add(y, dy).add(z, dz);

		V3D daff = edge.clone().sub(other.pos);
		double dist = daff.len();
		daff.multiply(1 / dist);

		// Project relative speed
		double d = other.speed.clone().sub(speed).dot(daff);
		// Counts as a hit only if the sphere closes on the box (d > 0) and is within its radius
		// plus one step of that closing speed. A live player landing on top of an empty, open,
		// bucketed cart from nearly straight above (daff · z < -0.9) starts riding instead.
		if (dist <= other.radius + d && d > 0) {
			if (dz == h && other == Player.me && !Player.me.isDead() && isEmpty() && hasBucket && !lidded && daff.dot(z) < -0.9) {
				setRiding(true);
			}
			else {
				if (other == Player.me) {
					// daff points from the player to the cart, so hit < -0.1 means the cart drives
					// into them. Damage also needs a recent collision normal that opposed the
					// cart's motion by more than 0.5 (see notifyCollision), and the impulse goes
					// sideways away from the cart plus up.
					double hit = speed.dot(daff);
					if (hit < -0.1 && lastCollisionPerversion < -0.5) {
						new Smash(Player.me.pos.clone(), GFX.RED, 10);
						killTimer += 2.0;
						V3D impulse = y.clone().multiply((y.dot(Player.me.pos.clone().sub(pos)) > 0) ? 1 : -1).add(z);
						if (killTimer > 4) {
							Player.me.hit(Float.MAX_VALUE, impulse, 16.0);
						}
						else {
							Player.me.hit(10.0f, impulse, 16.0);
						}
					}
				}
				else if (other instanceof AttackTarget.Target){
					// Other attack targets are despawned under the same approach test.
					double hit = speed.dot(daff);
					if (hit < -0.1) {
						((AttackTarget.Target)other).despawn();
					}
				}
				colliding(other, daff, d, edge, isWalkable);
			}

			return true;
		}

		return false;
	}

	public void colliding(SphereEntity other, V3D inverseNormal, double ndsp, V3D myClosestPoint, boolean terrainCollision) {
		double weight;
		// weight is the cart's share of the push, and only a track-locked mobile cart takes one. A
		// massless other gives 1; for cart mass 3, other 6 gives 0.75, 1.5 gives 0.25 and equal
		// masses 0.5. Scaling by |normal · x| lets only motion along the track move the cart.
		if (lockToTrack && isMobile) {
			if (other.mass == 0) {
				weight = 1;
			}
			else {
				if (other.mass > mass) {
					weight = 1 - 0.5 * mass / other.mass;
				}
				else {
					weight = 0.5 * other.mass / mass;
				}
			}
			weight *= Math.abs(inverseNormal.dot(x));
		}
		else {
			weight = 0;
		}

		speed.add(inverseNormal, ndsp * weight);

		// For walkable carts, when the contact normal shows the other on top, it collides with a
		// surface moving by the cart speed plus the shift from this step's yaw turn, with friction
		// 0.6.
		if (terrainCollision && inverseNormal.z() < 0) {
			float spin = (float) Calc.dirDiff(Calc.dir(0, 0, prevX.x(), prevX.y()), Calc.dir(0, 0, x.x(), x.y()));
			V3D cp = other.pos.clone().sub(pos);
			float[][] zr = Calc.makeZMatrix(spin);
			V3D lp = cp.clone().postMultiply(zr);
			other.collide(this, other.pos, myClosestPoint,
					lp.sub(cp).add(speed), inverseNormal.reverse(), null, spin,
					0, 0.6, 0, (byte) 0, (byte) 0);
		}
		else {
			// Otherwise the other is placed at the surface point, backed off by its radius times
			// its own share, and loses that share of closing speed.
			other.pos.set(myClosestPoint).add(inverseNormal, -other.radius * (1 - weight));
			other.speed.add(inverseNormal, -ndsp * (1 - weight));
		}
	}

	// Filling up
	private boolean isEmpty() {
		if (contentLevel <= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Column-major layout as glMultMatrixf expects: the x, y and z axes as columns, then the
	 * translation.
	 */
	private void setForkTransformation(int i, V3D pos, V3D x, V3D y, V3D z) {
		forkTransformation[i][0] = (float) x.p[0];
		forkTransformation[i][1] = (float) x.p[1];
		forkTransformation[i][2] = (float) x.p[2];
		forkTransformation[i][3] = 0;

		forkTransformation[i][4] = (float) y.p[0];
		forkTransformation[i][5] = (float) y.p[1];
		forkTransformation[i][6] = (float) y.p[2];
		forkTransformation[i][7] = 0;

		forkTransformation[i][8] = (float) z.p[0];
		forkTransformation[i][9] = (float) z.p[1];
		forkTransformation[i][10] = (float) z.p[2];
		forkTransformation[i][11] = 0;

		forkTransformation[i][12] = (float) pos.x();
		forkTransformation[i][13] = (float) pos.y();
		forkTransformation[i][14] = (float) pos.z();
		forkTransformation[i][15] = 1;
	}

	// Bind and move
	public boolean touches(int railVertexIndex) {
		// Tests whether the cart centre is within xr of the rail vertex's distance along the
		// track; at xScale 1, centre 5.0 and vertex 5.1 give 0.1 ≤ 0.17, so true.
		if (currentTrack == null) {
			System.err.println(this + ": Cannot perform touch test when not linked to a rail");
			return false;
		}

		if (railVertexIndex < 0 || railVertexIndex >= currentTrack.getNumRailVertices()) {
			System.err.println(this + ": Touch test out of bounds: " + railVertexIndex + "/" + currentTrack.getNumRailVertices());
			return false;
		}

		float xr = 0.17f * xScale, realPosition = trackPosition * currentTrack.getTrackLength(),
				touchTouch = currentTrack.getCumulativeTrackLength(railVertexIndex);
		if (Math.abs(realPosition - touchTouch) <= xr) {
			return true;
		}
		else {
			return false;
		}
	}

	// Links
	public void addLink(Linkable other) throws IllegalArgumentException {
		// A cart accepts at most one Railroad, and a second one throws; other links go through
		// addIfAccepted.
		if (other instanceof Railroad) {
			if (!other.acceptLink(this)) {
				throw new IllegalArgumentException(this + " cannot be linked to " + other + "...");
			}
			else if (currentTrack != null) {
				throw new IllegalArgumentException(this + " is already linked to a Railroad!");
			}
			else {
				setCurrentTrack((Railroad) other);
				links.addLink(other);
			}
		}
		else {
			links.addIfAccepted(this, other);
		}
	}

	public void setCurrentTrack(Railroad newTrack) {
		currentTrack = newTrack;
	}

	public Railroad getCurrentTrack() {
		return currentTrack;
	}

	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	public void breakLink(Linkable other) {
		if (other == currentTrack) {
			currentTrack = null;
		}
		links.breakLink(other);
	}

	public Linkable[] getLinks() {
		return links.getLinks();
	}

	public void setLinks(Linkable[] links) {
		// currentTrack becomes the first Railroad in the array, or null if there is none.
		this.links.setLinks(links);
		currentTrack = null;
		for (Linkable l : links) {
			if (l instanceof Railroad) {
				currentTrack = (Railroad) l;
				break;
			}
		}
	}

	// OnOff requirements
	public Object push(Linkable source, Object message) {
		// TriggerOn mobilizes the cart only once it is locked to a track, which start() does; the
		// result is always false.
		if (message == Linkable.DefaultMessage.TriggerOff) {
			isMobile = false;
		}
		else if (message == Linkable.DefaultMessage.TriggerOn) {
			if (lockToTrack) {
				isMobile = true;
			}
		}

		return false;
	}

	/**
	 * Sent once per start, because start clears messageSent and every broadcast sets it. It
	 * reports whether the cart begins within xr of its trigger end, using the same tolerance as
	 * step; a cart without a track sends TriggerOff.
	 */
	public void sendInitialMessage() {
		if (!messageSent) {
			if (currentTrack == null) {
				broadcast(Linkable.DefaultMessage.TriggerOff);
			}
			else {
				if (isReversed ^ reverseTrigger && trackPosition * currentTrack.getTrackLength() <= 0.17f * xScale) {
					broadcast(Linkable.DefaultMessage.TriggerOn);
				}
				else if (!isReversed ^ reverseTrigger && trackPosition * currentTrack.getTrackLength() >= currentTrack.getTrackLength() - 0.17f * xScale) {
					broadcast(Linkable.DefaultMessage.TriggerOn);
				}
				else {
					broadcast(Linkable.DefaultMessage.TriggerOff);
				}
			}
		}
	}

	private void broadcast(Linkable.DefaultMessage message) {
		for (Linkable l : links) {
			l.push(this, message);
		}
		messageSent = true;
	}

	// Main crap
	public void start() {
		// Snapshots the pose for reset; a cart linked to a track becomes locked and mobile, and
		// section listening begins at once.
		startX.set(x);
		startY.set(y);
		startZ.set(z);
		startPos.set(pos);
		startTrackPosition = trackPosition;

		started = true;

		if (currentTrack != null) {
			lockToTrack = true;
			isMobile = true;
		}
		messageSent = false;

		World.me.addSectionMaskListener(this);
		setIsInSection(World.me.getSectionMask().overlaps(getSectionMask()));
	}

	public void reset() {
		// Undoes start. A rider is moved to half a cart length ahead of the start position, and
		// because started is now false, setRiding skips the jump-off launch.
		World.me.removeSectionMaskListener(this);
		setIsInSection(false);

		x.set(startX);
		y.set(startY);
		z.set(startZ);
		pos.set(startPos);
		speed.set(0, 0, 0);
		trackPosition = startTrackPosition;

		lockToTrack = false;
		isMobile = false;
		started = false;
		if (isRiding) {
			Player.me.pos.set(startPos).add(x, xScale * 0.5);
		}
		setRiding(false);
	}

	// Rotatable requirements
	public void transformationChanged(byte mask) {
		// Doesn't matter
	}

	/**
	 * Loads all six cart models at once.
	 */
	public void forceEagerEvaluation() {
		chassisModel.forceEagerEvaluation();
		tilterModel.forceEagerEvaluation();
		bucketModel.forceEagerEvaluation();
		lidModel.forceEagerEvaluation();
		forkModel.forceEagerEvaluation();
		wheelModel.forceEagerEvaluation();
	}

	public V3D getXVector() {
		return x;
	}

	public V3D getYVector() {
		return y;
	}

	public V3D getZVector() {
		return z;
	}

	// Position
	public void setTrackPosition(float trackPosition) {
		// Takes a distance along the track and stores it as a fraction, without the 0..1 clamp the
		// editor parameter applies; with no track it only prints an error.
		if (currentTrack == null) {
			System.err.println(this + ": Cannot set non-normalized track position when not bound to a track");
		}
		else {
			this.trackPosition = trackPosition / currentTrack.getTrackLength();
		}
	}

	public float getTrackPosition() {
		if (currentTrack == null) {
			System.err.println(this + ": Cannot get non-normalized track position when not bound to a track");
			return 0;
		}
		else {
			return trackPosition * currentTrack.getTrackLength();
		}
	}

	public void setTrackPositionNormalized(float normalizedValue) {
		trackPosition = normalizedValue;
	}

	public float getTrackPositionNormalized() {
		return trackPosition;
	}

	void setRiding(boolean b) {
		// On boarding, the aux target is hidden, a moving cart picks up a tenth of the player's
		// speed and player control is removed. On leaving after start, control returns, the target
		// is targetable only if mobile, and the player is launched along z by 14 + speed with
		// speed 7 + speed / 2; before start, only the player's state is set.
		if (b && !isRiding) {
			if (target != null) {
				target.isTargetable = false;
			}
			if (lockToTrack && isMobile) {
				speed.add(Player.me.speed, 0.1);
			}
			Player.me.controls = false;
			Player.me.resetControls();
			Player.me.riding = this;
			Player.me.setState(15);
			Player.me.interp = 0.67f;
			isRiding = true;
		}
		else if (!b && isRiding) {
			Player.me.riding = null;
			if (started) {
				if (target != null) {
					target.isTargetable = isMobile;
				}
				Player.me.controls = true;
				Player.me.resetControls();
				Player.me.setState(8);
				Player.me.clop(2);
				Player.me.pos.add(z, 14.0 + speed.len());
				Player.me.speed.add(z, 7.0 + speed.len() / 2.0);
			}
			else {
				Player.me.setState(0);
			}
			isRiding = false;
		}
	}

	/**
	 * Chassis and bucket parts share the cart transform; the bucket stack pivots by bucketTilt,
	 * converted from radians to degrees.
	 */
	public void render() {
		GL2 gl = GFX.gl;
		gl.glColor3fv(color, 0);
		gl.glPushMatrix();
		V3D iPos = iPos();

		gl.glMultMatrixf(createTransformation(iPos), 0);
		chassisModel.render();

		gl.glTranslatef(0, 0, UNSCALED_BUCKET_Z_OFFSET);
		gl.glRotatef(bucketTilt * 57.29578f, 0, 1, 0);
		if (hasTilter) {
			tilterModel.render();
		}
		if (hasBucket) {
			bucketModel.render();
			if (lidded) {
				lidModel.render();
			}
		}
		if (contentLevel > 0) {
			// The contents disc rises 0.15 per unit of level from -0.1072. Its radius grows fast,
			// then slower: at level 0.025 it is 0.0245 + 0.0035 = 0.028, and from level 0.5 it is
			// capped at 0.119.
			gl.glTranslatef(0, 0, -0.1072f + 0.15f * contentLevel);
			float r = 0.049f * Math.min(contentLevel * 20, 1) + 0.07f * Math.min(contentLevel * 2, 1);
			gl.glScalef(r, r, 1);

			if (shadelessContent) {
				gl.glDisable(GL2.GL_LIGHTING);
			}
			if (tex != null) {
				tex.enable((int) image);
			}

			gl.glColor4fv(contentColor, 0);
			contentModel.render();

			if (tex != null) {
				GFX.texDisable();
			}
			if (shadelessContent) {
				gl.glEnable(GL2.GL_LIGHTING);
			}
			gl.glColor3fv(color, 0);
		}
		gl.glPopMatrix();

		// The wheel angle is interpolated by the scene's sub-step factor.
		float wa = wheelAngle * Scene.interp + lastWheelAngle * (1 - Scene.interp);
		for (int i = 0, dir = -1; dir <= 1; dir += 2, i++) {
			gl.glPushMatrix();
			// The interpolated position is added only while multiplying and then removed, so the
			// stored matrices stay relative to pos.
			forkTransformation[i][12] += iPos.x();
			forkTransformation[i][13] += iPos.y();
			forkTransformation[i][14] += iPos.z();
			gl.glMultMatrixf(forkTransformation[i], 0);
			forkTransformation[i][12] -= iPos.x();
			forkTransformation[i][13] -= iPos.y();
			forkTransformation[i][14] -= iPos.z();
			// A negative dir flips x and y together, a half turn about z, and wheel spin is signed
			// by dir to match.
			gl.glScaled(xScale * dir, yScale * dir, zScale);
			forkModel.render();

			gl.glPushMatrix();
			gl.glTranslatef(0.030f, 0, -0.0322f);
			gl.glRotatef(wa * 57.29578f * dir, 0, 1, 0);
			wheelModel.render();
			gl.glPopMatrix();

			gl.glTranslatef(-0.03f, 0, -0.0322f);
			gl.glRotatef(wa * 57.29578f * dir, 0, 1, 0);
			wheelModel.render();
			gl.glPopMatrix();
		}
	}

	/**
	 * Column-major matrix with scaled axes and the given interpolated position.
	 */
	public float[] createTransformation(V3D iPos) {
		return new float[]{
				(float) x.p[0] * xScale, (float) x.p[1] * xScale, (float) x.p[2] * xScale, 0,
				(float) y.p[0] * yScale, (float) y.p[1] * yScale, (float) y.p[2] * yScale, 0,
				(float) z.p[0] * zScale, (float) z.p[1] * zScale, (float) z.p[2] * zScale, 0,
				(float) iPos.x(), (float) iPos.y(), (float) iPos.z(), 1,};
	}

	public boolean notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction, byte topologyLevel, byte passIndex) {
		// Keeps the lowest dot product of a reported normal with the cart's direction of travel;
		// testCollision reads it when deciding player damage.
		float d = (float) normal.dot(speed.clone().normalize());
		if (d < lastCollisionPerversion) {
			lastCollisionPerversion = d;
		}

		return false;
	}

	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Acts only after start, so a cart that has not started never listens for collisions.
		if (source == World.me && started) {
			setIsInSection(newMask.overlaps(getSectionMask()));
		}
	}

	public void destroy() {
		setIsInSection(false);
		super.destroy();
	}

	public void revive() {
		if (started) {
			setIsInSection(isInSection());
		}
		super.revive();
	}

	private void setIsInSection(boolean b) {
		// Entering adds player collision notification and, for a track-locked cart, a massless,
		// non-hostile aux target at mid-height with radius xr, drawn one depth level nearer, and
		// targetable only while mobile. Leaving removes both.
		if (b && !isCollisionListening) {
			Player.me.addCollisionNotifyable(this);
			isCollisionListening = true;
			if (lockToTrack) {
				target = new AuxTarget(pos.clone().add(z, zScale * 0.36015f / 2), this, 3, isMobile, false);
				target.setDepth(getDepth() - 1);
				target.isHostile = false;
				target.mass = 0;
				target.setHitListener(this);
				target.radius = 0.17f * xScale;
			}
		}
		else if (!b && isCollisionListening) {
			Player.me.removeCollisionNotifyable(this);
			isCollisionListening = false;
			if (target != null) {
				target.destroy();
				target = null;
			}
		}
	}

	public void setLockToTrack(boolean b) {
		lockToTrack = b;
	}

	public boolean getLockToTrack() {
		return lockToTrack;
	}

	public void setReversed(boolean b) {
		isReversed = b;
	}

	public boolean isReversed() {
		return isReversed;
	}

	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// The impulse is projected on the track; impulse · x of 2, multiplicator 1 and mass 3 add
		// 3 along x. The result is always TRUE.
		if (lockToTrack) {
			speed.add(x, impulse.dot(x) * multiplicator * 4.5 / mass);
		}
		return AttackTarget.Hit.TRUE;
	}

	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return 0;
	}

	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return 0;
	}

	public void setMobile(boolean b) {
		// Stopping the cart also ends riding and zeroes speed; the aux target stays targetable
		// only while moving and unridden.
		if (isRiding && !b) {
			setRiding(false);
		}
		if (!b) {
			speed.set(0, 0, 0);
		}
		if (target != null) {
			target.isTargetable = b && !isRiding;
		}
		isMobile = b;
	}

	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean first) {
		// f is speed · 8 / 76.8, so speed 9.6 gives 1; the rails clip remaps f to 0.8 + 0.4 f (1.2
		// here). Attenuation uses (v / 2)^0.75.
		float v, f = v = (float) speed.len() * 8 / 76.8f;

		double pan = Audio.getPan(pos);

		if (s.clipName == RAILS) {
			f = 0.8f + f * 0.4f;
		}

		s.blend(Audio.getAttenuation(pos, Math.pow(v / 2, 0.75)), pan, f);

		return true;
	}
}
