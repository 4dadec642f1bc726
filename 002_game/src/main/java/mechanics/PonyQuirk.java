package mechanics;

/**
 * Flags that change how a character looks, behaves or can be chosen; names are matched exactly
 * when parsed from .ponydata files.
 */
public enum PonyQuirk {
	TINY,       //Character is tiny.
	TALL,       //Character is taller than usual.
	STIFF_TAIL, //Character's tail can't whip around.
	DERP,       //Character occasionally does derpy eye things.
	INORGANIC,	//Character does not feel pain or fatigue.
	JET_WINGS,	//Character's wings can propel them.
	CORRUPTION, //Character is corrupted.
	ADDITIVE_BLENDING_ACCESSORY, //Accessory is additive (eg. glowing) rather than normal.
	NO_FOREPAW_ARMOR,//Character's forepaws do not wear armor.
	NO_HINDPAW_ARMOR,//Character's hindpaws do not wear armor.
	NO_CHEST_ARMOR,	//Character's chest does not wear armor.
	DASH_RAINBOW, //Character's dashes leave a rainbow trail.
	NOT_SELECTABLE, //Character cannot be selected (and is thus unplayable).
	HINDQUARTERS; //Character lacks hindpaws.
	
	/**
	 * Returns a new mutable set holding only this quirk, so callers may add to it.
	 */
	public PonyQuirkSet wrap() {
		final PonyQuirkSet r = new PonyQuirkSet();
		r.add(this);
		return r;
	}
}
