/*
 * Five gender values; none carries fields or behaviour.
 */
package mechanics.localization;

public enum Gender {
	
	MASCULINE,
	FEMININE,
	OTHER,
	NEUTER,
	UNKNOWN
	
}
