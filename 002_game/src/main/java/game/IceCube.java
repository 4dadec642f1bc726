/*
 * Moves a block along a path taken from the edge list of another placed object's model, driven by
 * gravity, wind drag, pushes and attack impulses. start() turns that edge graph into a chain of
 * world-space points with cumulative lengths and finds the IceWalls that lie along it; step() then
 * moves a single scalar track position, stops or breaks at walls and track ends, and rebuilds the
 * block's position and axes from the chain. A VolObjMesh copy of the block supplies the solid
 * geometry: it is kept in sync through bit masks (1 position, 2 scale, 4 rotation, 8 visual), and
 * its collision override pushes or crushes whatever it runs into. The section mask switches the
 * physics on and off, and reset() undoes everything start() set up.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.Smash;
import game.particles.Smoke;
import game.particles.Spark;

import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.MotionAxis;
import mechanics.NoSuper;
import mechanics.Obstruction;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.FloatList;
import util.IOrderHashSet;
import util.V3D;

public class IceCube extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable, StartResettable, SectionMaskListener, AttackTarget.HitListener, Colorable, Texturable.TextureRepeatable, SharedLoopManager.LoopUpdater, CollisionNotifyable {

	public final static String ICE_SLIDE = "iceSkid";

	public static enum Parameters {
		TRACK_OBJECT,
		STARTING_POSITION,
		MASS,
		TEXGEN,
		FRICTION;
		}

	public static enum Type {
		NORMAL("icecube.obj"),
		ROOFED("icecube2.obj");

		public final String model;
		private Type(String model) {this.model = model;}
		}

	public static final String SHARED_LOOPS[] = { ICE_SLIDE };
	/**
	 * Scale-to-world factor: yScale*US_SIZE is half the block's length along the track (38.4 at
	 * the default scale of 768), used as the clearance kept from track ends and walls.
	 */
	protected static final float US_SIZE = 0.05f;

	VolObjMesh myBlock;
	float zScale;

	protected class IceCubeTarget extends AuxTarget implements SpringyMushroom.BounceListener {
		public IceCubeTarget(V3D pos, Entity parent, int hardness, boolean targetable, boolean autoCollisions) {
			super(pos, parent, hardness, targetable, autoCollisions);
			}

		/**
		 * Only allows targeting from positions whose height above the block's centre, measured
		 * along its z axis, is below the block's half-width plus 8.
		 */
		@Override public boolean isTargetable(V3D fromPos) {
			if (super.isTargetable(fromPos)) {
				double zOffset = fromPos.clone().sub(IceCube.this.pos).dot(IceCube.this.z);
				if (zOffset < IceCube.this.xScale*US_SIZE + 8) {return true;}
				else {return false;}
				}
			else {return false;}
			}

		@Override public boolean isPhysicsObject() {return true;}

		@Override public boolean canBounce(Entity cause) {
			// Entities riding the block (attachObject) must not be bounced by it.
			return !attachedObjects.containsKey(cause);
			}

		@Override public void bounced(Entity cause) {
			// The unqualified speed is this target's own, which updatePosition keeps equal to the
			// block's, so the block takes the bounce result as its new velocity.
			IceCube.this.speed.set(speed);
			}
		}

	String trackObjectName = "";
	/**
	 * Stays null until start() finds a usable track; every track method and the push weighting
	 * check it.
	 */
	ModelExchangeable trackObject = null;
	V3D trackChain[];
	float trackLength[];
	/**
	 * Track positions (cumulative length along trackChain) of the walls; wallLocs[i] belongs to
	 * walls[i] because both are filled in the same order.
	 */
	double wallLocs[];
	IceWall walls[];
	double startingPosition = 0;
	/**
	 * Distance travelled along the track from the chain's first point, and its per-step change; -1
	 * marks "not placed on a track yet".
	 */
	double absoluteTrackPosition = -1, absoluteTrackSpeed = 0;
	V3D resetPosition = null, resetX, resetY, resetZ;
	double mass = 6;
	boolean active = false;
	AuxTarget target;
	VolObjMesh.TEXGEN texgen;
	boolean texgenOutdated;
	float hRepeat, vRepeat;
	HashSet<Entity> pushed = new HashSet<Entity>();
	LinkedHashMap<Entity, V3D> attachedObjects = new LinkedHashMap<Entity, V3D>();
	/**
	 * Most negative dot product of a contact normal with the block's direction of motion from
	 * recent outside collisions, kept for lastCollisionPerversionDuration steps; below -0.5 means
	 * something is pressed against the block's front.
	 */
	float lastCollisionPerversion = 0;
	short lastCollisionPerversionDuration = 0;
	/**
	 * Rises by 2 per crushing contact and falls by 1 per step, so only repeated crushes in a row
	 * reach the lethal threshold.
	 */
	short killTimer = 0;

	public IceCube(V3D pos) {
		this(pos, Type.NORMAL);
		}

	public IceCube(V3D pos, Type type) {
		super(pos, 0x5fff7ffe, 0);
		visible = false;
		xScale = 768; yScale = xScale; zScale = xScale;
		imageSpeed = 0;
		texgen = VolObjMesh.TEXGEN.G_CAVE;
		texgenOutdated = false;
		color = GFX.DKGRAY;
		hRepeat = 1; vRepeat = 1;

		myBlock = new VolObjMesh(pos.clone(), type.model, null, null, 1, texgen, MotionAxis.XYZ, false) {
			@Override protected boolean doCollision(SphereEntity entity, V3D refPoint, V3D v0, V3D s0, V3D v1, V3D s1, V3D v2, V3D s2, V3D normal, int role, byte collisionIndex) {
				// Inactive blocks behave as ordinary static meshes.
				if (!IceCube.this.active) {
					return super.doCollision(entity, refPoint, v0, s0, v1, s1, v2, s2, normal, role, collisionIndex);
 					}
				else {
					// Unqualified pos and speed in this override are the mesh's own fields, which
					// the outer class mirrors from the block every step.
					boolean doubleSided = (collisionIndex < 1);
					// This first call (last flag false) only decides whether the pushing logic
					// runs; the value returned comes from the second call at the end, after s0..s2
					// may have been moved by the push.
					if (entity.collisionTriangle(this, refPoint, v0, s0, v1, s1, v2, s2, normal, doubleSided, friction, role, spinAxis, spin, false, collisionIndex)) {
						if (!(entity instanceof Camera.CameraCollider)) {
							// pushed is cleared at the start of each step, so each entity is
							// pushed at most once per step even if it touches several triangles.
							if (pushed.add(entity)) {
								//Push out of the way
								V3D forceSum = refPoint.clone().sub(pos).normalize();
								// Relative speed along the contact direction: negative means the
								// entity is closing in on the block; ndy says how closely that
								// direction follows the track axis.
								double ndsp = entity.speed.clone().sub(IceCube.this.speed).dot(forceSum);
								double ndy = forceSum.dot(IceCube.this.y);

								if (entity == Player.me) {
									//Crush player
									double hit = speed.dot(forceSum);
									// Crush only when the block moves mostly toward the player and
									// the player is at the same time being pressed from the other
									// side (lastCollisionPerversion, set by notifyCollision).
									if (hit > 0.66 * speed.len() && lastCollisionPerversion < -0.5) {
										new Smash(Player.me.pos.clone(), GFX.RED, 10);
										killTimer += 2;
										// Knock the player sideways along the track axis, away
										// from the block's centre, plus upward.
										V3D impulse = y.clone().multiply((y.dot(Player.me.pos.clone().sub(pos)) > 0) ? 1 : -1).add(z);
										// With one step between crushes the timer goes 2, 1, 3, 2,
										// 4, 3, 5, so the fourth crush in a row passes 4 and deals
										// lethal damage; earlier ones deal 10.
										if (killTimer > 4) {

											Player.me.hit(Float.MAX_VALUE, impulse, 16);
											}
										else {

											Player.me.hit(10, impulse, 16);
											}
										}
									}
								else if (entity instanceof AttackTarget.Target) {
									double hit = speed.dot(forceSum);
									if (hit > 0.1) {
										((AttackTarget.Target)entity).despawn();
										}
									}

								// Only entities driving into the block roughly along the track
								// axis (|ndy| > 0.8) hand momentum over.
								if (ndsp < 0 && Math.abs(ndy) > 0.8) {
									double weight;
									// With no track the block cannot move, so it takes no
									// momentum.
									if (trackObject == null) {
										weight = 0;
										}
									else {
										// Momentum share from the mass ratio, 0.5 at equal masses:
										// for block mass 6 an entity of mass 3 gives 0.25, one of
										// mass 12 gives 0.75, and a massless entity gives 1.
										if (entity.mass == 0) {weight = 1;}
										else if (entity.mass > IceCube.this.mass) {weight = 1 - 0.5 * IceCube.this.mass / entity.mass;}
										else {weight = 0.5 * entity.mass / IceCube.this.mass;}
										weight *= ndy;
										}

									weight *= ndsp;
									speed.add(IceCube.this.y,weight);
									IceCube.this.speed.add(IceCube.this.y,weight);
									// Moving the triangle vertex speeds too makes the following
									// collision response treat the surface as already moving at
									// the new speed.
									s0.add(IceCube.this.y,weight);
									s1.add(IceCube.this.y,weight);
									s2.add(IceCube.this.y,weight);
									}
								}
							}
						return entity.collisionTriangle(this, refPoint, v0, s0, v1, s1, v2, s2, normal, doubleSided, friction, role, spinAxis, spin, true, collisionIndex);
						}
					else {
						return false;
						}
					}
				}
			};

		myBlock.setObstruction(Obstruction.NEAR_OR_FAR);
		updateBlockVisual(false);
		updateBlockScale(false);
		updateBlockPos(false);
		// Bits 1, 2 and 8 announce position, scale and visuals; rotation is only sent once the
		// block is placed on a track.
		myBlock.transformationChanged((byte)(3+8));
		myBlock.setMixinParent(this);
		}

	public boolean attachObject(Entity e) {
		// Stores the offset from the block's centre; re-attaching an entity replaces its offset
		// and returns false.
		if (attachedObjects.put(e, e.pos.clone().sub(pos)) == null) {return true;}
		else {return false;}
		}

	public boolean detachObject(Entity e) {
		if (attachedObjects.remove(e) != null) {return true;}
		else {return false;}
		}

	@NoSuper @Override public void step() {
		// Blocks without a track or outside the active section never move.
		if (!active) {return;}

		if (killTimer > 0) {
			killTimer -= 1;
			if (killTimer <= 0) {killTimer = 0;}
			}

		if (lastCollisionPerversionDuration > 0) {
			lastCollisionPerversionDuration -= 1;
			if (lastCollisionPerversionDuration <= 0) {lastCollisionPerversion = 0;}
			}

		pushed.clear();

		//Calculate gravity and drag
		speed.add(Main.gravity);
		// Remove the components along x and z so that only motion along the track direction y
		// remains, including the share of gravity.
		speed.add(x, -speed.dot(x));
		speed.add(z, -speed.dot(z));
		// Drag toward the local wind grows with the squared speed difference, plus a constant
		// 0.005.
		speed.accelerateTowards(World.me.wind(pos), speed.sqDistance(World.me.wind(pos)) * Main.airResistance + 0.005);
		double l = speed.len();
		// Caps the speed at 16 per step.
		if (l > 16) {speed.multiply(16/l);}
		absoluteTrackSpeed = (float)(1.0 * speed.dot(y));

		//Calculate new position
		double prevRealPosition = absoluteTrackPosition;
		absoluteTrackPosition += absoluteTrackSpeed;

		//Check for walls
		float spacing = yScale * US_SIZE;
		double nThres = spacing;
		IceWall nWall = null;
		double pThres = trackLength[trackLength.length - 1] - spacing;
		IceWall pWall = null;
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].isVisible() && Math.abs(absoluteTrackPosition - wallLocs[i]) < walls[i].yScale + spacing) {
				// A wall ahead sets the upper bound to its near face minus the half-length: with
				// spacing 38.4, a wall at 500 with yScale 10 gives 451.6.
				if (absoluteTrackPosition < wallLocs[i]) {pThres = wallLocs[i] - walls[i].yScale - spacing; pWall = walls[i];}
				else {nThres = wallLocs[i] + walls[i].yScale + spacing; nWall = walls[i];}
				}
			}

		//Enforce bounds
		if (absoluteTrackPosition <= nThres) {
			// A wall is broken only when the block moves toward it at least at its break speed;
			// the block then passes through with two thirds of its speed.
			if (nWall != null && absoluteTrackSpeed <= -nWall.getBreakSpeed()) {
				nWall.breakWall(speed);
				speed.multiply(0.66);
				}
			else {
				absoluteTrackPosition = nThres;
				// Crash only if the bound was reached this step, so a block resting at a bound
				// does not crash again every step.
				if (prevRealPosition > nThres) {crash();}
				speed.set(0,0,0);
				}
			}
		if (absoluteTrackPosition >= pThres) {
			if (pWall != null && absoluteTrackSpeed >= pWall.getBreakSpeed()) {
				pWall.breakWall(speed);
				speed.multiply(0.66);
				}
			else {
				absoluteTrackPosition = pThres;
				if (prevRealPosition < pThres) {crash();}
				speed.set(0,0,0);
				}
			}
		// When the track position did not change, spin is cleared and the mesh is only re-sent if
		// its speed is stale.
		if (prevRealPosition != absoluteTrackPosition) {
			updatePosition(true);
			}
		else {
			if (myBlock.getSpin() != 0) {myBlock.setSpin(null,0);}
			if (!myBlock.speed.equals(speed)) {updateBlockPos(true);}
			}
		myBlock.speed.set(speed);
		}

	@Override public void endStep() {
		// Riders are moved only after the physics of this step so they end up exactly at their
		// stored offset.
		super.endStep();
		if (!active) {return;}

		//Physics done; do attached object motion LAST
		for (Map.Entry<Entity, V3D> e : attachedObjects.entrySet()) {
			Entity obj = e.getKey();
			V3D off = e.getValue();
			// The offset is fixed in world axes and is not turned with the block.
			obj.pos.set(pos).add(off);
			// The speed is derived from the displacement so that collision code sees riders moving
			// with the block.
			obj.speed.set(obj.pos).sub(obj.lastPos);
			}
		}

	private void crash() {
		double spLen = speed.len();
		// Volume scales with speed up to 8, and pitch is raised at random by up to 10 percent.
		Audio.play("iceBlock", pos, Calc.limit(spLen / 8.0, 0, 1), speed, 1 + Math.random()*0.1);
		if (spLen > 1) {
			// Places the smoke one half-length ahead along the direction of motion, at the face
			// that hit.
			Smoke s = new Smoke(pos.clone().add(speed, (yScale * US_SIZE)/(spLen)));
			s.maxAlpha = (float) Math.min(1, spLen / 12.0);
			s.duration *= 2;
			s.xScale *= xScale / 300.0f; s.yScale *= xScale / 300.0f;
			s.color = GFX.WHITE;
			s.speed.set(speed).multiply(0.25);
			s.zBufferOffset = -0.05f;
			// About two sparks per unit of speed, e.g. speed 3 gives 6.
			for (int i = 0; i < spLen*2; i++) {
				Spark s2 = new Spark(s.pos.clone().add(x, (1 - 2 * Math.random())*xScale*US_SIZE).add(z, (Math.random())*xScale*US_SIZE/2));
				s2.speed.add(speed); s2.speed.add(z, 1); s2.speed.add(V3D.fastRandom(), Math.random() * spLen); s2.speed.add(x, (0.5 - Math.random()) * spLen);
				s2.duration += Math.random() * 120;
				s2.speedIncrease = -0.015f;
				s2.color = GFX.WHITE;
				}
			}
		}

	@Override public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName == Parameters.TRACK_OBJECT) {trackObjectName = (String)value;}
		else if (propertyName == Parameters.STARTING_POSITION) {startingPosition = (Double)value;}
		else if (propertyName == Parameters.MASS) {mass = (Double)value;}
		else if (propertyName == Parameters.TEXGEN) {
			texgen = (VolObjMesh.TEXGEN)value;
			// The new texgen is applied at the next transformationChangedExt, which forces the
			// visual bit.
			texgenOutdated = true;
			}
		else if (propertyName == Parameters.FRICTION) {myBlock.setFriction((Double)value);}
		}

	@Override public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.TRACK_OBJECT) {return trackObjectName;}
		if (propertyName == Parameters.STARTING_POSITION) {return startingPosition;}
		if (propertyName == Parameters.MASS) {return mass;}
		if (propertyName == Parameters.TEXGEN) {return texgen;}
		if (propertyName == Parameters.FRICTION) {return myBlock.getFriction();}
		return null;
		}

	@Override public boolean isParameterEnabled(Enum<?> propertyName) {
		// Starting position and mass only matter when a track is named.
		if (propertyName != Parameters.STARTING_POSITION && propertyName != Parameters.MASS) {return true;}
		else {return !trackObjectName.isEmpty();}
		}

	@Override public Enum<?> [] getParameterNames() {
		return Parameters.values();
		}

	@Override public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale; this.yScale = yScale; this.zScale = zScale;
		}

	@Override public float getZScale() { return zScale;  }

	@Override protected void transformationChangedExt(byte mask) {
		// Bits above 8 are ignored; an outdated texgen forces a visual update even when the mask
		// lacks bit 8.
		byte bmask = (byte)(mask & (1+2+4+8));
		if (texgenOutdated) {bmask |= 8;}
		if (bmask != 0) {
			if ((bmask & 1) != 0) {updateBlockPos(false);}
			if ((bmask & 4) != 0) {updateBlockRotation(false);}
			if ((bmask & 2) != 0) {updateBlockScale(false);}
			if ((bmask & 8) != 0) {updateBlockVisual(false);}
			// All changed aspects are announced to the mesh with one combined call.
			myBlock.transformationChanged(bmask);
			}
		}

	private void updateBlockVisual(boolean notify) {
		myBlock.setColor(getColor());
		if (texgenOutdated) {
			// Reloads the model only when the texgen changed, since the texgen is given as part of
			// the model load.
			myBlock.setModel(0,myBlock.getModelName(0), texgen.toString());
			texgenOutdated = false;
			}
		myBlock.setTexture(0, tex, (int)image);
		myBlock.setRepeat(0, hRepeat, vRepeat);
		if (notify) {myBlock.transformationChanged((byte)8);}
		}

	private void updateBlockPos(boolean notify) {
		myBlock.pos.set(pos);
		if (notify) {myBlock.transformationChanged((byte)1);}
		}

	private void updateBlockRotation(boolean notify) {
		myBlock.getXVector().set(x); myBlock.getYVector().set(y); myBlock.getZVector().set(z);
		if (notify) {myBlock.transformationChanged((byte)4);}
		}

	private void updateBlockScale(boolean notify) {
		myBlock.setScale(xScale, yScale, zScale);
		if (notify) {myBlock.transformationChanged((byte)2);}
		}

	@Override protected void forceEagerEvaluationExt() {
		myBlock.forceEagerEvaluation();
		}

	@Override public void start() {
		// The transform is saved before the block moves onto the track, so reset() can restore its
		// editor placement.
		resetPosition = pos.clone();
		resetX = x.clone();
		resetY = y.clone();
		resetZ = z.clone();

		SharedLoopManager.me.addInstance(this);

		Placeable placeable = WorldEditor.me.getObject(trackObjectName);
		// The track must be a model holder whose first model has at least one edge.
		if (placeable instanceof ModelExchangeable && ((ModelExchangeable)placeable).getNumModelSlots() > 0) {
			Model m = ((ModelExchangeable)placeable).getModel(0);
			if (m != null && m.getEdges().length > 0) {
				trackObject = (ModelExchangeable) placeable;

				int edges[] = m.getEdges();
				float verts[] = m.getVertices();
				TreeMap<Integer, IOrderHashSet<Integer>> neighbors = new TreeMap<Integer, IOrderHashSet<Integer>>();

				assert(edges.length % 2 == 0); //It should be

				// Builds an undirected neighbour graph from the edge list, which holds
				// vertex-index pairs.
				for (int i = 0; i < edges.length; i += 2) {
					int v0 = edges[i];
					int v1 = edges[i+1];
					IOrderHashSet<Integer> n0 = neighbors.get(v0);
					if (n0 == null) {
						n0 = new IOrderHashSet<Integer>();
						neighbors.put(v0, n0);
						}
					n0.add(v1);
					IOrderHashSet<Integer> n1 = neighbors.get(v1);
					if (n1 == null) {
						n1 = new IOrderHashSet<Integer>();
						neighbors.put(v1, n1);
						}
					n1.add(v0);
					}

				int startingVertex = -1;
				// A vertex with a single neighbour is an open end of the path; if several exist,
				// the highest index wins because of the TreeMap order.
				for (Map.Entry<Integer, IOrderHashSet<Integer>> e : neighbors.entrySet()) {
					if (e.getValue().size() == 1) {startingVertex = e.getKey();}
					}

				// A closed loop has no end vertex, so the walk starts at the first edge's vertex.
				if (startingVertex == -1) {startingVertex = edges[0];} //Oops, there was no starting vertex!

				HashSet<Integer> visited = new HashSet<Integer>();
				ArrayList<V3D> chain = new ArrayList<V3D>(edges.length / 2);
				FloatList lengths = new FloatList(edges.length / 2);
				int next = startingVertex;
				float total = 0;
				// Walks the path, going each time to the first not-yet-visited neighbour in
				// insertion order, so at a branch only one arm is followed.
				while (true) {
					V3D cp = new V3D(verts, next * 3); //Control point

					// Puts each vertex in world space with the track's scale, then its axes, then
					// its position.
					if (placeable instanceof Scaleable) {cp.multiply(((Scaleable)placeable).getXScale(), ((Scaleable)placeable).getYScale(), ((Scaleable)placeable).getZScale());}
					if (placeable instanceof FreeRotateable) {
						V3D np = ((FreeRotateable)placeable).getXVector().clone().multiply(cp.x()).add(((FreeRotateable)placeable).getYVector(), cp.y()).add(((FreeRotateable)placeable).getZVector(), cp.z());
						cp = np;
						}
					if (placeable instanceof FixedRotateable) {
						//TODO: rotation??
						System.err.println("Warning: ("+this+") FixedRotateable track ("+trackObject+") not supported");
						}
					cp.add(placeable.getPosition());

					chain.add(cp); //TODO: preserve location information for easy changes?
					// Cumulative length: points (0,0,0), (3,4,0), (3,4,12) give trackLength 0, 5,
					// 17.
					if (chain.size() >= 2) {total += chain.get(chain.size() - 2).distance(chain.get(chain.size() - 1));}
					lengths.add(total);
					visited.add(next);
					IOrderHashSet<Integer> n = neighbors.get(next);
					next = -1;
					for (int c : n) {
						if (!visited.contains(c)) {
							next = c;
							break;
							}
						}
					if (next == -1) {break;}
					}
				trackChain = chain.toArray(new V3D[chain.size()]);
				trackLength = lengths.toArray();

				ArrayList<IceWall> cwall = Scene.getList(IceWall.class);
				IOrderHashSet<IceWall> wallList = new IOrderHashSet<IceWall>();
				ArrayList<Double> wallLocList = new ArrayList<Double>();
				//Find walls
				for (int i = 1; i < trackChain.length; i++) {
					V3D v0 = trackChain[i - 1];
					// Walls are matched in the horizontal plane; segments with almost no
					// horizontal length are skipped.
					V3D dc = trackChain[i].clone().sub(v0).z(0);
					double fl = dc.len();
					if (fl > 0.001) {
						dc.multiply(1/fl);

						for (IceWall ice : cwall) {
							// A wall matched on an earlier segment is not matched again, so it
							// appears once in walls.
							if (wallList.contains(ice)) {continue;}
							V3D d2 = ice.pos.clone().sub(v0).z(0);
							double dy = d2.dot(dc);
							// The wall's projection must fall within this segment, and its
							// sideways distance must be below the wall's xScale.
							if (dy >= 0 && dy < fl) {
								double dx = Calc.dist(v0.x() + dc.x() * dy, v0.y() + dc.y() * dy, ice.pos.x(), ice.pos.y());
								if (Math.abs(dx) < ice.xScale) {
									wallList.add(ice);
									// The wall's track position is interpolated by the horizontal
									// fraction dy/fl of the segment.
									wallLocList.add(trackLength[i - 1] + (trackLength[i] - trackLength[i - 1])*(dy/fl));
									}
								}
							}
						}
					}
				walls = wallList.toArray(new IceWall[wallList.size()]);
				wallLocs = new double[wallLocList.size()];
				for (int i = 0; i < wallLocs.length; i++) {wallLocs[i] = wallLocList.get(i);}

				setAbsoluteTrackPosition(normalizedToAbsolutePosition(startingPosition));
				World.me.addSectionMaskListener(this);
				// Registers for section changes first, then applies the current section state.
				setActive(World.me.getSectionMask().overlaps(getSectionMask()));
				}
			}
		if (trackObject == null && !trackObjectName.isEmpty()) {
			System.err.println("Warning: Invalid track object \""+trackObjectName+"\" for "+this);
			}
		}

	public double normalizedToAbsolutePosition(double normalizedPosition) {
		if (trackObject == null) {System.err.println("Warning ("+this+") Cannot call this method without a valid track object (or when map is not started)"); return 0;}

		// Maps 0..1 onto the range that keeps both ends of the block on the track: with total
		// length 1000 and yScale 768, 0.5 gives 38.4 + 923.2 * 0.5 = 500.
		return yScale * US_SIZE + (trackLength[trackLength.length - 1] - 2*yScale * US_SIZE) * normalizedPosition;
		}

	public double absoluteToRelativePosition(double absolutePosition) {
		if (trackObject == null) {System.err.println("Warning ("+this+") Cannot call this method without a valid track object (or when map is not started)"); return 0;}

		if (absolutePosition < 0) {return 0;}

		// Returns segment index plus fraction: lengths 0, 5, 17 and position 11 give 1 + (11 - 5)
		// / 12 = 1.5; positions past the end give the last index.
		for (int i = 0; i < trackLength.length - 1; i++) {
			if (trackLength[i + 1] > absolutePosition) {
				return i + (absolutePosition - trackLength[i]) / (trackLength[i + 1] - trackLength[i]);
				}
			}

		return trackLength.length - 1;
		}

	public void relativeToWorldPosition(double relativePosition, V3D output) {
		if (trackObject == null) {System.err.println("Warning ("+this+") Cannot call this method without a valid track object (or when map is not started)"); return;}

		int integral = (int)relativePosition;
		output.set(trackChain[integral]);
		// Points with no fraction are not blended, so the last index never reads one entry past
		// the chain.
		double frac = relativePosition % 1;
		if (frac > 0) {output.makeAverage(trackChain[integral + 1], frac);}
		}

	public void setAbsoluteTrackPosition(double absolutePosition) {
		if (trackObject == null) {System.err.println("Warning ("+this+") Cannot call this method without a valid track object (or when map is not started)"); return;}

		// Speed is cleared even when the position does not change.
		if (absolutePosition != absoluteTrackPosition) {
			absoluteTrackPosition = absolutePosition;
			updatePosition(false);
			}
		//Change in motion as a result
		absoluteTrackSpeed = 0;
		speed.set(0,0,0);
		}

	protected void updatePosition(boolean setSpin) {
		// Saves the old axes as matrix columns so the turn made in this call can be given to the
		// mesh as spin.
		float[][] preM = new float[][] {{(float)x.p[0], (float)y.p[0], (float)z.p[0]}, {(float)x.p[1], (float)y.p[1], (float)z.p[1]}, {(float)x.p[2], (float)y.p[2], (float)z.p[2]} };

		relativeToWorldPosition(absoluteToRelativePosition(absoluteTrackPosition), pos);
		// Tail and head are half the block's length (yScale * US_SIZE / 2) behind and ahead, so y
		// follows the chord under the block rather than one segment.
		double aTail = absoluteTrackPosition - yScale * 0.025;
		double aHead = absoluteTrackPosition + yScale * 0.025;

		V3D vTail = new V3D();
		V3D vHead = new V3D();
		relativeToWorldPosition(absoluteToRelativePosition(aTail), vTail);
		relativeToWorldPosition(absoluteToRelativePosition(aHead), vHead);

		y.set(vHead).sub(vTail).normalize();
		// z starts as world up, x is taken perpendicular to y and up, and z is rebuilt from x and
		// y so the three axes are orthogonal.
		z.set(V3D.Z);
		x.setCross(y, z).normalize();
		z.setCross(x, y);
		updateBlockPos(false); updateBlockRotation(false); myBlock.transformationChanged((byte)(4+1));

		float[][] postM = new float[][] {{(float)x.p[0], (float)y.p[0], (float)z.p[0]}, {(float)x.p[1], (float)y.p[1], (float)z.p[1]}, {(float)x.p[2], (float)y.p[2], (float)z.p[2]} };
		if (setSpin) {
			float[] axis = new float[3];
			// The spin makes touching objects feel the block turning as it follows a bend.
			float angle = Calc.computeAxisAngleOpt(preM, postM, 0.f, axis, 0);
			myBlock.setSpin(new V3D(axis,0),-angle);
			}
		if (target != null) {
			// The attack target sits half a height above the centre and moves with the block.
			target.pos.set(pos).add(z, zScale * US_SIZE/2);
			target.speed.set(speed);
			}
		}

	@Override public void reset() {
		// Deactivates while the track data still exist, since setActive needs the target and
		// attached objects.
		World.me.removeSectionMaskListener(this);
		setActive(false);

		SharedLoopManager.me.removeInstance(this);

		speed.set(0,0,0);
		myBlock.speed.set(0,0,0);
		myBlock.setSpin(null,0);

		pos.set(resetPosition);
		x.set(resetX);
		y.set(resetY);
		z.set(resetZ);
		// Bits 4 and 1 push the restored rotation and position to the mesh.
		transformationChanged((byte)(4+1));

		resetPosition = null;
		resetX = null;
		resetY = null;
		resetZ = null;
		trackObject = null;
		trackChain = null;
		trackLength = null;
		wallLocs = null;
		walls = null;
		// Restores the "not placed" marker so a later start() moves the block again.
		absoluteTrackPosition = -1;
		absoluteTrackSpeed = 0;
		}


	private void setActive(boolean b) {
		if (b && !active) {
			Player.me.addCollisionNotifyable(this);
			// The hit sphere's radius is the half-width; massless, so it adds no weight of its
			// own.
			target = new IceCubeTarget(pos.clone().add(z, zScale * US_SIZE/2), this, 3, true, false);
			target.setMixinParent(this);
			target.setDepth(getDepth() - 1);
			target.isHostile = false;
			target.mass = 0;
			target.setHitListener(this);
			target.radius = xScale * US_SIZE;
			active = true;
			}
		else if (!b && active) {
			Player.me.removeCollisionNotifyable(this);
			target.setMixinParent(null);
			target.destroy();
			target = null;
			active = false;
			// Riders are stopped so they do not keep the block's last velocity.
			for (Entity e : attachedObjects.keySet()) {
				e.speed.set(0,0,0);
				}
			}
		}

	@Override public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		setActive(newMask.overlaps(getSectionMask()));
		}

	@Override public boolean notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint, V3D referenceSpeed, V3D normal, double referenceRadius, double friction, byte topologyLevel, byte passIndex) {
		// Collisions with the block's own mesh are ignored; others keep the most negative
		// alignment of the contact normal with the block's direction, or replace an entry older
		// than the current step.
		if (geometry != myBlock) {
			float d = (float)normal.dot(speed.clone().normalize());
			if (d < lastCollisionPerversion || lastCollisionPerversionDuration < 2) {
				lastCollisionPerversion = d;
				lastCollisionPerversionDuration = 2;
				}
			}
		// Only observes the collision and returns false.
		return false;
		}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Only the part of the impulse along the track counts, scaled by 2/mass: impulse 3 along y
		// with multiplicator 1 and mass 6 adds speed 1.
		speed.add(y, impulse.dot(y) * multiplicator * 2 / mass);
		return AttackTarget.Hit.TRUE;
		}

	/**
	 * Reports no life, as the block itself takes no damage.
	 */
	@Override public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {return 0.0f;}
	@Override public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {return 0.0f;}

	/**
	 * Texture values are only stored here; updateBlockVisual passes them to the mesh.
	 */
	@Override public void setTexture(int slot, Tex newTexture, int subImage) {tex = newTexture; image = subImage;}
	@Override public Tex getTexture(int slot) {return tex;}
	@Override public int getSubImage(int slot) {return (int)image;}
	@Override public boolean allowTextureNull(int slot) { return true; }
	/**
	 * Uses the mesh's own description for its single texture slot.
	 */
	@Override public String getTextureDescription(int slot) { return myBlock.getTextureDescription(0); }
	@Override public int getNumTextureSlots() {return 1;}
	@Override public String getTextureFilter() {return null;}

	@Override public void setRepeat(int slot, float hRepeat, float vRepeat) { this.hRepeat = hRepeat; this.vRepeat = vRepeat; }
	@Override public float getHRepeat(int slot) { return hRepeat; }
	@Override public float getVRepeat(int slot) { return vRepeat; }

	@Override public String []getSharedLoops() {return SHARED_LOOPS;}

	/**
	 * The slide loop only plays above speed 0.01; at speed 4, v = 0.5 gives half volume before
	 * attenuation and pitch 0.8, and full speed lowers the pitch to 0.6.
	 */
	@Override public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		if (s.clipName == ICE_SLIDE && Math.abs(absoluteTrackSpeed) > 0.01) {
			double v = Math.min(Math.abs(absoluteTrackSpeed / 8), 1);
			s.blend(Audio.getAttenuation(pos, v), Audio.getPan(pos), 1 - 0.4*v);
			return true;
			}
		return false;
		}
	}
