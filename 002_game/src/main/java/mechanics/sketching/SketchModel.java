/*
 * Holds an RGB raster of 362x512 normalized units times imageScale, filled with white at the
 * start. Context replays events: a ToolEvent sets the current brush, and each PencilEvent stamps
 * circles along the line from the previous pen position. Each stamp enlarges a dirty rectangle
 * that stays until clean() is called. getRGBData(Rectangle) copies that area out for display.
 * readStrokes parses a stream of tagged events into the list that Context consumes.
 */
package mechanics.sketching;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

public class SketchModel
{
	/**
	 * Event coordinates and sizes are in these normalized units; drawPoint multiplies them by
	 * imageScale.
	 */
	public static final int NORM_WIDTH = 362, NORM_HEIGHT = 512;
	
	
	/**
	 * Tracks the current tool and the previous pen event. A new ToolEvent clears pp, so a new
	 * stroke does not connect to the end of the previous one.
	 */
	public static class Context
	{
		private final SketchModel model;
		private ToolEvent ts = null;
		private PencilEvent pp = null;
		
		
		public Context(SketchModel model)
		{
			this.model = model;
		}
		
		
		/**
		 * Returns true only when a pen event caused drawing.
		 */
		public boolean process(SketchEvent evt)
		{
			if(evt instanceof ToolEvent)
			{
				this.ts = (ToolEvent) evt;
				this.pp = null;
				return false;
			}
			else
			{
				PencilEvent p = (PencilEvent) evt;
				// The first pen event after a tool is passed as both ends of the line, which draws
				// a single stamp.
				if(pp == null)
					draw(ts, p, p);
				else
					draw(ts, pp, p);
				pp = p;
				return true;
			}
		}
		
		
		private void draw(ToolEvent stroke, PencilEvent pen0, PencilEvent pen1)
		{
			model.drawLine(stroke, pen0, pen1);
		}
	}
	
	protected byte[] rgbData;
	public final double imageScale;
	public final int scaledWidth, scaledHeight;
	
	protected Rectangle dirtyRectangle;
	
	
	public SketchModel(double imageScale)
	{
		this.imageScale = imageScale;
		// For example, scale 1.5 gives 543x768 pixels.
		this.scaledWidth = (int)Math.round(NORM_WIDTH * imageScale);
		this.scaledHeight = (int)Math.round(NORM_HEIGHT * imageScale);
		// Pixels are stored row by row, 3 bytes each, so pixel (x, y) starts at (y*scaledWidth +
		// x)*3.
		this.rgbData = new byte[scaledWidth * scaledHeight * 3];
		Arrays.fill(rgbData, (byte) 255);
		
		this.dirtyRectangle = null;
	}
	
	
	public byte[] getRGBData()
	{
		return rgbData;
	}
	
	
	public void drawLine(ToolEvent t, PencilEvent s0, PencilEvent s1)
	{
		// Number of steps to pass from
		double distance = Calc.dist(s0.x, s0.y, s1.x, s1.y);
		// The number of steps is the distance divided by stepSize, rounded up. For distance 10 and
		// stepSize 3 this gives 4 steps and positions i=0..4. Size, opacity and falloff are
		// interpolated in the same steps as position.
		int steps = (int) Math.ceil(distance / t.stepSize);

		// Difference to advance each step
		double x = s0.x;
		double dx = (steps == 0) ? 0.0 : (s1.x - s0.x) / (double) steps;
		double y = s0.y;
		double dy = (steps == 0) ? 0.0 : (s1.y - s0.y) / (double) steps;
		double size = s0.size;
		double dSize = (steps == 0) ? 0.0 : (s1.size - s0.size) / (double) steps;
		double opacity = s0.opacity;
		double dOpacity = (steps == 0) ? 0.0 : (s1.opacity - s0.opacity) / (double) steps;
		double falloff = s0.falloff;
		double dFalloff = (steps == 0) ? 0.0 : (s1.falloff - s0.falloff) / (double) steps;

		// Draw!
		for(int i = 0; i <= steps; ++ i)
		{
			// When the ends differ, the start point is skipped because it was already stamped as
			// the end of the previous segment. In the example above this leaves 4 stamps. With
			// identical ends, steps is 0 and exactly one stamp is drawn.
			if(s0 != s1 && i == 0)
			{
				x += dx;
				y += dy;
				size += dSize;
				opacity += dOpacity;
				falloff += dFalloff;
				continue;
			}

			// Draw brush
			drawPoint(x, y, size, opacity, falloff, t.rgb);

			// Iterate
			x += dx;
			y += dy;
			size += dSize;
			opacity += dOpacity;
			falloff += dFalloff;
		}
	}
	
	
	/**
	 * Works in pixel space. For each row inside the circle, the half-chord gives the x range to
	 * scan. Pixels within the radius are blended with strength opacity*(1 - d/r²)^(falloff/2),
	 * where d is the squared distance. With opacity 1 and falloff 2, a pixel halfway out gets 1 -
	 * 0.25 = 0.75.
	 */
	public void drawPoint(double x, double y, double size, double opacity, double falloff, byte[] rgb)
	{
		x *= imageScale;
		y *= imageScale;
		size *= imageScale;
		double radius = size / 2.0;
		double sqrad = Math.pow(radius, 2.0);

		// Y extents
		int y0 = Math.max((int) Math.floor(y - radius), 0);
		int y1 = Math.min((int) Math.ceil(y + radius), scaledHeight - 1);

		for(int j = y0; j <= y1; j++)
		{
			// Starting X
			double dy = j - y;
			double dx = Math.sqrt(Math.pow(radius, 2.0) - Math.pow(dy, 2.0));
			int x0 = Math.max((int) Math.floor(x - dx), 0);
			int x1 = Math.min((int) Math.ceil(x + dx), scaledWidth - 1);
			// Byte offset of the first scanned pixel in this row. It moves forward 3 bytes per
			// pixel, even for pixels outside the circle.
			int k = (j * scaledWidth + x0) * 3;

			for(int i = x0; i <= x1; i++)
			{
				// Calculate distance
				double d = Calc.sqDist(x - i, y - j);
				if(d <= sqrad)
				{
					// Calculate strength
					double str = (opacity) * Math.pow(1.0 - (d / sqrad), falloff / 2.0);

					// Draw pixel
					rgbData[k] = (byte) (int) Math.round((rgbData[k] & 0xff) * (1.0 - str)
							+ (rgb[0] & 0xff) * str);
					rgbData[k + 1] = (byte) (int) Math.round((rgbData[k + 1] & 0xff) * (1.0 - str)
							+ (rgb[1] & 0xff) * str);
					rgbData[k + 2] = (byte) (int) Math.round((rgbData[k + 2] & 0xff) * (1.0 - str)
							+ (rgb[2] & 0xff) * str);
				}
				k += 3;
			}
		}

		// x, y and size are already scaled here, so the dirty area is in pixels.
		addDirtyRect(x, y, size);
	}
	
	
	public void addDirtyRect(PencilEvent e)
	{
		// Scales from the event's normalized units to pixels.
		addDirtyRect(e.x * imageScale, e.y * imageScale, e.size * imageScale);
	}
	
	
	public void addDirtyRect(double x, double y, double size)
	{
		// A square around the center, one pixel larger than size to allow for rounding.
		addDirtyRect(
			new Rectangle(
				(int) Math.floor(x-size/2), (int) Math.floor(y-size/2),
				(int) Math.ceil(1+size), (int) Math.ceil(1+size)));
	}


	public void addDirtyRect(Rectangle r)
	{
		if(dirtyRectangle == null)
			dirtyRectangle = new Rectangle();
		dirtyRectangle = dirtyRectangle.union(r);
	}
	
	
	/**
	 * For a full-size rectangle this returns the model's own array. Otherwise it copies row by
	 * row: for x=10, y=5, width=4 it starts at 3*(5*scaledWidth+10), copies 12 bytes, then moves
	 * forward one image row. A null or empty rectangle gives null.
	 */
	public byte[] getRGBData(Rectangle dirty)
	{
		assert(dirty.x >= 0 && dirty.y >= 0 && dirty.width >= 0 && dirty.height >= 0 && (dirty.x+dirty.width <= scaledWidth) && (dirty.y+dirty.height <= scaledHeight)) : "Invalid rect: " + dirty; //$NON-NLS-1$
		if(dirty == null || dirty.width == 0 || dirty.height == 0)
			return null;
		else if(dirty.width == this.scaledWidth && dirty.height == this.scaledHeight)
		{
			return this.rgbData;
		}
		else
		{
			byte[] data = new byte[dirty.width * dirty.height * 3];
			int dataOffset = 0;
			int rgbDataOffset = 3 * (dirty.y * this.scaledWidth + dirty.x);
			for(int j = dirty.y; j < dirty.y + dirty.height; j++)
			{
				System.arraycopy(this.rgbData, rgbDataOffset, data, dataOffset, 3 * dirty.width);
				dataOffset += 3 * dirty.width;
				rgbDataOffset += 3 * this.scaledWidth;
			}
			return data;
		}
	}
	
	
	public Rectangle getDirtyRectangle()
	{
		// Clipped to the image, because stamps near an edge can produce a dirty area outside it.
		if(dirtyRectangle == null)
			return null;
		else
			return dirtyRectangle.intersection(new Rectangle(0, 0, scaledWidth, scaledHeight));
	}
	
	
	public void clean()
	{
		dirtyRectangle = null;
	}
	
	
	/**
	 * Reads tag bytes until end of stream: 0 is a ToolEvent and 1 is a PencilEvent. A pen event
	 * before any tool, or an unknown tag, throws. A record cut off partway makes readDouble throw
	 * EOFException.
	 */
	public ArrayList<SketchEvent> readStrokes(DataInputStream dis) throws IOException
	{
		boolean hasToolState = false;
		ArrayList<SketchEvent> r = new ArrayList<SketchEvent>();
		while(true)
		{
			int val = dis.read();
			if(val == -1)
				break;
			switch(val)
			{
			case 0: // ToolEvent
				hasToolState = true;
				r.add(new ToolEvent(dis));
				break;
			case PencilEvent.ID:
				if(!hasToolState)
					throw new IOException("Must have ToolState before PencilState"); //$NON-NLS-1$
				r.add(new PencilEvent(dis));
				break;
			default:
				throw new IOException("Unrecognized object ID: " + val); //$NON-NLS-1$
			}
		}
		return r;
	}
}
