/*
 * One sampled pen position, with brush size, opacity and falloff. A record is the tag byte 1
 * followed by five doubles in the order x, y, size, opacity, falloff. The stream constructor reads
 * only the doubles, because readStrokes has already consumed the tag.
 */
package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PencilEvent implements SketchEvent
{
	/**
	 * The tag byte that readStrokes matches to choose this class.
	 */
	public static final int ID = 1;
	public double x, y;
	public final double size;
	public final double opacity;
	public final double falloff;
	
	
	public PencilEvent(double x, double y, double size, double opacity, double falloff)
	{
		this.x = x;
		this.y = y;
		this.size = size;
		this.opacity = opacity;
		this.falloff = falloff;
	}
	
	public PencilEvent(DataInputStream dis) throws IOException
	{
		x = dis.readDouble();
		y = dis.readDouble();
		size = dis.readDouble();
		opacity = dis.readDouble();
		falloff = dis.readDouble();
	}
	
	
	@Override
	public void write(DataOutputStream dos) throws IOException
	{
		dos.writeByte(ID);
		dos.writeDouble(x);
		dos.writeDouble(y);
		dos.writeDouble(size);
		dos.writeDouble(opacity);
		dos.writeDouble(falloff);
	}
}
