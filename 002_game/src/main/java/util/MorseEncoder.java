package util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encodes text as an International Morse code signal: a dot is one unit on, a dash three, the gap
 * inside a letter one unit off, between letters three and between words seven. Each unit is
 * lengthMultiplier signal elements long. Letters are case-insensitive; characters without a code
 * are left out.
 */
public class MorseEncoder {
	
	/** One encoded character: its span in the signal, from offset, length elements long. */
	public static class MorseChar {
		public final char c;
		public final int offset;
		public final int length;
		
		public MorseChar(char c, int offset, int length) {
			this.c = c;
			this.offset = offset;
			this.length = length;
		}
	}
	
	/** The signal (1 on, 0 off, one element per entry) and the characters in it. */
	public static class MorseCode {
		public final float[] signal;
		public final MorseChar[] chars;
		
		public MorseCode(float[] signal, MorseChar[] chars) {
			this.signal = signal;
			this.chars = chars;
		}
	}
	
	/**
	 * Each table entry is the character followed by its code; the entry for '-' begins with that
	 * dash itself.
	 */
	protected static final HashMap<Character, String> CODES = new HashMap<>();
	static {
		String[] table = {
			"A.-", "B-...", "C-.-.", "D-..", "E.", "F..-.", "G--.", "H....", "I..", "J.---",
			"K-.-", "L.-..", "M--", "N-.", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-",
			"U..-", "V...-", "W.--", "X-..-", "Y-.--", "Z--..",
			"0-----", "1.----", "2..---", "3...--", "4....-", "5.....", "6-....", "7--...", "8---..", "9----.",
			"..-.-.-", ",--..--", "?..--..", "'.----.", "!-.-.--", "/-..-.", "(-.--.", ")-.--.-",
			"&.-...", ":---...", ";-.-.-.", "=-...-", "+.-.-.", "--....-", "_..--.-", "\".-..-.",
			"$...-..-", "@.--.-."
		};
		for (String s : table)
			CODES.put(s.charAt(0), s.substring(1));
	}
	
	/**
	 * A message with no encodable character gives an empty signal and no chars. The signal never
	 * ends in off elements.
	 */
	public static MorseCode encode(String message, int lengthMultiplier) {
		ArrayList<Float> signal = new ArrayList<>();
		ArrayList<MorseChar> chars = new ArrayList<>();
		// Any run of whitespace between two letters makes one seven-unit gap. Leading and trailing
		// whitespace adds nothing.
		boolean space = false;
		for (int i = 0; i < message.length(); i++) {
			char c = message.charAt(i);
			if (Character.isWhitespace(c)) {
				space = true;
				continue;
			}
			String code = CODES.get(Character.toUpperCase(c));
			// An unknown character is dropped without touching space, so "A#B" still gets a letter
			// gap and "A #B" a word gap.
			if (code == null)
				continue;
			// There is no gap before the first character, so the signal always starts with an on
			// element.
			if (!chars.isEmpty())
				add(signal, 0, (space ? 7 : 3) * lengthMultiplier);
			space = false;
			// With lengthMultiplier 1, "ET" gives 1 on, 3 off, 3 on. E is at offset 0 with length
			// 1, and T at offset 4 with length 3.
			int offset = signal.size();
			for (int j = 0; j < code.length(); j++) {
				if (j > 0)
					add(signal, 0, lengthMultiplier);
				add(signal, 1, (code.charAt(j) == '-' ? 3 : 1) * lengthMultiplier);
			}
			// c is kept as it appears in the message, not upper-cased.
			chars.add(new MorseChar(c, offset, signal.size() - offset));
		}
		float[] s = new float[signal.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = signal.get(i);
		return new MorseCode(s, chars.toArray(new MorseChar[chars.size()]));
	}
	
	private static void add(ArrayList<Float> signal, float value, int n) {
		for (int i = 0; i < n; i++)
			signal.add(value);
	}
}
