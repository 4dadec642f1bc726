package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sketch event that represents beginning of a new stroke in a sketch program.
 * 
 * Instructs the tool to use a different set of "brush" parameters, e.g. color.
 */

public class ToolEvent implements SketchEvent {
    /** Unique identifier for storing/loading this event type. */
    public static final byte ID = 0;
    /** Red, green and blue subpixels of the rgb color. */
    public final byte[] rgb;
    /** Step size of the tool. */
    public final int stepSize;

    /**
     * The array is kept as given, not copied, so it must not be changed afterwards.
     */
    public ToolEvent(byte[] rgb, int stepSize) {
        this.rgb = rgb;
        this.stepSize = stepSize;
    }

    /**
     * Reads the fields in the order write() puts them, after the caller has already read the ID
     * byte.
     */
    public ToolEvent(DataInputStream dis) throws IOException {
        rgb = new byte[3];
        rgb[0] = dis.readByte();
        rgb[1] = dis.readByte();
        rgb[2] = dis.readByte();
        stepSize = dis.readInt();
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // The ID goes first so a reader can tell which event type follows: 3 color bytes, then a
        // 4-byte step size.
        dos.writeByte(ID);
        dos.writeByte(rgb[0]);
        dos.writeByte(rgb[1]);
        dos.writeByte(rgb[2]);
        dos.writeInt(stepSize);
    }
}
