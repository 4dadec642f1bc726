/*
 * Capitalisation modes, each implementing process to return a recased copy or the input unchanged.
 */
package mechanics.localization;

public enum Case {
	
	/** Upper case */
	UPPER {
				@Override
				public String process (String str) {
					return str.toUpperCase();
				}
			},
	
	/** Lower case */
	LOWER {
				@Override
				public String process (String str) {
					return str.toLowerCase();
				}
			},
	
	/** Keep as previous capitalization */
	KEEP {
				@Override
				public String process (String str) {
					return str;
				}
			},
	
	/** Capitalise first letter of previous capitalisation */
	SENTENCE {
				@Override
				public String process (String str) {
					// Empty input has no first letter to raise. For example, "hello World" becomes
					// "Hello World", and the rest is kept as is.
					if (str.isEmpty()) {
						return str;
					} else {
						char c0 = str.charAt(0);
						if (Character.isUpperCase(c0)) {
							return str;
						} else {
							return Character.toUpperCase(c0) + str.substring(1);
						}
					}
				}
			};
	
	public abstract String process (String str);
	
}
