/*
 * Registry of attack animation states for the player, indexed by state numbers 22 to 37. Each
 * constructor call stores the new instance in a 16-slot static array at stateIndex minus 22,
 * replacing any earlier entry. Frame numbers are stored shifted by Player.START_FRAME_ATTACK. get
 * returns null for numbers outside the range.
 */
package mechanics;

import game.Player;

public class AttackState {

	/**
	 * Sixteen slots cover state numbers 22 through 37.
	 */
	private static AttackState[] states = new AttackState[16];

	public String stateName;
	public int stateIndex;
	public float frameSpeed;
	public float startFrame;
	public float impactFrame;
	public float switchFrame;
	public float idleFrame;
	public float endFrame;
	public String impactBone;
	public int targetState_nop;
	public int targetState_tap;
	public int targetState_hold;
	public boolean canJump;
	public boolean canDodge;
	public boolean canFlinch;
	public double blastRadius;
	public float damage;

	public static AttackState get(int index) {
		if (!isAttackState(index))
			return null;
		// Example: state 25 maps to slot 3.
		return states[index - 22];
	}

	public AttackState(String stateName, int stateIndex, float frameSpeed, float startFrame, float impactFrame,
			float switchFrame, float idleFrame,
			float endFrame, String impactBone, double blastRadius, float damage, int targetState_nop, int targetState_tap,
			int targetState_hold,
			boolean canJump, boolean canDodge, boolean canFlinch) {
		// Registration runs first, so a stateIndex outside 22 to 37 throws
		// ArrayIndexOutOfBoundsException before any field is set.
		states[stateIndex - 22] = this;
		this.stateName = stateName;
		this.stateIndex = stateIndex;
		this.frameSpeed = frameSpeed;
		// Frame arguments are relative to the start of the attack animation; a startFrame of 12 is
		// stored as START_FRAME_ATTACK + 12.
		this.startFrame = Player.START_FRAME_ATTACK + startFrame;
		this.impactFrame = Player.START_FRAME_ATTACK + impactFrame;
		this.switchFrame = Player.START_FRAME_ATTACK + switchFrame;
		this.idleFrame = Player.START_FRAME_ATTACK + idleFrame;
		this.endFrame = Player.START_FRAME_ATTACK + endFrame;
		this.impactBone = impactBone;
		this.targetState_nop = targetState_nop;
		this.targetState_tap = targetState_tap;
		this.targetState_hold = targetState_hold;
		this.canJump = canJump;
		this.canDodge = canDodge;
		this.canFlinch = canFlinch;
		this.blastRadius = blastRadius;
		this.damage = damage;
	}

	public static boolean isAttackState(int state) {
		if (state >= 22 && state < 38)
			return true;
		return false;
	}

}
