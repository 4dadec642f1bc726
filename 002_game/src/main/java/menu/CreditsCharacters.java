/*
 * Runs the character part of the credits: an ordered list of spawners, each holding a title and
 * code that builds one character scene, is walked as the credits advance. step is called once per
 * step; it turns the step count into a spawner index and fades the screen out on each index
 * change. At the fully faded point it clears non-permanent entities through the CreditsScreen,
 * runs that spawner and adds a floating title, then fades back in. preload attaches armatures to
 * models and runs before anything spawns. Spawners read approxCharacterDuration to time their own
 * animations.
 */
package menu;

import com.jogamp.opengl.GL2;

import game.AngelGun;
import game.Entity;
import game.Melinda;
import game.Pony;
import game.PreRenderer;
import game.SphereEntity;

import graphics.Armature;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Model;

import java.util.ArrayList;

import mechanics.EnemyRenderer;
import mechanics.FrameOffsets;
import mechanics.PonyBVH;
import mechanics.PonyData;

import util.Calc;
import util.Compass;
import util.V3D;

public class CreditsCharacters
{
	/**
	 * Timings in steps: PRE_DELAY 180, POST_DELAY 30, FADE_IN 60, FADE_OUT 30.
	 */
	static int PRE_DELAY = 3 * 60;
	static int POST_DELAY = 1 * 30;
	static int FADE_IN = 2 * 30;
	static int FADE_OUT = 1 * 30;

	final CreditsScreen cs;
	/**
	 * Step counter; step reads it before incrementing it at its end, so the first call sees 0.
	 */
	long currentStep = 0;
	/**
	 * Used by spawners to schedule alarms. With the 27 spawners listed below it is 6429 / 27 = 238
	 * by integer division.
	 */
	int approxCharacterDuration;
	/**
	 * Stays -1 until the computed index first differs from activeCharIndex; at step 0 the index is
	 * already -1, so nothing happens then.
	 */
	long lastChangeTime = -1;
	/**
	 * -1 means before the first character; values of SPAWNERS.size() or more mean past the last
	 * one, and these only clear the screen.
	 */
	int activeCharIndex = -1;

	/**
	 * PONY_BVH is joined before any armature is fetched. Then each table pair binds its model to
	 * its armature, or to null when the pair has no armature.
	 */
	public static void preload () {
		PonyBVH.PONY_BVH.join();

		for (int i = 0; i < PRELOAD.length; i += 2) {
			Armature armature = (PRELOAD[i] == null) ? null : Armature.get(PRELOAD[i]);
			// Catches an odd-length or shifted table, where a model slot would read past a pair or
			// hold null.
			assert PRELOAD[i + 1] != null : "Preload misalignment at " + PRELOAD[i + 1];
			Model.get(PRELOAD[i + 1]).setArmature(armature);
		}
	}

	/**
	 * Not read anywhere in the game.
	 */
	static final String[] ARMATURE_PRELOAD = new String[] {
		"alexusHair.bvh",
		"alexusTail.bvh",
		"kismetHair.bvh",
		"kismetTail.bvh",
		"ponyHair.bvh",
		"ponyTail.bvh",
		"ponyWings.bvh",
		"shortTail.bvh",
	};

	// Pairs of armature (or null) and model.
	static final String[] PRELOAD = new String[] {
		"pony.bvh", "alexander.obj",
		"pony.bvh", "alexanderAccessories.obj",
		"alexusHair.bvh", "alexanderHair.obj",
		"alexusTail.bvh", "alexanderTail.obj",
		null, "angelGun.obj",
		"angelGunWings.bvh", "angelGunWings.obj",
		null, "armorChest.obj",
		null, "armorFinger.obj",
		null, "armorFoot.obj",
		null, "armorHand.obj",
		null, "armorShoulder.obj",
		null, "armorToe.obj",
		"pony.bvh", "arty.obj",
		"pony.bvh", "razzy.obj",
		"ponyHair.bvh", "razzyHair.obj",
		"ponyTail.bvh", "razzyTail.obj",
		"pony.bvh", "artyAccessories.obj",
		"alexusHair.bvh", "artyHair.obj",
		"artyJets.bvh", "artyJets.obj",
		"shortTail.bvh", "artyTail.obj",
		"cat.bvh", "cat.obj",
		"pony.bvh", "charem.obj",
		"pony.bvh", "charemCollar.obj",
		"alexusHair.bvh", "charemHair.obj",
		"ponyTail.bvh", "charemTail.obj",
		"ponyWings.bvh", "charemWings.obj",
		null, "crossbow.obj",
		"crossbowTelekinesis.bvh", "crossbowTelekinesis.obj",
		null, "crossbowTrigger.obj",
		null, "crossbowWheel.obj",
		"daemon.bvh", "daemon.obj",
		"daemon.bvh", "daemonFlames.obj",
		null, "daemonSkull1.obj",
		null, "daemonSkull2.obj",
		"daemon.bvh", "daemonTailFlames.obj",
		"pony.bvh", "daftMinion.obj",
		"pony.bvh", "ethaes.obj",
		"ethaesTail.bvh", "ethaesTail.obj",
		"ponyWings.bvh", "ethaesWings.obj",
		null, "evilCannon.obj",
		null, "evilCannonHammer.obj",
		null, "evilCannonHandle.obj",
		null, "eyeSphere.obj",
		"finalball.bvh", "finalball.obj",
		null, "finaleye.obj",
		"firefly.bvh", "firefly.obj",
		"firefly.bvh", "fireflyWings.obj",
		"gameMaster.bvh", "gameMaster.obj",
		"gnome.bvh", "gnome.obj",
		"gunlegs.bvh", "gunlegs.obj",
		null, "GunlegsMuzzleFlame.obj",
		"pony.bvh", "gus.obj",
		"pony.bvh", "gusAccessories.obj",
		"gusTail.bvh", "gusTail.obj",
		null, "hornMagic.obj",
		"kismetHair.bvh", "kismetHair.obj",
		"kismetTail.bvh", "kismetTail.obj",
		null, "lowerTeeth.obj",
		null, "lowerTeethFilly.obj",
		"pony.bvh", "melindaBag.obj",
		null, "melindaHorn.obj",
		"melindaTail.bvh", "melindaTail.obj",
		"pony.bvh", "melinda.ovo",
		"melindogHair.bvh", "melindogHair.obj",
		"minionball.bvh", "minionball.obj",
		"pony.bvh", "minion.obj",
		null, "mitrailleuse.obj",
		"gunlegs.bvh", "mitrailleuseBody.obj",
		null, "mitrailleuseCartridge.obj",
		null, "mitrailleuseCase.obj",
		null, "mitrailleuseFiringCrank.obj",
		null, "mitrailleuseLockFront.obj",
		null, "mitrailleuseLockRear.obj",
		null, "mitrailleusePressureScrew.obj",
		null, "mitrailleuseProjectile.obj",
		"mitrailleuseTelekinesis.bvh", "mitrailleuseTelekinesis.obj",
		"pony.bvh", "oxford.obj",
		"pony.bvh", "oxfordAccessories.obj",
		"alexusHair.bvh", "oxfordHair.obj",
		null, "ponyBlush.obj",
		null, "ponyEye.obj",
		"ponyTail.bvh", "ponyTail.obj",
		"pony.bvh", "ponyTears.obj",
		"ponyWings.bvh", "ponyWings.obj",
		"pony.bvh", "puppet.obj",
		null, "rifle.obj",
		null, "rifleHammer.obj",
		null, "rifleTrigger.obj",
		"rotor.bvh", "rotor.obj",
		null, "rotorBlade.obj",
		null, "rotorEngine.obj",
		"pony.bvh", "skeleton.obj",
		"pony.bvh", "sulphur.ovo",
		null, "tankArmorCodPiece.obj",
		null, "tankArmorFootR.obj",
		null, "tankArmorHead.obj",
		null, "tankArmorHipR.obj",
		"tankMinion.bvh", "tankMinion.obj",
		"pony.bvh", "tsohgAccessories.obj",
		"ponyHair.bvh", "tsohgHair.obj",
		"alexusTail.bvh", "tsohgTail.obj",
		"tsohgWings.bvh", "tsohgWings.obj",
		null, "upperTeeth.obj",
		null, "upperTeethFilly.obj",
		"pony.bvh", "urd.ovo",
	};
	/**
	 * title becomes the TitleText shown with the scene. spawn gets the CreditsCharacters so it can
	 * reach cs and approxCharacterDuration.
	 */
	static abstract class CharacterSpawner
	{
		final String title;
		CharacterSpawner (String title) {
			this.title = title;
		}

		abstract void spawn (CreditsCharacters cc);
	}
	/**
	 * Non-static so render can read cs.rotation from the enclosing instance.
	 */
	class TitleText extends Entity
	{
		public final String title;

		public TitleText (String title) {
			super(new V3D(0, 0, -32), 256);
			this.title = title;
		}

		@Override
		public void render () {
			GFX.gl.glPushMatrix();
			GFX.gl.glTranslated(pos.x(), pos.y(), pos.z());
			// 57.29578 converts cs.rotation from radians to degrees, so the text turns with the
			// camera rotation, offset by 85 degrees.
			GFX.gl.glRotatef(57.29578f * cs.rotation - 85, 0, 0, -1);
			GFX.gl.glRotatef(90, -1, 0, 0);
			// These are turned back on after the pop, so the text draws over the scene without
			// being culled or lit.
			GFX.gl.glDisable(GL2.GL_DEPTH_TEST);
			GFX.gl.glDisable(GL2.GL_CULL_FACE);
			GFX.gl.glDisable(GL2.GL_LIGHTING);

			GLTextRenderer font = GFX.gfx.polyglott32;
			// Half-transparent white, centred on the entity's position at a quarter of the font
			// size.
			font.setColor(GFX.alpha(GFX.WHITE, 0.5f));
			font.begin();
			font.draw(title, 0f, 0f, Compass.CENTER, 0.25f);
			font.end();

			GFX.gl.glPopMatrix();
			GFX.gl.glEnable(GL2.GL_DEPTH_TEST);
			GFX.gl.glEnable(GL2.GL_CULL_FACE);
			GFX.gl.glEnable(GL2.GL_LIGHTING);
		}
	}
	/**
	 * Base for enemies that only animate and draw: pre-render and render go straight to the
	 * subclass's renderer, and age counts completed steps.
	 */
	abstract static class InertEnemy extends SphereEntity implements PreRenderer.PreRenderListener
	{
		final CreditsCharacters cc;
		long age = 0;

		public InertEnemy (V3D pos, CreditsCharacters cc) {
			this(pos, cc, true);
		}
		/**
		 * Passing false skips ground collision registration; the floating angel gun uses this so
		 * it hangs in the air.
		 */
		public InertEnemy (V3D pos, CreditsCharacters cc, boolean groundCollisions) {
			super(pos, 65791);
			this.cc = cc;
			if (groundCollisions) {
				cc.cs.world.addCollisionListener(this);
			}
			cc.cs.world.getPreRenderer().addPreRenderListener(this);
		}

		abstract EnemyRenderer getRenderer ();

		@Override
		public void endStep () {
			super.endStep();
			age += 1;
		}
		@Override
		public void preRender () {
			getRenderer().preRender();
		}
		@Override
		public void render () {
			getRenderer().render();
		}
	}

	/**
	 * The list order is the credits order, because step uses its computed index directly as a list
	 * position.
	 */
	final static ArrayList<CharacterSpawner> SPAWNERS = new ArrayList<>();
	static {
		SPAWNERS.add(new CharacterSpawner("Sulphur Nimbus") {
			@Override
			void spawn (CreditsCharacters cc) {
				new Pony(new V3D(0, 0, 24.016), PonyData.SULPHUR) {
					{
						setMood(Pony.Mood.COOL, true);
						world.addCollisionListener(this);
					}

					@Override
					public void step () {
						super.step();
						// Resets the head every step and keeps the gaze 128 units along +x.
						rotateHead(0, 0, 0, false);
						lookAt(pos.clone().add(128, 0, 0));
					}

					@Override
					protected void waterDamage (boolean drown) {
						// No damage from water, in the menu.
					}
				};
			}
		});
		SPAWNERS.add(new CreditsOxfordNimbusSpawner("Oxford Nimbus"));
		SPAWNERS.add(new CreditsEthaesSpawner("Ethaes"));
		SPAWNERS.add(new CreditsSurgeonSpawner("The Surgeon"));
		SPAWNERS.add(new CreditsCharemSpawner("Charem"));
		SPAWNERS.add(new CreditsArtySpawner("Arty"));
		SPAWNERS.add(new CreditsRazzalineReindellSpawner("Razzaline Reindell"));
		SPAWNERS.add(new CreditsCaptainGusSpawner("Captain Gus"));
		SPAWNERS.add(new CreditsMangoPuppetSpawner("MANGO Puppet"));
		SPAWNERS.add(new CharacterSpawner("Melinda Kvernbitt") {
			@Override
			void spawn (CreditsCharacters cc) {
				new Pony(new V3D(0, 0, 24.016), PonyData.MELINDA, false, true) {
					{
						setMood(Pony.Mood.HAPPY, true);
						world.addCollisionListener(this);
						lookAt(pos.clone().add(128, 0, 0));
						// State 15 together with the SIT frame holds a sitting pose; the step code
						// below only moves the head.
						setState(15);

						frame = FrameOffsets.SIT;
					}

					// time grows by tempo each step, so the angle a completes one full turn about
					// every 35 steps (1 / 0.0286).
					double tempo = 0.02861111111111111;
					double time = 0.67;

					@Override
					public void step () {
						super.step();
						float a = (float) time * (float) Math.PI * 2;
						// The pitch starts at -π/(7 + 3·0.67) ≈ -0.35 rad and shrinks in size as
						// time grows. A bob of up to 10 degrees (0.017453292 converts degrees to
						// radians) comes from the root of sin a, and a ±4 degree sway runs at
						// twice that rate.
						rotateHead(
							-(float) Math.PI / (7 + 3 * (float) time)
							- 10 * (float) Calc.signedPow(Calc.fastSin(a), 0.5) * 0.017453292f,
							-4 * Calc.fastCos(2 * a) * 0.017453292f,
							0, false
						);
						lookAt(pos.clone().add(128, 0, 0));
						time += tempo;
					}

					@Override
					protected void waterDamage (boolean drown) {
						// No damage from water, in the menu.
					}
				};
			}
		});
		SPAWNERS.add(new CharacterSpawner("Urd Kvernbitt") {
			@Override
			void spawn (CreditsCharacters cc) {
				new Pony(new V3D(0, 0, 24.016), PonyData.URD) {
					{
						setMood(Pony.Mood.HAPPY, true);
						world.addCollisionListener(this);
						lookAt(pos.clone().add(128, -64, -128));
						// Looks briefly, then stops looking.
						alarm[0] = (short) (cc.approxCharacterDuration / 3);
					}

					// 1 means full head tilt and a full gaze offset; it decays to 0 once alarm 0
					// sets phase 1.
					float look = 1;
					byte phase = 0;

					@Override
					public void alarmTriggered (int index) {
						if (index == 0) {
							phase = 1;
						}
					}

					@Override
					public void step () {
						super.step();
						if (phase == 1) {
							// Each step multiplies look by 0.95 and then subtracts 1/60 (1 → 0.933
							// → 0.870 …), so it reaches 0 in a bounded number of steps; phase then
							// drops to 0 and the gaze stops being updated.
							look *= 0.95f;
							look -= 1 / 60f;
							if (look <= 0) {
								look = 0;
								phase = 0;
							}
							lookAt(pos.clone().add(128, -64 * look, -128 * look));
						}
						rotateHead(
							-0.24166098f * look,
							0.2617994f * look,
							0, false
						);
					}

					@Override
					protected void waterDamage (boolean drown) {
						// No damage from water, in the menu.
					}
				};
			}
		});
		SPAWNERS.add(new CharacterSpawner("Alexander Kvernbitt") {
			@Override
			void spawn (CreditsCharacters cc) {
				// With zero gravity and no ground collisions the gun stays at its spawn point; its
				// aim point lies 300 units along +x at height 0.
				new InertEnemy(new V3D(-32, -80, 80), cc, false) {
					V3D target = pos.clone().add(300, 0, 0).z(0);
					AngelGun.Renderer renderer = new AngelGun.Renderer(this, target.clone());

					{
						scale = (float) (1 * 16);
						// Scale 16 gives a radius of 24.
						radius = scale * 1.5f;
						gravity = V3D.ZERO;
					}

					@Override
					public void step () {
						super.step();
						// Each step blends the renderer's aim point toward target with weight 0.1,
						// so the aim eases in instead of jumping.
						renderer.adjustedTargetPosition.makeAverage(target, 0.1);
						renderer.advanceFrame();
					}

					@Override
					EnemyRenderer getRenderer () {
						return renderer;
					}
				};
				new Pony(new V3D(0, 0, 24.016), PonyData.ALEXANDER) {
					{
						armored = 1;
						setMood(Pony.Mood.COOL, true);
						world.addCollisionListener(this);
						// With a 238-step duration the alarms fire at 59 and 119 steps. Alarm 0
						// always fires first, so magic exists when alarm 1 disposes it.
						alarm[0] = (short) (cc.approxCharacterDuration / 4);
						alarm[1] = (short) (cc.approxCharacterDuration / 2);
					}

					byte phase = 0;
					Melinda.HornMagic magic = null;

					@Override
					public void alarmTriggered (int index) {
						if (index == 0) {
							setMood(Pony.Mood.BUMMED, false);
							setState(15);
							frame = FrameOffsets.ARROW_DRAW_START;
							phase = 1;
							magic = new Melinda.HornMagic();
						} else if (index == 1) {
							phase = 2;
							setMood(Pony.Mood.COOL, false);
							magic.dispose();
							magic = null;
						}
					}

					@Override
					public void step () {
						super.step();
						rotateHead(0, 0, 0, false);
						lookAt(pos.clone().add(128, 0, 0));
						// Phase 1 plays the draw frames forward and holds 30 frames past the
						// start. Phase 2 plays them back, then sets state 0; phase 3 does nothing
						// further.
						if (phase == 1) {
							if (frame < FrameOffsets.ARROW_DRAW_START + 30)
								frame += 1;
						} else if (phase == 2) {
							frame -= 1;
							if (frame <= FrameOffsets.ARROW_DRAW_START) {
								setState(0);
								phase = 3;
							}
						}
					}

					@Override
					protected void waterDamage (boolean drown) {
						// No damage from water, in the menu.
					}

					// Disposes the horn magic if the scene is cleared between the two alarms.
					@Override
					public void destroy () {
						super.destroy();
						if (magic != null) {
							magic.dispose();
							magic = null;
						}
					}

					@Override
					public void render () {
						super.render();
						if (magic != null)
							magic.render(this);
					}
				};
			}
		});
		SPAWNERS.add(new CreditsTwoBitSpawner("Two-Bit"));
		SPAWNERS.add(new CreditsOneBitSpawner("One-Bit"));
		SPAWNERS.add(new CreditsProblemSpawner("Problem"));
		SPAWNERS.add(new CreditsFireflySpawner("Firefly"));
		SPAWNERS.add(new CreditsTankSpawner("Tank"));
		SPAWNERS.add(new CreditsWakefulSpawner("Wakeful"));
		SPAWNERS.add(new CreditsTumorSpawner("Tumor"));
		SPAWNERS.add(new CreditsMitrailleuseSpawner("Mitrailleuse"));
		SPAWNERS.add(new CreditsGunlegsSpawner("Gunlegs"));
		SPAWNERS.add(new CreditsImpCrewSpawner("Imp Crew"));
		SPAWNERS.add(new CreditsDaemonSpawner("Daemon"));
		SPAWNERS.add(new CreditsRotorSpawner("Rotor"));
		SPAWNERS.add(new CreditsBaugrSpawner("The Baugr"));
		SPAWNERS.add(new CreditsSalvatoriusSpawner("Salvatorius"));
		SPAWNERS.add(new CreditsMrBonesSpawner("Mr. Bones"));
	}

	public CreditsCharacters (CreditsScreen cs) {
		this.cs = cs;
		// 6429 is the length of the credits in steps.
		approxCharacterDuration = 6429 / SPAWNERS.size();
	}

	public void step () {
		// The denominator is 6429 - 180 - 30 = 6219. Index 0 starts at step 210, and each index
		// then lasts about 6219 / 27 ≈ 230 steps, so index 27 (past the end) begins at step 6429.
		int charIndex = (int) Math.floor((double) ((currentStep - PRE_DELAY - FADE_OUT) * SPAWNERS.size()) / (6429 - PRE_DELAY - POST_DELAY));
		// Clamps the index so that after the last character it settles at size + 1 instead of
		// growing without bound.
		charIndex = Calc.limit(charIndex, -1, SPAWNERS.size() + 1);
		if (charIndex != activeCharIndex) {
			lastChangeTime = currentStep;
			activeCharIndex = charIndex;
		}

		if (lastChangeTime == -1) {
			// No character has been shown yet.
		} else if (currentStep < lastChangeTime + FADE_OUT) {
			// Index 0 skips the fade-out; later indices fade toward black, from 0 to 1 over 30
			// steps.
			if (activeCharIndex > 0) {
				cs.fade = (float) (currentStep - lastChangeTime) / FADE_OUT;
			}
		} else if (currentStep == lastChangeTime + FADE_OUT) {
			// At full fade the camera zoom and rotation are reset, and the old scene is cleared
			// before the new one spawns; indices outside the list only clear.
			cs.zoom = 0.375f;
			cs.rotation = (float) (Math.PI * 1.75f);

			cs.fade = 1;
			cs.destroyNonPermanents();
			if (activeCharIndex >= 0 && activeCharIndex < SPAWNERS.size()) {
				CharacterSpawner spawner = SPAWNERS.get(activeCharIndex);
				spawner.spawn(this);

				new TitleText(spawner.title);
			}
		} else if (currentStep < lastChangeTime + FADE_IN + FADE_OUT) {
			// Fades from 1 to 0 over 60 steps. Past the end of the list the screen stays black.
			if (activeCharIndex < SPAWNERS.size()) {
				cs.fade = 1 - (float) (currentStep - lastChangeTime - FADE_OUT) / FADE_IN;
			}
		} else {
			// Holds the screen black outside the list and fully clear while a character is shown.
			if (activeCharIndex < 0 || activeCharIndex >= SPAWNERS.size()) {
				cs.fade = 1;
			} else {
				cs.fade = 0;
			}
		}


		currentStep += 1;
	}
}
