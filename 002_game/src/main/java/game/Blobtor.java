package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.RemnantStar;

import graphics.GFX;
import graphics.Material;
import graphics.Model;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

/**
 * A rotating hub that periodically fires reactor blobs outward to random points in a ring around it.
 */
public class Blobtor extends Entity implements Placeable, FreeRotateable, Scaleable, StartResettable, SectionMaskListener, Customizable{
	/**
	 * The geometry of this blobtor.
	 */
	VolObjMesh geometry;
	
	boolean started = false;
	
	/**
	 * Whether the current world section mask overlaps this blobtor's section mask.
	 */
	boolean inSection = true;
	
	float zScale;
	
	/**
	 * Minimum and maximum distance from the center at which shots end.
	 */
	double minRadius;
	double maxRadius;
	
	/**
	 * Minimum and maximum z offset of shot targets.
	 */
	double minZ;
	double maxZ;
	
	/**
	 * The number of steps to wait between shots.
	 */
	short reloadTime;
	
	/**
	 * The duration of each reactor blob shot in steps.
	 */
	short shotDuration;
	
	/**
	 * Number of shots fired simultaneously.
	 */
	short shotDuplication;
	
	/**
	 * Size of each reactor blob.
	 */
	float shotSize;
	
	/**
	 * Damage of each shot.
	 */
	float shotDamage;
	
	/**
	 * Seed used for the shot radius and z offsets.
	 */
	long rngSeed;
	
	/**
	 * Whether the shots only hit the player.
	 */
	boolean hitPlayerOnly = false;
	
	/**
	 * Whether this blobtor is smashed, in which case it stops shooting.
	 */
	boolean smashed = false;
	
	/**
	 * Glow intensity added to the model after each shot; fades out over time.
	 */
	float lit = 0.0f;
	
	/**
	 * The reactor blobs fired, oldest first.
	 */
	Queue<ReactorBlob> blobs;
	
	/**
	 * Intact and smashed blob models.
	 */
	Model[] blobModels;
	
	float angleSp = (float)(Math.PI/800d);
	
	Random rng = null;
	
	public Blobtor(V3D pos){
		super(pos, 65792, 2);
		xScale = 64.0f;
		yScale = xScale;
		zScale = xScale;
		geometry = new VolObjMesh(pos.clone(), "blobtorHub.obj", "blobtorHub.obj", "blobtorHubCollisions.obj", xScale, null, MotionAxis.NONE, true);
		geometry.setMixinParent(this);
		blobModels = new Model[2];
		blobModels[0] = StaticModel.procureStaticModel("blobtorBlob.obj");
		blobModels[1] = StaticModel.procureStaticModel("blobtorBlobSmashed.obj");
		minRadius = 1000.0;
		maxRadius = 1200.0;
		minZ = -200.0;
		maxZ = 200.0;
		reloadTime = 30;
		shotDuration = 1600;
		shotSize = 0.5f;
		shotDamage = 10.0f;
		rngSeed = 151515L;
		shotDuplication = 1;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(blobModels[0]);
		StaticModel.releaseStaticModel(blobModels[1]);
		blobModels[0] = null;
		blobModels[1] = null;
	}
	
	@Override
	public void revive() {
		super.revive();
		blobModels[0] = StaticModel.procureStaticModel("blobtorBlob.obj");
		blobModels[1] = StaticModel.procureStaticModel("blobtorBlobSmashed.obj");
	}
	
	@Override
	public void alarmTriggered(int index) {
		// alarm 0: fire, alarm 1: delayed enabling after start
		if(index == 0){
			for(int j = 0; j < shotDuplication; j++){
				V3D target = new V3D();
				V3D start = new V3D();
				mkBlobVecs(start, target);
				blobs.offer(new ReactorBlob(start, target.sub(start).multiply(1.0/shotDuration), shotSize, shotDuration, shotDamage, hitPlayerOnly, true));
			}
			alarm[0] = reloadTime;
			lit = 1.0f;
			return;
		}
		// Enabling is skipped while out of section or smashed. sectionChanged or unsmashing starts
		// shooting later.
		if(index == 1 && inSection && !smashed){
			enable();
		}
	}
	
	@Override
	public void step() {
		super.step();
		// Only the oldest blob is checked, and at most one is removed per step. Shots share a
		// duration, so they normally expire in the order they were fired.
		if(blobs != null && !blobs.isEmpty() && blobs.peek().isDestroyed()){
			blobs.poll();
		}
		angle += angleSp;
		if(lit > 0.0f){
			lit = (float)(lit - 0.066);
		}
	}
	
	/**
	 * Picks a random shot target in the ring around this blobtor and the matching start point on its rim.
	 */
	private void mkBlobVecs(V3D start, V3D target){
		// The radius and z offset are uniform in their ranges. If a minimum exceeds its maximum,
		// the range is used reversed and no error is raised.
		double r = minRadius + rng.nextDouble()*(maxRadius - minRadius);
		double z = minZ + rng.nextDouble()*(maxZ - minZ);
		double a = Math.random()*Math.PI*2.0;
		double h = Math.cos(a);
		// y axis points down
		double v = -Math.sin(a);
		target.set(pos).add(h*r, v*r, z);
		// Shots leave from just outside the hub rim, 16 units beyond its scale, and start at the
		// hub's own height.
		start.set(pos).add(h*(xScale + 16.0f), v*(yScale + 16.0f), 0.0);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale() {
		return zScale;
	}
	
	@Override
	public V3D getXVector() {
		return geometry.getXVector();
	}

	@Override
	public V3D getYVector() {
		return geometry.getYVector();
	}

	@Override
	public V3D getZVector() {
		return geometry.getZVector();
	}

	@Override
	public void transformationChanged(byte mask) {
		// Only the low three bits are handled; bit 1 is position and bit 2 is scale.
		mask &= 7;
		if(mask != 0){
			if((mask & 1) != 0)
				geometry.pos.set(pos);
			if((mask & 2) != 0)
				geometry.setScale(xScale, yScale, zScale);
			geometry.transformationChanged(mask);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		geometry.forceEagerEvaluation();
	}

	@Override
	public void start() {
		blobs = new LinkedList<>();
		inSection = World.me.getSectionMask().overlaps(getSectionMask());
		// Enabling is delayed by one step through alarm 1, not done here.
		alarm[1] = 1;
		World.me.addSectionMaskListener(this);
		started = true;
	}
	
	/**
	 * Starts shooting, filling the space with blobs as if it had been shooting for a whole shot duration already.
	 */
	private void enable(){
		// Re-seeding here makes every enable produce the same ring radii and z offsets for a given
		// seed. The angle comes from Math.random and is not seeded.
		rng = new Random(rngSeed);
		// Pre-fills one blob per reload interval already in flight: with a duration of 1600 and a
		// reload time of 30, i runs 0, 30, ..., 1590, giving 54 rounds. A reload time of zero or
		// less would never end this loop.
		for(short i = 0; i < shotDuration; i += reloadTime){
			float prog = (float)i/shotDuration;
			for(int j = 0; j < shotDuplication; j++){
				V3D target = new V3D();
				V3D start = new V3D();
				mkBlobVecs(start, target);
				// Moves each pre-filled start part way toward its target, as if it had been flying
				// for i steps already; the later the start, the fewer steps remain.
				start.makeAverage(target, prog);
				// The remaining duration, from the start point to the target. It is always at
				// least one step, because i stays below shotDuration.
				short dur = (short)(shotDuration - i);
				blobs.offer(new ReactorBlob(start, target.sub(start).multiply(1.0/dur), shotSize, dur, shotDamage, hitPlayerOnly, false));
			}
		}
		alarm[0] = reloadTime;
	}
	
	@Override
	public void reset() {
		inSection = true;
		World.me.removeSectionMaskListener(this);
		alarm[0] = 0;
		alarm[1] = 0;
		rng = null;
		started = false;
		lit = 0.0f;
		smashed = false;
		blobs = null;
	}
	
	/**
	 * Sets the {@link #smashed} flag of this blobtor. Smashing stops shooting and removes all blobs;
	 * unsmashing resumes shooting.
	 */
	public void setSmashed(boolean b){
		if(b && !smashed){
			// The burst happens only after the delayed enable has had its chance, and only while
			// in section.
			if(inSection && alarm[1] == 0){
				// one explosive shattering burst when first destroyed
				Overlay.me.white = 0.1f;
				Camera.me.shakeScreen(45);
				Audio.play("explosion7", pos, 1, this.speed, 1);
				Audio.play("explosion6", pos, 1, this.speed, 1);
				LineSpark spark = new LineSpark(pos.clone(), V3D.ZERO, 4*xScale, 80, 60);
				spark.color = new float[4];
				spark.endPointColor = GFX.MAGENTA;
				for(int i = 0; i < 24; i++){
					double theta = Math.PI*i/12d;
					double dx = Math.cos(theta);
					// y axis points down
					double dy = -Math.sin(theta);
					RemnantStar star = new RemnantStar(pos.clone().mad(dx, dy, 0, xScale * 1.15d), 0.5f, 1, 60);
					star.speed.set(dx, dy, 0).multiply(8);
				}
			}
			alarm[0] = 0;
			clearBlobs();
		}else if(smashed && !b){
			// Resumes firing on the normal reload time without the pre-fill that enable does. The
			// rng is re-seeded because leaving the section nulls it.
			alarm[0] = reloadTime;
			rng = new Random(rngSeed);
		}
		smashed = b;
	}
	
	/**
	 * Returns true if this blobtor has been smashed.
	 */
	public boolean isSmashed(){
		return smashed;
	}

	/**
	 * Starts shooting when the world section mask starts overlapping this blobtor's, stops and removes
	 * all blobs when it stops overlapping.
	 */
	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		if(newMask.overlaps(getSectionMask())){
			if(!inSection){
				inSection = true;
				// While alarm 1 is still pending, its own handler enables shooting, so calling
				// enable here would fire a second pre-fill.
				if(!smashed && alarm[1] == 0)
					enable();
			}
		}else if(inSection){
			inSection = false;
			alarm[0] = 0;
			rng = null;
			clearBlobs();
		}
	}
	
	/**
	 * Removes and destroys all blobs fired by this blobtor.
	 */
	private void clearBlobs() {
		ReactorBlob b;
		// Destroyed blobs are still drained, so the queue always ends up empty.
		while((b = blobs.poll()) != null){
			if(!b.isDestroyed())
				b.destroy();
		}
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		if(!smashed){
			tex = GFX.tex("alphaCircle64");
			// The base sprite is drawn at 1/100 of the hub scale. The scale is then restored from
			// the geometry, which keeps the true scale.
			xScale /= 100.0f;
			yScale /= 100.0f;
			super.render();
			xScale = geometry.xScale;
			yScale = geometry.yScale;

			// The seventh power makes bolts rare: one or more are drawn only when the random value
			// is above about 0.79.
			int rep = (int)(Math.pow(Math.random(), 7) * 5);
			if(rep > 0){
				gl.glDisable(GL2.GL_LIGHTING);
				for(int i = 0; i < rep; i++){
					GFX.drawLightningBolt(pos, V3D.fastRandom().multiply(xScale * 0.8, yScale * 0.8, zScale * 0.8).add(pos), 10, 5, xScale * 0.25f, GFX.WHITE, new float[4]);
				}
				gl.glEnable(GL2.GL_LIGHTING);
			}
		}
		
		gl.glPushMatrix();

		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(xScale, yScale, zScale);
		// The angle is interpolated back one step by Scene.interp for smooth rendering. The value
		// converts radians to degrees.
		gl.glRotatef((angle + angleSp*(-1 + Scene.interp)) * 57.29578f, 0, 0, -1);
		int mid = smashed ? 1 : 0;
		if(lit > 0){
			// temporarily brighten the emission color after a shot
			Material mat = blobModels[mid].getMaterialForFace(0);
			float[] e = mat.emitColor;
			// The material is shared through StaticModel, so the brightened emission is restored
			// right after rendering.
			mat.emitColor = new float[]{e[0] + 1.0f*lit, e[1] + 0.125f*lit, e[2] + 0.5f*lit, e[3]};
			blobModels[mid].render();
			mat.emitColor = e;
		}else{
			blobModels[mid].render();
		}
		gl.glPopMatrix();
	}
	
	/**
	 * Sets new parameters for blob shooting.
	 * @throws Operation.OperationFailedException 
	 */
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		switch((Parameters)propertyName){
		case RNG_SEED:
			rngSeed = (Long)value;
			return;
		case MIN_RADIUS:
			minRadius = (Double)value;
			return;
		case MAX_RADIUS:
			maxRadius = (Double)value;
			return;
		case MIN_Z:
			minZ = (Double)value;
			return;
		case MAX_Z:
			maxZ = (Double)value;
			return;
		case RELOAD_TIME:
			reloadTime = (Short)value;
			return;
		case SHOT_DURATION:
			shotDuration = (Short)value;
			return;
		case SHOT_SIZE:
			shotSize = (Float)value;
			return; 
		case SHOT_DAMAGE:
			shotDamage = (Float)value;
			return;
		case SHOT_DUPLICATION:
			shotDuplication = (Short)value;
			return;
		case HIT_PLAYER_ONLY:
			hitPlayerOnly = (Boolean)value;
			return;
		default:
			return;
		}
	}
	
	/**
	 * Returns the values of the blob shooting customization parameters of this blobtor.
	 */
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		switch((Parameters)propertyName){
		case RNG_SEED:
			return rngSeed;
		case MIN_RADIUS:
			return minRadius;
		case MAX_RADIUS:
			return maxRadius;
		case MIN_Z:
			return minZ;
		case MAX_Z:
			return maxZ;
		case RELOAD_TIME:
			return reloadTime;
		case SHOT_DURATION:
			return shotDuration;
		case SHOT_SIZE:
			return shotSize;
		case SHOT_DAMAGE:
			return shotDamage;
		case SHOT_DUPLICATION:
			return shotDuplication;
		case HIT_PLAYER_ONLY:
			return hitPlayerOnly;
		default:
			return null;
		}
	}
	
	/**
	 * All properties of blobtor are always applicable. 
	 */
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	
	/**
	 * Returns list of parameters whose values are changeable.
	 */
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	
	/**
	 * Enum containing names of all blob shooting parameters stored in fields declared by this class. 
	 */
	public static enum Parameters{
		RNG_SEED,
		MIN_RADIUS,
		MAX_RADIUS,
		MIN_Z,		// minimum z offset for shot targets
		MAX_Z,		// maximum z offset for shot targets
		RELOAD_TIME,
		SHOT_DURATION,
		SHOT_SIZE,
		SHOT_DAMAGE,
		SHOT_DUPLICATION,
		HIT_PLAYER_ONLY;
	}
}
// end class Blobtor
