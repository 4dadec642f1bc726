/*
 * Places a spinning stone that, once enabled, lets a hit offer the player a trip to another named
 * editor object. start() looks up the destination by name and checks the required sticker in the
 * "GhostStarStickers" key set. Without the sticker the stone waits disabled and listens for the
 * key. While enabled and in an overlapping section it owns an AuxTarget whose hits reach hit(),
 * which spins the stone up and arms alarm 0. Alarm 0 opens a confirm menu, its confirm action arms
 * alarm 1, and alarm 1 moves the player; reset() returns everything to the stopped state.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Model;
import graphics.Mtllib;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.PN;
import mechanics.SectionMask;
import mechanics.SectionMaskListener;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import menu.ConfirmScreen;
import menu.MenuMan;
import menu.MenuScreen;

import util.Calc;
import util.Compass;
import util.V3D;

public class SummoningStone extends Entity implements Placeable, StartResettable, Linkable, Customizable, AttackTarget.HitListener,
		SectionMaskListener, DestructionListener, KeySetListener
{
	/**
	 * Editor parameter keys; getParameterNames exposes them and the parameter getter and setter
	 * switch on them.
	 */
	public enum Parameters
	{
		@PN("Required Sticker")
		STICKER_NAME,
		@PN("Destination Name")
		DESTINATION;
	}
	
	/**
	 * Resting spin per step; step() eases angleSp back to this after a hit raises it.
	 */
	private static final float DEFAULT_ANGLE_SP = 0.033f;
	/**
	 * ST_STOPPED holds between reset() and start(); setEnabled only moves between ST_DISABLED and
	 * ST_ENABLED.
	 */
	private static final byte ST_STOPPED = 0;
	private static final byte ST_DISABLED = 1;
	private static final byte ST_ENABLED = 2;

	MatrixStack tf = new MatrixStack(1, "SummoningStonem");

	byte st = ST_STOPPED;
	/**
	 * False after a TriggerOff link message; keyAdded passes it to setEnabled, so a stone switched
	 * off by a link stays disabled.
	 */
	boolean on = true;
	/**
	 * Whether the world's section mask overlaps this stone's; the target is created only while
	 * this holds and the state is ST_ENABLED.
	 */
	boolean inSection = true;
	/**
	 * Angle at the start of the step, so render() can interpolate between it and angle.
	 */
	float lastAngle;
	float angleSp = DEFAULT_ANGLE_SP;
	/**
	 * Counts down once per step after an accepted hit; while above zero, further hits only play a
	 * dud sound and add spin.
	 */
	short repeatDisabler = 0;
	String stickerName;
	String destinationName;
	Placeable destinationObj;
	/**
	 * Hittable proxy that forwards hits to this stone; null while the stone is disabled, out of
	 * section, reset or destroyed.
	 */
	AuxTarget target;

	/**
	 * Shared by every stone: a low-poly material and the emit color of the stone's material, used
	 * for far and disabled rendering.
	 */
	static EffectDepthUnmasker.BasicMat lpMat;
	static float[] lpColor;
	static
	{
		Material mat = Mtllib.getMaterial("summoningStone.mtl", "Material");
		lpMat = new EffectDepthUnmasker.BasicMat(null, 0, false, Material.TransparencyMode.OFF, BlendMode.NORMAL, false);
		lpColor = mat.emitColor;
	}

	public SummoningStone (V3D pos)
	{
		this(pos, "", "");
	}

	public SummoningStone (V3D pos,
			@PN("Required Sticker") String stickerName,
			@PN("Destination Name") String destinationName)
	{
		super(pos, 1610579966, 2);
		procureModels();
		// Own copy of the emit color, so lowering its alpha to 0.33 leaves the shared lpColor
		// untouched.
		color = lpColor.clone();
		color[3] = 0.33f;
		this.stickerName = stickerName;
		this.destinationName = destinationName;
		this.destinationObj = null;
		// The scale also sizes the target (20 × 0.075 = 1.5) and the glow sprite (20 / 18).
		xScale = 20;
		yScale = xScale;
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		releaseModels();
		// Dropping the target as well means a destroyed stone can no longer be hit.
		invalidateTarget();
	}	
	
	@Override
	public void revive()
	{
		super.revive();
		procureModels();
	}
	
	private void procureModels()
	{
		model = StaticModel.procureStaticModel("summoningStone.ovo");
		lpModel = StaticModel.procureStaticModel("summoningStoneLowPoly.ovo");		
	}
	
	private void releaseModels()
	{
		StaticModel.releaseStaticModel(model);
		model = null;
		StaticModel.releaseStaticModel(lpModel);
		lpModel = null;		
	}

	private void invalidateTarget()
	{
		if (target != null)
		{
			target.destroy();
			target = null;
		}
	}

	private void validateTarget()
	{
		// The target is a separate non-hostile entity at the stone's position; hit() receives its
		// hits through the listener.
		target = new AuxTarget(pos.clone(), this, 3, true, true);
		target.scale = xScale * .075f;
		target.setHostile(false);
		target.setHitListener(this);
	}

	@Override
	public void beginStep()
	{
		lastAngle = angle;
		super.beginStep();
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void step()
	{
		super.step();

		// ST_ENABLED falls through into ST_DISABLED, so both keep spinning and counting down; only
		// the enabled case pins the target, and a stopped stone does nothing here.
		switch (st)
		{
			case ST_ENABLED:
				if (target != null)
				{
					target.pos.set(pos);
					target.speed.set(0, 0, 0);
				}
			case ST_DISABLED:
				if (repeatDisabler > 0)
					repeatDisabler -= 1;
				// Closes 1/16 of the gap to the default spin per step: after a hit, 0.89 becomes
				// (0.89 × 15 + 0.033) / 16 ≈ 0.836.
				angleSp = (angleSp * 15 + DEFAULT_ANGLE_SP) / 16f;
				angle += angleSp;
		}
		// Fades the screen from white during the teleport countdown: alarm[1] = 12 gives white 0,
		// and 6 gives -0.5.
		if (alarm[1] > 0)
			Overlay.me.white = -1f + Math.min(1f, alarm[1] / 12f);
	}

	@Override
	public void transformationChanged(byte mask)
	{
	}

	@Override
	public void forceEagerEvaluation()
	{
	}

	@Override
	public void start()
	{
		angleSp = DEFAULT_ANGLE_SP;
		// Registers for section changes so the target follows the visible section; reset() removes
		// this listener.
		inSection = World.me.getSectionMask().overlaps(getSectionMask());
		World.me.addSectionMaskListener(this);
		// A missing or unknown destination only warns; hit() then never arms alarm 0, so the stone
		// spins but never teleports.
		if (!destinationName.isEmpty())
		{
			destinationObj = WorldEditor.me.getObject(destinationName);
			if (destinationObj == null)
				System.err.println("Warning: The destination object \"" + destinationName + "\" does not exist for " + this);
		}
		else
			System.err.println("Warning: " + this + " has no destination object");
		visible = true;
		on = true;
		// An empty sticker name needs no key; otherwise the stone starts disabled and keyAdded
		// enables it once the sticker key is added.
		if (!stickerName.isEmpty() && !GlobalKeys.hasKey("GhostStarStickers", stickerName))
		{
			if (!stickerName.isEmpty())
				GlobalKeys.addKeyListener("GhostStarStickers", this);
			st = ST_DISABLED;
		}
		else
		{
			st = ST_ENABLED;
			if (inSection)
				validateTarget();
		}
	}

	@Override
	public void reset()
	{
		angleSp = DEFAULT_ANGLE_SP;
		repeatDisabler = 0;
		destinationObj = null;
		inSection = true;
		GlobalKeys.removeKeyListener("GhostStarStickers", this);
		World.me.removeSectionMaskListener(this);
		resetAlarms();
		visible = true;
		on = true;
		st = ST_STOPPED;
		invalidateTarget();
	}

	public void setEnabled(boolean en)
	{
		// Before start() the destination and listeners are not set up, so the call is refused.
		if (st == ST_STOPPED)
		{
			System.err.println("Warning: " + this + ".setEnabled() called when st is ST_STOPPED");
			return;
		}
		if (en && st == ST_DISABLED)
		{
			st = ST_ENABLED;
			if (inSection)
				validateTarget();
		}
		else if (!en && st == ST_ENABLED)
		{
			st = ST_DISABLED;
			// Clearing the alarms cancels a menu or teleport that a hit had armed.
			resetAlarms();
			invalidateTarget();
		}
	}
	
	Model model;
	Model lpModel;

	@Override
	public void render()
	{
		// A still stone renders at its step position; a moving one uses the interpolated position.
		V3D iPos = speed.isZero() ? pos : iPos();
		tf.identity();
		tf.translated(iPos.x(), iPos.y(), iPos.z());
		tf.rotatef(lastAngle * (1f - Scene.interp) + angle * Scene.interp, 0, 0, 1);
		tf.scalef(xScale, xScale, xScale);
		// Enabled or stopped stones draw the full model and a spin-dependent glow in detail range,
		// and the low-poly model in the material color beyond it; disabled stones always draw the
		// low-poly model in the translucent color with a gray glow.
		if (st != ST_DISABLED)
		{
			if (World.me.isInDetailRange(pos))
			{
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(tf.getArray(), 0);
				model.render();
				gl.glPopMatrix();
				// Glow opacity rises with extra spin: at rest a = 0, so alpha is 0.33; right after
				// a hit, (0.89 - 0.033) × 1.66 ≈ 1.42 is clamped to 1, giving full alpha.
				float a = Calc.limit((angleSp - DEFAULT_ANGLE_SP) * 1.66f, 0f, 1f);
				PointSpriteRenderer.me.put3D(iPos, 0, GFX.tex("alphaCircle64premul"), 0, GFX.alpha(color, color[3] * (1 - a) + a), Compass.CENTER, xScale / 18f, xScale / 18f, 0);
			}
			else
				EffectDepthUnmasker.me.putModel(lpModel, lpMat, lpColor, tf, null);
		}
		else	
		{
			EffectDepthUnmasker.me.putModel(lpModel, lpMat, color, tf, null);
			PointSpriteRenderer.me.put3D(iPos, 0, GFX.tex("alphaCircle64premul"), 0, GFX.alphaMult(GFX.GRAY, .5f), Compass.CENTER, xScale / 18f, xScale / 18f, 0);
		}
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator)
	{
		// An accepted hit spins the stone up and blocks further accepted hits for 70 steps; alarm
		// 0 opens the menu 23 steps later, and only when a destination was found.
		if (repeatDisabler == 0)
		{
			angleSp = 0.89f;
			if (destinationObj != null)
				alarm[0] = 23;
			repeatDisabler = 70;
			Audio.play("crystalHit", source.pos, 1, speed, 0.725 + Math.random() * 0.05);
		}
		else
		{
			Audio.play("crystalDud", source.pos, 1, speed, 0.725 + Math.random() * 0.05);
			// Hits during the cooldown add spin, which step() then eases back.
			angleSp += 0.2f;
		}
		return AttackTarget.Hit.SILENT;
	}

	@Override
	public void alarmTriggered(int index)
	{
		if (index == 0)
		{
			// A dead player gets no menu, and without the menu alarm 1 is never armed.
			if (!Player.me.isDead())
			{
				// Pushes the menu as a new game state; the first Runnable plays the pause sound.
				Scene.pushGameStateAsap(new Runnable()
				{
					@Override
					public void run()
					{
						Audio.play("pause", null, 1, null, 1);						
					}
				}, 
				new MenuMan(true, new MenuMan.MenuSpawner()
				{
					@Override
					public MenuScreen<?> createMenu(final MenuMan m)
					{
						// Confirm closes the menu, then plays the effects and arms the 12-step
						// alarm that teleports; cancel only closes the menu.
						return new ConfirmScreen(m, new MenuScreen.MenuAction()
						{
							@Override
							public void run(boolean mouse)
							{
								m.goBack(new Runnable()
								{
									@Override
									public void run()
									{
										MenuMan.playConfirm();
										Audio.play("fallDowner", null, 0.75, null, 2.4);
										Explosion e = new Explosion(Player.me.pos, -3, false);
										e.zBufferOffset = -0.15f;
										alarm[1] = 12;
									}
								});
							}
						},
						new MenuScreen.MenuAction()
						{
							@Override
							public void run(boolean mouse)
							{
								MenuMan.playBack();
								m.goBack(null);
							}
						},
						"Escape", "Do you want to leave this place?");
					}
				}
				));
			}
		}
		else if (index == 1)
		{
			// Teleport
			Player.me.pos.set(destinationObj.getPosition());
			// Orientation is copied only from destinations that expose their own axes; others
			// leave the player's facing unchanged.
			if (destinationObj instanceof FreeRotateable)
				Player.me.setOrientation(((FreeRotateable)destinationObj).getXVector(), ((FreeRotateable)destinationObj).getZVector(), true);
			Player.me.setSectionMask(destinationObj.getSectionMask());
			World.me.updateSectionVisibilty();
			Overlay.me.white = -0.2f;
			Audio.play("destroy", null, 0.75, null, 1.4);
		}
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source)
	{
		// The stone reports no life; hit() handles each hit without applying damage.
		return 0;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source)
	{
		return 0;
	}

	@Override
	public void sectionChanged(Entity source, SectionMask oldMask, SectionMask newMask)
	{
		// Creates the target on entering an overlapping section while enabled and destroys it on
		// leaving; the inSection checks make repeated notifications for the same side do nothing.
		if (newMask.overlaps(getSectionMask()))
		{
			if (!inSection)
			{
				inSection = true;
				if (st == ST_ENABLED)
					validateTarget();
			}
		}
		else
		{
			if (inSection)
			{
				inSection = false;
				invalidateTarget();
			}
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		// Links only come in: addLink always throws, acceptLink always accepts, and getLinks is
		// empty.
		throw new IllegalArgumentException(this + " cannot have outgoing links");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		return true;
	}

	@Override
	public void breakLink(Linkable other)
	{
	}

	@Override
	public Linkable[] getLinks()
	{
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links)
	{
	}

	@Override
	public Object push(Linkable source, Object message)
	{
		// TriggerOn enables only if the sticker requirement is met; any message other than the two
		// triggers returns false.
		if (message == Linkable.DefaultMessage.TriggerOn)
		{
			on = true;
			setEnabled(stickerName.isEmpty() || GlobalKeys.hasKey("GhostStarStickers", stickerName));
			return true;
		}
		if (message == Linkable.DefaultMessage.TriggerOff)
		{
			on = false;
			setEnabled(false);
			return true;
		}
		return false;
	}

	@Override
	public void sendInitialMessage()
	{
	}

	@Override
	public void instanceDestroyed(Entity e)
	{
		breakLink((Linkable)e);
	}

	@Override
	public void instanceRevived(Entity e)
	{
		addLink((Linkable)e);
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		// Values are cast to String; a new destination name is only looked up at the next start().
		if (propertyName == Parameters.DESTINATION)
			destinationName = (String)value;
		else if (propertyName == Parameters.STICKER_NAME)
			stickerName = (String)value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if (propertyName == Parameters.DESTINATION)
			return destinationName;
		else if (propertyName == Parameters.STICKER_NAME)
			return stickerName;
		else
			return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}

	@Override
	public void keyAdded(String keySetName, String key)
	{
		if (key.equals(stickerName))
		{
			// Enables with on, so a stone a link switched off stays off when the sticker arrives.
			setEnabled(on);
			GlobalKeys.removeKeyListener("GhostStarStickers", this);
		}
	}

}
