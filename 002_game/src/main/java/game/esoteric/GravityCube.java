/*
 * Creates a switchable box-shaped region that replaces the gravity of overlapping spheres with a
 * pull along its own z axis, blended toward their own gravity near the faces. While on and
 * started, each step tests the player and nearby targets. It stores each newly captured entity's
 * prior gravity in capturedObjects and restores that gravity once the entity leaves. start builds
 * the per-run state (capture map, particle buffer, section listener, hum loop), which push, step,
 * sectionChanged and reset then use or undo, so reset must follow a start. updateLoop places the
 * shared hum at the box's nearest point to the camera.
 */
package game.esoteric;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.Player;
import game.SphereEntity;
import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.TriangleBuffer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.Main;
import main.Scene;

import mechanics.AttackTarget;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

public class GravityCube extends FreeRotateableImpl
implements Placeable, FreeRotateable, Scaleable, Linkable, StartResettable, SharedLoopManager.LoopUpdater, SectionMaskListener {
	static final String GRAVITY_HUM = "gravityField";
	static final String[] SHARED_LOOPS = {GRAVITY_HUM};
	final Linkable.LinkState links;
	boolean isOn;
	boolean startEnabled;
	boolean messageSent;
	boolean isLoopUpdater;
	/**
	 * False from start until the end of the first step; push plays switch sounds only once it is
	 * true, so toggles during start-up are silent.
	 */
	boolean firstStep;
	float zScale;
	/**
	 * Largest scale times the square root of two plus a 256 margin, used as the search extent for
	 * nearby targets; scales 100, 200 and 300 give about 680.3.
	 */
	double safeDistance;
	/**
	 * Maps each captured entity to the gravity it had before capture; null outside a
	 * start-to-reset span, which step and sectionChanged check.
	 */
	LinkedHashMap<SphereEntity, V3D> capturedObjects;
	int pTri;
	int numPTris;
	TriangleBuffer particles;
	
	public GravityCube(V3D pos, @PN("Scale") float scale, @PN("enabled") boolean startEnabled) {
		super(pos, 256);
		this.links = new Linkable.LinkState(this);
		this.capturedObjects = null;
		this.isLoopUpdater = false;
		this.startEnabled = startEnabled;
		this.tex = GFX.tex("alphaFade64");
		// Scales act as half-extents: step counts a point as inside when its distance along a
		// local axis is below that scale.
		this.xScale = scale;
		this.yScale = scale;
		this.zScale = scale;
		isOn = true;
	}
	
	private void computeSafeDistance() {
		safeDistance = (Math.max(zScale, Math.max(xScale, yScale)) * Math.sqrt(2) + 256.0);
	}

	@Override
	public void step() {
		super.step();
		if (isOn && capturedObjects != null) {
			final double R = 6;
			// One triangle is added per step until numPTris is reached. vertexA is a random
			// direction of length R, vertexC is made perpendicular to it, and the other two
			// vertices sit at 120 degrees from A (cos = -0.5, sin ≈ 0.866).
			if (pTri < numPTris) {
				V3D particlePos = V3D.manhattanRandom().multiply(xScale - R, yScale - R, zScale - R);
				V3D vertexA = V3D.unitRandom().multiply(R);
				V3D vertexC;
				if (Math.abs(vertexA.z()) < 0.01) {
					vertexC = V3D.Z.clone();
				} else {
					double angle = Math.random() * Math.PI * 2;
					vertexC = new V3D(Math.cos(angle), -Math.sin(angle), 0);
				}
				vertexC.setCross(vertexA).normalize().multiply(R);
				V3D vertexB = vertexA.clone().multiply(-0.5).add(vertexC, 0.866);
				vertexC.multiply(-0.866).add(vertexA, -0.5);
				particles.putVertex(vertexA.add(particlePos), V3D.Z, GFX.BLACK,
						new float[] {Calc.random() - 0.5f, Calc.random() - 0.5f});
				particles.putVertex(vertexB.add(particlePos), V3D.Z, GFX.BLACK,
						new float[] {Calc.random() - 0.5f, Calc.random() - 0.5f});
				particles.putVertex(vertexC.add(particlePos), V3D.Z, GFX.BLACK,
						new float[] {Calc.random() - 0.5f, Calc.random() - 0.5f});
				pTri++;
			}
			IOrderHashSet<SphereEntity> capture = new IOrderHashSet<>();
			SphereEntity entity = Player.me;
			List<SphereEntity> others = AttackTarget.getTargetsInCuboid(pos.x(), pos.y(), pos.z(),
					safeDistance, safeDistance, safeDistance, null, true);
			// Pass 0 checks the player, and each later pass checks the next entry of others; the
			// break after each check ends the loop once every listed target has been tested.
			for (int i = 0;; i++) {
				V3D offset = entity.pos.clone().sub(pos);
				double dx = Math.abs(offset.dot(x));
				double dy = Math.abs(offset.dot(y));
				double dz = Math.abs(offset.dot(z));
				if (dx < xScale + entity.radius &&
						dy < yScale + entity.radius &&
						dz < zScale + entity.radius) {
					V3D baseGravity = capturedObjects.get(entity);
					// The gravity recorded on first capture is reused on later steps, so leaving
					// restores the entity's own gravity rather than the field's.
					if (baseGravity == null) {
						baseGravity = entity.getGravity();
						capturedObjects.put(entity, baseGravity);
					}
					// Exclusion measures how far the sphere sticks out of the box. With radius 10
					// it is 0 when the sphere is wholly inside, 0.5 with its centre on a face and
					// 1 when it only touches from outside. It weights the blend between field
					// gravity along z and the original gravity.
					double exclusion = Calc.limit((Calc.max(dx - xScale, dy - yScale, dz - zScale)
						+ entity.radius) / (2 * entity.radius), 0, 1);
					entity.setGravity(z.clone().multiply(Main.gravityMagnitude).makeAverage(baseGravity, exclusion));
					capture.add(entity);
				}
				if (i >= others.size()) {
					break;
				}
				entity = others.get(i);
			}
			// Entities captured earlier but missed this step get their original gravity back;
			// removal goes through the iterator so the map can change while looping.
			for (Iterator<Map.Entry<SphereEntity, V3D>> iterator =
					capturedObjects.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<SphereEntity, V3D> entry = iterator.next();
				if (!capture.contains(entry.getKey())) {
					entry.getKey().setGravity(entry.getValue());
					iterator.remove();
				}
			}
		}
		firstStep = true;
	}
	
	@Override
	public void render() {
		if (xScale == 0 || yScale == 0 || zScale == 0) {
			return;
		}
		if (isOn) {
			forceEagerEvaluation();
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glMultMatrixf(transformationMatrix, 0);
			gl.glPushMatrix();
			gl.glScalef(xScale, yScale, zScale);
			gl.glDisable(GL2.GL_LIGHTING);
			BlendMode.ADD.set();
			gl.glDisable(GL2.GL_CULL_FACE);
			V3D relPos = Camera.me.iPos().sub(iPos());
			double dx = relPos.dot(x);
			double dy = relPos.dot(y);
			double dz = relPos.dot(z);
			// The camera counts as inside when it lies within the box grown by the near-plane
			// distance on each axis; the cube is then drawn without depth testing, which is
			// restored right after.
			boolean cameraInside = Calc.max(
					Math.abs(dx / (xScale + Camera.zNear)),
					Math.abs(dy / (yScale + Camera.zNear)),
					Math.abs(dz / (zScale + Camera.zNear))) <= 1;
			if (cameraInside) {
				gl.glDisable(GL2.GL_DEPTH_TEST);
			}
			float alpha = 0.25f;
			float pulse = 0.5f +
					0.1f * Calc.fastSin((float) (
							Scene.sixtystage * Math.PI / 30)) +
					0.1f * Calc.random();
			gl.glColor4f(0, 0, pulse, alpha);
			GFX.unitCube.render();
			if (cameraInside) {
				gl.glEnable(GL2.GL_DEPTH_TEST);
			}
			gl.glPopMatrix();
			// The scale matrix was popped, so triangles built by step in box units keep their true
			// size. The texture matrix turns one degree per step.
			if (particles != null) {
				BlendMode.NORMAL.set();
				tex.enable(0);
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glTranslatef(0.5f, 0.5f, 0);
				gl.glRotatef(Scene.currentStep % 360 + Scene.interp, 0, 0, 1);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				gl.glPushMatrix();
				// Each of the six copies drifts near one face. Here phase runs over 1150 steps and
				// sway = -sin(2π·phase), so step 0 gives sway 0 and a copy flattened onto a plane
				// 0.95 of the way to the -y face. Each copy uses its own period, between 1000 and
				// 1250.
				float phase = (Scene.currentStep % 1150) / 1150.0f;
				float sway = -Calc.fastSin((float) (Math.PI * phase * 2));
				gl.glTranslatef(0, -(1 - Math.abs(sway)) * yScale * 0.95f, 0);
				gl.glScalef(-1, sway, 1);
				gl.glRotatef(180, 0, 1, 0);
				particles.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				phase = (Scene.currentStep % 1250) / 1250.0f;
				sway = Calc.fastCos((float) (Math.PI * phase * 2));
				gl.glTranslatef(0, 0, -(1 - Math.abs(sway)) * zScale * 0.95f);
				gl.glScalef(1, -1, sway);
				gl.glRotatef(180, 1, 0, 0);
				particles.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				phase = (Scene.currentStep % 1050) / 1050.0f;
				sway = Calc.fastSin((float) (Math.PI * phase * 2));
				gl.glTranslatef((1 - Math.abs(sway)) * xScale * 0.95f, 0, 0);
				gl.glScalef(sway, 1, -1);
				particles.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				phase = (Scene.currentStep % 1100) / 1100.0f;
				sway = -Calc.fastSin((float) (Math.PI * phase * 2));
				gl.glTranslatef(0, (1 - Math.abs(sway)) * yScale * 0.95f, 0);
				gl.glScalef(1, sway, 1);
				gl.glRotatef(180, 0, 1, 0);
				particles.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				phase = (Scene.currentStep % 1200) / 1200.0f;
				sway = Calc.fastCos((float) (Math.PI * phase * 2));
				gl.glTranslatef(0, 0, (1 - Math.abs(sway)) * zScale * 0.95f);
				gl.glScalef(1, 1, sway);
				gl.glRotatef(180, 1, 0, 0);
				particles.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				phase = (Scene.currentStep % 1000) / 1000.0f;
				sway = Calc.fastSin((float) (Math.PI * phase * 2));
				gl.glTranslatef(-(1 - Math.abs(sway)) * xScale * 0.95f, 0, 0);
				gl.glScalef(sway, 1, 1);
				particles.render();
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPopMatrix();
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				tex.disable();
			}
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glPopMatrix();
		}
	}

	@Override
	public void start() {
		isOn = startEnabled;
		firstStep = false;
		if (isOn && World.me.getSectionMask().overlaps(getSectionMask())) {
			SharedLoopManager.me.addInstance(this);
			isLoopUpdater = true;
		}
		World.me.addSectionMaskListener(this);
		messageSent = false;
		pTri = 0;
		// One triangle per 200 units of each scale, at least one per axis, truncated: scales 400,
		// 200 and 100 give 2, and 1000 on all axes gives 125.
		numPTris = (int)(Math.max(1, xScale / 200) *
				Math.max(1, yScale / 200) *
				Math.max(1, zScale / 200));
		particles = new TriangleBuffer(numPTris);
		capturedObjects = new LinkedHashMap<>();
	}

	@Override
	public void reset() {
		// Restores every captured entity's gravity; capturedObjects and particles must already
		// have been set by start.
		for (Map.Entry<SphereEntity, V3D> e : capturedObjects.entrySet()) {
			e.getKey().setGravity(e.getValue());
		}
		World.me.removeSectionMaskListener(this);
		particles.dispose(GFX.gl);
		particles = new TriangleBuffer(numPTris);
		capturedObjects = null;
		if (isLoopUpdater) {
			SharedLoopManager.me.removeInstance(this);
			isLoopUpdater = false;
		}
		// isOn goes back to true so render draws the cube again in the editor.
		isOn = true;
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
		if (message == DefaultMessage.TriggerOn && !isOn) {
			isOn = true;
			// A real switch on registers the hum only when the world section mask overlaps this
			// object's.
			if (World.me.getSectionMask().overlaps(getSectionMask())) {
				if (firstStep) {
					Audio.play("laser1", pos, 1, null, 0.25f);
				}
				SharedLoopManager.me.addInstance(this);
				isLoopUpdater = true;
			}
			for (Linkable l : links) {
				l.push(this, message);
			}
			messageSent = true;
			return true;
		} else if (message == DefaultMessage.TriggerOff && isOn) {
			isOn = false;
			if (firstStep && World.me.getSectionMask().overlaps(getSectionMask())) {
				Audio.play("laser2", pos, 0.75f, null, 1);
			}
			// Gravity is restored at once rather than on the next step. The particle count returns
			// to zero, so the sheets regrow one triangle per step after the next TriggerOn.
			for (Map.Entry<SphereEntity, V3D> e : capturedObjects.entrySet()) {
				e.getKey().setGravity(e.getValue());
			}
			capturedObjects.clear();
			if (isLoopUpdater) {
				SharedLoopManager.me.removeInstance(this);
				isLoopUpdater = false;
			}
			pTri = 0;
			particles.clear();
			for (Linkable l : links) {
				l.push(this, message);
			}
			messageSent = true;
			return true;
		}
		// Messages that change nothing return null.
		return null;
	}

	@Override
	public void sendInitialMessage() {
		// Skipped once push or an earlier call has already relayed a state since start.
		if (!messageSent) {
			for (Linkable l : links) {
				l.push(this, DefaultMessage.valueOf(isOn));
			}
			messageSent = true;
		}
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
	protected void transformationChangedExt(byte mask) {
		if ((mask & 2) != 0) {
			// safeDistance is recomputed only here, when bit 2 of the mask is set.
			computeSafeDistance();
		}
	}
	@Override
	protected void forceEagerEvaluationExt() {}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask) {
		// Acts only during a run while on, keeping the hum registration in line with whether the
		// new world section mask overlaps this object's.
		if (isOn && capturedObjects != null) {
			if (newMask.overlaps(getSectionMask())) {
				if (!isLoopUpdater) {
					SharedLoopManager.me.addInstance(this);
					isLoopUpdater = true;
				}
			} else if (isLoopUpdater) {
				SharedLoopManager.me.removeInstance(this);
				isLoopUpdater = false;
			}
		}
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		if (s.clipName == GRAVITY_HUM) {
			// Zero scales are rejected before the divisions below.
			if (xScale == 0 || yScale == 0 || zScale == 0) {
				return false;
			}
			V3D relPos = Camera.me.pos.clone().sub(pos);
			double dx = relPos.dot(x);
			double dy = relPos.dot(y);
			double dz = relPos.dot(z);
			byte inside;
			// Outside the box, the sound source is built from each local coordinate clamped
			// through Calc.signedMin against its scale. Inside, the camera's own position is used.
			if (Calc.max(
					Math.abs(dx / xScale),
					Math.abs(dy / yScale),
					Math.abs(dz / zScale)) > 1) {
				inside = 0;
				relPos.set(x).multiply(Calc.signedMin(dx, xScale));
				relPos.add(y, Calc.signedMin(dy, yScale));
				relPos.add(z, Calc.signedMin(dz, zScale));
				relPos.add(pos);
			} else {
				inside = 1;
				relPos.set(Camera.me.pos);
			}
			// Inside, the attenuation parameter is 0.67 instead of 1 and the falloff is 1.0
			// instead of 1.75.
			double att = Audio.getAttenuation(relPos, 1 - 0.33 * inside, 225);
			double falloff = 1.75 - inside * 0.75;
			s.blend(att, Audio.getPan(pos), falloff);
			return true;
		}
		return false;
	}
}
