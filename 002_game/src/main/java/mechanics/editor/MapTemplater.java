/*
 * Renders a set of entities from one axis into an offscreen framebuffer and saves the picture as a
 * PNG together with a text description of the world region it covers. genTemplate sorts the
 * entities and grows a bounding box over them, then pads it. It picks width, height and depth axes
 * from the orientation, sizes a texture whose longer side is 1024 pixels, and draws each visible
 * entity through renderImmediate. It then reads the pixels back and writes both files. The GL
 * attributes and both matrix stacks are pushed before drawing and popped at the end, so a current
 * GL context is required.
 */
package mechanics.editor;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;

import game.Entity;
import game.SphereEntity;
import game.environment.World;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.BufferedImageUtil;
import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;

import mechanics.AABB;
import mechanics.CaveLinkable;
import mechanics.books.maps.MapRegionData;

import util.Calc;

/**
 * Used to generate map templates for the map template folder. This class is not used during the primary execution of the game, and does not have
 * to operate nicely.
 *
 */
public class MapTemplater {
	/**
	 * Creates a map template out of the given entities. The rendered image and the region description are written to res/books/MapBook/tmp.png and
	 * res/books/MapBook/tmp.txt.
	 * 
	 * @param gl
	 *            The GL2 handle
	 * @param objects
	 *            The entities. This array is sorted in place
	 * @param orientation
	 *            The map orientation
	 * @param padding
	 *            Padding in world units to include outside of the minimum and maximum points for the world bounds.
	 */
	public static void genTemplate(GL2 gl, Entity[] objects, MapRegionData.Orientation orientation, double padding) {
		// Sorting in place with Entity.COMPARATOR sets the draw order used later and reorders the
		// caller's array.
		Arrays.sort(objects, Entity.COMPARATOR);
		// Bounds start at opposite extremes so the first entity's extents replace them; with an
		// empty array they remain at these extremes.
		double x0 = Double.MAX_VALUE;
		double y0 = Double.MAX_VALUE;
		double z0 = Double.MAX_VALUE;
		double x1 = -Double.MAX_VALUE;
		double y1 = -Double.MAX_VALUE;
		double z1 = -Double.MAX_VALUE;
		double ox0;
		double oy0;
		double oz0;
		double ox1;
		double oy1;
		double oz1;
		// Insertion order keeps the names in sorted entity order and drops duplicates; these names
		// fill the logicParams line.
		LinkedHashSet<CaveLinkable> coverage = new LinkedHashSet<CaveLinkable>();
		for (int i = 0;i < objects.length;i++) {
			Entity p = objects[i];
			if (Linkable.LinkState.isCaveLinkable(p))
				coverage.add((CaveLinkable) p);
			// An AABB contributes its box, a SphereEntity contributes a cube of side 2r around its
			// centre, and anything else contributes only its position point.
			if (p instanceof AABB) {
				ox0 = ((AABB) p).getMinimumX();
				oy0 = ((AABB) p).getMinimumY();
				oz0 = ((AABB) p).getMinimumZ();
				ox1 = ((AABB) p).getMaximumX();
				oy1 = ((AABB) p).getMaximumY();
				oz1 = ((AABB) p).getMaximumZ();
			} else if (p instanceof SphereEntity) {
				double r = ((SphereEntity) p).radius;
				ox0 = p.getPosition().x() - r;
				oy0 = p.getPosition().y() - r;
				oz0 = p.getPosition().z() - r;
				ox1 = p.getPosition().x() + r;
				oy1 = p.getPosition().y() + r;
				oz1 = p.getPosition().z() + r;
			} else {
				ox0 = p.getPosition().x();
				oy0 = p.getPosition().y();
				oz0 = p.getPosition().z();
				ox1 = p.getPosition().x();
				oy1 = p.getPosition().y();
				oz1 = p.getPosition().z();
			}
			x0 = Math.min(x0, ox0);
			y0 = Math.min(y0, oy0);
			z0 = Math.min(z0, oz0);
			x1 = Math.max(x1, ox1);
			y1 = Math.max(y1, oy1);
			z1 = Math.max(z1, oz1);
		}
		// Each side is widened, so every extent grows by 2 * padding.
		x0 -= padding;
		y0 -= padding;
		z0 -= padding;
		x1 += padding;
		y1 += padding;
		z1 += padding;
		// World extents along the map's width, height and depth axes for the chosen orientation
		double worldW = orientation == MapRegionData.Orientation.X || orientation == MapRegionData.Orientation.NEG_X ? (y1 - y0) : (x1 - x0);
		// For X and NEG_X the width runs along world Y and the depth along world X; only STANDARD
		// uses world Y as height, and all others use world Z.
		double worldH = orientation == MapRegionData.Orientation.STANDARD ? (y1 - y0) : (z1 - z0);
		double worldD = orientation == MapRegionData.Orientation.X || orientation == MapRegionData.Orientation.NEG_X ? (x1 - x0)
				: orientation == MapRegionData.Orientation.Y || orientation == MapRegionData.Orientation.NEG_Y ? (y1 - y0) : (z1 - z0);
		// Max texture size
		int texW;
		int texH;
		// The longer extent gets 1024 pixels and the other keeps the aspect ratio, e.g. worldW 200
		// and worldH 50 give 1024 x 256; equal extents take the else branch and give 1024 x 1024.
		if (worldW > worldH) {
			texW = 1024;
			texH = (int) Math.round((double) texW * worldH / worldW);
		} else {
			texH = 1024;
			texW = (int) Math.round((double) texH * worldW / worldH);
		}
		// All attribute groups
		GFX.pushAttrib(0xFFFFF);
		GFX.loadDefaults();
		int[] t = new int[3];
		// t[0] becomes the colour texture and t[1] the depth-stencil texture; t[2] receives the
		// framebuffer generated further down.
		gl.glGenTextures(2, t, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
		byte[] rgb = new byte[texW * texH * 3];
		// The colour target starts all white, and since only depth and stencil are cleared later,
		// any pixel no entity covers stays white in the output.
		Arrays.fill(rgb, (byte) 255);
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB8, texW, texH, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glBindTexture(GL.GL_TEXTURE_2D, t[1]);
		// Null data allocates depth-stencil storage without contents; it is cleared before
		// drawing.
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL2.GL_DEPTH_STENCIL, texW, texH, 0, GL2.GL_DEPTH_STENCIL, GL2.GL_UNSIGNED_INT_24_8, null);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glGenFramebuffers(1, t, 2);
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, t[2]);
		gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, t[0], 0);
		gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL2.GL_DEPTH_STENCIL_ATTACHMENT, GL.GL_TEXTURE_2D, t[1], 0);
		int status = gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
		// An incomplete framebuffer aborts the template with a GLException carrying the status
		// code.
		if (status != GL.GL_FRAMEBUFFER_COMPLETE)
			throw new GLException("Framebuffer status error code: " + status);
		// Now we can begin rendering
		gl.glViewport(0, 0, texW, texH);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// One world unit maps linearly onto the viewport in x and y, and eye-space z from 0 to
		// worldD is kept, so the transforms below must shift the padded box into that slab.
		gl.glOrtho(0.0, worldW, 0.0, worldH, -worldD, 0.0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		boolean flip = false;
		// Each side orientation first rotates so the chosen world axis faces the camera, then
		// translates a box corner to the origin; STANDARD only shifts the minimum corner.
		if (orientation == MapRegionData.Orientation.NEG_Y) {
			gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
			gl.glTranslated(-x0, -y0, -z1);
		} else if (orientation == MapRegionData.Orientation.Y) {
			gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
			gl.glScalef(-1.0f, -1.0f, 1.0f);
			gl.glTranslated(-x1, -y1, -z1);
		} else if (orientation == MapRegionData.Orientation.X) {
			gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(-90.0f, 0, 0, 1);
			gl.glTranslated(-x1, -y0, -z1);
		} else if (orientation == MapRegionData.Orientation.NEG_X) {
			gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
			gl.glRotatef(90.0f, 0, 0, 1);
			gl.glTranslated(-x0, -y1, -z1);
		} else {
			gl.glTranslated(-x0, -y0, -z0);
		}
		// Depth and stencil start fresh while the white colour fill stays as the background.
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glCullFace(flip ? GL.GL_FRONT : GL.GL_BACK);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);
		gl.glEnable(GL.GL_BLEND);
		BlendMode.NORMAL.set();
		GFX.gl.glAlphaFunc(GL.GL_GEQUAL, 1.0f);
		gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
		gl.glEnable(GL2.GL_COLOR_MATERIAL);
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glEnable(GL2.GL_LIGHTING);
		// A single gray light is used; the zero w in its position makes it directional along
		// eye-space +z, toward the viewer.
		float[] lightColor = GFX.GRAY;
		gl.glEnable(GL2.GL_LIGHT0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, lightColor, 0);
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, lightColor, 0);
		float[] v = new float[] { 0.0f, 0.0f, 1.0f, 0.0f };
		gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, v, 0);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_CONSTANT_ATTENUATION, 1.0f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_LINEAR_ATTENUATION, 0.0f);
		gl.glLightf(GL2.GL_LIGHT0, GL2.GL_QUADRATIC_ATTENUATION, 0.0f);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
		gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.BLACK, 0);
		// Two-sided lighting also lights back faces.
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1);
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, GFX.BLACK, 0);
		gl.glColor4fv(GFX.WHITE, 0);
		// Hidden entities are skipped; their mixins are skipped with them.
		for (Entity p : objects) {
            if (p.visible)
                renderImmediate(p);
        }
		// The pixels are read back into the same rgb array, three bytes per pixel, sized texW *
		// texH * 3 earlier.
		gl.glReadPixels(0, 0, texW, texH, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgb));
		BufferedImage bi = new BufferedImage(texW, texH, BufferedImage.TYPE_3BYTE_BGR);
		bi.getRaster().setDataElements(0, 0, texW, texH, rgb);
		PrintWriter pw = null;
		try {
			BufferedImageUtil.write(bi, "PNG", new File("res/books/MapBook/tmp.png"));
			pw = new PrintWriter(new File("res/books/MapBook/tmp.txt"));
			// The text is key = value lines; "~" opens the single region block, whose map corners
			// span the whole image while the world corners are the padded box.
			pw.println("mapDataName = " + World.me.getCurrentMapData().name);
			pw.println("regions = 1");
			pw.println("~");
			pw.println("orientation = " + orientation);
			pw.println("mapX0 = 0");
			pw.println("mapY0 = 0");
			pw.println("worldX0 = " + x0);
			pw.println("worldY0 = " + y0);
			pw.println("worldZ0 = " + z0);
			pw.println("mapX1 = " + texW);
			pw.println("mapY1 = " + texH);
			pw.println("worldX1 = " + x1);
			pw.println("worldY1 = " + y1);
			pw.println("worldZ1 = " + z1);
			// Names are joined with " || ", e.g. "A || B"; with no cave-linkable entities the
			// value is left blank.
			pw.print("logicParams = ");
			boolean first = true;
			for (CaveLinkable p : coverage) {
				if (first)
					first = false;
				else
					pw.print(" || ");
				pw.print(p.getName());
			}
			pw.println();
			pw.println("priority = 0.5");
			System.out.println("Wrote map template");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// pw is still null if the PNG write threw, so the close helper is called on either a
			// writer or null.
			Calc.forceClose(pw);
		}
		bi.flush();
		// The default framebuffer is rebound before the framebuffer and textures in t are deleted.
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
		gl.glDeleteFramebuffers(1, t, 2);
		gl.glDeleteTextures(2, t, 0);
		// Restore the matrices and attributes
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		GFX.popAttrib();
	}

    @SuppressWarnings("deprecation")
    private static void renderImmediate(Entity e) {
		// Batched owners draw each RenderUnit immediately, warning about null entries, and Mixed
		// owners also draw their batchless geometry; every other entity uses render().
		if (e instanceof RenderUnitOwner && e.visible && ((RenderUnitOwner) e).useBatchedRendering()) {
			for (RenderUnit r : ((RenderUnitOwner) e).getRenderUnits())
				if (r == null) {
					System.err.println("Warning: " + e + " contains a null RenderUnit");
				} else {
					r.renderImmediate();
				}
			if (e instanceof RenderUnitOwner.Mixed) {
				((RenderUnitOwner.Mixed) e).renderBatchlessGeometry();
			}
		} else {
			e.render();
		}
		// Mixins are drawn after their parent through the same dispatch, recursively.
		if (e.hasMixins()) {
			for (Entity c : e.getMixins())
				renderImmediate(c);
		}
	}
}
