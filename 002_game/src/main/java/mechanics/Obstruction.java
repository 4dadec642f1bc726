/*
 * Declares three fixed values; their declaration order sets each constant's ordinal().
 */
package mechanics;

public enum Obstruction {
	NEAR_ONLY,
	NEAR_OR_FAR,
	IGNORE;
}
