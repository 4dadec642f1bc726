package game;

/**
 * Holds the on/off patterns that indicators blink by; {@link game.esoteric.OscillatorTrigger}
 * sends ON and OFF messages by them.
 */
public class IndicatorLamp {

	/**
	 * A repeating on/off pattern, one value per tick.
	 */
	public static enum Oscillation {
		BLINK(true, false),
		SLOW_BLINK(true, true, false, false),
		FLASH(true, false, false, false),
		DOUBLE_FLASH(true, false, true, false, false, false),
		WINK(true, true, true, false);

		/**
		 * The length is the period in ticks; for example DOUBLE_FLASH repeats every 6 ticks, on at
		 * ticks 0 and 2.
		 */
		public final boolean[] pattern;

		private Oscillation(boolean... pattern) {
			this.pattern = pattern;
		}
	}
}
