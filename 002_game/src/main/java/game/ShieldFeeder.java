/*
 * Runs a placeable, linkable object: a sphere with spinning translucent face layers and a
 * camera-facing beam along its local z axis. While it is alive, each step checks the player
 * against the beam segment, hurts the player on contact, and sets how loud the shared hum loop is.
 * start either kills the object at once, if its global key already exists, or creates an AuxTarget
 * whose hits lower life through hit. die records the key, removes the target and pushes TriggerOn
 * to every link; step then counts deadTimer up to MAX_DEAD_TIMER for a fading death sequence.
 * reset brings back the alive state but does not re-create the target.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Model;
import graphics.Tex;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;
import util.V3F;

@Linkable.HelpText("Dispatches an ON event when destroyed, initial state is OFF.\n" +
				   "Note that the ShieldFeeder will not spawn if a key with the feeder's key is already present upon starting the map.\n" +
				   "The feeder key is given by the map name (MapData.name) followed by an underscore '_' followed by the ShieldFeeder's object name.\n" + 
				   "(The key will be added if the ShieldFeeder is destroyed.)\n" +
				   "The ShieldFeeder can also be linked to by arbitrary trigger objects, and will despawn as if killed manually when receiving an ON event.")
public class ShieldFeeder extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, StartResettable, Linkable, AttackTarget.HitListener, Colorable, SharedLoopManager.LoopUpdater {
	static final float US_FACE_SCALE = 0.4f;
	/**
	 * Length of the death sequence in steps; when deadTimer reaches it, step stops counting and
	 * hides the object.
	 */
	static final short MAX_DEAD_TIMER = 30;
	/**
	 * Added to faceRotation on every visible step; render converts faceRotation from radians to
	 * degrees.
	 */
	static final float FACE_ROTATION_SPEED = 5.692633f;
	/**
	 * updateLoop compares clipName to this constant with ==.
	 */
	static final String FF_HUM = "ffHum";
	static final String[] SHARED_LOOPS = {FF_HUM};
	
	/**
	 * Non-null only between start and clearTarget, and its presence also marks registration with
	 * SharedLoopManager.
	 */
	AuxTarget myTarget;
	HPRF ballModel = GFX.unitSphere1; 
	Model faceModel;
	final Linkable.LinkState links;
	float radius = 24.0f;
	float zScale;
	
	/**
	 * Zero means alive and any positive value means dead (see isDead); while dying it counts up to
	 * MAX_DEAD_TIMER.
	 */
	short deadTimer = 0;
	
	final float maxLife = 3f;
	float life = maxLife;

	/**
	 * The three axes form a smoothing chain: the axis chases its target, the target chases
	 * targetTarget, and alarm 0 re-randomizes targetTarget every 60 steps.
	 */
	V3F faceRotationAxis = V3F.Z.clone();
	V3F faceRotationAxisTarget = V3F.Y.clone();
	V3F faceRotationAxisTargetTarget = V3F.X.clone();
	float faceRotation;
	float faceRotationSpeed = FACE_ROTATION_SPEED;
	
	/**
	 * Ranges from 0 to 1 and grows as the player nears the beam; updateLoop reads it.
	 */
	float volumeContribution = 0f;
	
	public ShieldFeeder(V3D pos) {
		super(pos, 65536);
		faceModel = StaticModel.procureStaticModel("evilTreeFace.obj");
		tex = GFX.tex("minionWing");
		xScale = 32;
		yScale = 32;
		zScale = 256;
		links = new Linkable.LinkState(this);
		// Starts the 60-step cycle that alarmTriggered keeps renewing.
		alarm[0] = 60;
	}

	@Override
	public void alarmTriggered(int index) {
		if(index == 0) {
			faceRotationAxisTargetTarget = V3F.unitRandom();
			// Flips the new axis when it points away from the current one, so it stays within 90
			// degrees (a dot of -0.3 becomes +0.3).
			float parallelism = faceRotationAxisTargetTarget.dot(faceRotationAxis);
			if(parallelism < 0)
				faceRotationAxisTargetTarget.reverse();
			alarm[0] = 60;
		}
	}
	
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}
	
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}
	
	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Only TriggerOn kills it, and only while alive; true is returned only when this push
		// caused the death.
		if(message == DefaultMessage.TriggerOn && !isDead()) {
			die(false);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void sendInitialMessage() {
		// A dead feeder sends nothing here, so links learn of its state only through the TriggerOn
		// that die sends.
		if(isDead())
			return;
		
		for (Linkable l : links)
			l.push(this, DefaultMessage.TriggerOff);
	}

	@Override
	public void transformationChangedExt(byte mask) {
		
	}

	@Override
	public void forceEagerEvaluationExt() {

	}
	
	@Override
	public void step() {
		super.step();
		if(visible) {
			// myTarget influence
			if(myTarget != null) {
				myTarget.pos.set(pos);
				myTarget.speed.set(speed);
			}
			// face rotation
			faceRotation += faceRotationSpeed;
			faceRotation %= (float) (2*Math.PI);
			faceRotationAxis.accelerateTowards(faceRotationAxisTarget, 1f/60).normalize();
			faceRotationAxisTarget.accelerateTowards(faceRotationAxisTargetTarget, 1f/30);
		}
		if(!isDead()) {
			// protect Player from getting too close
			SphereEntity toTest = Player.me;
			// Projects the player onto the z axis and clamps the result to [0, zScale], which
			// gives the nearest point on the beam segment; for example, dz 300 with zScale 256
			// clamps to the far end.
			V3D offset = toTest.pos.clone().sub(pos);
			double dz = offset.dot(z);
			V3D closestPoint = pos.clone().add(z, Calc.limit(dz, 0, zScale));
			double dist = toTest.pos.sqDistance(closestPoint);
			volumeContribution = 0f;
			// The threshold is a squared distance of about 715.5 units; a squared distance of
			// 128000 gives a volume of 0.75.
			if(dist < 512000) {
				volumeContribution = 1 - (float) dist/512000f;
				dist = Math.sqrt(dist);
				// Compares the real distance to the beam half-width plus a third of the player
				// radius; the invulnerability check keeps contact from hitting every step.
				if(dist < xScale + toTest.radius/3.0 && !Player.me.isInvulnerable()) {
					// hurt player
					new Smash(Player.me.pos.clone(), color, 10);
					Player.me.hit(5, Player.me.pos.clone().sub(closestPoint).normalize(), 6);
				}
			}
		}
		if(isDead() && deadTimer < MAX_DEAD_TIMER) {
			deadTimer++;
			// Eases the spin out with a cube: at deadTimer 15 of 30 it is (0.5)^3 = 0.125 of full
			// speed, and it reaches 0 at 30.
			faceRotationSpeed = FACE_ROTATION_SPEED * Calc.limit((float)Math.pow(1-((float)deadTimer/MAX_DEAD_TIMER), 3), 0, 1);
			if(deadTimer >= MAX_DEAD_TIMER) {
				new Explosion(pos.clone(), 2, false);
				Audio.play("explosion2", pos, 1, speed, 1);
				Overlay.me.white = 0.15f;
				visible = false;
			} else if(Scene.fourstage == 0) {
				// Small explosions at 1.75 radii out, with a sound from earth4 to earth6, fire
				// only on steps where Scene.fourstage is 0.
				new Explosion(pos.clone().add(V3D.unitRandom(), 1.75*radius), 0, false);
				final String soundName = "earth" + (int)(4 + 3*Math.random());
				Audio.play(soundName, pos, 0.5, speed, 1);
			}
		}
	}
	
	@Override
	public void start() {
		// An existing key means the feeder was destroyed before; die(true) skips the death
		// sequence but still pushes TriggerOn to the links.
		if(GlobalKeys.hasKey(getKey())) {
			die(true);
		} else {
			life = maxLife;
			myTarget = new AuxTarget(pos.clone(), this, 3, true, true);
			myTarget.setHitListener(this);
			myTarget.scale = 1.0113f;
			myTarget.radius = radius;
			myTarget.mass = 0;
			myTarget.isTargetable = true;
			volumeContribution = 0f;
			// Pairs with removeInstance in clearTarget, so the hum registration lasts exactly as
			// long as myTarget.
			SharedLoopManager.me.addInstance(this);
		}
	}
	
	private void die(boolean instant) {
		// This guard makes the key, the sounds and the link pushes happen at most once until
		// reset.
		if(isDead())
			return;
		GlobalKeys.addKey(getKey());
		clearTarget();
		life = 0;
		if(instant) {
			// Jumps straight to the end, so the death branch in step never runs.
			deadTimer = MAX_DEAD_TIMER;
			this.visible = false;
		} else {
			// Setting 1 makes isDead true and starts the fading sequence in step.
			deadTimer = 1;
			Audio.play("shieldFeederDie",pos, 1, speed, 0.95 + Math.random() * 0.1);
		}
		for(Linkable l : links) {
			l.push(this, DefaultMessage.TriggerOn);
		}
	}
	
	public String getKey() {
		return World.me.getCurrentMapData().name + "_" + getName();
	}
	
	private void clearTarget() {
		if(myTarget != null) {
			myTarget.destroy();
			myTarget = null;
			SharedLoopManager.me.removeInstance(this);
		}
	}
	
	@Override
	public void reset() {
		// Leaves myTarget null; the hit target and the loop registration are made again only by
		// start.
		faceRotationSpeed = FACE_ROTATION_SPEED;
		visible = true;
		deadTimer = 0;
		clearTarget();
		life = maxLife;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(faceModel);
	}
	
	@Override
	public void render() {
		forceEagerEvaluation();
		final GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(radius, radius, radius);
		gl.glColor3f(0.0202f*4, 0.0075f*4, 0.004f*0.1f*4);
		ballModel.render();
		float faceScale = 2.5f;
		gl.glScalef(faceScale, faceScale, faceScale);
		gl.glDepthMask(false);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_CULL_FACE);
		BlendMode.ADD.set();
		tex.enable(0);
		faceModel.useMaterials = false;
		// Uses the same cubic fade as the spin: 1 while alive and 0 when the death sequence ends.
		float intensity = (float) Math.pow(1-((float)deadTimer/MAX_DEAD_TIMER), 3);
		int N = 5;
		// Five ghost copies each lag a further fifth of a step's rotation, with alpha 1, 0.8 and
		// so on down to 0.2, which gives a motion trail; Scene.interp smooths between steps.
		for(int i = 0; i < N; i++) {
			gl.glColor4f(intensity, intensity, intensity, 1 - (float)i/N);
			gl.glPushMatrix();
			gl.glRotatef((faceRotation+faceRotationSpeed*(Scene.interp - 1 - (float)i/N)) * (float)(180/Math.PI), faceRotationAxis.x(), faceRotationAxis.y(), faceRotationAxis.z());
			gl.glRotatef(90, -1, 0, 0);
			faceModel.render();
			gl.glPopMatrix();
		}
		faceModel.useMaterials = true;
		tex.disable();
		gl.glPopMatrix();
		// Render the beam, facing the camera
		final V3D localX = z.clone();
		final V3D localZ = Camera.me.iPos().sub(pos);
		localZ.add(localX, -localX.dot(localZ)).normalize();
		final V3D localY = localZ.createCross(localX);
		// Column-major for glMultMatrixf; each column is one axis scaled, so one unit along x
		// spans zScale/2 and one unit across spans xScale/2.
		float[] m = new float[16];
		m[0] = (float)localX.p[0]*zScale/2;
		m[1] = (float)localX.p[1]*zScale/2;
		m[2] = (float)localX.p[2]*zScale/2;
		m[3] = 0;
		m[4] = (float)localY.p[0]*xScale/2;
		m[5] = (float)localY.p[1]*xScale/2;
		m[6] = (float)localY.p[2]*xScale/2;
		m[7] = 0;
		m[8] = (float)localZ.p[0]*xScale/2;
		m[9] = (float)localZ.p[1]*xScale/2;
		m[10] = (float)localZ.p[2]*xScale/2;
		m[11] = 0;
		m[12] = (float) (pos.x() + localX.p[0]);
		m[13] = (float) (pos.y() + localX.p[1]);
		m[14] = (float) (pos.z() + localX.p[2]);
		m[15] = 1;
		gl.glPushMatrix();
		gl.glMultMatrixf(m, 0);
		gl.glColor4f(color[0]*intensity, color[1]*intensity, color[2]*intensity, color[3]);
		// root region
		gl.glPushMatrix();
		gl.glTranslatef(2, 0, 0);
		final Tex electricTex = GFX.tex("electric32");
		electricTex.enable((int)((Scene.fourstage + Scene.interp)*2)%electricTex.length);
		{
			// electric blast
			gl.glPushMatrix();
			gl.glRotatef(90, 0, 1, 0);
			gl.glScalef(6f, 6f, 1f);
			gl.glRotatef(Calc.random()*360f, 0, 0, 1);
			GFX.unitSquare.render();
			gl.glPopMatrix();
		}
		final Tex baseTex = GFX.tex("flatLaserRoot");
		baseTex.enable((int)((Scene.fourstage + Scene.interp)*2)%baseTex.length);
		gl.glScalef((1.333f*xScale/zScale)/4f, 1.333f, 1);
		GFX.unitSquare.render();
		gl.glPopMatrix();
		gl.glPushMatrix();
		// Places the second root at the sphere surface in beam units: radius 24 with zScale 256
		// gives 0.1875.
		gl.glTranslatef(radius/(zScale/2), 0, 0);
		gl.glScalef((1.333f*xScale/zScale)/4f, 1.333f, 1);
		GFX.unitSquare.render();
		gl.glPopMatrix();
		// beam region
		gl.glTranslatef(1, 0, 0);
		gl.glScalef(1, 0.9f + 0.1f*(float)Math.sin(Math.PI*Scene.sixtystage/15), 1);
		final Tex beamTex = GFX.tex("flatLaser");
		beamTex.enable(((int)(Scene.blink + Scene.interp)*2)%beamTex.length);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// Repeats the beam texture along its length in proportion to zScale/xScale so it does not
		// stretch; with 256 and 32 this is 24 times xMult.
		gl.glScalef((beamTex.xMult*zScale/xScale)*3f, beamTex.yMult, beamTex.zMult);
		GFX.unitSquare.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		beamTex.disable();
		// Restores the depth, lighting, fog, cull and blend state changed above.
		BlendMode.NORMAL.set();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_FOG);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDepthMask(true);
	}
	
	public boolean isDead() {
		if(deadTimer > 0)
			return true;
		return false;		
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits while dead change nothing but still report Hit.TRUE; with a life of 3, damage 1
		// leaves 2 and plays the higher-pitched sound, and the third such hit kills.
		if(!isDead()) {
			life -= damage;
			if(life <= 0f)
				die(false);
			else
				Audio.play("shieldFeederDie",pos, 0.8, speed, 1.45 + Math.random() * 0.1);
		}
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		return life;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		return maxLife;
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
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings settings, boolean isFirst) {
		// Adds to the hum only while the player is within range, with the volume and the third
		// blend argument both scaled by proximity.
		if(settings.clipName == FF_HUM && volumeContribution > 0) {
			double f = 0.75 * volumeContribution;
			settings.blend(volumeContribution/2, Audio.getPan(pos), f);
		}
		return true;
	}
}
