/*
 * Turns a stored sketch file into a picture. The strokes are read into a SketchModel at scale 1
 * and replayed through its context, and then the model's RGB data is copied into a BufferedImage
 * of the model's scaled size with three bytes per pixel.
 */
package mechanics.books;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import mechanics.sketching.SketchEvent;
import mechanics.sketching.SketchModel;

public class SketchPageRenderer extends PageRenderer {

	@Override
	public BufferedImage readImage(File file) throws IOException {
		SketchModel m=new SketchModel(1);
		SketchModel.Context ctx=new SketchModel.Context(m);
		DataInputStream dis=null;
		ArrayList<SketchEvent> data;
		try {
			dis=new DataInputStream(new FileInputStream(file));
			data=m.readStrokes(dis);
		} finally {
			// The stream is closed even if reading throws, and the events are replayed only after
			// it is closed.
			if(dis!=null) dis.close();
		}
		for(SketchEvent evt:data) ctx.process(evt);
		BufferedImage img=new BufferedImage(m.scaledWidth,m.scaledHeight,BufferedImage.TYPE_3BYTE_BGR);
		img.getRaster().setDataElements(0,0,m.scaledWidth,m.scaledHeight,m.getRGBData());
		return img;
	}

}
