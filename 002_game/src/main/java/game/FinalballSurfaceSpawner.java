/*
 * Shows an eyelid model stuck to the surface of a parent Finalball and grows or shrinks it in,
 * then opens and closes it. Spawning scales the lid's root bone along z from 0 to 1 over spawnTime
 * steps, and unspawn() runs the same scale back down. The lid then opens or closes over openTime
 * steps, following shouldBeOpen. Each step places the object on the parent's surface along
 * direction at posR(). The object joins parent.surfaceJunk while alive, and the spawned,
 * unspawned, opened and closed hooks let subclasses react.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import util.V3D;

public class FinalballSurfaceSpawner extends SphereEntity implements Particle{
	final Finalball parent;
	final short spawnTime;
	short spawnTimer = 0;
	boolean unspawn = false;
	boolean shouldBeOpen = false;
	final short openTime;
	float open = 0;
	Armature armature;
	Bone rootBone;
	Model lidModel;
	boolean modelDirty = true;
	V3D direction;
	
	public FinalballSurfaceSpawner(Finalball parent, V3D direction, float scale, int spawnTime, int openTime){
		super(parent.pos.clone(), 1610579966);
		parent.surfaceJunk.add(this);
		this.parent = parent;
		this.spawnTime = (short)spawnTime;
		this.openTime = (short)openTime;
		this.scale = scale;
		radius = 0.15*scale;
		this.direction = direction;
		gravity = V3D.ZERO;
		
		armature = Armature.get("finalballWeakPointEyelid.bvh");
		// The armature comes from a shared cache, so a flagged one is swapped for softCopy()
		// before this instance writes its own post matrix and offset onto the root bone.
		if(armature.isInUse) armature = armature.softCopy();
		armature.isInUse = true;
		rootBone = armature.getBone("Master");
		rootBone.postMatrixMode = 1;
		// Starts as the identity; only the z entry is changed while growing or shrinking.
		rootBone.postMatrix = new float[3][3];
		rootBone.postMatrix[0][0] = 1f;
		rootBone.postMatrix[1][1] = 1f;
		rootBone.postMatrix[2][2] = 1f;
		rootBone.usePostOffset = true;
		rootBone.postOffset = new float[3];
		lidModel = Model.getUnusedInstance("finalballWeakPointEyelid.obj", armature, null, true);
	}

	@Override
	public void step(){
		if(unspawn){
			spawnTimer --;
			if(spawnTimer <= 0){
				unspawned();
				destroy();
				return;
			}else{
				// Flattens the lid in proportion to the remaining time and sinks it slightly; e.g.
				// spawnTime 60, spawnTimer 30 gives z scale 0.5 and offset -0.0125.
				rootBone.postMatrix[2][2] = (float)spawnTimer/spawnTime;
				rootBone.postOffset[2] = 0.025f * (-1 + (float)spawnTimer/spawnTime);
				modelDirty = true;
			}
		}else if(spawnTimer < spawnTime){
			spawnTimer ++;
			modelDirty = true;
			if(spawnTimer >= spawnTime){
				// Once fully grown the post transform is switched off, so the bone shows its plain
				// animation frame.
				rootBone.postMatrixMode = 0;
				rootBone.usePostOffset = false;
				spawned();
			}else{
				rootBone.postMatrix[2][2] = (float)spawnTimer/spawnTime;
				rootBone.postOffset[2] = 0.025f * (-1 + (float)spawnTimer/spawnTime);
			}
		}
		if(shouldBeOpen){
			if(open < 1){
				// Moves by 1/openTime per step, so with openTime 15 a full open or close takes 15
				// steps.
				open += 1d/openTime;
				if(open >= 1){
					open = 1;
					opened();
				}
				modelDirty = true;
			}
		}else{
			if(open > 0){
				open -= 1d/openTime;
				if(open <= 0){
					open = 0;
					closed();
				}
				modelDirty = true;
			}
		}
		
		// Maps open (0..1) to animation frames 0..15, and only recomputes the pose when something
		// changed this step.
		if(modelDirty) armature.computeFrame(Math.round(open * 15), 1, false);
		
		super.step();
		// Overrides whatever movement super.step() applied, pinning the object to the parent's
		// surface and copying its velocity.
		pos.set(parent.pos).add(direction, posR());
		speed.set(parent.speed);
	}
	
	/**
	 * From here step() counts spawnTimer down from its current value, and the post transform is
	 * re-enabled so the shrink is visible.
	 */
	protected void unspawn(){
		unspawn = true;
		rootBone.postMatrixMode = 1;
		rootBone.usePostOffset = true;
	}
	
	protected void unspawned(){}
	protected void spawned(){}
	
	protected void opened(){}
	protected void closed(){}
	
	/**
	 * Radial distance from the parent's centre used by step(); subclasses override it to raise or
	 * sink the object.
	 */
	protected double posR(){
		return parent.radius;
	}
	
	@Override
	public void render(){
		// Pushes the pose computed in step() into the mesh only when it changed.
		if(modelDirty){
			lidModel.updateToArmature();
			modelDirty = false;
		}
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		// The lid is drawn at the plain parent radius, not at posR(), so overrides of posR() move
		// only the entity position.
		V3D lpos = parent.pos.clone().add(direction, parent.radius);
		gl.glTranslated(lpos.x(), lpos.y(), lpos.z());
		GFX.transformInto(direction);
		gl.glScalef(scale, scale, scale);
		lidModel.render();
		gl.glPopMatrix();
	}
	
	@Override
	public void destroy(){
		super.destroy();
		parent.surfaceJunk.remove(this);
		// The null check keeps a second destroy() from touching the released armature and model;
		// the bone flags are reset before the shared armature is handed back.
		if(lidModel != null){
			rootBone.usePostOffset = false;
			rootBone.postMatrixMode = 0;
			armature.isInUse = false;
			armature = null;
			lidModel.isInUse = false;
			lidModel = null;
		}
	}
}
