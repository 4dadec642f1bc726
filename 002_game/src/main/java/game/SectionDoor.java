/*
 * Models a section separator as a room with a door panel that slides up to open and falls back
 * down to close, with an animated water wheel and waterfall. The base class's step runs the state
 * machine. This class supplies open() and close(), which move the door mesh along z each step and
 * report when it reaches its end height, and a setState hook that adds effects for each state.
 * Rotation and scale are pushed into both meshes, and the room mesh answers inside tests, bounds
 * and section masks. While closing, the player's collisions go to notifyCollision, and the shared
 * loop sounds stay registered only while the door is opening or closing.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.Smash;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Model;

import java.util.List;

import main.Main;

import mechanics.AttackTarget;
import mechanics.CollisionNotifyable;
import mechanics.MotionAxis;
import mechanics.SectionMask;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;

import util.Calc;
import util.V3D;

public class SectionDoor extends SectionSeparator implements Scaleable, FixedRotateable, CollisionNotifyable, SharedLoopManager.LoopUpdater {

	/**
	 * Fraction of a wheel turn added to wheelProg per step, so one full turn takes 37 steps.
	 */
	static final float							WHEEL_SPEED				= 1f / 37;

	static final String							MACHINE_CHAIN			= "machineChain";
	static final String							METAL_SCRAPE			= "metalScrape";
	/**
	 * updateLoop compares clip names with ==, so it matches only these same String constants.
	 */
	static final String[]						SHARED_LOOPS			= { MACHINE_CHAIN, METAL_SCRAPE };

	static final float							DOOR_ACCELERATION		= 0.15f;
	/**
	 * Open height in model units, multiplied by scale; at the default scale of 48 the door rises
	 * 230.4.
	 */
	static final float							DOOR_OPEN_HEIGHT		= 4.8f;

	static final float							PLANE_W					= 2.f;
	static final float							PLANE_D					= 0.41419f;
	static final float							PLANE_Z					= -2.006f;
	
	static final Model							waterWheelModel	   	   	= StaticModel.procureStaticModel("waterWheel.obj");
	static final Model							waterWheelAxleModel    	= StaticModel.procureStaticModel("waterWheelAxle.obj");

	float										scale;
	/**
	 * Tracks registration with SharedLoopManager so that setLoopUpdater adds or removes this
	 * instance at most once.
	 */
	boolean										isLoopUpdater			= false;

	VolObjMesh									roomModel;
	VolObjMesh									doorModel;
	
	static HPRF									waterfallModel			= GFX.genSquare(GL2.GL_STATIC_DRAW,null,null,1,10,false,"WaterFallModel");
	/**
	 * Wheel phase, kept in [0, 1) by step.
	 */
	float										wheelProg				= 0;
	
	/**
	 * Grows by 2 for each downward door contact with the player and drops by 1 per step; above 7
	 * the next contact is lethal.
	 */
	float										killTimer				= 0.f;

	public SectionDoor(V3D pos) {
		super(pos,1073741823);
		// Default uniform scale of 48, applied to every axis and to both meshes.
		scale = 3 * 16;
		xScale = scale;
		yScale = scale;
		doorModel = new VolObjMesh(pos.clone(),"sectionDoor.obj",null,scale,null,MotionAxis.NONE,true);
		doorModel.setMixinParent(this);
		// Picks the section mask by which side of the door plane a position lies on. The test is
		// the dot product of the offset from the constructor's pos with (sin a, cos a), the same y
		// vector setRotation builds; at angle 0 it is simply dy >= 0.
		roomModel = new VolObjMesh(pos.clone(),"sectionDoorRoom.obj","sectionDoorRoomLowPoly.obj",scale,null,MotionAxis.NONE,true){
			protected SectionMask getSectionMaskFor(V3D position){
				double h = Math.cos(SectionDoor.this.angle);
				double v = -Math.sin(SectionDoor.this.angle);
				boolean side = (position.x() - pos.x()) * (-v) + (position.y() - pos.y()) * h >= 0;
				return SectionDoor.this.getSectionMask(side,SectionDoor.this.isFlipSidesEnabled());
			}
		};
		roomModel.setModel(2,"sectionDoorRoomCollision.obj",null);
		roomModel.setMixinParent(this);
	}

	public double getRotation() {
		return angle;
	}

	/**
	 * Builds a basis rotated clockwise by the angle: at 0, x=(1,0) and y=(0,1); at pi/2, x=(0,-1)
	 * and y=(1,0). Both meshes get the same basis, so room and door turn together. The angle is
	 * stored as a float.
	 */
	public void setRotation(double rotation) {
		angle = (float) rotation;
		
		double h = Math.cos(rotation);
		double v = -Math.sin(rotation);
		V3D x = new V3D(h, v, 0.D);
		V3D y = new V3D(-v, h, 0.D);
		
		roomModel.getXVector().set(x);
		roomModel.getYVector().set(y);
		doorModel.getXVector().set(x);
		doorModel.getYVector().set(y);
	}

	/**
	 * Rotation in the editor is fixed to the z axis.
	 */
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
		// Averages the three axes into one uniform scale, e.g. (48, 48, 60) gives 52.
		this.scale = (xScale + yScale + zScale) / 3;
		this.xScale = scale;
		this.yScale = scale;
		roomModel.setScale(scale,scale,scale);
		doorModel.setScale(scale,scale,scale);
	}

	public float getZScale() {
		return scale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Bit 0x20 is cleared first. If no other bits remain, neither mesh is moved or updated;
		// otherwise both are re-centred on pos before they are notified.
		mask &= ~0x20;
		if (mask != 0) {
			doorModel.pos.set(this.pos);
			roomModel.pos.set(this.pos);
			doorModel.transformationChanged(mask);
			roomModel.transformationChanged(mask);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		doorModel.forceEagerEvaluation();
		roomModel.forceEagerEvaluation();
		waterfallModel.forceEagerEvaluation();
		waterWheelModel.forceEagerEvaluation();
		waterWheelAxleModel.forceEagerEvaluation();
	}
	
	@Override
	public void step() {
		// Counts killTimer down by one per step, never below zero.
		if(killTimer > 0){
			killTimer -= 1;
			if(killTimer <= 0){
				killTimer = 0;
			}
		}
		super.step();
		
		// Effects and noise run only outside editing and while the world's current section mask
		// overlaps this door's mask.
		if(!WorldEditor.me.isEditingEnabled()){
			if(World.me.getSectionMask().overlaps(this.getSectionMask())){
				wheelProg +=WHEEL_SPEED;
				if(wheelProg >= 1){
					wheelProg -= 1;
				}
				
				// Point 8.43 model units against the door's x vector and 2 units below pos, near
				// where render draws the waterfall.
				V3D waterPos = this.pos.clone().add(-8.43 * Math.cos(this.angle) * scale, 8.43 * Math.sin(this.angle) * scale, -scale * 2);
				float d = (float) Camera.me.pos.sqDistance(waterPos);
				// Spray is only spawned within a squared distance of 1,638,400, which is 1280
				// units.
				if(d < 12800 * 128){
					Smoke s = new Smoke(waterPos);
					s.color = GFX.WHITE;
					s.speed.add( (-Math.sin(this.angle) + Math.cos(this.angle) / 4)*scale / 8 + (Math.random() - 0.5) * (32 + scale) / 24  ,(-Math.cos(this.angle) - Math.sin(this.angle) / 4)*scale / 8 + (Math.random() - 0.5) * (32 + scale) / 24, -3);
					s.gravityMultiplier *= 20;
					s.scaleIncrease = 1f / 100;
					s.speedIncrease = -2f / 100;
					s.duration = 50;
				}
				
				// Weight 4 when the player is in the side-false section, otherwise 1.5. It is
				// divided by 1 + d/384², so at a distance of 384 a weight of 4 contributes 2.
				float ba = Player.me.getSectionMask().overlaps(getSectionMask(false, isFlipSidesEnabled())) ? 4 :  1.5f;
				
				Player.me.waterSourceNoise += ba / (1f + d / (384.f * 384.f));
				
			}
		}
		
		
	}

	@Override
	public void render() {
		if (World.me.isInDetailRange(pos) && !WorldEditor.me.isEditingEnabled()) {
			// Interpolates between the previous and current step: at interp 0 this is wheelProg -
			// WHEEL_SPEED, and at 1 it is wheelProg.
			float wp = wheelProg + WHEEL_SPEED * (-1f + gameState.interp());
			
			doorModel.render();
			
			GL2 gl = GFX.gl;
			
			gl.glPushMatrix();{
				gl.glTranslated(pos.x(), pos.y(), pos.z());
				// Rotating about -z matches the clockwise basis that setRotation builds.
				gl.glRotatef(angle * (180 / (float) Math.PI), 0, 0, -1); 
				gl.glScalef(scale, scale, scale);
				
				gl.glTranslatef(-8.13918F, -1.25093F, -0.70285F);
				gl.glRotatef(-wp * 360, 1, 0, 0);
				

				waterWheelModel.render();
				waterWheelAxleModel.render();
			}gl.glPopMatrix();

			// Additive blending with the waterfall texture; both are reset afterwards so later
			// draws are unaffected.
			gl.glColor3f(1, 1, 1);
			BlendMode.ADD.set();
			GFX.tex("waterfall").enable(0);
			gl.glPushMatrix();{
				gl.glTranslated(pos.x(), pos.y(), pos.z());
				gl.glRotatef(angle * (180 / (float) Math.PI), 0, 0, -1); 
				gl.glScalef(scale, scale, scale);
				// (wp*4)%1 runs from 0 to 1 four times per wheel turn, scrolling the quad down by
				// up to 4 model units.
				gl.glTranslatef(-8.43725F, 0.90644F, -0.00578F - 4 * ((wp * 4) % 1));
				gl.glScalef(1, 1, 10);
				gl.glRotatef(25, 0, 0, 1);
				gl.glRotatef(90, 1, 0, 0);
			
				waterfallModel.render();
			}gl.glPopMatrix();

			GFX.texDisable();
			BlendMode.NORMAL.set();

 		}
	}

	@Override
	public void reset() {
		super.reset();
		
		// Unregisters the sounds, snaps the door back to its closed position and stops player
		// collision callbacks.
		this.setLoopUpdater(false);
		doorModel.speed.set(0, 0, 0);
		doorModel.pos.set(pos);
		doorModel.transformationChanged((byte) 1);
		Player.me.removeCollisionNotifyable(this);
	}

	private void setLoopUpdater(boolean b) {
		if (b && !isLoopUpdater) {
			SharedLoopManager.me.addInstance(this);
			isLoopUpdater = true;
		} else if (!b && isLoopUpdater) {
			SharedLoopManager.me.removeInstance(this);
			isLoopUpdater = false;
		}
	}

	@Override
	public boolean notifyCollision(Entity geometry, SphereEntity object, V3D referencePoint,
			V3D referenceSpeed, V3D normal, double referenceRadius, double friction, byte topologyLevel,
			byte passIndex) {
		// Only the door mesh counts, and only contacts whose normal points downward.
		if (geometry == doorModel) {
			if(normal.z() < 0){
				if(object == Player.me){
					new Smash(Player.me.pos.clone(), GFX.RED, 10);
					killTimer += 2;
					// dy is the player's offset along the door's y vector. minD is half the door
					// thickness plus the player radius. Inside that slab, the player is pushed to
					// the nearer face: with minD 25 and dy 10, dy becomes 15 and the player ends
					// at 25.
					double dy = Player.me.pos.clone().sub(this.pos).dot(getYVector());
					double minD = this.yScale * 0.41419f + Player.me.radius;
					if(Math.abs(dy) < minD){
						if(dy >= 0){
							dy = minD - dy;
						}else{
							dy = -minD - dy;
						}
						
						Player.me.pos.add(getYVector(), dy);
					}
					V3D imp = Player.me.pos.clone().sub(doorModel.pos).z(0).normalize();
					// Contacts on consecutive steps add 2 and remove only 1 per step, so after
					// several the timer passes 7 and the hit uses Float.MAX_VALUE.
					if(killTimer > 7){
						Player.me.hit(Float.MAX_VALUE, imp, 16);
					}else{
						Player.me.hit(10, imp, 16);
					}
				}else if(object instanceof AttackTarget.Target){
					((AttackTarget.Target) object).despawn();
				}
				
				return true;
			}
		}
		return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack) {
		roomModel.getMasksFor(objects, slack);
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		return roomModel.isInside(position, slack);
	}

	@Override
	protected void setState(int newState) {
		// The hooks run before super.setState, so getState() here still returns the old state.
		if (newState == STATE_OPENING) {
			setLoopUpdater(true);
		} else if (newState == STATE_CLOSING) {
			setLoopUpdater(true);
			Audio.play("clunk1", pos, 1, speed, 1);
			Player.me.addCollisionNotifyable(this);
		} else if (newState == STATE_OPEN) {
			// Snaps to the exact open height, dropping any overshoot from open().
			doorModel.pos.z(pos.z() + scale * DOOR_OPEN_HEIGHT);
			doorModel.speed.z(0);
			doorModel.transformationChanged((byte) 1);
			setLoopUpdater(false);
		} else if (newState == STATE_CLOSED) {

			// Smoke and sound only after start(); reset clears isStarted before setting CLOSED, so
			// a reset stays silent.
			if (isStarted()){
				double h = Math.cos(angle);
				double v = -Math.sin(angle);
				for (int i = 0; i < 32; ++i){
					Smoke s = new Smoke(pos.clone().add(h * (Math.random() - 0.5) * 2 * 2 * scale, v * (Math.random() - 0.5) * 2 * 2 * scale, -2*scale));
					s.speed.set((Math.random() - 0.5) * 12, (Math.random() - 0.5) * 12, 0);
					s.speedIncrease = -0.05f;
					s.gravityMultiplier = -0.1f;
					s.duration = 60;
					s.color = GFX.RUST;
				}
				Audio.play("heavyClose", pos, 1, speed, 1);
			}

			setLoopUpdater(false);
			doorModel.speed.set(0, 0, 0);
			doorModel.pos.set(pos);
			doorModel.transformationChanged((byte) 1);
			Player.me.removeCollisionNotifyable(this);
		}

		super.setState(newState);
	}

	@Override
	protected boolean open() {
		// Accelerates up by 0.15 per step until halfway, then decelerates but keeps at least 0.5
		// so it always reaches the top. At scale 48, halfway is 115.2 and the top is 230.4.
		if (doorModel.pos.z() < pos.z() + scale * DOOR_OPEN_HEIGHT * 0.5f) {
			doorModel.speed.add(0, 0, DOOR_ACCELERATION);
		} else {
			doorModel.speed.p[2] = Math.max(0.5, doorModel.speed.p[2] - DOOR_ACCELERATION);
			if (doorModel.pos.z() >= pos.z() + scale * DOOR_OPEN_HEIGHT) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean close() {
		// Adds 1.5 times Main.gravity to the speed each step while above pos.z; setState(CLOSED)
		// then snaps the door exactly to pos.
		if (doorModel.pos.z() > pos.z()) {
			doorModel.speed.add(Main.gravity, 1.5f);
		} else {
			return true;
		}
		return false;
	}

	public V3D getYVector() {
		return doorModel.getYVector();
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings c, boolean isFirst) {
		// The chain sound plays only while opening, at full volume from an upward speed of 4. The
		// scrape sound plays only while closing, at full volume from a downward speed of 16. The
		// method always returns false.
		if (c.clipName == MACHINE_CHAIN && getState() == STATE_OPENING) {
			c.blend(Audio.getAttenuation(pos, Calc.limit(doorModel.speed.z() / 4, 0, 1)),
					Audio.getPan(pos), Audio.getDoppler(pos, speed, 0.66 + doorModel.speed.z() / 64));
		} else if (c.clipName == METAL_SCRAPE && getState() == STATE_CLOSING) {
			c.blend(Audio.getAttenuation(doorModel.pos, Calc.limit(-doorModel.speed.z() / 16, 0, 1)),
					Audio.getPan(doorModel.pos), Audio.getDoppler(
							doorModel.pos,
							doorModel.speed,
							Calc.limit(0.25 - doorModel.speed.z() / 32, 0, 1)));
		}
		return false;
	}

	/**
	 * All bounds come from the room mesh.
	 */
	@Override
	public double getMinimumX() {
		return roomModel.getMinimumX();
	}

	@Override
	public double getMinimumY() {
		return roomModel.getMinimumY();
	}

	@Override
	public double getMinimumZ() {
		return roomModel.getMinimumZ();
	}

	@Override
	public double getMaximumX() {
		return roomModel.getMaximumX();
	}

	@Override
	public double getMaximumY() {
		return roomModel.getMaximumY();
	}

	@Override
	public double getMaximumZ() {
		return roomModel.getMaximumZ();
	}

}
