/*
 * Holds one region record: its bounds on the page image and in the world, an orientation, and
 * which logic class and parameters decide membership, with the public fields filled by the shared
 * serializer. NaN defaults mark values not given, and validate replaces each one still NaN with 0
 * and adds a message. worldZ0 and worldZ1 default to infinities instead, and logicClass defaults
 * to DefaultMapRegionLogic.
 */
package mechanics.books.maps;

import java.nio.charset.Charset;

import owg.shallowserializer.ShallowSerializer;

import util.V3D;

/**
 * Data of one region of a map page, read from the map page data file of a
 * {@link MapPageAux}.
 */
public class MapRegionData
{
	/**
	 * Each constant pairs a forward axis with an up axis; STANDARD points along negative Z with
	 * negative Y as up.
	 */
	public static enum Orientation
	{
		X(V3D.X, V3D.Z),
		NEG_X(V3D.NEG_X, V3D.Z),
		Y(V3D.Y, V3D.Z),
		NEG_Y(V3D.NEG_Y, V3D.Z),
		STANDARD(V3D.NEG_Z, V3D.NEG_Y);
		
		public final V3D forward;
		public final V3D up;
		
		Orientation (V3D forward, V3D up)
		{
			this.forward = forward;
			this.up = up;
		}
	}
    public static final ShallowSerializer<MapRegionData> SERIALIZER
    	= new ShallowSerializer<MapRegionData>(MapRegionData.class, null);
	
	{
		// Instance initializer: it runs on every construction and applies the same settings again
		// to the static serializer.
		SERIALIZER.setCharset(Charset.forName("UTF8"));
		SERIALIZER.setWarningPolicy(0);
	}
	
    public final transient MapPageAux context;
    public final transient int regionIndex;
	
	public Orientation orientation = Orientation.STANDARD;
	public double mapX0 = Double.NaN, mapY0 = Double.NaN;
	public double mapX1 = Double.NaN, mapY1 = Double.NaN;
	public double worldX0 = Double.NaN, worldY0 = Double.NaN;
	public double worldX1 = Double.NaN, worldY1 = Double.NaN;
	/**
	 * validate does not check these; with the infinite defaults the Z bounds test in
	 * DefaultMapRegionLogic passes for any finite height.
	 */
	public double worldZ0 = Double.NEGATIVE_INFINITY, worldZ1 = Double.POSITIVE_INFINITY;
	public String logicClass = DefaultMapRegionLogic.class.getName();
	/**
	 * null makes DefaultMapRegionLogic compile no expression, so the region matches every section.
	 */
	public String logicParams = null;
	/**
	 * MapBookLogic skips only priorities below the best so far, so on a tie a later matching
	 * region, or a region on a later page, wins.
	 */
	public float priority = 0.5f;
	
	public MapRegionData (MapPageAux context, int regionIndex)
	{
		this.context = context;
		this.regionIndex = regionIndex;
	}
	
	/**
	 * Only the eight map and world bounds are checked; orientation, Z bounds, logic settings and
	 * priority pass through unchanged.
	 */
	public void validate (StringBuilder errorReport)
	{
		boolean err = false;
		
		// Check for missing values
		if (Double.isNaN(mapX0))
		{
			mapX0 = 0;
			err = report(errorReport, err, "Missing mapX0\n");
		}
		if (Double.isNaN(mapY0))
		{
			mapY0 = 0;
			err = report(errorReport, err, "Missing mapY0\n");
		}
		if (Double.isNaN(mapX1))
		{
			mapX1 = 0;
			err = report(errorReport, err, "Missing mapX1\n");
		}
		if (Double.isNaN(mapY1))
		{
			mapY1 = 0;
			err = report(errorReport, err, "Missing mapY1\n");
		}
		if (Double.isNaN(worldX0))
		{
			worldX0 = 0;
			err = report(errorReport, err, "Missing worldX0\n");
		}
		if (Double.isNaN(worldY0))
		{
			worldY0 = 0;
			err = report(errorReport, err, "Missing worldY0\n");
		}
		if (Double.isNaN(worldX1))
		{
			worldX1 = 0;
			err = report(errorReport, err, "Missing worldX1\n");
		}
		if (Double.isNaN(worldY1))
		{
			worldY1 = 0;
			err = report(errorReport, err, "Missing worldY1\n");
		}
	}
	
	/**
	 * Writes the heading line naming the region only before the first message of one validate
	 * call.
	 */
	private boolean report (StringBuilder errorReport, boolean err, String message)
	{
		if (!err)
			errorReport.append("Validation error(s) in region " + regionIndex + " of " + context + "\n");
		errorReport.append(message);
		return true;
	}
	
	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + "(" + context.file + ", " + regionIndex + ")";
	}
}
