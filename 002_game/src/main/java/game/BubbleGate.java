/*
 * Runs a ring-shaped gate that sends a message to its linked objects when the player passes
 * through its ring. Editor parameters choose the message and whether the gate starts off. start()
 * builds a glowing light entity, and step() tests the player against the ring each tick. A
 * successful pass plays a power sound and draws a spiral of sparks; a pass that no link accepts
 * plays a fault sound. Leaving the ring sends the inverse message. Incoming TriggerOn and other
 * messages switch the gate on and off. Collision treats the ring as solid, along with the post it
 * stands on.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class BubbleGate extends FreeRotateableImpl implements Placeable, Scaleable,
		FreeRotateable, Linkable, Customizable, StartResettable, RegisteredTerrain.MovableTerrain, Colorable {

	/**
	 * Ring radius and tube radius, both in units of xScale; at the default scale of 64 the ring
	 * circle has radius 64 and the tube radius is 9.6.
	 */
	private static final float MAJOR_RADIUS = 1;
	private static final float MINOR_RADIUS =0.15f;
	
	public enum Parameters {
		@PN("Message") MESSAGE,
		@PN("Initially off") INITIALLY_OFF
	}
	
	public static Model model = StaticModel.procureStaticModel("bubbleGate.obj");
	
	protected V3D center;
	/**
	 * isTriggering stays true while the player remains inside the ring, so one passage fires only
	 * once; on decides whether passages are detected at all.
	 */
	protected boolean isStarted, isTriggering, initiallyOff, on;
	
	protected MotionAxis motionAxis;
	protected final LinkState links;
	/**
	 * lastOutput is null after start() until the first send, and it stops fire() and triggerOff()
	 * from sending the same message twice in a row.
	 */
	protected DefaultMessage message, lastOutput;
	
	protected Entity lightParticle;
	/**
	 * Both timers count down once per step: sparkTimer from 20 after a successful pass, faultTimer
	 * from 8 after a failed one.
	 */
	protected short sparkTimer;
	protected short faultTimer;
	
	/**
	 * All three scales are passed as 64, but setScale keeps only x and y. The gate registers
	 * itself as world terrain as soon as it is built.
	 */
	public BubbleGate(V3D pos) {
		super(pos);
		stepOnlyInSection=true;
		setScale(64, 64, 64);
		on=false;
		
		this.links = new LinkState(this);
		this.isStarted = false;
		this.message = DefaultMessage.TriggerOn;
		this.lastOutput = null;
		this.motionAxis = MotionAxis.NONE;
		this.center = new V3D();
		setCenter();
		this.isTriggering=false;
		this.initiallyOff=false;
		
		World.me.addTerrain(this);
		
		color[0] = 1;
		color[1] = 0.5f;
		color[2] = 0.25f;
		sparkTimer=0;
	}
	
	private void setCenter(){
		// The ring center lies 2*xScale along local z from pos, for example 128 units above it at
		// scale 64. This offset has to be recomputed on every transform change.
		center.set(pos).add(z, 2*xScale);
	}
	
	@Override public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName==Parameters.MESSAGE) {
			message = (DefaultMessage)value;
		}else if(propertyName==Parameters.INITIALLY_OFF) {
			initiallyOff = (boolean)value;
		}
	}

	@Override public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName==Parameters.MESSAGE)
			return message;
		else if(propertyName==Parameters.INITIALLY_OFF)
			return initiallyOff;
		else
			return null;
	}

	@Override public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	
	
	@Override public void addLink(Linkable other)throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}
	
	/**
	 * TriggerOn returns true only when it actually switches the gate on. Any other message returns
	 * true only when it switches the gate off, and in that case the gate bursts into sparks and
	 * sends the off message. Otherwise it returns false.
	 */
	@Override public Object push(Linkable source, Object message) {
		if(message == DefaultMessage.TriggerOn){
			if(!on){
				if(lightParticle!=null)
					lightParticle.visible=true;
				on=true;
				return true;
			}
		}else{ 
			if(on) {
				// The 160 red sparks are spread uniformly over a square of side
				// 2*xScale*MAJOR_RADIUS, centered on the ring in its y/z plane.
				for(int i=0;i<160;++i){
					Spark s = new Spark(center.clone().add(y, (Math.random()-0.5)*2*xScale*MAJOR_RADIUS)
							.add(z, (Math.random()-0.5)*2*xScale*MAJOR_RADIUS));
					s.color=GFX.RED;
				}
				if(lightParticle!=null)
					lightParticle.visible=false;
				on=false;
				triggerOff();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false without sending when the configured message is already the last output. When
	 * no link answers Boolean.TRUE, every link gets TriggerOff instead, and that becomes the last
	 * output.
	 */
	private boolean fire() {
		if(lastOutput==message)
			return false;
		boolean ok=false;
		for(Linkable l : links)
			if(Boolean.TRUE.equals(l.push(this, message)))
				ok=true;
		if(!ok) {
			for(Linkable l : links)
				l.push(this, DefaultMessage.TriggerOff);
			lastOutput=DefaultMessage.TriggerOff;
		}else
			lastOutput=message;
		return ok;
	}
	
	
	private void triggerOff() {
		// Sends the inverse of the configured message to every link, unless that inverse was
		// already the last output.
		DefaultMessage offMsg = DefaultMessage.inverseOf(message);
		if(lastOutput!=offMsg) {
			for(Linkable l : links) 
				l.push(this, offMsg);
			lastOutput=offMsg;
		}
	}
	
	
	@Override public void sendInitialMessage() {
		// Only the first call after start() sends anything, because it finds lastOutput still
		// null.
		if(lastOutput==null)
			triggerOff();
	}
	
	
	/**
	 * zScale is ignored, and getZScale reports xScale, so the gate always scales uniformly.
	 */
	@Override public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
	}
	
	@Override public float getZScale() {
		return xScale;
	}
	
	@Override protected void transformationChangedExt(byte mask) {
		setCenter();
	}
	
	@Override protected void forceEagerEvaluationExt() {
		model.render();
	}
	
	@Override public void start() {
		isStarted = true;
		lastOutput = null;
		// The light entity is recreated on each start; reset() destroys it, so start and reset
		// must alternate.
		on=!initiallyOff;
		lightParticle=new Entity(pos) {
			{	setDepth(288);
				tex=graphics.GFX.tex("inverseLamp");
				imageSpeed=0.5f;
			}
			
			@Override public void step() {
				super.step();
				angle+=0.05f;
			}
			
			@Override public void render() {
				BubbleGate.this.forceEagerEvaluation();
				
				GL2 gl = graphics.GFX.gl;
				gl.glPushMatrix();
				
				gl.glMultMatrixf(BubbleGate.this.transformationMatrix, 0);
				// Scaling y and z by 0.9*xScale and then moving 2/0.9 along z places the quad at
				// exactly 2*xScale, the ring center. At scale 64 the quad is 57.6 units wide.
				gl.glScalef(1, BubbleGate.this.xScale*0.9f, BubbleGate.this.xScale*0.9f);
				gl.glTranslatef(0, 0, 2f/0.9f);
				
				// The glow is subtracted instead of added while a fault is showing, so a failed
				// pass darkens the ring.
				if(faultTimer <= 0) 
					BlendMode.ADD.set();
				else
					BlendMode.SUBTRACT.set();
				
				// Adding tex.length keeps the frame index non-negative before the modulo, since
				// blink and interp can shift it backwards.
				tex.enable( (int)((image + Scene.blink*2 - Scene.interp*2 + tex.length)%tex.length ));
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glAlphaFunc(GL2.GL_GREATER, 0);
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_CULL_FACE);
				
				gl.glRotatef(90, 0, 1, 0);
				float m = 1f-GFX.ambientMultiplier/2;
				gl.glColor3f( BubbleGate.this.color[0]*m, BubbleGate.this.color[1]*m, BubbleGate.this.color[2]*m);
				GFX.unitSquare.render();
				
				if(sparkTimer > 0 || faultTimer > 0){
					GFX.tex("blendBall").enable(0);
					// The overlay strength starts at 1 on either event, for example 20/20 after a
					// success or 8/8 after a fault, and then fades out as the timers count down.
					m = sparkTimer/20f + faultTimer/8f;
					gl.glColor3f( BubbleGate.this.color[0]*m, BubbleGate.this.color[1]*m, BubbleGate.this.color[2]*m);
					GFX.unitSquare.render();
				}
				
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1);
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glEnable(GL2.GL_LIGHTING);
				gl.glEnable(GL2.GL_CULL_FACE);
				
				BlendMode.NORMAL.set();
				GFX.texDisable();
				gl.glPopMatrix();
			}
		};
		lightParticle.setSectionMask(getSectionMask());
		lightParticle.visible = on;
	}
	
	@Override public void reset() {
		this.on=false;
		this.isStarted=false;
		this.isTriggering = false;
		
		if(lightParticle!=null) {
			lightParticle.destroy();
			lightParticle=null;
		}
	}

	@Override public void step() {
		super.step();
		
		if(isStarted && on) {
			V3D offset = Player.me.pos.clone().sub(center);
			// The player offset is split into components along the gate's local axes; x is the
			// ring's normal.
			double dx = offset.dot(x), dy=offset.dot(y), dz=offset.dot(z);
			// The slab the player must be in around the ring plane widens with the player's radius
			// and normal speed, so fast players cannot skip over it in one tick. At scale 64 the
			// slab shrinks by 9.6 first. The in-plane distance must also be under xScale.
			if(Math.abs(dx) < -0.15*xScale + Player.me.radius + Math.abs(Player.me.speed.dot(x))
					&& Calc.dist(dy, dz) < xScale){
				if(!isTriggering) {
					boolean b=fire();
					if(b) {
						Audio.play("power1", pos, 1, null, 1);
						sparkTimer=20;
					}else {	
						Audio.play("shieldFailure", pos, 0.5, null, 1.8+0.2*Math.random());
						faultTimer=8;
					}
					isTriggering = true;
				}
			}else{
				if(isTriggering) {
					// Leaving the ring always sends the inverse message, whether or not the pass
					// succeeded.
					triggerOff();
					isTriggering = false;
				}
			}
		}
		
		if(sparkTimer>0) {
			// sparkTimer runs from 20 down to 1, so dir sweeps from 4.5π to 0.7π in steps of 0.2π,
			// about two turns. The sparks therefore spiral around the player.
			float dir = (0.5f + sparkTimer*2f/10f)*(float) Math.PI;
			float h = Calc.fastCos(dir) * 6;
			float v = Calc.fastSin(dir) * 6;
			// Two sparks are created on opposite sides of the player, 6 units out in its vY/vZ
			// plane. They move outward with 80% of the player's velocity, and their color fades
			// with sparkTimer.
			final Spark s = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
			s.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, h).add(Player.me.vZ, v);
			s.color = Calc.multiply(color, Calc.limit(sparkTimer/(float)20, 0, 1));
			final Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
			s2.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
			s2.color=s.color;
			
			sparkTimer--;
		}
		
		if(faultTimer>0)
			faultTimer--;
	}
	
	@Override public void render() {
		forceEagerEvaluation();
		GL2 gl=graphics.GFX.gl;
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, xScale, xScale);
		
		model.render();

		gl.glPopMatrix();
	}

	@Override public Double getGround(V3D position) {
		// A null result means the gate offers no ground height; contacts come only from
		// testCollision.
		return null;
	}

	@Override public boolean testCollision(SphereEntity e, V3D p, byte passIndex) {
		boolean contact=false;
		double friction=0.3;
		
		// The post runs from pos to xScale along z, with the tube radius, as a rounded cylinder.
		V3D stickJoint = pos.clone().add(z, xScale);
		float r = xScale*MINOR_RADIUS;
		contact |= e.collisionRoundedCylinder(this, p, pos, speed,
				r, stickJoint, speed, r,
				friction, 0, true, passIndex);
		
		//the entity hits the energy field
		V3D offset=p.clone().sub(center);
		double dx = x.dot(offset);
		// The pre-check is widened by 256 on both axes before the exact ball test; l>0 avoids
		// dividing by zero when p lies on the axis.
		if(Math.abs(dx) < MINOR_RADIUS*xScale + 256f + e.radius){
			offset.add(x, -dx);  //remove normal component
			
			double l = offset.len();
			if(l>0 && l < (MAJOR_RADIUS+MINOR_RADIUS)*xScale + 256f + e.radius) {
				// Normally the contact point is pulled onto the ring circle of radius
				// MAJOR_RADIUS*xScale. An entity larger than the whole ring that is inside the
				// circle instead hits the projected point itself, so it cannot pass through.
				if(l > MAJOR_RADIUS*xScale || e.radius < (MAJOR_RADIUS+MINOR_RADIUS)*xScale)
					offset.multiply(MAJOR_RADIUS*xScale/l);
				contact |= e.collisionBall(this, p, offset.add(center), r, speed, null,
							true, 0.3, 0, null, 0, true, (byte)0, passIndex);
			}
		}
		
		return contact;
	}
	
	
	/**
	 * The bounds form a cube of half-size 2*xScale around the ring center.
	 */
	@Override public double getMinimumX() {
		return center.x() - 2*xScale;
	}

	@Override public double getMinimumY() {
		return center.y() - 2*xScale;
	}

	@Override public double getMinimumZ() {
		return center.z() - 2*xScale;
	}

	@Override public double getMaximumX() {
		return center.x() + 2*xScale;
	}

	@Override public double getMaximumY() {
		return center.y() + 2*xScale;
	}

	@Override public double getMaximumZ() {
		return center.z() + 2*xScale;
	}

	@Override public void setMotionAxis(MotionAxis newMotionAxis) {
		this.motionAxis = newMotionAxis;
	}

	@Override public MotionAxis getMotionAxis() {
		return this.motionAxis;
	}
	
	@Override public boolean hasDoubleSidedFaces() {return false;}

}
