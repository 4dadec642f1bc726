/*
 * Places an enemy into the running level when an ON event arrives and reports the enemy's
 * lifecycle to linked objects. An ON passes the fire-once and already-spawned checks in push, then
 * either spawns at once or arms alarm 0 for the delay; alarmTriggered builds the enemy through
 * spawnEnemy, registers this spawner as its destruction listener and sends ON onward. An OFF
 * despawns the enemy or cancels a pending delay, and instanceDestroyed later broadcasts OFF.
 * Linked EnemyRestrictionPlane objects never receive events; they only supply the area limits
 * handed to a newly spawned enemy.
 */
package game.esoteric;

import game.AngelGun;
import game.Balloonist;
import game.CatMinion;
import game.DaftMinion;
import game.Entity;
import game.Firefly;
import game.GlassChicken;
import game.GlassTire;
import game.GuardianEntranceEffect;
import game.Minion;
import game.Player;
import game.PointSpriteRenderer;
import game.SphereEntity;
import game.SpikeMine;
import game.TankMinion;
import game.environment.World;
import game.particles.Explosion;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.AreaRestrictable;
import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.PN;
import mechanics.PonyData;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

/*Trigger: Spawns an enemy
 */
@Linkable.HelpText("Will spawn an enemy when receiving an ON event and despawn it when receiving an OFF event.\n"
        + "Dispatches ON event when spawning the enemy and OFF event when the enemy has been fully despawned and destroyed.\n" + "Note that unless \"Retriggerable\" is enabled,"
        + " the enemy can only be spawned once, and any successive ON events will be rejected.")
public class EnemySpawner extends Entity implements Placeable, Customizable, Linkable, StartResettable, DestructionListener
{
	/**
	 * The order of these constants is the order getParameterNames reports to the editor.
	 */
	enum Parameters
	{
		@PN("Enemy Type")		ENEMY_TYPE,
		@PN("Delay")			DELAY,
		@PN("Retriggerable")	RETRIGGERABLE,
		@PN("Propagate OFFs")   PROPAGATE_OFF_EVENT;
	}

	/**
	 * Each constant carries the sprite name used as the spawner's editor icon; Balloonist reuses
	 * the DaftMinion icon.
	 */
	public static enum SpawnableEnemies
	{
		Minion("iconMinion"),
		TankMinion("iconTankMinion"),
		ArmoredTankMinion("iconArmoredTankMinion"),
		DaftMinion("iconDaftMinion"),
		CatMinion("iconCatMinion"),
		Firefly("iconFirefly"),
		AngelGun("iconAngelGun"),
		SpikeMine("iconSpikeMine"),
		GlassTire("iconGlassTire"),
		GlassChicken("iconGlassChicken"),
		ArmoredMinion("iconArmoredMinion"),
		Firefly2("iconFirefly2"),
		Balloonist("iconDaftMinion");
		final String icon;

		private SpawnableEnemies(String icon)
		{
			this.icon = icon;
		}
	}

	private SpawnableEnemies enemyType;
	private int delay;
	/**
	 * Set by an accepted ON and cleared only by reset, so a non-retriggerable spawner rejects
	 * every later ON in the same run.
	 */
	private boolean isFired;
	/**
	 * Cleared by start and set by any accepted ON or forwarded OFF; sendInitialMessage uses it to
	 * tell whether the spawner stayed idle.
	 */
	private boolean hasTriggered;
	private boolean retriggerable;
	private boolean propagateOffs = true;
	/**
	 * True only while instanceDestroyed broadcasts OFF, so a linked object that answers with an ON
	 * can respawn immediately even though spawnedEnemy is still set.
	 */
	private boolean feedbackHack = false;

	/**
	 * The live enemy, or null when none exists, when reset has run, or when an OFF detached it
	 * with propagateOffs disabled.
	 */
	AttackTarget.Target spawnedEnemy;

	public EnemySpawner(V3D pos, @PN("Enemy Type") SpawnableEnemies enemyType)
	{
		super(pos, 65664);
		this.enemyType = enemyType;
		this.tex = GFX.spr(enemyType.icon);
		delay = 0;
		isFired = false;
		spawnedEnemy = null;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
	{
		// Changing the enemy type also swaps the icon so the editor shows the selected enemy;
		// unknown property names are ignored.
		if(propertyName.equals(Parameters.ENEMY_TYPE))
		{
			enemyType = (SpawnableEnemies) value;
			tex = GFX.spr(enemyType.icon);
		} else if(propertyName.equals(Parameters.DELAY))
			delay = (Integer) value;
		else if(propertyName.equals(Parameters.RETRIGGERABLE))
			retriggerable = (Boolean) value;
		else if(propertyName.equals(Parameters.PROPAGATE_OFF_EVENT))
			propagateOffs = (Boolean) value;
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName.equals(Parameters.ENEMY_TYPE))
			return enemyType;
		if(propertyName.equals(Parameters.DELAY))
			return delay;
		if(propertyName.equals(Parameters.RETRIGGERABLE))
			return retriggerable;
		if(propertyName.equals(Parameters.PROPAGATE_OFF_EVENT))
			return propagateOffs;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	@Override
	public void transformationChanged(byte mask)
	{
	}

	@Override
	public void forceEagerEvaluation()
	{
		//Do nothing
	}

	public AttackTarget.Target getSpawnedEnemy()
	{
		return spawnedEnemy;
	}

	final Linkable.LinkState links = new Linkable.LinkState(this);

	@Override
	public void start()
	{
		// Hides the editor icon during play and clears hasTriggered so this run's initial message
		// check starts fresh.
		visible = false;
		hasTriggered = false;
	}

	@Override
	public void reset()
	{
		// isFired is cleared before the enemy is destroyed, so instanceDestroyed ignores that
		// destruction and no OFF is sent during reset.
		alarm[0] = 0;
		isFired = false;
		visible = true;
		if(spawnedEnemy != null && !spawnedEnemy.isDestroyed())
		{
			spawnedEnemy.destroy();
		}
		spawnedEnemy = null;
	}

	@Override
	public void addLink(Linkable x) throws IllegalArgumentException
	{
		links.addIfAccepted(this, x);
	}

	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message)
	{
		// Only the OFF branches can return early; an OFF that finds neither an enemy nor a pending
		// delay falls through and is rejected by the ON check below.
		if(message.equals(DefaultMessage.TriggerOff))
		{
			if(spawnedEnemy != null)
			{
				System.out.println(this + " despawning...");
				AttackTarget.Target tmp = spawnedEnemy;
				// With propagateOffs off, forgetting the enemy before despawning makes
				// instanceDestroyed skip it (e no longer equals spawnedEnemy), so no OFF reaches
				// the links.
				if(!propagateOffs)
					spawnedEnemy = null;
				tmp.despawn();
				return true;
			} else if(alarm[0] > 0)
			{
				alarm[0] = 0;
				if(propagateOffs)
				{
					hasTriggered = true;
					for(Linkable l : links.getLinks())
						if(!(l instanceof EnemyRestrictionPlane))	//Restriction planes only take part in spawning
							l.push(this, message);
				}
				return true;
			}
		}
		// Rejects a repeat ON on a non-retriggerable spawner, a second ON while an enemy is alive
		// (outside the feedback window), and any message other than ON.
		if((isFired && !retriggerable) || (spawnedEnemy != null && !feedbackHack) || (!message.equals(DefaultMessage.TriggerOn)))
			return false;
		isFired = true;
		// For example, delay 0 spawns during this call, while delay 60 stores 60 in alarm 0 and
		// the enemy appears when that alarm fires.
		if(delay <= 0)
			alarmTriggered(0);
		else
			alarm[0] = (short) delay;
		hasTriggered = true;
		return true;
	}

	@Override
	public void sendInitialMessage()
	{
		// A spawner that has neither spawned nor forwarded an OFF by now tells its non-plane links
		// it is OFF, so they start in a consistent state.
		if(!hasTriggered)
			for(Linkable l : links)
				if(!(l instanceof EnemyRestrictionPlane))	//Restriction planes only take part in spawning
					l.push(this, DefaultMessage.TriggerOff);
	}

	@Override
	public void alarmTriggered(int i)
	{
		switch(i)
		{
			case 0:
				// Inside the feedback window an existing enemy is expected, since the old one is
				// still being reported as destroyed.
				if(spawnedEnemy != null && !feedbackHack)
					System.err.println("Warning: " + spawnedEnemy + " has not yet been despawned");
				spawnedEnemy = spawnEnemy(pos, enemyType);
				((SphereEntity) spawnedEnemy).setSectionMask(this.getSectionMask());
				if(spawnedEnemy instanceof AreaRestrictable)
				{
					// Positions and Z vectors of every linked restriction plane are collected as
					// parallel arrays: entry i of each describes the same plane.
					ArrayList<V3D> pList = new ArrayList<>();
					ArrayList<V3D> nList = new ArrayList<>();
					for(Linkable l : links.getLinks())
						if(l instanceof EnemyRestrictionPlane)
						{
							pList.add(l.getPosition());
							nList.add(((EnemyRestrictionPlane) l).getZVector());
						}
					((AreaRestrictable) spawnedEnemy).setAreaRestriction(pList.toArray(new V3D[pList.size()]), nList.toArray(new V3D[nList.size()]));
				}
				// Registering here is what lets instanceDestroyed turn the enemy's death or
				// despawn into an OFF broadcast.
				spawnedEnemy.addDestructionListener(this);
				for(Linkable l : links.getLinks())
					if(!(l instanceof EnemyRestrictionPlane))	//Restriction planes only take part in spawning
						l.push(this, DefaultMessage.TriggerOn);
				break;
		}
	}

	@Override
	public void render()
	{
		PointSpriteRenderer.me.put3D(pos, 0, tex, (int) image, GFX.WHITE, Compass.SOUTH, 1, 1, 0);
	}

	/**
	 * Builds one enemy of the given type at or near pos; every constant has a branch, so the
	 * warning path is reached only for a null type.
	 */
	public static AttackTarget.Target spawnEnemy(final V3D pos, SpawnableEnemies enemyType)
	{
		if(enemyType == SpawnableEnemies.Minion || enemyType == SpawnableEnemies.ArmoredMinion)
		{
			// Ground-based minions get an entrance effect and are placed at a ground point looked
			// up from above pos; the armored flag selects the armored variant.
			new GuardianEntranceEffect(
					World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, 0, pos.z(), World.me.getSectionMask()),
					24.016);
			return new Minion(
					World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, -48.032, pos.z(), World.me.getSectionMask()),
					PonyData.MINION, true,
					enemyType == SpawnableEnemies.ArmoredMinion);
		} else if(enemyType == SpawnableEnemies.DaftMinion)
		{
			new GuardianEntranceEffect(
					World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, 0, pos.z(), World.me.getSectionMask()),
					24.016);
			return new DaftMinion(
					World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, -48.032, pos.z(), World.me.getSectionMask()));
		} else if(enemyType == SpawnableEnemies.CatMinion)
		{
			double r = 11.41759967803955;
			
			V3D pus = World.me.getGroundV3D(pos.x(), pos.y(), pos.z() + 128, r + 64, pos.z(), World.me.getSectionMask());
			// The cat minion faces the player horizontally: the offset to the player has its Z
			// removed before normalizing.
			V3D dir =
					Player.me.pos.clone().sub(
							pus).z(0).normalize();
			// A half-size explosion marks the cat's appearance at the same ground point.
			Explosion e = new Explosion(pus.clone(), -3, true);
			e.xScale *= 0.5;
			e.yScale *= 0.5;
			return new CatMinion(pus, dir);
		} else if(enemyType == SpawnableEnemies.Firefly)
		{
			return new Firefly(pos.clone(), false);
		} else if(enemyType == SpawnableEnemies.Firefly2)
		{
			return new Firefly(pos.clone(), true);
		} else if(enemyType == SpawnableEnemies.Balloonist)
		{
			return new Balloonist(pos.clone());
		} else if(enemyType == SpawnableEnemies.AngelGun)
		{
			return new AngelGun(pos.clone());
		} else if(enemyType == SpawnableEnemies.SpikeMine)
		{
			SpikeMine s = new SpikeMine(pos.clone(), 360, 1.75f, true, false);
			s.damage = 20;
			return s;
		} else if(enemyType == SpawnableEnemies.GlassTire)
		{
			return new GlassTire(pos.clone());
		} else if(enemyType == SpawnableEnemies.GlassChicken)
		{
			return new GlassChicken(pos.clone());
		} else if(enemyType == SpawnableEnemies.TankMinion || enemyType == SpawnableEnemies.ArmoredTankMinion)
		{
			// Tank minions use a larger entrance effect with a fixed duration of 100, and the
			// armored variant is the same tank with armor switched on.
			GuardianEntranceEffect e = new GuardianEntranceEffect(
					World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128, 0, pos.z(), World.me.getSectionMask()), 3 * 32);
			e.duration = 100;
			TankMinion t = new TankMinion(
					World.me.getGroundV3D(pos.p[0], pos.p[1], pos.p[2] + 128, -192, pos.z(), World.me.getSectionMask()));
			if(enemyType == SpawnableEnemies.ArmoredTankMinion)
				t.setArmored(true);
			return t;
		} else
		{
			System.err.println("Warning: Cannot spawn enemy type: " + enemyType);
		}
		return null;
	}

	@Override
	public boolean acceptLink(Linkable source)
	{
		// Restriction planes skip the recursion check because they never receive events; other
		// sources go through LinkState's check, which can abort the link.
		if(!(source instanceof EnemyRestrictionPlane))
			links.failIfRecursive(source);
		return true;
	}

	@Override
	public String toString()
	{
		return super.toString() + "(" + enemyType + ")";
	}

	@Override
	public void instanceDestroyed(Entity e)
	{
		// Acts only for the current enemy and only while fired, which excludes enemies destroyed
		// by reset or detached by a non-propagating OFF.
		if(e == spawnedEnemy && isFired)
		{
			AttackTarget.Target oldSpawn = spawnedEnemy;
			hasTriggered = true;
			//Lets push accept an ON sent back by linked objects while they are being notified
			feedbackHack = true;
			for(Linkable l : links.getLinks())
				if(!(l instanceof EnemyRestrictionPlane))
					l.push(this, DefaultMessage.TriggerOff);
			feedbackHack = false;
			// If a linked object pushed an ON during the broadcast, spawnedEnemy now holds the new
			// enemy and must be kept; only an unchanged reference is cleared.
			if(oldSpawn == spawnedEnemy)
				spawnedEnemy = null;
		}
	}

	@Override
	public void instanceRevived(Entity e)
	{
		System.err.println("Warning: " + e + " cannot be revived...");
	}
}
