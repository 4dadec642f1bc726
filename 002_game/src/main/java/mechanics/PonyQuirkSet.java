/*
 * A HashSet of PonyQuirk values, with factories for an empty set or one built from given quirks,
 * duplicates ignored.
 */
package mechanics;

import java.util.Arrays;
import java.util.HashSet;

public class PonyQuirkSet extends HashSet<PonyQuirk> {
private static final long serialVersionUID = -6384061494909598318L;

	public static PonyQuirkSet of(PonyQuirk... quirks) {
		final PonyQuirkSet r = new PonyQuirkSet();
		r.addAll(Arrays.asList(quirks));
		return r;
	}
	
	public static PonyQuirkSet empty() {
		return new PonyQuirkSet();
	}
}
