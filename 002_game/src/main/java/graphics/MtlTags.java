package graphics;

import java.io.IOException;
import java.io.PrintStream;

/**
 * State machine for the custom tag lines in mtl files, with the code to parse
 * and write them.
 */
public class MtlTags
{
	/**
	 * State of the color texture tag.
	 */
	boolean colorTexture = false;

	/**
	 * State of the transparent faces tag.
	 */
	Material.TransparencyMode transparentFaces = Material.TransparencyMode.OFF;

	/**
	 * State of the double sided tag.
	 */
	boolean doubleSided = false;

	/**
	 * State of the polygon offset tag, "0" means no offset.
	 */
	byte polygonOffset = 0;

	/**
	 * State of the sky color tag.
	 */
	boolean skyColor = false;

	/**
	 * State of the subimage tag.
	 * 
	 * <pre>
	 * {@value #SUBIMAGE_TAG} OFF
	 * {@value #SUBIMAGE_TAG} 9
	 * </pre>
	 * 
	 */
	int subimage = 0;

	public static final String SUBIMAGE_TAG = "@SUBIMAGE";

	public static final String SKY_COLOR_TAG = "@SKYCOLOR";

	public static final String POLYGON_OFFSET_TAG = "@POLYGONOFFSET";

	public static final String DOUBLE_SIDED_TAG = "@DOUBLESIDED";

	public static final String TRANSPARENT_FACES_TAG = "@TRANSPARENTFACES";

	public static final String COLOR_TEXTURE_TAG = "@COLORTEXTURE";

	/**
	 * <pre>
	 * {@value #DEPRECATED_COLOR_TEXTURE_TAG} OFF
	 * {@value #DEPRECATED_COLOR_TEXTURE_TAG}
	 * </pre>
	 * 
	 * @deprecated Replaced by {@code {@value #COLOR_TEXTURE_TAG}}
	 */
	@Deprecated
	public static final String DEPRECATED_COLOR_TEXTURE_TAG = "@ENABLECOLORTEXTURE";

	/**
	 * Reads the mod tag, if it's one of the tags specified in this class.
	 * 
	 * @param file - The mtl file name.
	 * @param line - The mod tag line.
	 * @return true if the line held one of the tags.
	 * @see #writeTagState(PrintStream, Material)
	 */
	public boolean readMod(String file, String line)
	{
		// Tags are found anywhere in the line by substring. The first match in this order wins,
		// and the state persists for following materials until changed.
		boolean b;
		if (b = line.contains(DEPRECATED_COLOR_TEXTURE_TAG) || line.contains(COLOR_TEXTURE_TAG))
		{
			// Anything but a trailing OFF turns it on, including a bare tag.
			colorTexture = !line.endsWith("OFF");
		}
		else if (b = line.contains(TRANSPARENT_FACES_TAG))
		{
			// Matched by suffix. A missing or unknown value falls back to GE_ONE.
			for (int i = 0; i < Material.TransparencyMode.VALUES.length; i++)
				if (line.endsWith(Material.TransparencyMode.VALUES[i].name()))
				{
					transparentFaces = Material.TransparencyMode.VALUES[i];
					return b;
				}
			transparentFaces = Material.TransparencyMode.GE_ONE;
		}
		else if (b = line.contains(DOUBLE_SIDED_TAG))
		{
			doubleSided = !line.endsWith("OFF");
		}
		else if (b = line.contains(SKY_COLOR_TAG))
		{
			skyColor = !line.endsWith("OFF");
		}
		else if (b = line.contains(POLYGON_OFFSET_TAG))
		{
			int breakAt = line.indexOf(POLYGON_OFFSET_TAG) + POLYGON_OFFSET_TAG.length();
			final String tmp = line.substring(breakAt).trim();
			if (tmp.equals("OFF")) polygonOffset = 0;
			else
			{
				try
				{
					// Values outside -128..127 throw and fall back to 0.
					polygonOffset = Byte.parseByte(tmp);
				}
				catch (NumberFormatException e)
				{
					System.err.println(	"Error in polygon offset tag in material file "
											+ file
											+ ": \n"
											+ "Expected number or OFF, got: \""
											+ tmp
											+ "\", defaulting to 0.");
					e.printStackTrace();
					polygonOffset = 0;
				}
			}
		}
		else if (b = line.contains(SUBIMAGE_TAG))
		{
			int breakAt = line.indexOf(SUBIMAGE_TAG) + SUBIMAGE_TAG.length();
			final String tmp = line.substring(breakAt).trim();
			if (tmp.equals("OFF")) subimage = 0;
			else
			{
				try
				{
					subimage = Integer.parseInt(tmp);
				}
				catch (NumberFormatException e)
				{
					System.err.println(	"Error in subimage tag in material file "
											+ file
											+ ": \n"
											+ "Expected number or OFF, got: \""
											+ tmp
											+ "\", defaulting to 0.");
					e.printStackTrace();
					subimage = 0;
				}
			}
		}
		return b;
	}

	/**
	 * Writes the tag lines needed to bring the tag state to the given
	 * material's.
	 * 
	 * @param output
	 * @param material
	 * @throws IOException if there was an io error updating the tag state.
	 */
	public void writeTagState(PrintStream output, Material material) throws IOException
	{
		// Color texture is always written as on, so a file never turns it off here.
		writeColorTextureState(output, true);

		writeTransparentFacesState(output, material.transparentFaces);

		writeDoubleSidedState(output, material.doubleSided);

		writePolygonOffsetState(output, material.polygonOffset);

		writeSkyColorState(output, material.skyColor);

		writeSubImageState(output, material.subImage);

	}

	/**
	 * Writes a tag only when the state changes, then records it. One instance must see every
	 * material of a file in order, or a reader and writer drift apart.
	 */
	public void writeColorTextureState(PrintStream output, boolean state) throws IOException
	{
		if (state != colorTexture)
		{
			colorTexture = state;
			output.print(COLOR_TEXTURE_TAG);
			if (state) output.println();
			else output.println(" OFF");
		}
	}

	public void writeTransparentFacesState(PrintStream output, Material.TransparencyMode state) throws IOException
	{
		if (state != transparentFaces)
		{
			transparentFaces = state;
			output.print(TRANSPARENT_FACES_TAG);
			output.print(' ');
			output.println(state.name());
		}
	}

	public void writeDoubleSidedState(PrintStream output, boolean state) throws IOException
	{
		if (state != doubleSided)
		{
			doubleSided = state;
			output.print(DOUBLE_SIDED_TAG);
			if (state) output.println();
			else output.println(" OFF");
		}
	}

	public void writePolygonOffsetState(PrintStream output, byte state) throws IOException
	{
		if (state != polygonOffset)
		{
			polygonOffset = state;
			output.print(POLYGON_OFFSET_TAG);
			output.print(' ');
			output.println(Byte.toString(state));
		}
	}

	public void writeSkyColorState(PrintStream output, boolean state) throws IOException
	{
		if (state != skyColor)
		{
			skyColor = state;
			output.print(SKY_COLOR_TAG);
			if (state) output.println();
			else output.println(" OFF");
		}
	}

	public void writeSubImageState(PrintStream output, int state) throws IOException
	{
		if (state != subimage)
		{
			subimage = state;
			output.print(SUBIMAGE_TAG);
			output.print(' ');
			output.println(Integer.toString(state));
		}
	}

}
