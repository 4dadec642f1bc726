/*
 * Grows a tentacle-like stalk along a spline of points toward its end, opens an eye on its head,
 * and then alternately charges and fires lasers at the player until it is shot or despawned. step
 * drives a state machine: it grows by raising spawnTimer toward spawnTime, then plays the opening
 * animation frame by frame, then arms alarm 0. Despawning reverses this by closing the eye and
 * shrinking the stalk before destroy. On each step the bones are placed along the spline, the head
 * is turned toward a smoothed target point, the hit target is moved to the eye, and the player is
 * pushed out of capsules built between the bones. preRender starts an asynchronous model update,
 * which render waits for before drawing.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;

import graphics.Armature;
import graphics.BlendMode;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import java.text.DecimalFormat;

import mechanics.AttackTarget;
import mechanics.Despawnable;

import util.Calc;
import util.FutureProcedure;
import util.V3D;
import util.V3F;

public class Eyestalk extends Entity implements AttackTarget.HitListener, Despawnable, PreRenderer.PreRenderListener{

	/**
	 * Formats tail bone indices as three digits, matching the armature's "Tail.000" to "Tail.018"
	 * names.
	 */
	private static final DecimalFormat BONE_NUMBER_FORMAT = new DecimalFormat("000");
	
	/**
	 * Depths of the eye along the head bone when closed and open; eyePosOffset interpolates
	 * between them by animation progress.
	 */
	private static final float Z_POS_EYE_CLOSED = 0.32723F;
	private static final float Z_POS_EYE_OPEN = 0.35721F;
	private static final float US_EYE_RADIUS = 0.132F;
	private static final float US_MAX_STALK_R = 0.07F;
	
	private static final byte A_CHARGE = 0;
	private static final byte A_SHOOT = 1;
	public static final byte A_SELFDESTRUCT = 2;
	
	private static final short SHOT_CHARGE_TIME = 19;
	private static final short SHOOT_WAIT_TIME = 19;
	
	/**
	 * Control points of the stalk; the first is the root and entity position, the last is where
	 * the head rests when fully grown.
	 */
	V3D[] spline;
	Armature armature;
	Model model;
	FutureProcedure modelProc;
	boolean modelOutdated;
	float scale;
	Model eyeModel;
	byte frame;
	/**
	 * spawnTimer runs from 0 up to spawnTime while growing and back down to 0 while despawning;
	 * their ratio is the fraction of the spline the stalk covers.
	 */
	final short spawnTime; short spawnTimer;
	boolean despawn;
	/**
	 * Head distance from bone 18 divided by scale, computed in the bone loop and used as the
	 * head's z offset.
	 */
	float headBoneZOffsetLock = 0f;
	AuxTarget myTarget;
	final float maxLife;
	float life;
	/**
	 * Height and velocity of the leaf fluff, which springs toward 0 once grown, -1 while growing
	 * and 1 while retracting.
	 */
	float leafZ, leafZSp;
	Clip myCharge;
	V3D targetPosition;
	/**
	 * Smoothed aim point that lags behind the player; the head turns toward it and the lasers fire
	 * at it.
	 */
	V3D adjustedTargetPosition;
	Bone headBone;
	Bone leafBone;
	Bone[] splineBones;
	final Finalball parent;
	
	//Spatial partitioning
	double minX, minY, minZ, maxX, maxY, maxZ;
	
	public Eyestalk(Finalball parent, int spawnTime, V3D... points){
		super(points[0].clone());
		this.parent = parent;
		
		this.spline = points;
		scale = 10 * 16;
		
		minX = pos.x() - scale*US_MAX_STALK_R;
		minY = pos.y() - scale*US_MAX_STALK_R;
		minZ = pos.z() - scale*US_MAX_STALK_R;
		maxX = pos.x() + scale*US_MAX_STALK_R;
		maxY = pos.y() + scale*US_MAX_STALK_R;
		maxZ = pos.z() + scale*US_MAX_STALK_R;
		
		this.spawnTime = (short) spawnTime; spawnTimer = 0;
		despawn = false;
		armature = Armature.get("eyestalk.bvh");
		// An armature already used by another stalk is soft-copied so each stalk poses its own
		// bones.
		if(armature.isInUse) armature = armature.softCopy();
		armature.bones[0].scale = scale;
		armature.isInUse = true;
		
		// Extrapolates one segment past the end of the spline; for points ending (0,0,0),(0,0,10)
		// the first aim point is (0,0,20).
		targetPosition = spline[spline.length-1].clone().add(spline[spline.length-1].clone().sub(spline[spline.length-2]));
		adjustedTargetPosition = targetPosition.clone();
		
		frame = 0;
		maxLife = 5;
		life = maxLife;
		model = Model.getUnusedInstance("eyestalk.obj", armature, null, true);
		modelOutdated = true;
		eyeModel = StaticModel.procureStaticModel("finalPlantEye.obj");
		String boneName;
		headBone = armature.getBone((boneName = "Head"));
		assert(headBone != null) : armature+" is missing the bone "+boneName;
		leafBone = armature.getBone((boneName = "LeafBone"));
		assert(leafBone != null) : armature+" is missing the bone "+boneName;
		
		// Index 19 is the head, 0 to 18 are the tail bones from root to tip; the bone loop relies
		// on this order.
		splineBones = new Bone[20];
		splineBones[19] = headBone;
		for(int i = 0; i < 19; i++){
			splineBones[i] = armature.getBone((boneName = "Tail."+BONE_NUMBER_FORMAT.format(i)));
			assert(splineBones[i] != null) : armature+" is missing the bone "+boneName;
		}
		
		myCharge = Audio.getClip("charge0").clone();
		
		myTarget = new AuxTarget(pos.clone(), this, 3, false, true);
		// 0.2 * 160 = 32 units around the eye.
		myTarget.radius = 0.2*scale;
		myTarget.setHitListener(this);
		
		leafZ = 0f;
		leafZSp = 0f;
		
		World.me.getPreRenderer().addPreRenderListener(this);
	}
	@Override public void alarmTriggered(int index){
		// Alarms 0 and 1 re-arm each other every 19 steps, so the stalk charges, fires 19 steps
		// later, and waits 19 more before charging again.
		if(index == 0) {
			charge();
			alarm[1] = SHOT_CHARGE_TIME;
		}else if(index == 1){
			V3D eyePos = eyePosOffset().add(pos);
			V3D dir = adjustedTargetPosition.clone().sub(eyePos).normalize();
			// Fires from the eye surface, 160 * 0.132 = 21.12 units along the aim direction, at
			// speed 128.
			LaserProjectile p = new LaserProjectile(eyePos.add(dir, scale*US_EYE_RADIUS), 
					dir.multiply(128), 120, myTarget);
			if(parent != null) p.substituteTargets = parent.selfTargets;
			alarm[0] = SHOOT_WAIT_TIME;
		}else if(index == 2){
			despawn();
		}
	}
	private void charge() {
		myCharge.setPosition(eyePosOffset().add(pos), 1);
		myCharge.setSpeed(speed, 1.64 + 0.01*Math.random());
		myCharge.setLooping(false);
		myCharge.play();
	}
	@Override
	public void step(){
		super.step();
		boolean mustUpdateSpline = false;
		if(despawn){
			// Despawning first closes the eye 3 frames per step, then shrinks the stalk one step
			// at a time, and only destroys itself when spawnTimer reaches 0.
			if(frame > 0) frame = (byte) Math.max(0, frame-3);
			else{
				if(spawnTimer <= 0){
					destroy();
					return;
				}else{
					spawnTimer--;
					mustUpdateSpline = true;
				}
			}
		}else if(spawnTimer < spawnTime){
			spawnTimer++;
			if(spawnTimer >= spawnTime){
				// Kicks the leaf upward when growth completes.
				leafZSp = 8f/32;
			}
			mustUpdateSpline = true;
		}else if(frame < armature.frames-1){
			frame++;
			// Reaching the last opening frame arms the first charge.
			if(frame >= armature.frames-1){
				alarm[0] = Eyestalk.SHOOT_WAIT_TIME;
			}
		}
		
		targetPosition.set(Player.me.pos);
		final float ap = (float) spawnTimer/spawnTime;
		final double d = pos.distance(targetPosition);
		// Blends toward the player with a weight of d/1333 clamped to 0.1..0.75, e.g. 0.375 at d =
		// 500, scaled by the growth fraction so a sprouting stalk barely tracks.
		adjustedTargetPosition.makeAverage(targetPosition, Calc.limit(d/1333, 0.1, 0.75)*ap);
		// The acceleration is d/100 clamped to 8..64, so at d = 500 the value 5 is raised to 8.
		adjustedTargetPosition.accelerateTowards(targetPosition, Calc.limit(d/100, 128/16d, 1024/16d)*ap);
		
		final float leafZTarget;
		if(spawnTimer >= spawnTime) leafZTarget = 0f;
		else if(despawn) leafZTarget = 1f;
		else leafZTarget = -1f;
		// Spring toward leafZTarget with damping; the step is skipped while the speed is exactly
		// zero.
		leafZSp += Calc.signedPow(leafZTarget - leafZ, 1)/8;
		leafZSp *= 0.995f;
		leafZSp = (float) Calc.signedAdd(leafZSp, -1d/90);
		if(leafZSp != 0) leafZ += leafZSp;
		
		// Bone positions change only while growing or shrinking; a fully grown stalk keeps its
		// last spline pose.
		if(mustUpdateSpline){
			//Bone loop
			Bone b0 = null;
			V3D tmpPos = new V3D();
			V3D px = null, py = null, pz = null, prevPy = null;
			// Builds a starting frame from the first spline segment, using Y as helper axis when
			// the segment lies along X so the cross product is not zero.
			pz = spline[1].clone().sub(spline[0]).normalize();
			if(pz.isMultipleOf(V3D.X)) px = V3D.Y.clone();
			else px = V3D.X.clone();
			py = pz.createCross(px);
			px.setCross(py, pz);
			prevPy = py.clone();
			for(int i = 0; i < splineBones.length; i++){
				// At full growth f = i/19, placing root to head along the whole spline; at half
				// growth the head gets f = 0.5 and every bone with i <= 9 gets 0, bunching them at
				// the root.
				float f = Math.max(0, (float)i/(splineBones.length - 1) - 1 + (float)spawnTimer/spawnTime);
				Bone b = splineBones[i];
				Calc.computeSimpleSplinePoint(spline, f, tmpPos);
				updateBounds(tmpPos, scale * US_MAX_STALK_R);
				// Bone positions are stored relative to pos.
				tmpPos.sub(pos);
				b.currentPosition[0] = (float) tmpPos.p[0];
				b.currentPosition[1] = (float) tmpPos.p[1];
				b.currentPosition[2] = (float) tmpPos.p[2];
				if(b0 != null){
					//py projection
					if(f > 0){
						pz.set(b.currentPosition, 0);
						pz.mad(b0.currentPosition[0], b0.currentPosition[1], b0.currentPosition[2], -1);
						pz.normalize();
						// Reuses the previous bone's py and re-orthogonalises it against the new
						// segment direction so the frame carries along without twisting; if they
						// are parallel it falls back to X or Y.
						py.set(prevPy);
						if(py.isMultipleOf(pz)){
							if(pz.isMultipleOf(V3D.Y)){
								py.set(V3D.X);
							}else{
								py.set(V3D.Y);
							}
						}
						px.setCross(py, pz).normalize();
						py.setCross(pz, px);
					}
					//Orientation matrix of the previous bone
					b0.units[0][0] = (float) px.x()*scale;
					b0.units[1][0] = (float) px.y()*scale;
					b0.units[2][0] = (float) px.z()*scale;
					b0.units[0][1] = (float) py.x()*scale;
					b0.units[1][1] = (float) py.y()*scale;
					b0.units[2][1] = (float) py.z()*scale;
					b0.units[0][2] = (float) pz.x()*scale;
					b0.units[1][2] = (float) pz.y()*scale;
					b0.units[2][2] = (float) pz.z()*scale;
					//Save py
					prevPy.set(py);
				}
				//Try to resolve bone lengths, somewhat
				if(b == headBone){
					// Stores the bone 18 to head distance in armature units, letting the head sit
					// at its spline point.
					headBoneZOffsetLock = (float) (Calc.dist(b0.currentPosition[0], b0.currentPosition[1], b0.currentPosition[2], 
							b.currentPosition[0], b.currentPosition[1], b.currentPosition[2])/scale);
				}
				b0 = b;
			}
		}
		//Head postcompute
		final float MAX_ROT = (float) (Math.PI/2);
		Bone pBone = splineBones[splineBones.length-2];
		// The z column of bone 18 is scaled by scale, so adding it times headBoneZOffsetLock
		// restores the world distance to the head.
		V3F headDir = new V3F(pBone.units[0][2], pBone.units[1][2], pBone.units[2][2]);
		V3F headPos = new V3F(pBone.currentPosition, 0).add((float) pos.p[0], 
				(float) pos.p[1], (float) pos.p[2]).add(headDir, headBoneZOffsetLock);
		V3F targetDir = adjustedTargetPosition.asV3F().sub(headPos);
		float angle = headDir.angle(targetDir);
		if(angle > 0){
			// Turns the head toward the aim point by at most a quarter turn.
			angle = Math.min(angle, MAX_ROT);
			V3F rotationAxis = headDir.createCross(targetDir).normalize();
			float[][] rotationMatrix = Calc.makeEulerMatrix(rotationAxis.p, angle);
			headBone.postMatrix = rotationMatrix;
			headBone.postMatrixMode = 2;
		}else{
			headBone.postMatrixMode = 0;
		}
		//Head compute pre hook
		final float origOffset = headBone.offsetFromParent[2];
		// Swaps in the locked offset only for this compute and restores the stored one afterwards.
		headBone.offsetFromParent[2] = headBoneZOffsetLock;
		headBone.compute(frame, 1f, false, true);
		//Head compute post hook
		headBone.offsetFromParent[2] = origOffset;
		
		//Add leaf fluff
		Calc.addOptFirst(leafBone.currentPosition, 
				new float[]{leafBone.units[0][2], leafBone.units[1][2], leafBone.units[2][2]}, 
				(-1+leafZ)*0.11713F);
		
		modelOutdated = true;
		
		//Separate update from collision
		
		myTarget.pos.set(eyePosOffset()).add(pos);
		// The eye can only be targeted while exposed; otherwise hits are shielded.
		myTarget.isTargetable = isEyeExposed();
		myTarget.speed.set(V3D.ZERO);
		updateBounds(myTarget.pos, myTarget.radius);
		
		//Quick test
		if(		Player.me.pos.x() > minX - Player.me.radius - Player.me.padding
				&& Player.me.pos.y() > minY - Player.me.radius - Player.me.padding 
				&& Player.me.pos.z() > minZ - Player.me.radius - Player.me.padding
				&& Player.me.pos.x() < maxX + Player.me.radius + Player.me.padding
				&& Player.me.pos.y() < maxY + Player.me.radius + Player.me.padding 
				&& Player.me.pos.z() < maxZ + Player.me.radius + Player.me.padding){
			//Detailed test, capsules following the bones
			Bone previous = splineBones[0];
			V3D previousP = pos.clone().add(previous.currentPosition[0], 
					previous.currentPosition[1], previous.currentPosition[2]);
			double previousR = 0;
			V3D tmp = new V3D();
			for(int i = 1; i < splineBones.length; i++){
				// Capsule radii taper linearly from 0 at the root to 11.2 at the head, e.g. about
				// 5.9 at bone 10.
				float radius = scale * US_MAX_STALK_R * i / (splineBones.length-1);
				Bone current = splineBones[i];
				tmp.set(pos).add(current.currentPosition[0], 
						current.currentPosition[1], current.currentPosition[2]);
				Player.me.collisionRoundedCylinder(this, 
						Player.me.pos, previousP, V3D.ZERO, previousR, tmp, V3D.ZERO, radius, 0, -1, true, (byte) -1);
				previous = current;
				previousP.set(tmp);
				previousR = radius;
			}
		}
	}
	
	private void updateBounds(V3D cen, double r){
		minX = Math.min(minX, cen.x() - r);
		minY = Math.min(minY, cen.y() - r);
		minZ = Math.min(minZ, cen.z() - r);
		maxX = Math.max(maxX, cen.x() + r);
		maxY = Math.max(maxY, cen.y() + r);
		maxZ = Math.max(maxZ, cen.z() + r);
	}
	
	@Override
	public void preRender() {
		if(modelOutdated){
			// Starts the model update from the posed armature; render waits for it, so preRender
			// must come first.
			modelProc = model.updateToArmatureAsync();
			modelOutdated = false;
		}
	}

	@Override
	public void render(){
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		if(modelProc != null){
			modelProc.await();
			modelProc = null;
		}
		model.render();
		V3D eyePos = eyePosOffset();
		gl.glTranslated(eyePos.p[0], eyePos.p[1], eyePos.p[2]);
		gl.glScalef(scale*US_EYE_RADIUS, scale*US_EYE_RADIUS, scale*US_EYE_RADIUS);
		// Turns the eye model to face the aim point.
		GFX.transformInto(pos.clone().add(eyePos).sub(adjustedTargetPosition).reverse());
		eyeModel.render();
		// The ring is drawn only while alarm 1 is between 0 and 19, the charge interval.
		float chg = alarm[1]/(float) SHOT_CHARGE_TIME;
		if(chg > 0 && chg < 1){
			gl.glDepthMask(false);
			BlendMode.ADD.set();
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glColor4fv(GFX.MAGENTA, 0);
			gl.glTranslatef(0, 0, 1);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			// 8 to 15 segments picked at random each frame make the ring flicker.
			int CN = (int) (8+Math.random()*8);
			float or, ir, a, h, v;
			or = 2f*chg;
			// The inner edge lags the outer one: at chg = 0.5 the outer radius is 1 and the inner
			// 0.875, in eye-radius units.
			ir = 2f*Math.max(0, chg-0.125f*(1-chg));
			for(int i = 0; i <= CN; i++){
				a = (float) (2*Math.PI*i/CN);
				h = Calc.fastCos(a); v = -Calc.fastSin(a);
				gl.glVertex2f(h*ir, v*ir);
				gl.glVertex2f(h*or, v*or);
			}
			gl.glEnd();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
		}
		gl.glPopMatrix();
	}
	private V3D eyePosOffset(){
		// 0 while closed, 1 on the last opening frame.
		float eyeF = (float) frame/(armature.frames-1);
		float[] p = headBone.getPositionFor(new float[]{0, 0, 
				Z_POS_EYE_CLOSED*(1-eyeF)+Z_POS_EYE_OPEN*eyeF});
		return new V3D(p, 0);
	}
	
	public V3D getTargetHeadPos(){
		return spline[spline.length-1];
	}
	
	@Override
	public void destroy(){
		super.destroy();
		// Clearing isInUse lets later stalks reuse this armature and model instead of copying
		// them.
		armature.isInUse = false;
		armature = null;
		model.isInUse = false;
		model = null;
		myTarget = null;
		StaticModel.releaseStaticModel(eyeModel);
		eyeModel = null;
		myCharge.dispose();
		myCharge = null;
	}
	
	private boolean isEyeExposed(){
		// True only after a third of the opening frames and never while despawning.
		if(!despawn && frame > armature.frames/3){
			return true;
		}else return false;
	}
	
	@Override
	public void despawn(){
		// Repeated calls do nothing; clearing both alarms stops any pending charge or shot.
		if(!despawn){
			despawn = true;
			Player.me.unsetTarget(myTarget);
			alarm[0] = 0;
			alarm[1] = 0;
		}
	}
	
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, 
			double multiplicator) {
		if(this.isEyeExposed()){
			life -= damage;
			// Five damage points destroy the eye, since maxLife is 5.
			if(life <= 0){
				new Explosion(eyePosOffset().add(pos), 3, true);
				this.despawn();
			}
			return AttackTarget.Hit.TRUE;
		}else return AttackTarget.Hit.SHIELDED;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return life;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return maxLife;
	}
	
	public boolean isDespawning(){
		return despawn;
	}
	
}
