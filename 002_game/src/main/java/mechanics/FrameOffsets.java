package mechanics;

import game.Pony;

/*
*	This class represents our sprite array offsets. Thus this class maps the poses of our sprite to the actual frames.
*/
public class FrameOffsets {
	// pick up letter
	public static final int PICK_LETTER_START = Pony.START_FRAME_EXT, PICK_LETTER_LENGTH = 60;
	// sit down
	public static final int SIT_DOWN_START = Pony.START_FRAME_EXT+61, SIT_DOWN_LENGTH = 15;
	// sit
	public static final int SIT = Pony.START_FRAME_EXT+76;
	// get up
	public static final int SIT_UP_START = SIT, SIT_UP_LENGTH = 15;
	// ride bucket
	public static final int RIDE_BUCKET = Pony.START_FRAME_EXT+92;
	/**
	 * A single frame, one past RIDE_BUCKET. Frame +94 is not used before BEACH_LIE starts at +95.
	 */
	public static final int ALEXANDER_FALLING = Pony.START_FRAME_EXT+93;
	// beach lie
	public static final int BEACH_LIE_START = Pony.START_FRAME_EXT+95, BEACH_LIE_LENGTH = 60;
	// beach stand up
	public static final int BEACH_STAND_UP_START = Pony.START_FRAME_EXT+155, BEACH_STAND_UP_LENGTH = 150;
	// broken wing
	public static final int BROKEN_WING_START = Pony.START_FRAME_EXT+305, BROKEN_WING_LENGTH = 120;
	// carried
	public static final int CARRIED_START = Pony.START_FRAME_EXT+426, CARRIED_LENGTH = 32;
	// Tackled
	public static final int TACKLED_START = Pony.START_FRAME_EXT+458, TACKLED_LENGTH = 32;
	// arrow draw
	public static final int ARROW_DRAW_START = Pony.START_FRAME_EXT+490, ARROW_DRAW_LENGTH = 30;
	// arrow poking
	public static final int ARROW_POKE_START = Pony.START_FRAME_EXT+520, ARROW_POKE_LENGTH = 20;
	// snoozing animation
	public static final int SNOOZE_START = Pony.START_FRAME_EXT+540, SNOOZE_LENGTH = 60;
	/**
	 * Follows SNOOZE directly, at 540+60=600, so snoozing runs into standing up.
	 */
	public static final int SNOOZE_STAND_UP_START = Pony.START_FRAME_EXT+600, SNOOZE_STAND_UP_LENGTH = 60;
	// pull crate
	public static final int PULL_CRATE_START = Pony.START_FRAME_EXT+660, PULL_CRATE_LENGTH = 32;
	// point left
	public static final int POINT_LEFT_START = Pony.START_FRAME_EXT+695, POINT_LEFT_LENGTH = 60;
	// point upper left
	public static final int POINT_UP_LEFT_START = Pony.START_FRAME_EXT+755, POINT_UP_LEFT_LENGTH = 60;
	// turning the key to read the letter
	public static final int TURN_KEY_START = Pony.START_FRAME_EXT+815, TURN_KEY_LENGTH = 90;
	// elegant turn for the kitty cat
	public static final int CAT_TURN_START = Pony.START_FRAME_EXT+905, CAT_TURN_LENGTH = 35;
	// point down (front)
	public static final int POINT_FORWARD_START = Pony.START_FRAME_EXT+941, POINT_FORWARD_LENGTH = 10;
	// pulling back to scare him off
	public static final int SCARED_START = Pony.START_FRAME_EXT+952, SCARED_LENGTH = 60;
	// kneel down
	public static final int KNEEL_DOWN_START = Pony.START_FRAME_EXT+1012, KNEEL_DOWN_LENGTH = 45;
	// kneel
	public static final int KNEEL_START = Pony.START_FRAME_EXT+1057, KNEEL_LENGTH = 30;
	// kneel up
	public static final int KNEEL_UP_START = Pony.START_FRAME_EXT+1087, KNEEL_UP_LENGTH = 45;
	// crying
	public static final int CRYING_START = Pony.START_FRAME_EXT+1132, CRYING_LENGTH = 150;
	/**
	 * Single-frame gap after CRYING, whose range ends at 1132+150-1=1281.
	 */
	public static final int LOOK_UP_START = Pony.START_FRAME_EXT+1283, LOOK_UP_LENGTH = 15;
	// hug
	public static final int HUGGED_START = Pony.START_FRAME_EXT+1299, HUGGED_LENGTH = 195;
	/**
	 * Begins at 1495, one frame past the end of HUGGED (1299+195=1494), so each hug side has its
	 * own separate range.
	 */
	public static final int HUGGING_START = Pony.START_FRAME_EXT+1495, HUGGING_LENGTH = 195;
	// puppet
	public static final int PUPPET_BROKEN = Pony.START_FRAME_EXT+1691, PUPPET_INACTIVE = Pony.START_FRAME_EXT+1692;
	// helm of awesome
	public static final int HELM_START = Pony.START_FRAME_EXT+1693, HELM_LENGTH = 60;
	// pickup the big coal!
	public static final int COAL_PICKUP_START = Pony.START_FRAME_EXT+1754, COAL_PICKUP_LENGTH = 35;
	// throw the big coal!
	public static final int COAL_THROW_START = Pony.START_FRAME_EXT+1789, COAL_THROW_LENGTH = 50;
	// pageflip / reading book
	public static final int PAGEFLIP_START = Pony.START_FRAME_EXT+1840, PAGEFLIP_LENGTH = 25;
	// sleep
	public static final int RAZZY_SLEEP_START = Pony.START_FRAME_EXT+1866, RAZZY_SLEEP_LENGTH = 60;
	// wake up
	public static final int RAZZY_WAKE_START = Pony.START_FRAME_EXT+1926, RAZZY_WAKE_LENGTH = 30;
	/**
	 * Begins at 2018, past PANT (1987 to 2016), so the Razzy wake ranges are mixed in with the
	 * pant frames.
	 */
	public static final int RAZZY_WAKE2_START = Pony.START_FRAME_EXT+2018, RAZZY_WAKE2_LENGTH = 30;
	public static final int RAZZY_WAKE3_START = Pony.START_FRAME_EXT+2110, RAZZY_WAKE3_LENGTH = 30;
	/**
	 * Lies between RAZZY_WAKE2 (2018 to 2047) and RAZZY_WAKE3 (2110 to 2139), not after them. Any
	 * range added here must be checked against all three.
	 */
	public static final int RAZZY_SLEEP_TO_SNOOZE_START = Pony.START_FRAME_EXT+2049, RAZZY_SLEEP_TO_SNOOZE_LENGTH = 60;
	// walk
	public static final int WALK_START_START = Pony.START_FRAME_MELINDA+1226, WALK_START_LENGTH = 16;
	/**
	 * Begins right after the 16 walk-start frames, at 1226+16, so the start-up pose runs straight
	 * into the loop.
	 */
	public static final int WALK_START = Pony.START_FRAME_MELINDA+1242, WALK_LENGTH = 32;
	// pant
	public static final int PANT_DOWN_START = Pony.START_FRAME_EXT+1957, PANT_DOWN_LENGTH = 30;
	/**
	 * Follows PANT_DOWN directly, at 1957+30=1987.
	 */
	public static final int PANT_START = Pony.START_FRAME_EXT+1987, PANT_LENGTH = 30;
	// m dance
	public static final int M_DANCE_1_START = Pony.START_FRAME_MELINDA+380, M_DANCE_1_LENGTH = 15;
	/**
	 * The dance parts sit end to end from 380. Only part 8 leaves a gap: part 7 ends at 544, while
	 * part 8 begins at 550.
	 */
	public static final int M_DANCE_2_START = Pony.START_FRAME_MELINDA+395, M_DANCE_2_LENGTH = 30;
	public static final int M_DANCE_3_START = Pony.START_FRAME_MELINDA+425, M_DANCE_3_LENGTH = 30;
	public static final int M_DANCE_4_START = Pony.START_FRAME_MELINDA+455, M_DANCE_4_LENGTH = 30;
	public static final int M_DANCE_5_START = Pony.START_FRAME_MELINDA+485, M_DANCE_5_LENGTH = 15;
	public static final int M_DANCE_6_START = Pony.START_FRAME_MELINDA+500, M_DANCE_6_LENGTH = 30;
	public static final int M_DANCE_7_START = Pony.START_FRAME_MELINDA+530, M_DANCE_7_LENGTH = 15;
	public static final int M_DANCE_8_START = Pony.START_FRAME_MELINDA+550, M_DANCE_8_LENGTH = 150;
	// fetch star
	public static final int FETCH_STAR_START = Pony.START_FRAME_MELINDA+1359, FETCH_STAR_LENGTH = 45;
}
