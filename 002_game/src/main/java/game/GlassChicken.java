/*
 * A sphere-physics creature that idles, wanders to nearby ground spots, flails when airborne or
 * struck, and is removed through a short destroy alarm. step runs a state machine over anim and
 * intent, then hands movement to the superclass, registers attack collisions, records the step's
 * displacement and checks for water. A hit clears intent, redirects horizontal speed, adds a hop
 * and switches to FLAIL. Killer geometry or despawn arms the destroy alarm three ticks ahead and
 * detaches the collision listener. Steep contacts are resolved without changing orientation or
 * ground state, so only upward-facing surfaces count as floor.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;

import mechanics.AbstractWater;
import mechanics.AreaRestrictable;
import mechanics.AttackTarget;
import mechanics.IncrementalCollisionListener;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class GlassChicken extends SphereEntity implements AttackTarget.Target, IncrementalCollisionListener, ThreePassCollisionListener, AreaRestrictable
{

	/**
	 * Radius in model units. The constructor multiplies it by scale 32, giving a collision radius
	 * of about 13.19.
	 */
	public static final float US_RADIUS = 0.412291f;
	
	/**
	 * Index into the inherited alarm array. A positive value there means destruction is pending,
	 * which turns off targeting and sphere collisions.
	 */
	public static final byte A_DESTROY = 0;
	
	Armature armature;
	Model model;

	public enum Intent
	{
		DO_NOTHING, WALK_TO_TARGET
	}
	
	public enum Anim
	{
		/**
		 * Each constant is a frame range [start, start+length) in the armature, so WALK covers
		 * frames 65 to 84. NONE is a one-frame pose that never advances.
		 */
		NONE(0,1), IDLE1(0,20), IDLE2(20,20), IDLE3(40,20), FLAIL(60,4), WALK(65,20);
		final short start;
		final short length;
		Anim(int start, int length)
		{
			this.start = (short)start;
			this.length = (short)length;
		}
	}
	
	Intent intent;
	Anim anim;
	float frame;
	short lastComputedFrame = -1;
	/**
	 * Counts steps only while anim is NONE. setAnim refills it with 30 to 59.
	 */
	short idleTimer = 0;

	/**
	 * Per-step displacement, pos minus lastPos, returned by getProperSpeed.
	 */
	V3D properSpeed = new V3D();
	V3D target;
	/**
	 * Parallel arrays: point j pairs with normal j. Null means wander probes are not clamped.
	 */
	V3D[] restrictionPoints = null;
	V3D[] restrictionNormals = null;
	
	/**
	 * Mirrors the armature pose. It is rerolled on every setAnim other than NONE.
	 */
	boolean mirror = false;

	public GlassChicken( V3D pos)
	{
		super(pos, 65536);
		
		new Explosion(pos.clone().add(speed, 1.5), -2, true).color = GFX.YELLOW;
		
		target = pos.clone();

		armature = Armature.get("chicken.bvh");
		// An armature already claimed by another instance is soft-copied so poses don't clash.
		// destroy clears the flag.
		if(armature.isInUse) armature = armature.softCopy();
		armature.isInUse = true;

		model = Model.getUnusedInstance("glassChicken.obj", armature, null, true);

		scale = 2f*16f;
		radius = US_RADIUS*scale;
		mass = 0.25;
		
		intent = Intent.DO_NOTHING;
		setAnim(Anim.NONE);

		AttackTarget.add(this);
		World.me.addCollisionListener(this);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		
		armature.isInUse = false;
		armature = null;
		
		model.isInUse = false;
		model = null;
	}
	
	@Override
	public void alarmTriggered(int index)
	{
		if(index == A_DESTROY) destroy();
	}

	@Override
	public void step()
	{	
		if(anim == Anim.WALK)
		{
			if(gnd <= 0)
			{
				setAnim(Anim.FLAIL);
			}
			else
			{
				// Walk frames advance by distance covered. At scale 32 that is one frame per about
				// 2.73 units, so speed 4 gives about 1.46 frames per step, and the loop wraps back
				// into 65 to 84.
				frame += speed.len()/(0.085346*scale);
				while(frame >= anim.start+anim.length) frame -= anim.length;
				
				if(intent == Intent.WALK_TO_TARGET)
				{
					if(pos.distancePlane(target, z) < 16) intent = Intent.DO_NOTHING;
					else
					{
						// Heads for the target along the plane perpendicular to z at speed 4, with
						// acceleration capped at 0.5 per step.
						V3D tsp = target.clone().sub(pos);
						tsp.add(z, -z.dot(tsp));
						tsp.normalize().multiply(4);
						speed.accelerateTowards(tsp, 0.5);
					}
				}
				else
				{					
					speed.accelerateTowards(restSpeed, 0.5);
					if(speed.len() < 0.25) setAnim(Calc.choose(new Anim[]{Anim.IDLE1, Anim.IDLE2, Anim.IDLE3}));
				}
			}
		}
		else if(anim == Anim.FLAIL)
		{
			if(gnd >= 1)
			{
				// Landing faster than 0.625 resumes walking; otherwise it picks a random idle.
				if(speed.len() > 0.625) setAnim(Anim.WALK);
				else setAnim(Calc.choose(new Anim[]{Anim.IDLE1, Anim.IDLE2, Anim.IDLE3}));
			}
			else
			{
				frame += 1;
				if(frame >= anim.start+anim.length) frame -= anim.length;
			}
		}
		else
		{
			if(gnd <= 0)
			{
				setAnim(Anim.FLAIL);
			}
			else if(speed.len() > 1)
			{
				setAnim(Anim.WALK);
			}
			else
			{
				// NONE holds its frame, while the other idles advance one frame per step until
				// their range ends.
				if(anim != Anim.NONE) frame += 1;
				
				if(anim == Anim.NONE || frame >= anim.start+anim.length)
				{

					if(intent == Intent.DO_NOTHING)
					{
						if(anim == Anim.NONE)
						{

							idleTimer--;
							if(idleTimer <= 0)
							{
								// probe directions around the chicken, alternating sides, for a reachable ground spot
								V3D q = new V3D();
								// tend flips the side on every probe, and baseline 3 to 8
								// randomizes the starting angle.
								byte tend = (byte)(Math.random() < 0.5 ? -1 : 1);
								int baseline = 3+(int)(Math.random()*6);
								for(int i = 0; i <= 12; i++)
								{
									// Angles step by pi/12. With baseline 3 and tend 1, probe 0 is
									// at pi/4 and probe 1, after the flip, is at -pi/3.
									double rDir = tend*(i+baseline)/12.0*Math.PI;
									q.set(pos);
									// Probe point: 96 units out in the local x/y plane and 48
									// units up along z.
									q.add(x, Math.cos(rDir)*96.0);
									q.add(y, Math.sin(rDir)*96.0);
									q.add(z, 48.0);

									double cmp = 0;
									V3D modQ = q;
									// Of the planes the probe lies behind, only the one with the
									// smallest violation (test closest to zero) is applied,
									// pushing the probe back onto that plane.
									if(restrictionPoints != null)
									{
										for(int j = 0; j < restrictionPoints.length; j++)
										{
											double test = q.clone().sub(restrictionPoints[j]).dot(restrictionNormals[j]);
											if(test < 0 && (cmp == 0 || test > cmp))
											{
												modQ = q.clone().add(restrictionNormals[j], -test);
												cmp = test;
											}
										}
									}
									q = modQ;
									
									// A NaN height means no ground was found. A spot is accepted
									// only within 96 units of the current height.
									target = World.me.getGroundV3D(q, radius, Double.NaN, getSectionMask());
									if(!Double.isNaN(target.z()) && target.z() > pos.z()-96.0 && target.z() < pos.z()+96.0)
									{
										intent = Intent.WALK_TO_TARGET;
										break;
									}

									tend = (byte)-tend;
								}
								// If all 13 probes fail, anim stays NONE with idleTimer at or
								// below zero, so the next step probes again.
								if(intent == Intent.WALK_TO_TARGET) setAnim(Anim.WALK);
							}
						}
						else setAnim(Anim.NONE);
					}
					else setAnim(Anim.WALK);
				}
			}
		}
		
		// Guard: an out-of-range frame is reset to the start of the current animation.
		if(frame >= armature.frames)
		{
			System.err.println("Frame out of bounds "+frame+" "+anim+" "+intent);
			frame = anim.start;
		}
		
		super.step();
		
		AttackTarget.collisions(this);
		// Measured after super.step has moved pos.
		properSpeed.set(pos).sub(lastPos);
		
		World.me.shadows().addShadow(this, radius);
		
		AbstractWater water = World.me.getWater(pos.x(), pos.y(), pos.z(), getSectionMask());
		// Sinking more than 10 below the water surface while moving down reports a hit with the
		// water as the cause.
		if(water != null && pos.p[2] < water.getHeight(pos.x(), pos.y()) - 10.0 && speed.p[2] < 0) hit(water, Float.MAX_VALUE, V3D.ZERO, 0.0);
		
		// gnd decays by 0.125 per step, so from 1 it reaches 0 after 8 steps unless it is raised
		// again, which sends walking or idle into FLAIL.
		if(gnd > 0) gnd -= 0.0625*2;
	}
	
	private void setAnim(Anim anim)
	{
		this.anim = anim;
		frame = anim.start;
		if(anim == Anim.NONE) idleTimer = (short)(30+Math.random()*30);
		else mirror = Math.random() >= 0.5;
		
		// WALK and IDLE3 play voice 3 or 4 and IDLE2 plays 1 or 2. IDLE1 is quieter and pitched
		// higher.
		if(anim == Anim.WALK || anim == Anim.IDLE3) Audio.play("chickenVoc"+((int)(3.0+Math.random()*2)), pos, 0.33, speed, 0.90+Math.random()*0.20);
		if(anim == Anim.IDLE2) Audio.play("chickenVoc"+((int)(1.0+Math.random()*2)), pos, 0.33, speed, 0.90+Math.random()*0.20);
		if(anim == Anim.IDLE1) Audio.play("chickenVoc"+((int)(3.0+Math.random()*2)), pos, 0.25, speed, 1.15+Math.random()*0.20);
	}

	@Override
	public void render()
	{
		if(lastComputedFrame != (short)frame)
		{
			// Poses the armature at the truncated frame, then deforms the model to match.
			armature.computeFrame((short)frame, 1, mirror);
			model.updateToArmature();
		}	
		
		GL2 gl = GFX.gl;

		gl.glPushMatrix();

		// Column-major transform: the model's axes map to the entity's y, negated x and z, each
		// scaled, with iPos as the translation.
		float[] t = new float[16];
		y.toFloat(t, 0);
		Calc.multiplyOpt(t, 0, 3, scale);
		x.toFloat(t, 4);
		Calc.multiplyOpt(t, 4, 3, -scale);
		z.toFloat(t, 8);
		Calc.multiplyOpt(t, 8, 3, scale);
		iPos().toFloat(t, 12);
		t[15] = 1;

		gl.glMultMatrixf(t, 0);

		model.render();

		gl.glPopMatrix();
	}

	@Override
	public float getLife()
	{
		return 0;
	}

	@Override
	public float getMaxLife()
	{
		return 0;
	}
	
	@Override
	public void despawn()
	{
		// The zero check makes repeated despawn calls spawn only one explosion. After 3 ticks
		// alarmTriggered calls destroy.
		if(alarm[A_DESTROY] == 0)
		{
			new Explosion(pos.clone().add(speed, 1.5), -2, true).color = GFX.YELLOW;
			alarm[A_DESTROY] = 3;
			World.me.removeCollisionListener(this);
		}
	}

	@Override
	public boolean isHittable( V3D fromPosition)
	{
		return isTargetable(fromPosition);
	}

	@Override
	public boolean isTargetable( V3D fromPosition)
	{
		if(alarm[A_DESTROY] <= 0) return true;
		else return false;
	}

	@Override
	public int getHardness()
	{
		return 1;
	}

	@Override
	public boolean isHostile()
	{
		return false;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// A chicken already pending destruction ignores hits.
		if(!isHittable(null)) return AttackTarget.Hit.FALSE;
		
		intent = Intent.DO_NOTHING;
		
		if(cause instanceof KillerPlane || cause instanceof KillerZPlane || cause instanceof KillerWaterfall)
		{
			speed.set(0,0,0);
			
			new Explosion(pos.clone(), 2, true);
			
			alarm[A_DESTROY] = 3;
			World.me.removeCollisionListener(this);
			return AttackTarget.Hit.TRUE;
		}
		
		// Keeps the impulse's horizontal direction at magnitude impulse*multiplicator. For
		// example, an in-plane impulse of length 5 with multiplicator 2 gives horizontal speed 10,
		// then the z hop of 4 is added.
		double sp = impulse.len()*multiplicator;
		sp *= 1;
		speed.set(impulse);
		speed.add(z, -speed.dot(z));
		if(!speed.isZero())
		{
			speed.normalize();
			speed.multiply(sp);
		}
		
		speed.add(z, 4); //hop up
		
		// Facing turns to the horizontal travel direction, and y is rebuilt as z cross x so the
		// frame stays orthogonal.
		V3D newX = speed.clone();
		newX.add(z, -newX.dot(z));
		if(!newX.isZero())
		{
			x.set(newX).normalize();
			y.setCross(z, x);
		}
		
		setAnim(Anim.FLAIL);
		// Clearing gnd keeps FLAIL active until ground contact raises gnd back to at least 1.
		gnd = 0;
		
		Audio.play("chickenVoc"+((int)(1.0+Math.random()*2)), pos, 0.5, speed, 0.90+Math.random()*0.20);

		return AttackTarget.Hit.TRUE;
	}

	@Override
	protected double getSpeedToDirectionThreshold()
	{
		return 1.0;
	}

	@Override
	public boolean canCollideWith(SphereEntity other)
	{
		if(alarm[A_DESTROY] <= 0) return true;
		else return false;
	}

	@Override
	public V3D getProperSpeed()
	{
		return properSpeed;
	}

	@Override
	protected double getDistTolerance(V3D referenceSpeed, V3D referenceNormal, boolean doubleSided, V3D normal, byte topologyLevel, byte currentPassIndex)
	{
		// Tolerance scales with how upward the normal faces: flat floor (z=1) gives 0.5, walls and
		// ceilings give 0.
		return Math.max(0, normal.z()/2.0);
	}
	
	@Override
	public boolean sphereEntityCollide( SphereEntity other)
	{
		// Bumping into a sphere lying toward the target cancels the walk.
		if(intent == Intent.WALK_TO_TARGET && other.pos.clone().sub(pos).dot(target.clone().sub(pos)) > 0) intent = Intent.DO_NOTHING;
		return super.sphereEntityCollide(other);
	}

	@Override
	public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex)
	{
		if(passIndex >= 0 && topologyLevel > passIndex) return; //only continuing when relevant for current pass

		// Normals with z above 0.5, slopes under 60 degrees, are treated as ground.
		if(normal.z() > 0.5)
		{
			super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
		}
		else
		{
			// A wall ahead cancels the walk. The superclass still resolves the contact, but
			// orientation and gnd are restored so walls neither tilt the chicken nor count as
			// standing.
			if(intent == Intent.WALK_TO_TARGET && referencePoint.clone().sub(atPos).dot(target.clone().sub(pos)) > 0) intent = Intent.DO_NOTHING;
			float oldGnd = gnd;
			V3D oldX = x.clone();
			V3D oldY = y.clone();
			V3D oldZ = z.clone();
			super.collide(geometry, atPos, referencePoint, referenceSpeed, normal, referenceNormal, spin, referenceRadius, friction, soundParam, topologyLevel, passIndex);
			x.set(oldX);
			y.set(oldY);
			z.set(oldZ);
			gnd = oldGnd;
		}
	}

	@Override
	public void setAreaRestriction(V3D[] restrictionPlanePoints, V3D[] restrictionPlaneNormals)
	{
		// Stored by reference. Only the wander-target search in step reads them.
		this.restrictionPoints = restrictionPlanePoints;
		this.restrictionNormals = restrictionPlaneNormals;
	}
}
