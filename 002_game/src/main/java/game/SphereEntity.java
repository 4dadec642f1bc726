/*
 * Moves and draws a ball-shaped entity and resolves its contacts with balls, triangles, rounded
 * cylinders and other such entities. collisionTriangle and collisionRoundedCylinder each reduce
 * their shape to the nearest point plus a radius and an interpolated surface speed, then pass that
 * to collisionBall. collisionBall tests the distance and calls collide, which pushes the ball out
 * along the contact normal and cancels its relative speed along that normal. When a pre-collision
 * step index is given, collide also rebuilds the local x/y/z frame so that z follows the ground
 * normal. collisionSphereEntity separates two of these entities directly, using their masses as
 * weights.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;

import main.Main;

import mechanics.IncrementalCollisionListener;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;

public class SphereEntity extends Entity{
	public static final byte
		LEVEL_FACE   =  0,
		LEVEL_EDGE   =  1,
		LEVEL_VERTEX =  2,
		NON_TERRAIN  = -1;
	/**
	 * x, y and z form the local frame that collide rebuilds on ground contact, and c0 is reused as
	 * scratch space so those rebuilds allocate nothing.
	 */
	public V3D x, y, z, c0; //z is up
	public final V3D restSpeed; //speed when standing on something.
	public double groundFriction; //groundFriction for the faces
	public double radius;
	/**
	 * Set to 1 by a ground contact in collide; a frame rebuild is then allowed only when the new
	 * normal points more upward than z.
	 */
	public float gnd;
	public double frict; //friction with its speed
	public V3D gravity;
	public float scale;
	public double mass;
	/**
	 * Running sum of the inward impact speeds seen by collide; contacts that are moving apart add
	 * nothing.
	 */
	public double normalLog;
	public double padding = 1;

	public SphereEntity(V3D pos){
		this(pos,1610579966);
	}
	public SphereEntity(V3D pos,int startDepth){
		this(pos,startDepth,16);
	}
	public SphereEntity(V3D pos,int startDepth,int numAlarms){
		super(pos,startDepth,numAlarms);
		restSpeed=new V3D();
		x=new V3D(1,0,0); y=new V3D(0,1,0); z=new V3D(0,0,1); c0=new V3D();
		gnd=0f; mass=1d; frict=1d; normalLog=0d; radius=16; scale=(float)radius;
		gravity = Main.gravity;
	}

	public double getRadius(){
		return radius;
	}
	public void setRadius(double radius){
		this.radius=radius;
	}

	@Override
	public void step(){
		super.step();
		// Gravity is added after the base step, so it shows up in the speed used by the next step.
		speed.add(gravity);
	}
	@Override
	public void endStep(){
	}

	@Override
	public void render(){
		GL2 gl=GFX.gl;
		gl.glColor4fv(color,0);
		gl.glPushMatrix();
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		// The drawn size follows scale, not radius, so changing one does not change the other.
		gl.glScaled(scale,scale,scale);
		GFX.unitSphere2.render();
		gl.glPopMatrix();
	}
	
	public double normalizedGroundFriction(){
		// Maps friction onto 0..1 with 0.6 as full grip; for example, 0.3 gives 0.5 and 0.9 is
		// capped at 1.
		return Math.min(1,groundFriction/.6);
	}

	public void collide(Entity entity,V3D supposedPositionInEntity,V3D referencePoint,V3D referenceSpeed,V3D normal,V3D referenceNormal,double spin,double referenceRadius,double friction,int soundParam,byte golevel,byte currentPreCollisionStepIndex){
		// Positive d means the ball is closing in on the surface, because normal points from the
		// surface toward the ball.
		double d=-normal.dot(speed.clone().sub(referenceSpeed)); //current speed along normal

		//Shift the position out of the other solid object
		pos.set(referencePoint).add(normal,radius+referenceRadius);
		if(d>0){
			normalLog+=d;
		}
		// Adding normal*d removes the relative normal component whatever its sign, so after this
		// the ball neither sinks in nor bounces off.
		speed.add(normal,d);
		double sp=speed.distance(referenceSpeed); //treadmill effect included
		if(currentPreCollisionStepIndex!=-1){
			// A frame rebuild needs the ball to be moving (or the normal to have changed) and also
			// needs it to be airborne or on a more upward-facing surface.
			if((sp>=0.02||!z.equals(normal))&&(gnd<1f||normal.z()>z.z())){
				//Relocate the x vector
				restSpeed.set(referenceSpeed);
				groundFriction=friction;
				z.set(normal);
				// When slow, the old x is made orthogonal to the new z; when x is parallel to z, y
				// is used as the seed so the cross product does not collapse to zero.
				if(sp<getSpeedToDirectionThreshold()){
					if(x.isMultipleOf(z)){
						x.setCross(y,z);
						y.setCross(z,x).normalize();
						x.setCross(y,z);
					}
					else{
						y.setCross(z,x);
						x.setCross(y,z).normalize();
						y.setCross(z,x);
					}
				}
				else{
					// When fast enough, x points along the velocity relative to the surface, and y
					// completes the right-handed frame.
					x.set(speed).sub(referenceSpeed).multiply(1/sp);
					y.setCross(z,x);
				}
				
				// Turns x and y about z by the spin angle; c0 holds the old x because x is
				// overwritten before y needs it.
				if(spin!=0){
					double h=Math.cos(spin),v=-Math.sin(spin);
					c0.set(x);

					x.multiply(h).add(y,v);
					y.multiply(h).add(c0,-v);
				}
			}

			gnd=1f;
		}
		
		// The pull toward the surface speed scales with the impact d, so a harder landing takes on
		// more of the surface's motion.
		speed.accelerateTowards(referenceSpeed,d*friction*frict);
	}

	//Collision with a ball
	protected double getSpeedToDirectionThreshold(){
		return 0.02;
	}
	public boolean collisionBall(Entity entity,V3D supposedPositionInEntity,V3D center,double ballRadius,V3D referenceSpeed,V3D referenceNormal,boolean doubleSided,double friction,int soundParam,V3D spinAxis,double spin,boolean collide,byte golevel,byte currentPreCollisionStepIndex){
		V3D daff=supposedPositionInEntity.clone().sub(center);
		double dist=daff.len();
		if(dist==0){
			daff.set(0,0,1);
		}
		else{
			daff.multiply(1/dist);
		}
		if(referenceNormal==null){
			referenceNormal=daff;
		}
		boolean valid;
		// Closing speed widens the hit distance unless this is an incremental listener; in that
		// case it widens only outside a pre-collision step, and only against entities not flagged
		// as non-terrain.
		boolean testWithSpeed=!(this instanceof IncrementalCollisionListener)
			||(!(entity instanceof RegisteredTerrain.NonTerrain)||!((RegisteredTerrain.NonTerrain)entity).isNonTerrain())&&currentPreCollisionStepIndex==-1;
		// Hit when the centres are within the sum of radii plus slack; for example, with radius 16
		// and ball radius 0, a distance of 15 counts as contact.
		if(valid=dist<=ballRadius+radius+getDistTolerance(referenceSpeed,referenceNormal,doubleSided,daff,golevel,currentPreCollisionStepIndex)+(testWithSpeed?Math.max(0,referenceSpeed.clone().sub(speed).dot(daff)):0)){
			// For one-sided shapes, a ball behind the surface is pushed out to the front side.
			if(!doubleSided&&referenceNormal.dot(daff)<0){
				daff.multiply(-1);
			}
			// Only the part of the spin about the contact normal is passed on.
			if(collide) collide(entity,supposedPositionInEntity,center,referenceSpeed,daff,referenceNormal,spin==0?0:spin*spinAxis.dot(daff),ballRadius,friction,soundParam,golevel,currentPreCollisionStepIndex);
		}
		return valid;
	}

	//Collision with another SphereEntity
	public boolean canCollideWith(SphereEntity other){
		return true;
	}
	public boolean collisionSphereEntity(SphereEntity other){
		// Both sides must agree before any contact is tested.
		if(!canCollideWith(other)||!other.canCollideWith(this)) return false;
		V3D daff=pos.clone().sub(other.pos);
		double d=daff.len();
		daff.multiply(1/d);
		
		double w,compSp;
		// compSp is how fast the two are closing along the line between them; a contact counts
		// when that covers the remaining gap this step.
		if((compSp=other.speed.clone().sub(speed).dot(daff))>=d-other.radius-radius){
			if(mass==0){
				w=1; //then don't move
			}
			else if(other.mass==0){
				w=0;
			}
			else if(other.mass>mass){
				// w is the weight of this entity's current position in the shared contact point;
				// equal masses give w=0.5 and split the push evenly, and a much lighter entity
				// gets w near 0 and is pushed almost the full distance.
				w=.5*mass/other.mass;
			}
			else{
				w=1-.5*other.mass/mass;
			}
			boolean b=sphereEntityCollide(other);
			b&=other.sphereEntityCollide(this);
			if(b){
				V3D collisionPoint=pos.clone().multiply(w).add(other.pos,1-w);
				// The two are placed exactly radius+other.radius apart around the weighted point,
				// each taking its share of the closing speed.
				pos.set(collisionPoint).add(daff,(other.radius+radius)*(1-w));
				other.pos.set(collisionPoint).add(daff,-(other.radius+radius)*w);
				speed.add(daff,compSp*(1-w));
				other.speed.add(daff,-compSp*w);
			}
			// Returns true once the spheres touch, even when either sphereEntityCollide call
			// declined the push.
			return true;
		}
		return false;
	}
	public boolean sphereEntityCollide(SphereEntity other){
		return true;
	}
	
	public void preCollisions(final byte passCount,boolean onlyDoubleSided){
	}
	protected double getDistTolerance(V3D referenceSpeed,V3D referenceNormal,boolean doubleSided,V3D daff,byte ctype,byte currentPreCollision){
		return 0;
	}
	public boolean isPhysicsObject(){
		return World.me.hasCollisionListener(this);
	}
	public boolean collisionTriangle(Entity entity,V3D supposedPosInEntity,V3D p1,V3D spline1,V3D p2,V3D spline2,V3D p3,V3D spline3,V3D referenceNormal,boolean doubleSided,double friction,int soundParam,boolean collide,byte currentPreCollisionStepIndex){
		return collisionTriangle(entity,supposedPosInEntity,p1,spline1,p2,spline2,p3,spline3,referenceNormal,doubleSided,friction,soundParam,null,0,collide,currentPreCollisionStepIndex);
	}
	public boolean collisionTriangle(Entity entity,V3D supposedPosInEntity,V3D p1,V3D spline1,V3D p2,V3D spline2,V3D p3,V3D spline3,V3D referenceNormal,boolean doubleSided,double friction,int soundParam,V3D spinAxis,double spin,boolean collide,byte currentPreCollisionStepIndex){
		// v0 runs from p1 to p3 and v1 from p1 to p2, so u weights p3 and v weights p2 in the
		// barycentric result.
		V3D v0=p3.clone().sub(p1),v1,v2;
		double l0=v0.sqLen(),l1,l2;
		double dot00,dot01,dot02,dot11,dot12,denom,invDenom;
		double u,v;

		v1=p2.clone().sub(p1);
		l1=v1.sqLen();
		// Without a given normal, the normal comes from the winding of p1, p2, p3.
		if(referenceNormal==null){
			referenceNormal=v0.createCross(v1).normalize();
		}
		//project the position on the plane of the triangle
		V3D relativePos=supposedPosInEntity.clone().sub(p1);
		// The position is dropped onto the triangle's plane before the barycentric test.
		V3D pointOnPlane=supposedPosInEntity.clone().add(referenceNormal,-referenceNormal.dot(relativePos));
		v2=pointOnPlane.clone().sub(p1);

		//compute dot products
		dot00=v0.dot(v0);
		dot01=v0.dot(v1);
		dot02=v0.dot(v2);
		dot11=v1.dot(v1);
		dot12=v1.dot(v2);

		//compute barycentric coordinates
		denom=dot00*dot11-dot01*dot01;
		// A near-zero determinant means the edges are almost parallel, so no barycentric solution
		// is attempted.
		if(Math.abs(denom)<0.000005){ //if the triangle is very flat, don't collide with it
			return false;
		}
		invDenom=1/denom;
		u=(dot11*dot02-dot01*dot12)*invDenom;
		v=(dot00*dot12-dot01*dot02)*invDenom;

		byte[] level=new byte[1];
		V3D referenceSpeed;
		V3D closestPoint;
		// Inside the triangle the surface speed is blended by the same weights; for example,
		// u=v=0.25 gives spline1 0.5, spline2 0.25 and spline3 0.25.
		if(u>=0&&v>=0&&u+v<=1){
			referenceSpeed=spline1.clone().multiply(1-u-v).add(spline2.clone().multiply(v)).add(spline3.clone().multiply(u));
			closestPoint=pointOnPlane;
		}
		else if(v<0){
			// level is raised from face to edge here, and Calc.limit receives it alongside the
			// clamp.
			level[0]++;
			doubleSided=true;
			v=Calc.limit(dot02/l0,0,1,level,LEVEL_FACE);
			referenceSpeed=spline1.clone().multiply(1-v).add(spline3.clone().multiply(v));
			closestPoint=p1.clone().add(v0,v);
		}
		else if(u<0){
			level[0]++;
			doubleSided=true;
			v=Calc.limit(dot12/l1,0,1,level,LEVEL_FACE);
			referenceSpeed=spline1.clone().multiply(1-v).add(spline2.clone().multiply(v));
			closestPoint=p1.clone().add(v1,v);
		}
		else{
			level[0]++;
			doubleSided=true;
			v2=p3.clone().sub(p2);
			l2=v2.sqLen();
			v=Calc.limit(v2.dot(pointOnPlane.clone().sub(p2))/l2,0,1,level,LEVEL_FACE);
			referenceSpeed=spline2.clone().multiply(1-v).add(spline3.clone().multiply(v));
			closestPoint=p2.clone().add(v2,v);
		}
		// A radius of 0 turns the closest point into a point ball, so collisionBall uses only this
		// entity's radius.
		return collisionBall(entity,supposedPosInEntity,closestPoint,0,referenceSpeed,referenceNormal,doubleSided,friction,soundParam,spinAxis,spin,collide,level[0],currentPreCollisionStepIndex);
	}
	public boolean collisionRoundedCylinder(Entity entity,V3D supposedPositionInEntity,V3D p1,V3D s1,double r1,V3D p2,V3D s2,double r2,double friction,int soundParam,boolean collide,byte currentPreCollisionStepIndex){
		double h=p1.distance(p2);
		V3D ps=p2.clone().sub(p1).multiply(1/h);
		// p is the fraction along the axis; with an axis 100 long and a projection at 25, p=0.25
		// and the radius becomes 0.75*r1 + 0.25*r2.
		double p=c0.set(supposedPositionInEntity).sub(p1).dot(ps)/h;
		if(p<0) p=0;
		if(p>1) p=1;
		return collisionBall(entity,supposedPositionInEntity,p1.clone().add(ps,p*h),r1*(1-p)+r2*p,s1.clone().multiply(1-p).add(s2,p),null,true,friction,soundParam,null,0,collide,LEVEL_FACE,currentPreCollisionStepIndex);
	}

	public void setGravity(V3D gravity){
		this.gravity=gravity;
	}
	public V3D getGravity(){
		return gravity;
	}
	public double getTargetSize(){
		return radius;
	}
}
