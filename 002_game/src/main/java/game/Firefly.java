/*
 * Drives a hovering crossbow enemy that drifts around its spawn point, aims at the player once
 * close enough, and fires bolts on a timer. Four alarms set the pace: 0 starts a shot, 1 picks a
 * new drift goal and switches between IDLE and AIM, 2 makes it visible after spawning, and 3
 * places a warning circle ahead of each shot. step() then animates trigger, wheel and string
 * through crossbowPhase, and spawns the bolt when the trigger reaches its limit. The nested
 * Renderer holds the animation state that step() writes and render() reads. When life runs out,
 * despawn() starts the DYING animation, and step() destroys the entity when that animation ends.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.SketchyCircleWarning;

import graphics.Armature;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.EnemyRenderer;

import util.Calc;
import util.V3D;

public class Firefly extends SphereEntity implements AttackTarget.Target {
	/**
	 * Frame ranges in the firefly armature; endFrame is exclusive, because step() ends an
	 * animation once frame >= endFrame.
	 */
	enum Anim {
		HURT(0, 16), IDLE(16, 80), EXCITED(80, 96), DYING(96, 160);
		final short startFrame, endFrame;

		Anim(int startFrame, int endFrame) {
			this.startFrame = (short) startFrame;
			this.endFrame = (short) endFrame;
		}
	}

	enum State {
		IDLE, AIM
	}

	static Model crossbowModel = StaticModel.procureStaticModel("crossbow.obj");
	static Model crossbowTriggerModel = StaticModel.procureStaticModel("crossbowTrigger.obj");
	static Model crossbowWheelModel = StaticModel.procureStaticModel("crossbowWheel.obj");
	static final float UNSCALED_CROSSBOW_OFFSET = -2.0f;
	/**
	 * While idle, the aim point sits 128 units ahead along the heading and 64 units down on z.
	 */
	static final float IDLE_AIM_H = 128, IDLE_AIM_V = -64;
	private static final short RELOAD_TIME = 150;
	private static final short RELOCATE_TIME = 75;
	private static final short MAX_RELOCATE_OFFSET = 48;
	/**
	 * play() picks one clip at random from whichever array it is given.
	 */
	public static final Clip[] alert = new Clip[3], idle = new Clip[2], die = new Clip[2], attack = new Clip[4];
	static {
		attack[0] = tlk("GOGO", 250);
		attack[2] = tlk("MAIM", 250);
		attack[1] = tlk("KILL", 250);
		attack[3] = tlk("FIRE", 250);
		alert[0] = tlk("ALERT ALERT", 400);
		alert[1] = tlk("HELLO HELLO", 400);
		alert[2] = tlk("OMG OMG OMG", 400);
		idle[0] = tlk("PLEASE COME BACK", 300);
		idle[1] = tlk("WHERE DID YOU GO", 300);
		die[0] = tlk("oh nO i Am dYing whY Did It hAve TO eND LiKE THIS", 120);
		die[1] = tlk("you killEd Me and nOw I Am DeAD yOU TeRRIBlE BIRD", 120);
	}
	public static final float STD_SCALE = 10;
	/**
	 * Synthesizes one note per character, each noteLength samples at 11025 Hz, with the pitch set
	 * by the character code: 220 Hz times 2^((code-44)/12). For example 'P' (80) gives 220*2^3 =
	 * 1760 Hz, so fm is about 0.16 cycles per sample. The last 10 samples of each note blend
	 * toward the midpoint 127.
	 */
	private static Clip tlk(String notes, int noteLength) {
		byte[] data = new byte[noteLength * notes.length()];
		for (int i = 0; i < notes.length(); i++) {
			float fm = 220 * (float) Math.pow(2, (notes.charAt(i) - 44.0f) / 12) / 11025;
			for (int j = 0; j < noteLength - 10; j++) {
				data[i * noteLength + j] = (byte) (255 * Calc.patrol(0.5f + fm * j, 1));
			}
			for (int j = noteLength - 10; j < noteLength; j++) {
				float f = (noteLength - j) / 10.0f;
				data[i * noteLength + j] =
						(byte) (127 * (1 - f) + 255 * f * Calc.patrol(0.5f + fm * j, 1));
			}
		}
		return Audio.instance.createClip(data, 1, 8, 11025, null, 0, 0);
	}

	Renderer renderer;
	final int maxLife;
	float life;
	State state = State.IDLE;
	/**
	 * -1 means ready to fire, 0 pulls the trigger, 1 springs the string forward, and 2 lets it
	 * settle and wind back to 0.
	 */
	int crossbowPhase = -1;
	float crossbowWheelAngleSpeed = 0;

	/**
	 * goalPosition is a random offset around the fixed startPosition, chosen again on each alarm
	 * 1.
	 */
	V3D startPosition, goalPosition;
	float goalAngle;

	V3D targetPosition;

	public Firefly(V3D pos, boolean alt) {
		super(pos, 65536);
		scale = STD_SCALE;
		yScale = STD_SCALE;
		// The alt variant has double life, larger detection ranges, a purple warning, a lower
		// voice and FFBolt shots.
		maxLife = alt ? 6 : 3;
		life = maxLife;
		targetPosition =
				pos.clone().add(Math.cos(angle) * IDLE_AIM_H, -Math.sin(angle) * IDLE_AIM_H, IDLE_AIM_V);
		renderer = new Renderer(this, targetPosition.clone(), alt);
		AttackTarget.add(this);
		World.me.addCollisionListener(this);
		startPosition = pos.clone();
		goalPosition = pos.clone();
		goalAngle = Calc.random() * (float) Math.PI * 2;
		angle = goalAngle;
		new Explosion(pos.clone(), -3, true);
		visible = false;
		// The first warning comes at 120 ticks, before the first reload at 150. Both then repeat
		// every 150 ticks, so each warning leads a shot by 30 ticks.
		alarm[0] = RELOAD_TIME;
		alarm[3] = 120;
		alarm[1] = RELOCATE_TIME / 2;
		alarm[2] = 10;
	}

	@Override
	public void alarmTriggered(int index) {
		if (index == 0) {
			// If the previous shot's animation is still running (phase not -1), this reload period
			// passes without a shot.
			if (state == State.AIM && crossbowPhase == -1) {
				crossbowPhase = 0;
			}
			alarm[0] = RELOAD_TIME;
		} else if (index == 1) {
			double pdst = Player.me.pos.distancePlane(pos, V3D.Z);
			// Hysteresis: it starts aiming under 800 units (1700 for alt) and stops only beyond
			// 900 (1800), so a player near the border doesn't make it flip every check.
			if (state == State.AIM && pdst > (renderer.alt ? 1800 : 900)) {
				play(idle, 1.0f);
				state = State.IDLE;
			} else if (state == State.IDLE && pdst < (renderer.alt ? 1700 : 800)) {
				play(alert, 1.0f);
				state = State.AIM;
			}
			// Adds a random vector from V3D.fastRandom, scaled by up to MAX_RELOCATE_OFFSET, to
			// the anchor.
			goalPosition.set(startPosition).add(V3D.fastRandom(), Math.random() * MAX_RELOCATE_OFFSET);
			if (state == State.AIM) {
				goalAngle = (float) Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y());
			} else {
				goalAngle = Calc.random() * (float) Math.PI * 2;
			}
			alarm[1] = RELOCATE_TIME;
		} else if (index == 2) {
			visible = true;
		} else if (index == 3) {
			alarm[3] = 150;
			if (state == State.AIM) {
				V3D boltPos = new V3D();
				// Passing null skips the speed vector, because only the muzzle position is needed
				// here.
				getCrossbowBoltParams(boltPos, null);
				SketchyCircleWarning w = new SketchyCircleWarning(boltPos, 3, 4, false);
				w.speed = speed;
				if (renderer.alt) {
					w.color = GFX.PURPLE;
				} else {
					w.color = GFX.ORANGE;
				}
				play(attack, 1);
			}
		}
	}

	@Override
	public void step() {
		if (renderer.anim != Anim.DYING) {
			if (state == State.AIM) {
				// Leads the player by their speed times distance/20 and raises the aim by min(d,
				// d²/1600). For example d = 800 aims 40 ticks of velocity ahead and 400 units up;
				// beyond d = 1600 the rise is just d.
				double pdst = targetPosition.distancePlane(pos, V3D.Z);
				c0.set(Player.me.pos).add(Player.me.speed, pdst / 20.0);
				c0.add(0,
						0,
						Math.min(pdst, Math.pow(pdst, 2) / 1600));
			} else {
				c0.set(pos).add(Math.cos(angle) * IDLE_AIM_H,
						-Math.sin(angle) * IDLE_AIM_H,
						IDLE_AIM_V);
			}
			// Eases the aim point toward c0 instead of snapping to it, so the aim lags sudden
			// player moves.
			targetPosition.makeAverage(c0, 0.25);
			targetPosition.accelerateTowards(c0, 16);
			renderer.adjustedTargetPosition.set(targetPosition);
			// Closes half of the remaining heading difference each step.
			angle += Calc.dirDiff(angle, goalAngle) / 2;
			// Steers toward the goal with 8x speed subtracted as damping. The pull is the unit
			// direction times min(d^1.5/100, 1): about 0.32 at d = 10 and full strength from d ≈
			// 21.5. The 0.1 guard avoids normalizing a near-zero vector.
			V3D acc = goalPosition.clone().add(speed, -8).sub(pos);
			double d3 = acc.len();
			if (d3 > 0.1) {
				acc.multiply(1 / d3);
				acc.multiply(Math.min(Math.pow(d3, 1.5) / 100.0, 1));
				speed.add(acc);
			}
			// The trigger turns π/60 per step and reaches π/20 after 3 steps. At that point the
			// bolt fires and the wheel starts spinning.
			if (crossbowPhase == 0) {
				renderer.crossbowTriggerAngle += (float) (Math.PI / 60);
				if (renderer.crossbowTriggerAngle >= (float) (Math.PI / 20)) {
					crossbowPhase = 1;
					crossbowWheelAngleSpeed = (float) (Math.PI / 3);
					V3D crossbowPos = new V3D(), sp = new V3D();
					float s = getCrossbowBoltParams(crossbowPos, sp);
					if (renderer.alt) {
						new FFBolt(crossbowPos, sp, renderer.adjustedTargetPosition.clone(), this, s);
					} else {
						new CrossbowBolt(crossbowPos, sp, this, s);
					}
				}
			} else {
				renderer.crossbowTriggerAngle *= 0.85f;
			}
			if (crossbowWheelAngleSpeed > 0) {
				// The spin slows by π/90 per step, so starting from π/3 it stops after about 30
				// steps. Once the trigger has relaxed, wrapping past 2π snaps the wheel back to
				// rest at 0.
				float pAngle = renderer.crossbowWheelAngle;
				renderer.crossbowWheelAngle =
						(renderer.crossbowWheelAngle + crossbowWheelAngleSpeed) % ((float) Math.PI * 2);
				crossbowWheelAngleSpeed -= (float) Math.PI / 90;
				if (renderer.crossbowTriggerAngle < (float) (Math.PI / 60)
						&& pAngle > (float) Math.PI
						&& renderer.crossbowWheelAngle < (float) Math.PI) {
					renderer.crossbowWheelAngle = 0;
					crossbowWheelAngleSpeed = 0;
				}
			}
			if (crossbowPhase == 1) {
				// Moves 16 world units per step, converted into crossbow model units. With scale
				// 10 and crossbowScale 1.5 that is about 1.07 per step, so the string hits the
				// 1.25 clamp on the second step.
				renderer.crossbowStringPosition += 16.0f / (renderer.crossbowScale * scale);
				if (renderer.crossbowStringPosition >= 1.25f) {
					renderer.crossbowStringPosition = 1.25f;
					crossbowPhase = 2;
				}
			}
			if (crossbowPhase == 2 && crossbowWheelAngleSpeed > 0) {
				// Reflects the position around 1 at half the distance, giving a damped wobble:
				// 1.25, 0.875, 1.0625, 0.969 and so on.
				renderer.crossbowStringPosition =
						1.0f - (renderer.crossbowStringPosition - 1.0f) / 2.0f;
			}
			if (crossbowPhase == 2 && crossbowWheelAngleSpeed == 0) {
				// Winds back over about 120 steps from 1; only then does phase -1 allow the next
				// shot.
				renderer.crossbowStringPosition -= 1.0f / 120;
				if (renderer.crossbowStringPosition <= 0) {
					renderer.crossbowStringPosition = 0;
					crossbowPhase = -1;
				}
			}
		} else {
			// While dying it skips steering, and speed decays 10% per step under the gravity set
			// in despawn().
			speed.multiply(0.9f);
		}
		super.step();
		AttackTarget.collisions(this);
		if (renderer.anim != Anim.DYING) {
			renderer.advanceTelekinesisFrame();
		}
		// No autowrap: the end-of-animation handling below chooses the next animation itself.
		renderer.advanceFrame(false);
		if (renderer.frame >= renderer.anim.endFrame) {
			if (renderer.anim == Anim.DYING) {
				destroy();
				new Explosion(pos.clone(), 3, true);
			} else {
				// Every range length is a multiple of 16, so frame % 16 carries any progress past
				// the end into the follow-up animation. After HURT or a finished loop, it picks
				// EXCITED when aiming and IDLE otherwise.
				float overshoot = renderer.frame % 16;
				renderer.anim = state == State.AIM ? Anim.EXCITED : Anim.IDLE;
				renderer.frame = renderer.anim.startFrame + overshoot;
			}
		}
	}
	
	/**
	 * Places the crossbow 2*scale below the body and points it at the adjusted target. The muzzle
	 * sits 0.37617*s along the aim and 0.15332*s along the local up vector, which is made
	 * perpendicular to the aim by two cross products. With s = 15 that is about 5.6 forward and
	 * 2.3 up. Returns s for the bolt.
	 */
	private float getCrossbowBoltParams(V3D crossbowPos, V3D sp) {
		crossbowPos.set(pos).add(0, 0, UNSCALED_CROSSBOW_OFFSET * scale);
		float s = scale * renderer.crossbowScale;
		V3D localY = renderer.adjustedTargetPosition.clone().sub(crossbowPos).normalize();
		if (sp != null) {
			sp.set(localY).multiply(16.0);
		}
		crossbowPos.add(localY, s * 0.37617);
		V3D localZ = V3D.Z.clone();
		V3D localX = localY.createCross(localZ);
		localZ.setCross(localX, localY);
		crossbowPos.add(localZ, s * 0.15332);
		return s;
	}

	void play(Clip[] c, float freq) {
		if (renderer.alt) {
			// The alt variant speaks at 0.875 of the frequency.
			freq *= 0.875f;
		}
		Clip cc = c[(int) (Math.random() * c.length)];
		cc.setPosition(pos, 0.25);
		cc.setSpeed(speed, freq);
		cc.play();
	}

	/**
	 * step() writes the crossbow and animation fields here, and render() draws from them.
	 */
	public static class Renderer extends EnemyRenderer {
		SphereEntity se;
		boolean alt;
		Armature armature, telekinesisArmature;
		Model model, wingsModel, telekinesisModel;
		float lastComputedFrame = -1;
		Anim anim = Anim.IDLE;
		float frame = anim.startFrame;
		float frameSpeed = 2;
		int telekinesisFrame = 0;
		float crossbowScale = 1.5f;
		float crossbowWheelAngle = 0, crossbowTriggerAngle = 0, crossbowStringPosition = 0;
		V3D adjustedTargetPosition;

		public Renderer(SphereEntity se, V3D initialTargetPosition, boolean alt) {
			super(se);
			this.se = se;
			adjustedTargetPosition = initialTargetPosition;
			this.alt = alt;
			armature = Armature.get("firefly.bvh");
			// Another firefly may hold this shared armature, so a soft copy is taken to let each
			// animate on its own; dispose() releases the claim.
			if (armature.isInUse) {
				armature = armature.softCopy();
			}
			armature.isInUse = true;
			model = Model.getUnusedInstance(alt ? "firefly2.obj" : "firefly.obj", armature, null, true);
			wingsModel = Model.getUnusedInstance("fireflyWings.obj", armature, null, true);
			wingsModel.useMaterials = false;
			telekinesisArmature = Armature.get("crossbowTelekinesis.bvh");
			if (telekinesisArmature.isInUse) {
				telekinesisArmature = telekinesisArmature.softCopy();
			}
			telekinesisArmature.isInUse = true;
			telekinesisModel =
					Model.getUnusedInstance("crossbowTelekinesis.obj", telekinesisArmature, null, true);
			telekinesisModel.useMaterials = false;
		}

		public void advanceFrame(boolean autowrap) {
			frame += frameSpeed;
			if (autowrap && frame >= anim.endFrame) {
				frame -= anim.endFrame - anim.startFrame;
			}
		}

		public void advanceTelekinesisFrame() {
			// The telekinesis effect loops frames 0–29, one frame per step.
			telekinesisFrame = (telekinesisFrame + 1) % 30;
			telekinesisArmature.computeFrame(telekinesisFrame, 1, false);
			telekinesisModel.updateToArmature();
		}

		@Override
		public void dispose() {
			// The null check lets dispose() release the claimed resources only once.
			if (armature != null) {
				armature.isInUse = false;
				armature = null;
				telekinesisArmature.isInUse = false;
				telekinesisArmature = null;
				model.isInUse = false;
				model = null;
				wingsModel.isInUse = false;
				wingsModel = null;
				telekinesisModel.isInUse = false;
				telekinesisModel = null;
			}
		}

		@Override
		public void render() {
			// Interpolates the frame between ticks, and recomputes the skeleton only when the
			// whole frame number changes.
			int f = (int) (frame + se.gameState.interp() * frameSpeed);
			if (f != lastComputedFrame) {
				armature.computeFrame(f, 1, false);
				model.updateToArmature();
				wingsModel.updateToArmature();
				lastComputedFrame = f;
			}
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			V3D p = se.iPos();
			gl.glTranslated(p.x(), p.y(), p.z());
			gl.glScalef(se.scale, se.scale, se.scale);
			gl.glPushMatrix();
			gl.glRotated(se.angle * 57.29578f + 90, 0, 0, -1);
			model.render();
			// Wings are additive and unlit, drawn from both sides without writing depth; every one
			// of these states is restored afterwards.
			gl.glDepthMask(false);
			BlendMode.ADD.set();
			gl.glColor4fv(se.color, 0);
			gl.glDisable(GL2.GL_CULL_FACE);
			gl.glDisable(GL2.GL_LIGHTING);
			GFX.tex("minionWing").enable(0);
			wingsModel.render();
			GFX.texDisable();
			gl.glEnable(GL2.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
			gl.glDepthMask(true);
			gl.glPopMatrix();
			if (anim != Anim.DYING) {
				// The matrix is already scaled by se.scale, so this matches
				// UNSCALED_CROSSBOW_OFFSET*scale in world space. The drawn crossbow therefore
				// points the same way getCrossbowBoltParams aims the bolts.
				gl.glTranslatef(0, 0, UNSCALED_CROSSBOW_OFFSET);
				gl.glScalef(crossbowScale, crossbowScale, crossbowScale);
				V3D crossbowPos = p.clone().add(0, 0, UNSCALED_CROSSBOW_OFFSET * se.scale);
				GFX.transformInto(adjustedTargetPosition.clone().sub(crossbowPos).normalize());
				gl.glRotatef(90, 1, 0, 0);
				// The telekinesis glow cycles its colour with Scene.sixtystage: strong red for the
				// normal variant, strong blue for alt.
				GFX.enableStencilMode(0);
				gl.glDisable(GL2.GL_LIGHTING);
				if (alt) {
					gl.glColor3f(
							0.25f + Calc.patrol(Scene.sixtystage * 0.75f / 30, 0.75f),
							Calc.patrol(Scene.sixtystage / 60f, 0.25f),
							0.5f + Calc.patrol(Scene.sixtystage / 30f, 0.5f)
					);
				} else {
					gl.glColor3f(
							0.5f + Calc.patrol(Scene.sixtystage / 30f, 0.5f),
							0.25f + Calc.patrol(Scene.sixtystage * 0.75f / 30, 0.75f),
							Calc.patrol(Scene.sixtystage / 60f, 0.25f)
					);
				}
				BlendMode.ADD.set();
				gl.glDepthMask(false);
				telekinesisModel.render();
				gl.glDepthMask(true);
				BlendMode.NORMAL.set();
				gl.glEnable(GL2.GL_LIGHTING);
				GFX.disableStencilMode();
				crossbowModel.render();
				gl.glPushMatrix();
				// The wheel and trigger rotate about their hinge offsets in crossbow model space.
				gl.glTranslatef(0, 0, 0.10088f);
				gl.glRotatef(-crossbowWheelAngle * 57.29578f, 1, 0, 0);
				crossbowWheelModel.render();
				gl.glPopMatrix();
				gl.glPushMatrix();
				gl.glTranslatef(0, -0.258180f, -0.043450f);
				gl.glRotatef(-crossbowTriggerAngle * 57.29578f, 1, 0, 0);
				crossbowTriggerModel.render();
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_LIGHTING);
				// The string width shrinks with camera distance but stays at least 1 pixel.
				double width =
						Scene.height * 0.9 / p.distance(se.gameState.getCameraIPos());
				gl.glLineWidth((int) Math.max(1, width));
				gl.glColor4fv(Calc.toFloat(0x160e0f), 0);
				// The string's middle moves from -0.0056 at position 0 to about 0.694 at position
				// 1 while its ends stay on the bow tips. Between 0 and 0.1 a sine bump lifts it by
				// up to 0.03.
				float dy = -0.005600f + 0.699370f * crossbowStringPosition;
				float zoff = 0;
				if (crossbowStringPosition > 0 && crossbowStringPosition < 0.1f) {
					zoff =
							0.03f * (float) Math.sin((float) Math.PI * crossbowStringPosition / 0.1f);
				}
				gl.glBegin(GL2.GL_LINE_STRIP);
				gl.glVertex3f(-1.141440f, 0.693770f, 0.111550f);
				gl.glVertex3f(-0.035000f, dy, 0.160100f + zoff);
				gl.glVertex3f(0.035000f, dy, 0.160100f + zoff);
				gl.glVertex3f(1.141440f, 0.693770f, 0.111550f);
				gl.glEnd();
				gl.glLineWidth(1);
				gl.glEnable(GL2.GL_LIGHTING);
			}
			gl.glPopMatrix();
		}
	}

	@Override
	public void render() {
		renderer.render();
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {
		// Clearing the alarms stops further shots, warnings and relocation while the DYING
		// animation plays.
		resetAlarms();
		play(die, 0.5f);
		renderer.anim = Anim.DYING;
		renderer.frame = renderer.anim.startFrame;
		V3D crossbowPos = pos.clone().add(0, 0, UNSCALED_CROSSBOW_OFFSET * scale);
		new Explosion(crossbowPos, 1, true);
		gravity = new V3D(0, 0, 1. / 10);
	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		// Once life is gone it can't be targeted or hit, so despawn() runs only once.
		if (life > 0) {
			return true;
		}
		return false;
	}

	@Override
	public int getHardness() {
		return 2;
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// The impulse applies even on the killing blow, and each surviving hit restarts HURT from
		// its first frame.
		speed.add(impulse, multiplicator);
		life -= damage;
		if (life <= 0) {
			despawn();
		} else {
			renderer.anim = Anim.HURT;
			renderer.frame = renderer.anim.startFrame;
		}
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}
}
