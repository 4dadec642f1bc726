/*
 * Checks that sketch events written with their own write method read back through readStrokes as
 * the same classes and values, and that they replay to the same pixels. It also checks that
 * marking a pencil event dirty for an undo covers the same rectangle as drawing it.
 */
package mechanics.sketching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SketchModelTest {
	
	/**
	 * Replays the events into a fresh model at scale 1 through one Context and returns its RGB
	 * data, so that two event lists can be compared by their pixels.
	 */
	private static byte[] replay(ArrayList<SketchEvent> events) {
		SketchModel model = new SketchModel(1);
		SketchModel.Context ctx = new SketchModel.Context(model);
		for (SketchEvent e : events) {
			ctx.process(e);
		}
		return model.getRGBData();
	}
	
	@Test
	public void savedSketchReadsBackAndReplaysTheSame() throws Exception {
		// Two strokes, as SketchUI records them: a tool event, then the pencil points.
		ArrayList<SketchEvent> events = new ArrayList<>();
		// Red at step size 1; the later tool event switches to blue at step size 2 and is read
		// back at index 3.
		events.add(new ToolEvent(new byte[] {(byte) 0xFF, 0, 0}, 1));
		events.add(new PencilEvent(20, 30, 10, 0.5, 1));
		events.add(new PencilEvent(120, 200, 14, 0.8, 2));
		events.add(new ToolEvent(new byte[] {0, 0, (byte) 0xFF}, 2));
		events.add(new PencilEvent(300, 40, 6, 1, 0.5));
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		for (SketchEvent e : events) {
			e.write(dos);
		}
		dos.close();
		ArrayList<SketchEvent> read = new SketchModel(1).readStrokes(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		
		assertEquals(events.size(), read.size());
		for (int i = 0; i < events.size(); i++) {
			assertEquals(events.get(i).getClass(), read.get(i).getClass());
		}
		ToolEvent blue = (ToolEvent) read.get(3);
		assertArrayEquals(new byte[] {0, 0, (byte) 0xFF}, blue.rgb);
		assertEquals(2, blue.stepSize);
		PencilEvent p = (PencilEvent) read.get(2);
		// Compared as strings of the five doubles, so exact values must survive the round trip,
		// with no tolerance.
		assertEquals(Arrays.toString(new double[] {120, 200, 14, 0.8, 2}),
				Arrays.toString(new double[] {p.x, p.y, p.size, p.opacity, p.falloff}));
		
		byte[] drawn = replay(events);
		byte[] blank = new SketchModel(1).getRGBData();
		// Guards against both replays being blank, which would make the equality below pass
		// trivially.
		assertFalse(Arrays.equals(blank, drawn));
		assertArrayEquals(drawn, replay(read));
	}
	
	@Test
	public void undoneDotIsMarkedDirtyWhereItWasDrawn() {
		// At UI scale 2, as SketchUI.undo marks an erased point after replaying the rest.
		PencilEvent dot = new PencilEvent(300, 400, 20, 1, 1);
		SketchModel drawn = new SketchModel(2);
		SketchModel.Context ctx = new SketchModel.Context(drawn);
		ctx.process(new ToolEvent(new byte[] {0, 0, 0}, 1));
		ctx.process(dot);
		SketchModel undone = new SketchModel(2);
		// With nothing drawn, addDirtyRect alone must mark the same region that processing the dot
		// marked, so an undo repaints where the dot was.
		undone.addDirtyRect(dot);
		assertEquals(new Rectangle(0, 0, 621, 821), drawn.getDirtyRectangle());
		assertEquals(drawn.getDirtyRectangle(), undone.getDirtyRectangle());
	}
}
