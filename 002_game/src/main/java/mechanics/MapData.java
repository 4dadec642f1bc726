package mechanics;

import java.util.Arrays;
import java.util.Objects;

import util.V3D;

/**
 * The map's own data: the height map image and how it is laid out in the world, the water level,
 * the floor, the initial checkpoint and the default keys. It is written by Kryo into every map
 * file after the editor settings, so it keeps a no-argument constructor and plain fields.
 */
public class MapData {
	/**
	 * The maps folder: map files (name + ".dat") and height map images, whose mapFileName is
	 * relative to it.
	 */
	public static final String DIR = "res/maps";

	/**
	 * Height map images wider or taller than this many world units are split into a grid of
	 * height maps. Half the range of the short vertex coordinates, so the padding added to the
	 * image still fits.
	 */
	private static final float MAX_PART_SIZE = 32768f;

	/**
	 * Box blur applied to the height channel of the image before the height maps are built.
	 */
	public static enum Blur {
		NONE, BLUR_3X3, BLUR_5X5
	}

	/** The map's name: the map file is DIR/name.dat, and map-local keys use it for "<map>". */
	public String name;
	/** The height map image, relative to DIR, or null for none. */
	public String mapFileName;
	public String initialCheckpointName;
	/** The keys listed for this map in the map data editor ("Dummy Keys"). */
	public String[] defaultKeys;
	public Blur blurMap;
	/** Neighbouring normals meeting at a sharper angle (degrees) stay apart; 180 smooths all. */
	public int sharpAngle;
	/** World position of the height map image's first pixel. */
	public V3D northWest;
	/** World units per pixel on x and y, and per step of the 16-bit height on z. */
	public float xScale, yScale, zScale;
	/** Pixels per terrain texture period, horizontally and vertically. */
	public int hTexPeriod, vTexPeriod;
	/** The water level, or null for no water. */
	public Double waterZ;
	/** Whether a black floor plane surrounds the height maps. */
	public boolean hasFloor;

	/**
	 * The data of an empty map: no name, no height map image, no water, with a floor.
	 */
	public MapData() {
		// With zScale 1/32, the full 16-bit height range of 65535 spans about 2048 world units. A
		// sharpAngle of 180 smooths every normal.
		this(null, null, null, new String[0], Blur.NONE, 180, new V3D(), 16f, 16f, 1f / 32f, 16, 16, null, true);
	}

	public MapData(String name, String mapFileName, String initialCheckpointName, String[] defaultKeys, Blur blurMap,
			int sharpAngle, V3D northWest, float xScale, float yScale, float zScale, int hTexPeriod, int vTexPeriod,
			Double waterZ, boolean hasFloor) {
		this.name = name;
		this.mapFileName = mapFileName;
		this.initialCheckpointName = initialCheckpointName;
		// The array is stored as given, so later changes by the caller show up here.
		this.defaultKeys = defaultKeys;
		this.blurMap = blurMap;
		this.sharpAngle = sharpAngle;
		this.northWest = northWest;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.hTexPeriod = hTexPeriod;
		this.vTexPeriod = vTexPeriod;
		this.waterZ = waterZ;
		this.hasFloor = hasFloor;
	}

	/**
	 * Called when the data is read from a map file: the map is named by its file, whatever name
	 * was stored.
	 */
	public void initName(String name) {
		this.name = name;
	}

	/**
	 * @return the number of height maps along one side of an image with the given number of
	 *         pixels, so that none spans more than MAX_PART_SIZE world units; at least 1.
	 */
	public static int getGridSize(int pixels, float scale) {
		// The extent runs from the first to the last pixel, hence pixels - 1. At scale 16, 4097
		// pixels give 65536 units and 2 parts, while 4098 give 3. abs lets a flipped axis count by
		// its size, and 0 or 1 pixels give 1.
		double extent = (pixels - 1) * (double) Math.abs(scale);
		return Math.max(1, (int) Math.ceil(extent / MAX_PART_SIZE));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MapData))
			return false;
		MapData o = (MapData) obj;
		// northWest is compared by the contents of its p array, so two separate vectors at the
		// same position count as equal.
		return Objects.equals(name, o.name) && Objects.equals(mapFileName, o.mapFileName)
				&& Objects.equals(initialCheckpointName, o.initialCheckpointName)
				&& Arrays.equals(defaultKeys, o.defaultKeys) && blurMap == o.blurMap && sharpAngle == o.sharpAngle
				&& (northWest == null ? o.northWest == null : o.northWest != null && Arrays.equals(northWest.p, o.northWest.p))
				&& xScale == o.xScale && yScale == o.yScale && zScale == o.zScale && hTexPeriod == o.hTexPeriod
				&& vTexPeriod == o.vTexPeriod && Objects.equals(waterZ, o.waterZ) && hasFloor == o.hasFloor;
	}

	@Override
	public int hashCode() {
		// defaultKeys and northWest are hashed by content, as equals compares them.
		return Objects.hash(name, mapFileName, initialCheckpointName, Arrays.hashCode(defaultKeys), blurMap, sharpAngle,
				northWest == null ? 0 : Arrays.hashCode(northWest.p), xScale, yScale, zScale, hTexPeriod, vTexPeriod, waterZ,
				hasFloor);
	}
}
