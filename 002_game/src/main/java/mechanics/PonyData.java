/*
 * Defines character profiles: model, material and armature file names, colors, cursor, quirks and
 * names. Built-in constants are made through two constructors, and some of them are cloned and
 * then adjusted. When res/characterData exists as a directory, readDir is called on its .ponydata
 * files. Static blocks run in textual order, so the PonyQuirkSet parser is registered before any
 * file is read. validateNames rewrites the stored file names by lookup within the namespace that
 * readFromFile takes from an entry's subdirectory. The helpers derive bone counts from the
 * armatures and a cached list of names.
 */
package mechanics;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;
import graphics.Mtllib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mechanics.localization.Gender;

import owg.shallowserializer.GenericArrayParser;
import owg.shallowserializer.Parser;
import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.OwgEnum;

public class PonyData extends OwgEnum<PonyData> {
	static {
		// Lets a quirk set be written in data files as a list of quirk names: the array parser
		// splits the text into elements, and each element becomes a PonyQuirk.
		ShallowSerializer.registerInternalParser(PonyQuirkSet.class, new Parser<PonyQuirkSet>() {
			GenericArrayParser<PonyQuirk> arrayParser = new GenericArrayParser<PonyQuirk>(PonyQuirk.class, new Parser<PonyQuirk>() {
				@Override
				public PonyQuirk parse(Class<PonyQuirk> type, String str, PonyQuirk defaultValue) throws IllegalArgumentException {
					// Trimming keeps spaces around separators from breaking the exact-name match
					// of valueOf; an unknown or misspelled name throws IllegalArgumentException.
					return PonyQuirk.valueOf(str.trim());
				}
			}, 0);
			
			@Override
			public PonyQuirkSet parse(Class<PonyQuirkSet> type, String str, PonyQuirkSet defaultValue) throws IllegalArgumentException {
				// A fresh set is built on each call, so repeated names collapse into one entry;
				// defaultValue is not used.
				PonyQuirkSet r = new PonyQuirkSet();
				r.addAll(Arrays.asList(arrayParser.parse(PonyQuirk[].class, str, null)));
				return r;
			}
		});
	}
	/**
	 * Arguments follow the longer constructor: model and MTL, hair, tail, pupil, wings, horn,
	 * magic color, accessory and its MTL, tears, outline, outline flag, hair gradient, cursor and
	 * its color, teeth scale, quirks, then nicknames.
	 */
	public static final PonyData SULPHUR = new PonyData("Sulphur Nimbus", Gender.FEMININE, "sulphur.ovo", "sulphur.mtl", null, null, "ponyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, null, null, "ponyTears.obj", Calc.toFloat(0x7E7E62), true, "sulphurColors", "clawCursor", Calc.toFloat(0x404040), 0, PonyQuirkSet.of(PonyQuirk.HINDQUARTERS, PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.DASH_RAINBOW),  "Sulphur", "beakface", "Sulphie", "Nimbus", "bird breath");
	public static final PonyData YOUNG_SULPHUR = new PonyData("Young Sulphur", Gender.FEMININE, "sulphurYoung.ovo", "sulphur.mtl", null, null, "fillyPonyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, null, null, "ponyTears.obj", Calc.toFloat(0x7E7E62), true, "sulphurColors", "clawCursor", Calc.toFloat(0x404040), 0, PonyQuirkSet.of(PonyQuirk.HINDQUARTERS, PonyQuirk.TINY, PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.DASH_RAINBOW, PonyQuirk.NOT_SELECTABLE), "Sulphur", "fledgling", "Sulphie");
	public static final PonyData OXFORD = new PonyData("Oxford Nimbus", Gender.MASCULINE, "oxford.obj", "oxford.mtl", "oxfordHair.obj", "alexusHair.bvh", "ponyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, "oxfordAccessories.obj", null, "ponyTears.obj", Calc.toFloat(0x7C7A73), true, "sulphurColors", "hoofCursor", null, 1, PonyQuirk.HINDQUARTERS.wrap(), "Oxford");
	public static final PonyData MELINDA = new PonyData("Melinda Kvernbitt", Gender.FEMININE, "melinda.ovo", "melinda.mtl", "melindogHair.obj", "melindogHair.bvh", "melindaTail.obj", "melindaTail.bvh", "ponyEye.obj", null, null, "melindaHorn.obj", new float[] { 1.f, 0.25f, 0.125f, 1 }, "melindaBag.obj", null, "ponyTears.obj", GFX.BLACK, true, null, "pawCursor", GFX.BLACK, 0, PonyQuirkSet.of(PonyQuirk.HINDQUARTERS, PonyQuirk.NO_FOREPAW_ARMOR), "Melinda", "Pooch", "Woofer");
	public static final PonyData ALEXANDER = new PonyData("Alexander Kvernbitt", Gender.MASCULINE, "alexander.obj", "alexander.mtl", "alexanderHair.obj", "alexusHair.bvh", "alexanderTail.obj", "alexusTail.bvh", "ponyEye.obj", null, null, "melindaHorn.obj", GFX.MAGENTA, "alexanderAccessories.obj", null, "ponyTears.obj", Calc.toFloat(0x383E4B), true, null, "hoofCursor", Calc.toFloat(0x707C96), 1, PonyQuirkSet.of(PonyQuirk.HINDQUARTERS, PonyQuirk.TALL),"Alexander");
	/**
	 * Clones of ALEXANDER; the static block below sets only what differs from it once all base
	 * constants exist.
	 */
	public static final PonyData CORRUPTED_ALEXANDER_A = ALEXANDER.clone(true, "CORRUPTED_ALEXANDER_A");
	public static final PonyData CORRUPTED_ALEXANDER_B = ALEXANDER.clone(true, "CORRUPTED_ALEXANDER_B");
	public static final PonyData URD = new PonyData("Urd Kvernbitt", Gender.FEMININE, "urd.ovo", "urd.mtl", "kismetHair.obj", "kismetHair.bvh", "kismetTail.obj", "kismetTail.bvh", "ponyEye.obj", null, null, null, new float[] { 0.75f, 0.75f, 0.75f, 1 }, null, null, "ponyTears.obj", Calc.toFloat(0xE1E1DE), true, null, "pawCursor", Calc.toFloat(0xE4E2D3), 0, PonyQuirkSet.of(PonyQuirk.HINDQUARTERS, PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.NO_HINDPAW_ARMOR), "Urd", "Dogface", "Mama");
	public static final PonyData MINION = new PonyData("Two-Bit", Gender.NEUTER, "minion.obj", "minion.mtl", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new float[] { 0.3333333f, 0.3333333f, 0.3333333f, 1.f }, false, 0, PonyQuirkSet.of(PonyQuirk.NOT_SELECTABLE, PonyQuirk.INORGANIC));
	public static final PonyData DAFT_MINION = new PonyData("One-Bit", Gender.NEUTER, "daftMinion.obj", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new float[] { 0.3333333f, 0.3333333f, 0.3333333f, 1.f }, false, 0, PonyQuirkSet.of(PonyQuirk.NOT_SELECTABLE, PonyQuirk.INORGANIC));
	public static final PonyData MINION_PEGASUS = new PonyData("Wakeful", Gender.NEUTER, "minion.obj", "minion.mtl", null, null, null, null, null, "ponyWings.obj", "ponyWings.bvh", null, null, null, null, null, new float[] { 0.3333333f, 0.3333333f, 0.3333333f, 1.f }, false, null, "hoofCursor", new float[] { 0.12f, 0.041f, 0.043f }, 0, PonyQuirk.INORGANIC.wrap());
	public static final PonyData PUPPET = new PonyData("MANGO Puppet", Gender.NEUTER, "puppet.obj", "puppet.mtl", null, null, null, null, null, null, null, null, null, null, null, null, new float[] { 0.3333333f, 0.3333333f, 0.3333333f, 1.f }, false, null, "clawCursor", GFX.BLACK, 0, PonyQuirkSet.of(PonyQuirk.INORGANIC, PonyQuirk.NOT_SELECTABLE, PonyQuirk.NO_FOREPAW_ARMOR), "Puppet", "hunk o' junk");
	public static final PonyData PUPPET_DARK = PUPPET.clone(true, "PUPPET_DARK");
	static {
		// Runs after the clones are made, because they must copy ALEXANDER and PUPPET first. A
		// drops the pupil model, takes a mask accessory with no MTL, and gains corruption,
		// additive accessory blending and NOT_SELECTABLE; B keeps the base look but is renamed and
		// gains corruption and NOT_SELECTABLE.
		CORRUPTED_ALEXANDER_A.name = "Corrupted Alexander";
		CORRUPTED_ALEXANDER_A.accessoryModel = "corruptedAlexanderMask.obj";
		CORRUPTED_ALEXANDER_A.accessoryMTL = null;
		CORRUPTED_ALEXANDER_A.cursorColor = Calc.toFloat(0x040408);
		CORRUPTED_ALEXANDER_A.pupilModel = null;
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.CORRUPTION);
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.ADDITIVE_BLENDING_ACCESSORY);
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.NOT_SELECTABLE);
		CORRUPTED_ALEXANDER_B.name = "Alexander";
		CORRUPTED_ALEXANDER_B.quirks.add(PonyQuirk.CORRUPTION);
		CORRUPTED_ALEXANDER_B.quirks.add(PonyQuirk.NOT_SELECTABLE);
		// PUPPET_DARK differs from PUPPET in its body material, and with NOT_SELECTABLE removed it
		// can be selected.
		PUPPET_DARK.modelMTL = "puppetDark.mtl";
		PUPPET_DARK.quirks.remove(PonyQuirk.NOT_SELECTABLE);
	}
	
	/**
	 * Folder scanned when the class initializes; nothing is read if it is missing or not a
	 * directory.
	 */
	public static final String DIR = "res/characterData";
	
	/**
	 * Leaves every field at its declared default: null name, UNKNOWN gender, outlines on, empty
	 * accessory arrays and an empty quirk set.
	 */
	private PonyData() {
		
	}
	
	/**
	 * Shorter form: it accepts an MTL name for every part but forwards only the body and accessory
	 * MTLs, since only those have fields. It fills in no magic color, ponyTears.obj tears, no hair
	 * gradient, hoofCursor, and a cursor color derived from the outline.
	 */
	private PonyData(String name, Gender gender, String modelName, String modelMTLName, String hairName, String hairMTLName, String hairArmatureName, String tailName, String tailMTLName, String tailArmatureName, String pupilName, String pupilMTLName, String wingName, String wingMTLName, String wingArmatureName, String hornName, String hornMTLName, String accessoryName, String accessoryMTLName, float[] outlineColor, boolean renderOutlines, float teethScale, PonyQuirkSet quirks, String... nicknames) {
		this(name, gender, modelName, modelMTLName, hairName, hairArmatureName, tailName, tailArmatureName, pupilName, wingName, wingArmatureName, hornName, null, accessoryName, accessoryMTLName, "ponyTears.obj", outlineColor, renderOutlines, null, "hoofCursor", null, teethScale, quirks);
	}
	
	private PonyData(String name, Gender gender, String modelName, String modelMTLName, String hairName, String hairArmatureName, String tailName, String tailArmatureName, String pupilName, String wingName, String wingArmatureName, String hornName, float[] magic, String accessoryName, String accessoryMTLName, String tearModelName, float[] outlineColor, boolean renderOutlines, String hairColors, String cursor, float[] cursorColor, float teethScale, PonyQuirkSet quirks, String... nicknames) {
		this.name = name;
		this.gender = gender;
		this.nicknames = nicknames;
		this.renderOutlines = renderOutlines;
		model = modelName;
		tearModel = tearModelName;
		hairModel = hairName;
		tailModel = tailName;
		pupilModel = pupilName;
		wingModel = wingName;
		hornModel = hornName;
		magicColor = magic;
		accessoryModel = accessoryName;
		modelMTL = modelMTLName;
		accessoryMTL = accessoryMTLName;
		hairArmature = hairArmatureName;
		tailArmature = tailArmatureName;
		wingArmature = wingArmatureName;
		outline = outlineColor;
		hairColorTexture = hairColors;
		cursorSprite = cursor;
		// A null cursor color is derived from the outline through Calc.multiply with factor 2, so
		// an entry only needs an outline color.
		this.cursorColor = cursorColor == null ? Calc.multiply(outlineColor, 2) : cursorColor;
		this.teethModelScale = teethScale;
		this.quirks = quirks;
	}
	
	//Information
	public transient String namespace = null;
	@ShallowSerializer.Comment("Full name.")
	public String name;
	@ShallowSerializer.Comment("Grammatical gender.")
	public Gender gender = Gender.UNKNOWN;
	@ShallowSerializer.Comment("Nicknames for this character. The order should resemble the following:\n 1. Informal name. May be the same as the full name.\n 2. Sarcastic, funny or mean-spirited nickname.\n 3. Affectionate or chummy nickname.\n ...Miscellaneous other nicknames, such as shorthands.\n All elements are optional.")
	public String[] nicknames;
	/**
	 * Cache filled by getAllNames on first call and never cleared.
	 */
	private transient List<String> allNames;
	
	//Models
	public String model;
	public String hairModel;
	public String tailModel;
	public String pupilModel;
	public String tearModel;
	public String wingModel;
	public String hornModel;
	public String accessoryModel;
	/**
	 * validateNames writes into this array and into additionalAccessoryMTLs in place; for the
	 * zero-length default the loops do nothing.
	 */
	public String[] additionalAccessoryModels = Calc.EMPTY_STR;
	
	//MTLs
	public String modelMTL;
	public String accessoryMTL;
	public String[] additionalAccessoryMTLs = Calc.EMPTY_STR;
	
	//Armatures
	public String hairArmature;
	public String tailArmature;
	public String wingArmature;
	
	//Colors
	@ShallowSerializer.Comment("Normalized RGBA color used for character outline.")
	public float[] outline;
	@ShallowSerializer.Comment("Whether to render character outlines.")
	public boolean renderOutlines = true;
	@ShallowSerializer.Comment("Color to use for telekinesis aura.")
	public float[] magicColor = null;
	@ShallowSerializer.Comment("Optional gradient texture representing the character.")
	public String hairColorTexture;
	
	//Cursor
	@ShallowSerializer.Comment("Cursor texture name.")
	public String cursorSprite;
	@ShallowSerializer.Comment("Cursor texture RGBA color.")
	public float[] cursorColor;
	
	//Misc
	@ShallowSerializer.Comment("Scale factor for the teeth models, 0 for no separate teeth models.")
	public float teethModelScale;
	
	//Quirks
	@ShallowSerializer.Comment("Character quirks.")
	public PonyQuirkSet quirks = PonyQuirkSet.empty();
	
	static {
		// This block comes after the parser registration and the built-in constants, so both exist
		// before any file is read. The arguments are the directory, an empty starting path, the
		// file suffix and the class to load.
		final File dir = new File(DIR);
		if (dir.exists() && dir.isDirectory()) {
			readDir(dir, "", ".ponydata", PonyData.class, true);
		}
	}
	
	/**
	 * Takes the namespace from relativePath: the part before the first slash, so
	 * "kvernbitt/urd.ponydata" gives "kvernbitt". A path with no slash leaves namespace unchanged,
	 * which stays null unless set elsewhere.
	 */
	@Override
	protected void readFromFile(File f, String relativePath) {
		final int sep = relativePath.indexOf('/');
		if (sep != -1) {
			namespace = relativePath.substring(0, sep);
		}
	}
	
	/**
	 * Replaces each model, MTL and armature name with the one found under this entry's namespace,
	 * so namespace should be set first. Null names stay null, and a name that cannot be found is
	 * kept as is with a warning on stderr.
	 */
	public void validateNames() {
		model = validateModelName(namespace, model);
		hairModel = validateModelName(namespace, hairModel);
		tailModel = validateModelName(namespace, tailModel);
		pupilModel = validateModelName(namespace, pupilModel);
		tearModel = validateModelName(namespace, tearModel);
		wingModel = validateModelName(namespace, wingModel);
		hornModel = validateModelName(namespace, hornModel);
		accessoryModel = validateModelName(namespace, accessoryModel);
		for (int i = 0; i < additionalAccessoryModels.length; i++) {
			additionalAccessoryModels[i] = validateModelName(namespace, additionalAccessoryModels[i]);
		}
		
		modelMTL = validateMTLName(namespace, modelMTL);
		accessoryMTL = validateMTLName(namespace, accessoryMTL);
		for (int i = 0; i < additionalAccessoryMTLs.length; i++) {
			additionalAccessoryMTLs[i] = validateMTLName(namespace, additionalAccessoryMTLs[i]);
		}
		hairArmature = validateArmatureName(namespace, hairArmature);
		tailArmature = validateArmatureName(namespace, tailArmature);
		wingArmature = validateArmatureName(namespace, wingArmature);
	}
	
	/**
	 * Looks the name up in the model directory map under the namespace; a miss prints a warning
	 * naming this entry and returns the input unchanged.
	 */
	private String validateModelName(String namespace, String name) {
		if (name == null) {
			return null;
		}
		final String alt = Model.DIR_MAP.find(namespace, name);
		if (alt == null) {
			System.err.println("Warning: Model \""+name+"\" could not be found for "+toString());
			return name;
		}
		return alt;
	}
	
	/**
	 * Same lookup and fallback as validateModelName, against the armature directory map.
	 */
	private String validateArmatureName(String namespace, String name) {
		if (name == null) {
			return null;
		}
		final String alt = Armature.DIR_MAP.find(namespace, name);
		if (alt == null) {
			System.err.println("Warning: Armature \""+name+"\" could not be found for "+toString());
			return name;
		}
		return alt;
	}
	
	/**
	 * Unlike the other two, this loads the MTL library itself and returns the name held by that
	 * Mtllib, not the string that was passed in.
	 */
	private String validateMTLName(String namespace, String name) {
		if (name == null) {
			return null;
		}
		final Mtllib alt = Mtllib.getMtllib(namespace, name);
		if (alt == null) {
			System.err.println("Warning: MTL \""+name+"\" could not be found for "+toString());
			return name;
		}
		return alt.name;
	}
	
	/**
	 * Counts tail bones by probing Tail0, Tail1 and so on, stopping at the first missing index, so
	 * only a gapless run from zero counts. Bones Tail0 to Tail3 give 4, while Tail0, Tail1 and
	 * Tail3 give 2. No tail armature gives 0.
	 */
	public int getTailLength() {
		if (tailArmature == null) {
			return 0;
		}
		final Armature armature = Armature.get(tailArmature);
		int n = 0;
		while (armature.getBone("Tail"+n) != null) {
			n++;
		}
		return n;
	}
	
	/**
	 * Same probing as getTailLength on the hair armature, with the Hair prefix.
	 */
	public int getBHairLength() {
		if (hairArmature == null) {
			return 0;
		}
		final Armature armature = Armature.get(hairArmature);
		int n = 0;
		while (armature.getBone("Hair"+n) != null) {
			n++;
		}
		return n;
	}
	
	/**
	 * Same probing with the FHair prefix; both hair counts read the same armature.
	 */
	public int getFHairLength() {
		if (hairArmature == null) {
			return 0;
		}
		final Armature armature = Armature.get(hairArmature);
		int n = 0;
		while (armature.getBone("FHair"+n) != null) {
			n++;
		}
		return n;
	}
	
	/**
	 * Built on first call and cached: the full name first, then the nicknames in order, skipping
	 * null entries and reporting them on stderr. The list cannot be modified, and it does not
	 * reflect changes to name or nicknames made after it exists.
	 */
	public List<String> getAllNames() {
		if (allNames == null) {
			// Checked only when assertions are enabled; otherwise a null name goes into the list.
			assert name != null : "ERROR: Name is null for "+this;
			final ArrayList<String> tmp = new ArrayList<>();
			tmp.add(name);
			for (int i = 0; i < nicknames.length; i++) {
				if (nicknames[i] == null) {
					System.err.println("WARNING: Null name at "+i+" for "+this);
				} else {
					tmp.add(nicknames[i]);
				}
			}
			allNames = Collections.unmodifiableList(tmp);
		}
		return allNames;
	}
	
	/**
	 * Reads only the quirk set; nothing here stops an entry from having both TINY and TALL.
	 */
	public boolean isTiny() {
		return quirks.contains(PonyQuirk.TINY);
	}
	
	public boolean isTall() {
		return quirks.contains(PonyQuirk.TALL);
	}
}
