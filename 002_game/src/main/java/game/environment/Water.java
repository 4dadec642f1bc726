package game.environment;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Player;
import game.WorldEditor;
import game.particles.Bubble;
import game.particles.Smoke;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import io.IOH;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import main.Main;
import main.Scene;

import mechanics.AbstractWater;
import mechanics.MapData;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

/**
 * A water surface with animated waves, optional holes and splashes.
 */
public class Water extends AbstractWater implements Placeable, Scaleable, Customizable, SharedLoopManager.LoopUpdater {
	enum Parameters {
		@PN("xRepeat")X_REPEAT,
		@PN("yRepeat")Y_REPEAT,
		@PN("xSlope") @SP.Angle X_SLOPE,
		@PN("ySlope") @SP.Angle Y_SLOPE,
		@PN("Strict Bounds")STRICT_BOUNDS
	}
	public static final String BOIL = "evilHum2";
	public static final String[] SHARED_LOOPS = {BOIL};
	/**
	 * Length of the animation in frames.
	 */
	static final byte LOOP_TIME = 126;

	/**
	 * If true, the scale has changed and the existing models must be rebuilt.
	 */
	boolean modelScaleChanged = false;

	/**
	 * The models of the water: series of wave models, one model
	 *              per animation frame.
	 */
	HPRF[] models;
	/**
	 * The models used while a splash is active.
	 */
	HPRF[] splash;
	/**
	 * Tile of each splash, and the splash position relative to that tile.
	 */
	int[] splashXS;
	int[] splashYS;
	double[] splashXP;
	double[] splashYP;
	short[] splashInt;
	float[] splashSize;
	int maxSplash = 2;

	public boolean infinite;
	public int hRepeat, vRepeat;

	/**
	 * Number of grid cells per water tile along x and y.
	 */
	public final int w, h;

	/**
	 * The slopes of the water.
	 */
	public double xSlope, ySlope;

	/**
	 * Animation frame, advanced in each endStep().
	 */
	byte time;

	boolean boiling;
	/**
	 * If false, splashes are drawn even outside the visible tiles.
	 */
	boolean strictBounds;
	double renderZ;

	/**
	 * Holes, in tile units.
	 */
	private Rectangle[] holes;
	/**
	 * Maps a tile to the number of holes covering it. A tile is missing from the map when no hole
	 * covers it.
	 */
	private HashMap<Point, Integer> isHole;

	/**
	 * hRepeat and vRepeat are clamped to at least 1 here. setParameterValue does not clamp them.
	 */
	public Water(V3D pos, @PN("Infinite(Locked)") @SP.Locked("false") boolean infinite, @PN("xRepeat") int hRepeat, @PN("yRepeat") int vRepeat) {
		super(pos, 65535);
		this.infinite = infinite;
		// The sparkle texture stays null until setSparkle is called; with no texture, the sparkle
		// pass is skipped.
		tex = null; // Sparkle
		holes = new Rectangle[0];
		isHole = new HashMap<>();
		boiling = false;
		strictBounds = true;

		xScale = 12f * 16f;
		yScale = 12f * 16f;
		zScale = 16f;

		w = 8;
		h = 8;
		xSlope = Math.PI / 2;
		ySlope = Math.PI / 4;
		this.hRepeat = Math.max(1, hRepeat);
		this.vRepeat = Math.max(1, vRepeat);

		models = null; // Validated in render()
		splash = null; // Validated in render()
		// Allocate the array holding current splash animations
		splashXS = new int[maxSplash];
		splashYS = new int[maxSplash];
		splashXP = new double[maxSplash];
		splashYP = new double[maxSplash];
		splashInt = new short[maxSplash];
		splashSize = new float[maxSplash];
		// Set all splashes to be finished
		for(int i = 0; i < maxSplash; i++) {
			splashXS[i] = 0;
			splashYS[i] = 0;
			splashXP[i] = 0;
			splashYP[i] = 0;
			splashInt[i] = 0; // When 0, not drawn.
			splashSize[i] = 0;
		}

		World.me.addWater(this);
	}

	public void setSparkle(Tex t) {
		tex = t;
	}

	/**
	 * Add a water hole. Erases a square on the visuals of the water
	 *                   and hides splashes in this square.
	 *
	 * @param x      the x coordinate of the left upper corner of the hole.
	 * @param y      the y coordinate of the left upper corner of the hole.
	 * @param width  the width in pixels
	 * @param height the height in pixels
	 * @return ID of this Hole. Used for removing a hole
	 */
	public int addHole(double x, double y, double width, double height) {
		// Search for an empty spot
		int index = 0;
		// A freed slot (null) is reused before the array grows, which keeps the returned ids
		// stable.
		for(; index != holes.length; index++)
			if(holes[index] == null)
				break;
		if(index == holes.length) // Not found
			holes = Arrays.copyOf(holes, index + 1); // Expand if necessary
		// Call redefines, which deletes or creates new hole if needed.
		redefineHole(index, x, y, width, height);
		return index;
	}

	/**
	 * Redefine a hole, creating it if needed. Careful: this
	 *             throws away all information about the previous definition of this Hole!
	 *
	 * @param id Hole id to redefine or define.
	 * @see #addHole(double, double, double, double)
	 */
	public void redefineHole(int id, double x, double y, double width, double height) {
		// The old hole is removed first so that the per-tile counts in isHole drop before the new
		// area is counted.
		removeHole(id);
		// Getting square coordinates
		int hx = (int) Math.round((x - pos.x()) / (w * xScale));
		int hy = (int) Math.round((y - pos.y()) / (h * yScale));
		// Width or height 0 is disallowed
		int hw = Math.max(1, (int) Math.round(width / (w * xScale)));
		int hh = Math.max(1, (int) Math.round(height / (h * yScale)));
		holes[id] = new Rectangle(hx, hy, hw, hh);
		// Count how many holes cover each tile
		Rectangle h = holes[id];
		for(int ry = h.y; ry < h.y + h.height; ry++) {
			for(int rx = h.x; rx < h.x + h.width; rx++) {
				Point p = new Point(rx, ry);
				Integer n = isHole.get(p);
				if(n == null)
					isHole.put(p, 1);
				else
					isHole.put(p, n + 1);
			}
		}
	}

	public void removeHole(int id) {
		if(holes[id] != null) {
			Rectangle h = holes[id];
			for(int ry = h.y; ry < h.y + h.height; ry++) {
				for(int rx = h.x; rx < h.x + h.width; rx++) {
					Point p = new Point(rx, ry);
					Integer n = isHole.get(p);
					if(n == null)
						System.err.println("Warning: Removing non-existing hole: " + h);
					else if(n > 1)
						isHole.put(p, n - 1);
					else
						isHole.remove(p);
				}
			}
		}
		// Setting an already empty slot to null has no effect, so redefineHole can call this for a
		// new id.
		holes[id] = null;
	}

	/**
	 * Sets the scale of the underlying model.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	/**
	 * Creates a flat grid model; heights and normals are filled in by makeWave().
	 * @param w  The number of vertices in a row.
	 * @param h  The number of rows.
	 * @param tid Identifier used in the model's name.
	 * @return The finished grid model.
	 */
	private HPRF makeModel(int w, int h, int tid) {
		HPRF model = makeHPRF(tid);
		for(int j = 0; j < h; j++) {
			for(int i = 0; i < w; i++) { // First the vertices
				model.addVertex(new VertexF(
						new float[] { i * xScale, j * yScale, 0 },
						new float[] { 0, 0, 1 },
						null,
						null,
						null));
				// And then the indices
				if(j < h - 1 && i < w - 1) {
					// Making triangles: the diagonal direction alternates in a checkerboard pattern.
					boolean loweredge = (i % 2 == 0) ^ (j % 2 == 0);
					if(loweredge) {
						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i);
						model.addIndex(j * w + i + 1);
						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					} else {
						model.addIndex((j + 1) * w + i);
						model.addIndex(j * w + i);
						model.addIndex((j + 1) * w + i + 1);
						model.addIndex(j * w + i);
						model.addIndex(j * w + i + 1);
						model.addIndex((j + 1) * w + i + 1);
					}
				}
			}
		}
		model.end();
		return model;
	}
	
	private HPRF makeHPRF(int tid) {
		return GFX.genHPRF(
				GL2.GL_DYNAMIC_DRAW,
				GL2.GL_TRIANGLES,
				true,false,false,false,false,
				"Water" + getID()+"-"+tid);
	}

	/**
	 * Writes the wave heights and normals of one animation frame.
	 *
	 * @param time The animation frame.
	 */
	private void makeWave(int time) {
		// Each vertex holds six floats: x, y, height, then the normal. Only the height and normal
		// are rewritten here; the x and y from makeModel are kept.
		float[] mainData = models[time].getVData();
		// len normalises the normal: its x and y parts use cos, while z is the constant slope
		// term.
		float len = (float) Calc.dist(xSlope * xScale + ySlope * yScale, zScale, 0);
		int k = 0; //Running vertex attribute index
		double rTime = rTime(time);
		for(int j = 0; j < h + 1; j++) {
			for(int i = 0; i < w + 1; i++) {
				double ii = i * xSlope + rTime, jj = j * ySlope + rTime / 2;
				mainData[k + 2] = -zScale * (float) (Math.sin(ii) + Math.sin(jj));
				// Normal from the derivatives of the wave
				mainData[k + 3] = zScale * (float) Math.cos(ii);
				mainData[k + 4] = zScale * (float) Math.cos(jj);
				mainData[k + 5] = (float)(xSlope * xScale + ySlope * yScale);
				mainData[k + 3] /= len;
				mainData[k + 4] /= len;
				mainData[k + 5] /= len;
				k += 6;
			}
		}
		models[time].requestVUpdate(); // Request for validate
	}

	@Override
	public void step() {
		super.step();
		if(!boiling || !World.me.getSectionMask().overlaps(getSectionMask())|| WorldEditor.me.isEditingEnabled())
			return;
		// Hardcoded danger detection
		Player me = Player.me;
		// Boiling water adds noise scaled by the distance to its centre.
		me.waterSourceNoise += Audio.getAttenuation(pos.clone().add(xScale * w * hRepeat / 2, yScale * h * vRepeat / 2, 0), 4);
		// Hardcoded bubble effect
		int N = 6;
		for(int i = 0; i < N; i++) {
			// Bubbles are placed across the whole area with a margin of about 32 units from the
			// edges. Every second bubble also gets a smoke puff.
			Bubble b = new Bubble(pos.clone().add(32 + (xScale * w * hRepeat - 32) * Math.random(), 16+(yScale * h * vRepeat - 32) * Math.random(), -128), pos.z() - zScale);
			if(i % 2 == 0) {
				Smoke s = new Smoke(b.pos.clone().z(pos.z()));
				s.xScale = 0.5f;
				s.yScale = 0.5f;
				s.scaleIncrease = 0.05f;
				s.duration = 45;
				s.maxAlpha = 0.2f;
				s.gravityMultiplier = -0.5f;
			}
		}
	}

	@Override
	public boolean isInBounds(double xPos, double yPos) {
		if(infinite ||
				(xPos >= pos.x() && yPos >= pos.y() && xPos < pos.x() + xScale * w * hRepeat && yPos < pos.y() + yScale * h * vRepeat))
			return true;
		else
			return false;
	}

	@Override
	public double getHeight(double xPos, double yPos) {
		if(!isInBounds(xPos,yPos))
			return -Double.MAX_VALUE;
		// Holes are tested before the wave height. Any point inside a hole reports no water, even
		// when the point is inside the bounds.
		for(Rectangle r : holes)
			if(r != null) // If this hole exists
				if(xPos > pos.p[0] + r.x * w * xScale && yPos > pos.p[1] + r.y * h * yScale
						&& xPos < pos.p[0] + (r.x + r.width) * w * xScale && yPos < pos.p[1] + (r.y + r.height) * h * yScale) {
					return -Double.MAX_VALUE; // Is hole, return very bad height
				}
		// Only if was not hole
		xPos -= pos.x();
		xPos /= xScale;
		yPos -= pos.y();
		yPos /= yScale;
		double rTime = rTime(time);
		// This must match the formula in makeWave(). Otherwise objects would float above or sink
		// below the drawn surface.
		return pos.z() - zScale * (float) (Math.sin(xSlope * xPos + rTime) + Math.sin(ySlope * yPos + rTime / 2));
	}
	
	private double rTime(int time) {
		// Two full sine periods pass per loop, so the i-wave repeats twice and the rTime/2 wave
		// once. Both are back in phase when time wraps to 0, so the loop has no visible seam.
		return time * 4 * Math.PI / LOOP_TIME;
	}

	@Override
	public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration) {
		// The index is not bounds-checked; it must be below maxSplash.
		splashInt[splashIndex] = (short) splashDuration;
		// Position in grid cells, split into tile and offset within the tile
		double x = (xPos - pos.x()) / xScale;
		double y = (yPos - pos.y()) / yScale;
		// The tile is chosen so that the splash point lands in the middle of the 2x2-tile splash
		// model. With w = 8 and x = 20, the tile is floor(16 / 8) = 2, and the offset is 20 - 16 =
		// 4.
		splashXS[splashIndex] = (int) Math.floor((x - w / 2) / (double) w);
		splashYS[splashIndex] = (int) Math.floor((y - h / 2) / (double) h);
		// The offset is measured in grid cells from the splash tile's corner, in the same units as
		// the splash model's i and j.
		splashXP[splashIndex] = (x - splashXS[splashIndex] * w);
		splashYP[splashIndex] = (y - splashYS[splashIndex] * h);
		splashSize[splashIndex] = size;
	}

	@Override
	public float[] getSplashColor() {
		return GFX.WHITE;
	}

	/**
	 * Water animations.
	 */
	@Override
	public void endStep() {
		for(int l = 0; l < maxSplash; l++) {
			if(splashInt[l] > 0) {
				splashInt[l]--;
				// Rumble strength shrinks with the frames left. For example, 100 frames at size 25
				// give a strength of 1.
				IOH.rumble(splashInt[l] * splashSize[l] / 2500f);
			}
		}
		double xPos = Player.me.pos.x();
		xPos -= pos.x();
		xPos /= xScale;
		double yPos = Player.me.pos.y();
		yPos -= pos.y();
		yPos /= yScale;
		double rTime = rTime(time);
		// The height is flattened towards pos.z as the camera rises: full wave height at 0 units
		// above the top and none at 512 or more. This value is used for the flat plane when there
		// are no models.
		renderZ = pos.z() - zScale * (float) (Math.sin(xSlope * xPos + rTime)
				+ Math.sin(ySlope * yPos + rTime / 2))*(1-Calc.limit((Camera.me.pos.z()-pos.z()-zScale)/512,0,1));

		// time always stays in 0..LOOP_TIME-1, because it indexes models.
		time++;
		if(time >= LOOP_TIME)
			time = 0;
	}

	@Override
	public void render() {
		validateModels(false);
		
		V3D iPos = speed.isZero() ? pos : iPos();
		HPRF model = models == null ? null : models[time];
		
		// Without models, the flat plane follows the wave height at the player
		double planeZ;
		if(model!=null) {
			planeZ = iPos.z();
		} else {
			planeZ = renderZ;
		}

		double minCameraZ = iPos.z() + zScale * 2;
		// Remember: zScale is an amplitude, ie the total variation is 2x that
		if(Camera.me.pos.z() < minCameraZ) {
			return;
		}
		
		GL2 gl = GFX.gl;
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glDisable(GL2.GL_FOG);

		gl.glClearStencil(0);
		gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL2.GL_STENCIL_TEST);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		// Write to stencil buffer using bit 0x4. (Overwrite previous bit, if set)
		gl.glStencilFunc(GL2.GL_ALWAYS, 4, 0xff);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
		// Make no changes to depth or colors
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(false);
		// Draw to the stencil buffer
		for(Rectangle rect : holes) {
			if(rect == null)
				continue;
			gl.glPushMatrix();
				gl.glTranslated(iPos.x() + (rect.x + rect.width * 0.5) * w * xScale, iPos.y() + (rect.y + rect.height * 0.5) * h * yScale, planeZ);
				gl.glScaled(rect.width * w * xScale / 2, rect.height * h * yScale / 2, 1);
				GFX.unitSquare.render();
			gl.glPopMatrix();
		}
		// Undo color and depth changes
		gl.glColorMask(true, true, true, true);
		gl.glDepthMask(true);
		gl.glEnable(GL2.GL_DEPTH_TEST);

		// Only write to the pixels that don't have bit 0x4 turned on.
		gl.glStencilFunc(GL2.GL_NOTEQUAL, 7, 4);
		gl.glStencilMask(2);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);

		// Tint fades towards white as the camera rises
		float factor = (float) Calc.limit((Camera.me.pos.z()-iPos.z())/6144.0,0,1);
		float r = 0.45F*(1-factor) + factor*0.975F;
		float g = 0.7F*(1-factor) + factor*0.975F;
		float b = 0.82F*(1-factor) + factor*1F;
		int xS;
		int yS;
		double xP;
		double yP;
		if(infinite) {
			// Centre the drawn tiles on the camera
			V3D cipos = Camera.me.iPos();
			// hRepeat / 2 is integer division, so the grid is shifted by whole tiles. The
			// fractional part is split off into xP so that the tiles snap to the world grid.
			xP = (cipos.x() - iPos.x()) / (w * xScale) - hRepeat / 2; // Move center of the point into the corner
			yP = (cipos.y() - iPos.y()) / (h * yScale) - vRepeat / 2;
			xS = (int) Math.floor(xP);
			yS = (int) Math.floor(yP);
			xP -= xS;
			yP -= yS;
		} else {
			xP = 0;
			yP = 0;
			xS = 0;
			yS = 0;
		}

		// With hRepeat below 3 this size is zero or negative.
		float size = (hRepeat - 3) * w * xScale * 8;
		double camX = Camera.me.pos.x();
		double camY = Camera.me.pos.y();
		
		// Render water
		int skyTexture;
		float skyAlpha;
		// The sky texture cross-fades through the middle of the mood change. For example, at
		// progress 0.25 the current sky is used at alpha 0.5, and at 0.75 the next sky is used at
		// alpha 0.5.
		if(World.me.getMoodProg() < 0.5) {
			skyTexture = World.me.getCurrentSkyTexture();
			skyAlpha = (0.5F - World.me.getMoodProg()) * 2;
		} else {
			skyTexture = World.me.getNextSkyTexture();
			skyAlpha = (World.me.getMoodProg() - 0.5F) * 2;
		}
		enableReflectionMap(skyTexture);
		gl.glColor4f(r, g, b, skyAlpha);
		// Horizon plane for infinite water, faded out with distance
		if(infinite) {
			Tex horizonFader;
			if(model == null)
				horizonFader = GFX.tex("alphaCircle64");
			else
				horizonFader = GFX.tex("dynamicWaterHorizonFader");
			enablefadeMap(horizonFader.tex[0], (float) (camX - size), (float) (camY - size), size * 2, size * 2);
			gl.glPushMatrix();
				gl.glTranslated(camX, camY, planeZ);
				gl.glScaled(size, size, 1);
				if (model == null) {
					gl.glStencilMask(1);
					GFX.unitSquareTesselated64.render();
				} else {
					// Make water hidden behind fade-out
					gl.glDepthMask(false);
					GFX.unitSquareTesselated64.render();
					gl.glDepthMask(true);
				}
			gl.glPopMatrix();
			disableFadeMap();
		} else {
			if (model == null) {
				gl.glStencilMask(1);
				// Just the water rectangle, without the circle
				gl.glPushMatrix();
					gl.glTranslated(iPos.x() + hRepeat * w * xScale / 2, iPos.y() + vRepeat * h * yScale / 2, renderZ);
					gl.glScaled(hRepeat * w * xScale / 2, vRepeat * h * yScale / 2, 1);
					GFX.unitSquareTesselated4.render();
				gl.glPopMatrix();
			}
		}
		// Draw water model
		if(model != null) {
			gl.glStencilMask(1);
			if(infinite) {
				gl.glEnable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GREATER, 0.0f);
				enablefadeMap(GFX.tex("alphaCircle64").tex[0], (float) (camX - (hRepeat - 1) * w * xScale / 2), (float) (camY - (vRepeat - 1) * h * yScale / 2), (hRepeat - 1) * w * xScale, (vRepeat - 1) * h * yScale);
			}
			// Keep a small minimum alpha
			gl.glColor4f(r, g, b, Math.max(0.005882353F, skyAlpha));
			gl.glPushMatrix();
				gl.glTranslated(iPos.x(),iPos.y(),iPos.z());
				HashSet<Point> isSplash = new HashSet<Point>();
				for(int l = 0; l < maxSplash; l++) {
					Point topLeft = new Point(splashXS[l], splashYS[l]);
					Point topRight = new Point(splashXS[l] + 1, splashYS[l]);
					Point bottomLeft = new Point(splashXS[l], splashYS[l] + 1);
					Point bottomRight = new Point(splashXS[l] + 1, splashYS[l] + 1);
					// Draw splash
					if(splashInt[l] > 0 && (!isHole.containsKey(topLeft) && !isHole.containsKey(topRight) && !isHole.containsKey(bottomLeft) && !isHole.containsKey(bottomRight)) // Draw if none of its tiles is a hole
							&& (!strictBounds || (splashXS[l] >= xS && splashYS[l] >= yS && splashXS[l] < xS + hRepeat - 1 && splashYS[l] < yS + vRepeat - 1))) { // Draw if strictBounds is disabled OR strictBounds is enabled AND splash is in bounds
						gl.glPushMatrix();
							gl.glTranslatef(splashXS[l] * w * xScale, splashYS[l] * h * yScale, 0);
							splash[l].render();
						gl.glPopMatrix();
						isSplash.add(topLeft);
						isSplash.add(topRight);
						isSplash.add(bottomLeft);
						isSplash.add(bottomRight);
					}
				}
				double halfWidth = (hRepeat - 1) * w * xScale / 2d;
				double halfHeight = (vRepeat - 1) * h * yScale / 2d;
				gl.glTranslatef(xS * w * xScale, yS * h * yScale, 0);
				Point p = new Point();// Position in water squares
				double y = iPos.y() + yS * h * yScale;
				for(p.y = yS; p.y < yS + vRepeat; y += h * yScale, p.y++) {
					double x = iPos.x() + xS * w * xScale;
					for(p.x = xS; p.x < xS + hRepeat; x += w * xScale, p.x++) {
						// Skip holes and splashes; infinite water only draws tiles within the fade circle
						if(!isHole.containsKey(p) && !isSplash.contains(p)) {
							if(infinite) {
								// The test uses the tile corner nearest the camera, so a tile is
								// drawn if any part of it may fall inside the fade ellipse.
								double cornerX = x < camX ? x + w * xScale : x;
								double cornerY = y < camY ? y + h * yScale : y;
								double dist = Calc.dist((cornerX - camX) / halfWidth, (cornerY - camY) / halfHeight);
								if(dist < 1) {
									model.render();
								}
							} else
								model.render();
						}
						// Each tile moves the matrix one tile to the right. After a row, the
						// matrix goes back hRepeat tiles and down one tile.
						gl.glTranslatef(w * xScale, 0, 0);
					}
					gl.glTranslatef(-w * xScale * hRepeat, h * yScale, 0);
				}
			gl.glPopMatrix();
			disableReflectionMap();
			if(infinite) {
				disableFadeMap();
				// Horizon depth write
				GFX.tex("dynamicWaterHorizonDepthMaskStencil").enable(0);
				gl.glColorMask(false, false, false, false);
				gl.glPushMatrix();
					gl.glTranslated(camX, camY, iPos.z());
					gl.glScaled(size, size, 1);
					GFX.unitSquareTesselated64.render();
				gl.glPopMatrix();
				gl.glColorMask(true, true, true, true);
				// Done with alpha test
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glAlphaFunc(GL2.GL_GEQUAL, 1f);
			}
		} else {
			disableReflectionMap();
		}
		// Only draw where the water wrote stencil bit 1, clearing it afterwards.
		gl.glStencilFunc(GL2.GL_EQUAL, 1, 1);
		gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_ZERO);
		// Special effects: no depth test or lighting, fog on.
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_FOG);
		// Draw sparkle last
		if(tex != null) {
			BlendMode.ADD.set();
			gl.glColor4f(0.5f, 0.1f, 0.9f, 0.06f + 0.01f * Calc.fastCos((float) Math.PI * (Scene.currentStep % 200) / 100));
			MapData md = World.me.getCurrentMapData();
			V3D nw = World.me.getNorthWest();
			GFX.drawTexture(tex, 0, (float) nw.x(), (float) nw.y(), (float) iPos.z() - md.zScale, 3, md.xScale,md.yScale, 0);
			BlendMode.NORMAL.set();
		}
		// Draw the player's reflection and shadow
		if (Player.me.visible) {
			if (Main.gfxSettings.dynamicWater)
				Player.me.renderReflection();
			V3D pipos = Player.me.iPos();
			gl.glColor4f(1, 1, 1, (float)Calc.limit((Camera.me.pos.z()-iPos.z())/48,0,1));
			GFX.drawTexture(GFX.tex("shadow64"), 0, (float) pipos.x(), (float) pipos.y(),
					(float) (getHeight(pipos.x(), pipos.y())),
					8, 0.5f, 0.5f, 0);
		}
		GFX.popAttrib();
	}

	public static void enablefadeMap(int texture, float x, float y, float w, float h) {
		GL2 gl = GFX.gl;

		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		// The texture matrix maps world x and y into 0..1 across the rectangle starting at (x, y),
		// sized w by h. Eye-linear generation is used because the modelview matrix holds the
		// camera.
		gl.glScalef(1 / w, 1 / h, 1);
		gl.glTranslatef(-x, -y, 0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);

		gl.glTexGenf(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGenf(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		gl.glTexGenfv(GL2.GL_S, GL2.GL_EYE_PLANE, new float[] { 1, 0, 0, 1 }, 0);
		gl.glTexGenfv(GL2.GL_T, GL2.GL_EYE_PLANE, new float[] { 0, 1, 0, 1 }, 0);
		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);

		gl.glActiveTexture(GL2.GL_TEXTURE0);
	}

	public static void disableFadeMap() {
		GL2 gl = GFX.gl;
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
	}

	public static void enableReflectionMap(int skyTexture) {
		enableReflectionMap(Camera.me.cameraMatrix.getArray(), skyTexture);
	}

	public static void enableReflectionMap(float[] cameraMatrix, int skyTexture) {
		GL2 gl = GFX.gl;
		float[] matmv = cameraMatrix;

		float[] matcmt;
		matcmt = new float[16];
		gl.glMatrixMode(GL2.GL_TEXTURE);
		matcmt[0] = matmv[0];
		// The rows of the camera matrix are taken with y and z swapped and negated. This turns the
		// generated reflection vectors to match the sky cube's axes.
		matcmt[1] = matmv[8];
		matcmt[2] = -matmv[4];
		matcmt[3] = 0;
		matcmt[4] = matmv[1];
		matcmt[5] = matmv[9];
		matcmt[6] = -matmv[5];
		matcmt[7] = 0;
		matcmt[8] = matmv[2];
		matcmt[9] = matmv[10];
		matcmt[10] = -matmv[6];
		matcmt[11] = 0;
		matcmt[12] = 0;
		matcmt[13] = 0;
		matcmt[14] = 0;
		matcmt[15] = 1;
		gl.glLoadMatrixf(matcmt, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.BLACK, 0);
		gl.glEnable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, skyTexture);
		gl.glTexGenf(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glTexGenf(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glTexGenf(GL2.GL_R, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_REFLECTION_MAP);
		gl.glEnable(GL2.GL_TEXTURE_GEN_S);
		gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		gl.glEnable(GL2.GL_TEXTURE_GEN_R);
	}

	public static void disableReflectionMap() {
		GL2 gl = GFX.gl;

		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
		gl.glDisable(GL2.GL_TEXTURE_CUBE_MAP);
		gl.glDisable(GL2.GL_TEXTURE_GEN_S);
		gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		gl.glDisable(GL2.GL_TEXTURE_GEN_R);
	}

	@Override
	public void transformationChanged(byte mask) {
		// Communicate scale-change to validateModels()
		if(models != null)
			if((mask & 2) != 0)
				modelScaleChanged = true;

		// Update the water's place in the world if needed
		if(!infinite && (mask & 0x13) != 0) {
			World.me.waterMoved(this);
		}
	}

	@Override
	public void forceEagerEvaluation() {
		validateModels(false);
	}

	/**
	 * This creates the models lazily, one frame at a time unless all is true. It also rebuilds
	 * their x and y after a scale change and recomputes the active splashes each frame. When
	 * dynamic water is turned off, it frees every model.
	 */
	protected void validateModels(boolean all) {
		if (Main.gfxSettings.dynamicWater) {
			if(models == null) {
				// If dynamicWater are on, and the model is dead, create models.
				models = new HPRF[LOOP_TIME];
	
				// Splash
				splash = new HPRF[maxSplash];
	
				for(int i = 0; i < splash.length; i++)
					splash[i] = makeModel(w * 2 + 1, h * 2 + 1, -1 - i); // Splash size is double water size
	
				modelScaleChanged = false; // Model is validated.
			} else {
				if(modelScaleChanged) {
					// Rebuild vertices of main model
					for(int l = 0; l < models.length; l++) {
						if(models[l] != null) {
							float[] mainData = models[l].getVData();
							int k = 0; //Running counter values
							for(int j = 0; j < h + 1; j++) {
								for(int i = 0; i < w + 1; i++) {
									// Only x and y are rescaled here. The heights need makeWave
									// because zScale may also have changed.
									mainData[k + 0] = i * xScale;
									mainData[k + 1] = j * yScale;
									k += 6;
								}
							}
							makeWave(l);
							models[l].requestVUpdate();
						}
					}
					// Rebuild vertices for splash.
					for(int l = 0; l < maxSplash; l++) {
						float[] splashData = splash[l].getVData();
						int k = 0; //Running counter values
						for(int j = 0; j < h * 2 + 1; j++) {
							for(int i = 0; i < w * 2 + 1; i++) {
								splashData[k + 0] = i * xScale;
								splashData[k + 1] = j * yScale;
								k += 6;
							}
						}
						// Indices are built during creation.
						splash[l].requestVUpdate();
					} // End for l
					modelScaleChanged = false; // Model is rebuilt
				}
			}
			if(models != null) {
				// Rebuild (waves' shape) of main model
				if(all) {
					// Build all frames
					models[0] = makeModel(w + 1, h + 1, 0);
					makeWave(0);
					for(int i = 1; i < models.length; i++) {
						models[i] = makeHPRF(i);
						// Every frame starts from frame 0's vertex and index data before makeWave
						// fills in that frame's heights.
						models[i].setPrepackedVData(models[0].getVData());
						models[i].setPrepackedIData(models[0].getIData());
						models[i].end();
						makeWave(i);
					}
				} else if(models[time] == null) {
					// Build single model
					models[time] = makeModel(w + 1, h + 1, time);
					makeWave(time);
				}
				// Update the active splash models
				for(int l = 0; l < maxSplash; l++) {
					if(splashInt[l] > 0) {
						int k = 0; //Running k values
						float[] mainData = models[time].getVData();
						float[] splashData = splash[l].getVData();
						// The splash strength goes with the square of the remaining frames. For
						// example, 30 frames give 900 and 10 frames give 100, so a splash dies
						// down quickly as it ends.
						int powInt = splashInt[l] * splashInt[l];
						// The radius is in grid cells. w / 2 is integer division, so with w = 8
						// and size 1.5 the radius is 6 cells.
						double maxDist = w / 2 * splashSize[l];
						for(int j = 0; j < h * 2 + 1; j++) {
							for(int i = 0; i < w * 2 + 1; i++) {
								// Copy the wave from the matching vertex of the main model
								int m = 6 * (((w + 1) * (j % h) + i % w));
								splashData[k + 2] = mainData[m + 2];
								splashData[k + 3] = mainData[m + 3];
								splashData[k + 4] = mainData[m + 4];
								splashData[k + 5] = mainData[m + 5];
								// Let's calculate the distance from splashData's center
								double dx = i - splashXP[l];
								double dy = j - splashYP[l];
								// Distance in grid cells
								double dist = Calc.dist(dx, dy);
								// A dist of zero is excluded because dx and dy are divided by it
								// to get a unit direction. The ring fades linearly to nothing at
								// maxDist.
								if(dist < maxDist && dist > 0) {
									dx /= dist;
									dy /= dist;
									double fac = (1 - dist / maxDist) / 2048;
									double sine = powInt * Math.sin(splashInt[l] / 4f + dist) * fac;
									splashData[k + 2] += 128 * powInt * Math.cos(splashInt[l] / 4f + dist) * fac;
									splashData[k + 3] += sine * dx;
									splashData[k + 4] += sine * dy;
									splashData[k + 5] += powInt * fac;
								} // end distance<maxDist
								k += 6;
							} // end for i's
						} // end for j's
						splash[l].requestVUpdate();
					} // end ifsplashInt>0
				}
			}
		} else if(models != null) {
			// Pack up model
			for(int i = 0; i < models.length; i++)
				if(models[i] != null)
					models[i].dispose(GFX.gl);
			models = null;
			// splash is non-null whenever models is, since both are created together.
			for(int i = 0; i < splash.length; i++)
				splash[i].dispose(GFX.gl);
			splash = null;
			modelScaleChanged = false;
		}
	}// end validateModel

	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public float getDamage() {
		if(boiling)
			return 5;
		else
			return 0;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		if(propertyName.equals(Parameters.X_REPEAT)) {
			hRepeat = (Integer) value;
		} else if(propertyName.equals(Parameters.Y_REPEAT)) {
			vRepeat = (Integer) value;
		} else if(propertyName.equals(Parameters.X_SLOPE)) {
			xSlope = (Double) value;
		} else if(propertyName.equals(Parameters.Y_SLOPE)) {
			ySlope = (Double) value;
		} else if(propertyName.equals(Parameters.STRICT_BOUNDS)) {
			strictBounds = (Boolean) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if(propertyName.equals(Parameters.X_REPEAT))
			return hRepeat;
		if(propertyName.equals(Parameters.Y_REPEAT))
			return vRepeat;
		if(propertyName.equals(Parameters.X_SLOPE))
			return xSlope;
		if(propertyName.equals(Parameters.Y_SLOPE))
			return ySlope;
		if(propertyName.equals(Parameters.STRICT_BOUNDS))
			return strictBounds;
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	public void setBoiling(boolean b) {
		boiling = b;
		if(boiling) {
			SharedLoopManager.me.addInstance(this);
			// Boiling water uses a different depth. Bubbles, smoke, noise and damage are active
			// only while boiling is true.
			setDepth(65533);
		} else {
			SharedLoopManager.me.removeInstance(this);
			setDepth(65535);
		}
	}

	public void setAllowSplashOutOfBounds(boolean b) {
		strictBounds = !b;
	}

	@Override
	public String[] getSharedLoops() {
		return SHARED_LOOPS;
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst) {
		if(World.me.getSectionMask().overlaps(getSectionMask()) && !WorldEditor.me.isEditingEnabled()) {
			// Reference comparison works here because the clip name is expected to be this same
			// BOIL constant.
			if(s.clipName == BOIL) {
				V3D mid = pos.clone().add(xScale * w * hRepeat / 2, yScale * h * vRepeat / 2, 0);
				s.blend(Audio.getAttenuation(mid, 0.2), Audio.getPan(mid), 1);
				return true;
			}
			return false;
		} else
			return false;
	}

	@Override
	public WaterBB getBounds() {
		if(infinite)
			return null;
		else
			return new WaterBB(
					this,
					pos.x(), pos.y(),
					pos.x() + xScale * w * hRepeat, pos.y() + yScale * h * vRepeat);
	}

}
