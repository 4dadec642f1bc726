/*
 * Holds the header record of a map page data file: the name of the map it belongs to, where the
 * blob counter goes on the page, and how many region records follow it. The shared serializer
 * fills the public fields, and validate then swaps in defaults for missing values while appending
 * messages to the caller's report.
 */
package mechanics.books.maps;

import java.nio.charset.Charset;

import owg.shallowserializer.ShallowSerializer;

public class MapPageHeader
{
    public static final ShallowSerializer<MapPageHeader> SERIALIZER
    	= new ShallowSerializer<MapPageHeader>(MapPageHeader.class, null);
	
	{
		// This is an instance initializer, so each construction applies the same settings again to
		// the static serializer.
		SERIALIZER.setCharset(Charset.forName("UTF8"));
		SERIALIZER.setWarningPolicy(0);
	}
	
    public final transient MapPageAux context;
	
	public String mapDataName = null;
	public int blobX = 0, blobY = 0;
	public int regions = 0;
	
	public MapPageHeader (MapPageAux context)
	{
		this.context = context;
	}
	
	public void validate (StringBuilder errorReport)
	{
		boolean err = false;

		if (mapDataName == null)
		{
			mapDataName = "";
			err = report(errorReport, err, "Missing mapDataName\n");
		}
	}
	
	/**
	 * Writes the heading line only before the first message of one validate call; returning true
	 * lets the caller carry that flag on to the next check.
	 */
	private boolean report (StringBuilder errorReport, boolean err, String message)
	{
		if (!err)
			errorReport.append("Validation error(s) in " + context + "\n");
		errorReport.append(message);
		return true;
	}
	
	@Override
	public String toString ()
	{
		return getClass().getSimpleName() + "(" + context.file + ")";
	}
}
