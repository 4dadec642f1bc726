/*
 * Drives a computer-controlled pony against Player.me: the subclass's step calls autoAttack and
 * autoDodge to set targetVector, dodge or attack choices, and primitiveLookAt to turn the head.
 * step ticks the dodge cooldown and stun timer, tinting the pony red while stunned. stun and
 * impact handle hits both ways. Optional half-space planes set by setAreaRestriction keep the
 * attack target and dodge destination inside an allowed area.
 */
package game;

import game.particles.Smash;

import graphics.Bone;
import graphics.GFX;

import mechanics.AreaRestrictable;
import mechanics.AttackState;
import mechanics.PonyData;

import util.Calc;
import util.V3D;

public abstract class EnemyPony extends Pony implements AreaRestrictable {
	
	/**
	 * Threat builds while the player attacks toward this pony and triggers a dodge at threatMax;
	 * stunMultiplier scales damage into stun frames, and a throttle of 0 turns off speed damping.
	 */
	protected double threatTimer = 0;
	protected double threatMax = 4;
	protected float noDodgeTimer = 0, noDodgeMax = 0;
	protected double stunTimer = 0, stunMultiplier = 16;
	protected float idleTimer = 0, idleMax = 0;
	protected int throttle = 32;
	protected double targetX, targetY;
	protected V3D[] restrictionPoints = null, restrictionNormals = null;
	protected V3D lookAt = new V3D();
	protected float headRotZ = 0;

	public EnemyPony(V3D pos, PonyData appearance, boolean hairWorldCollisions, boolean tailWorldCollisions) {
		super(pos, appearance, hairWorldCollisions, tailWorldCollisions);
		targetX = pos.x();
		targetY = pos.y();
	}
	public EnemyPony(V3D pos, PonyData appearance){
		this(pos,appearance,false,false);
	}
	
	@Override
	public void step(){
		if(noDodgeTimer > 0){
			noDodgeTimer--;
			if(noDodgeTimer <= 0){
				noDodgeTimer = 0;
			}
		}
		if(stunTimer > 0){
			stunTimer--;
			// Red tint that fades as the stun runs out: stunTimer 32 gives 1/1.5 - 0.5 ≈ 0.17,
			// while about 40 or more clamps to 0, leaving pure red.
			float c = (float) Calc.limit(1.0/(1.0+stunTimer/64)-stunTimer/64, 0, 1);
			Calc.fill(color, 1f, c, c, 1f);
		}
		else{
			stunTimer = 0;
			Calc.fill(color, 1f, 1f, 1f, 1f);
		}
		super.step();
	}
	
	protected void autoAttack() {
		// attack/idle
		boolean targetRestricted = false;
		V3D target;
		// The player's position is flattened into this pony's z plane, then pushed out along the
		// normal of each plane it lies behind; planes are applied one after another.
		if(restrictionPoints != null){
			target = Player.me.pos.clone();
			target.sub(pos);
			target.add(z, -z.dot(target));
			target.add(pos);
			for(int i=0; i<restrictionPoints.length; i++){
				V3D offset = target.clone().sub(restrictionPoints[i]);
				double dn = offset.dot(restrictionNormals[i]);
				if(dn < 0){
					target.add(restrictionNormals[i], -dn);
					targetRestricted = true;
				}
			}
		}else
			target = Player.me.pos;
		if(isAttacking()){
			targetVector.set(target).sub(pos).add(z, -z.dot(targetVector)).normalize();
		}else{
			// Stand-off radius; the extra 8 in the next test makes a gap between approaching and
			// attacking so the pony does not flicker between them.
			double r = radius + Player.me.radius + 48;
			if(Calc.dist(pos.x(), pos.y(), target.x(), target.y()) > r){
				double d = Calc.dir(pos.x(), pos.y(), target.x(), target.y());
				targetX = target.x() + Math.cos(d)*r;
				targetY = target.y() - Math.sin(d)*r;
				if(restrictionPoints != null){
					for(int i=0; i<restrictionPoints.length; i++){
						V3D targ = new V3D(targetX, targetY, pos.z());
						V3D offset = targ.clone().sub(restrictionPoints[i]);
						double dn = offset.dot(restrictionNormals[i]);
						if(dn < 0){
							targ.add(restrictionNormals[i], -dn);
							targetX = targ.x();
							targetY = targ.y();
						}
					}
				}
			}if(Calc.dist(pos.x(), pos.y(), target.x(), target.y()) > r + 8 && Calc.manDist(pos.x(), pos.y(), targetX, targetY) > 4){
				// idleTimer serves as a pause both ways: moving sets it to idleMax, in range it
				// counts down to 0 before attacking, and after an attack it counts back up to
				// idleMax before moving again.
				if(idleTimer >= idleMax){
					targetVector.set(targetX-pos.x(), targetY-pos.y(), 0);
					if(speed.len() > 4)
						targetVector.add(speed, -32);
					targetVector.add(z, -z.dot(targetVector)).normalize();
					if(throttle > 0)
						targetVector.multiply(1 / (1+speed.sqLen()/throttle));
					idleTimer = idleMax;
				}else{
					targetVector.set(V3D.ZERO);
					idleTimer++;
				}
			}else if(speed.dot(c5.set(target).sub(pos).normalize()) > 4){
				targetVector.set(speed).multiply(-1/speed.len());
			}else if(vX.dot(c5.set(target).sub(pos).normalize()) < 0.5){
				targetVector.set(target).sub(pos).add(z, -z.dot(targetVector)).normalize();
			}else{
				targetVector.set(V3D.ZERO);
				if(idleTimer <= 0){
					// When the stand point was clamped and the real player is still beyond r+8,
					// the player is out of reach behind the boundary, so no attack is picked.
					if(!targetRestricted || !(Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()) > r+8)){
						// Randomly pick one of two attacks:
						if(Math.random() < 0.5){
							attackNum = 3;
							attackHold = false;
						}else{
							attackNum = 0;
							attackHold = true;
						}
					}
					idleTimer = 0;
				}else{
					idleTimer--;
				}
			}
		}
	}
	
	protected void primitiveLookAt(V3D target, boolean forceUnrotate){
		final V3D headUp = new V3D();
		final V3D diffVector = new V3D();
		final V3D flat = new V3D();
		lookAt.makeAverage(target, 0.5);
		headUp.set(master.units[0][2], master.units[1][2], master.units[2][2]).normalize();
		diffVector.set(lookAt).add(pos, -1);
		double d3 = headUp.dot(diffVector);
		// The look point with its component along the head's up axis removed, taken relative to
		// pos, so diff is a signed angle within the head's turning plane.
		flat.set(lookAt).add(headUp, -d3).add(pos, -1);
		double diff = new V3D(-back.units[0][1], -back.units[1][1], -back.units[2][1]).angle(flat)*Math.signum(
				new V3D(-back.units[0][0], -back.units[1][0], -back.units[2][0]).dot(flat));
		if(state == 8 || state == 5)
			diff /= 1+speed.len()/2f;
		if(forceUnrotate || state == 11 || isAttacking() || state == 10)
			headRotZ /= 1.15;
		else{
			// Smooths toward a steady value of -0.66*diff, so a constant diff of 1 settles
			// headRotZ near -0.66.
			headRotZ = (float) ((9*headRotZ-0.66*diff)/10f);
		}
		// Stun tilts the head by up to 0.1 and weakens turning; stunTimer 64 gives a 0.1 tilt and
		// divides headRotZ by 9.
		rotateHead((float) Calc.limit(stunTimer/128, 0, 0.1), 0, headRotZ/(1+(float)stunTimer/8), mirror);
		lookAt(lookAt);
	}

	protected void autoDodge() {
		boolean dashingDetected = false;
		// Retrieve most likely attack state:
		AttackState ats;
		// A dash timer under 20, or player state 29, is taken as dashing and judged with state
		// 29's blast radius widened 4 times instead of 2.5.
		if(Player.me.dashTimer >= 20 && Player.me.state != 29)
			ats = AttackState.get(Player.me.state);
		else{
			dashingDetected = true;
			ats = AttackState.get(29);
		}
		if( ats != null
		 && c5.set(pos).sub(Player.me.pos).normalize().dot(Player.me.vX) > 0
		 && (canDodge() || state == 16)
		 && pos.distance(Player.me.pos) < radius + ats.blastRadius*(dashingDetected?4 :2.5)
		 && (Player.me.isAttacking() || Player.me.state == 25 || dashingDetected)){
			final AttackState tk = AttackState.get(25);
			// Threat drops when this pony's own state-25 move will land no later than the
			// player's.
			if(state == 25 && (Player.me.state != 25 || (tk.impactFrame-frame) <= (tk.impactFrame-Player.me.frame))){
				if(threatTimer > 0)
					threatTimer -= 8;
			}
			else
				threatTimer += (Player.me.dashTimer < 20) ?4 :1;
		}
		else{
			threatTimer = (threatTimer > 0)? (threatTimer-8) :0;
		}
		// With the default threatMax of 4, one dashing step or four ordinary ones set off a dodge.
		if(threatTimer>=threatMax && stunTimer == 0 && canDodge() && noDodgeTimer <= 0){
			threatTimer = 0;
			if(Player.me.dashTimer >= 20 && Player.me.state != 29)
				targetVector.setFromToOrthogonal(Player.me.pos,pos,z).normalize();
			else{
				targetVector.setFromToOrthogonal(Player.me.pos,pos,z).normalize();
				// Dashes are dodged sideways, away from the player's facing, and flipped when the
				// landing point falls outside the area.
				targetVector.setCross(z);
				if(targetVector.dot(Player.me.vX) > 0)
					targetVector.multiply(-1);
				if(isBadDodgeDirection(targetVector)){
					targetVector.multiply(-1);
				}
			}
			noDodgeTimer = noDodgeMax;
			dodgeNum = 1;
			dodgeHold = false;
		}
	}

	@Override
	protected int impact(String boneName, double radius, float damage) {
		int hit = 0;
		final Bone b = armature.getBone(boneName);
		c5.set(pos).add(scale * b.currentPosition[0], scale * b.currentPosition[1], scale * b.currentPosition[2]);
		final V3D position = c5;
		if (Player.me.pos.distance(position) < (radius+Player.me.radius)*0.75) {
			new Smash(position.clone(), GFX.RED, damage);
			// Knockback is damage squared over 3, halved below 3: damage 3 gives 3, damage 2 gives
			// about 0.67.
			Player.me.hit(damage, vX, damage*damage / 3F * ((damage >= 3F) ? 1 : 0.5));
			hit = 1;
		}
		return hit;
	}

	/**
	 * Hits of 3 or more give a full knockback, reset threat and enter state 11; lighter hits give
	 * half knockback and enter state 16 unless already in 11. With stunMultiplier 16, damage 4 and
	 * damage 2 both stun for 32 frames.
	 */
	protected void stun(float damage, V3D impulse, double multiplicator) {
	    if(damage >= 3f){
	    	speed.add(impulse, multiplicator);
	    	speed.add(z, 3);
	    	threatTimer = 0;
	    	stunTimer = stunMultiplier * damage/2;
			setState(11);
	    }
	    else{
	    	speed.add(impulse, multiplicator/2);
	    	speed.add(z, 1);
	    	if(state != 11){
	    		stunTimer = stunMultiplier*damage;
		    	setState(16);
	    	}
	    }
	}

	@Override
	public void setAreaRestriction(V3D[] restrictionPlanePoints, V3D[] restrictionPlaneNormals) {
		// Mismatched lengths are truncated into fresh arrays; matching arrays are kept as passed,
		// so later writes to them change the area.
		if(restrictionPlanePoints.length != restrictionPlaneNormals.length){
			System.err.println("Warning: point and normal arrays should have the same length! Got: "+restrictionPlanePoints.length+"/"+restrictionPlaneNormals.length+", using the shortest.");
			int len = Math.min(restrictionPlanePoints.length, restrictionPlaneNormals.length);
			restrictionPoints = new V3D[len];
			System.arraycopy(restrictionPlanePoints, 0, restrictionPoints, 0, len);
			restrictionNormals = new V3D[len];
			System.arraycopy(restrictionPlaneNormals, 0, restrictionNormals, 0, len);
		}
		else{
			restrictionPoints = restrictionPlanePoints;
			restrictionNormals = restrictionPlaneNormals;
		}
	}
	
	protected boolean isBadDodgeDirection(V3D targetVector){
		if(restrictionPoints == null)
			return false;
		// Assumes targetVector has unit length and tests the point 160 units ahead.
		final V3D whereWeWillEndUp = pos.clone().add(targetVector, 5*32);
		return isRestricted(whereWeWillEndUp);
	}

	/**
	 * Requires restriction arrays to be set; a position is allowed only when its offset from every
	 * plane point has a non-negative dot product with that plane's normal.
	 */
	protected boolean isRestricted(V3D position) {
		for(int i=0; i<restrictionPoints.length; i++){
			if(position.clone().sub(restrictionPoints[i]).dot(restrictionNormals[i]) < 0){
				return true;
			}
		}
		return false;
	}

}
