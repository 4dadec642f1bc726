/*
 * Runs a floor trap that, while on, zaps a player standing on its top face and otherwise throws
 * random sparks between points on its surface. Each step fades and drops old arcs. Then, if the
 * pad is on and the section masks overlap, it either hits the player on every fifth
 * Scene.sixtystage tick or, with chance 1/15, spawns a surface arc with a crackle sound. The arcs
 * list is shared with an attached effect entity that draws it. The pad's mesh goes through batched
 * render units that are rebuilt lazily. Trigger messages toggle the on state and are passed on to
 * linked objects.
 */
package game;

import audio.Audio;
import audio.Clip;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smash;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.MatrixStack;
import graphics.Model;

import java.util.ArrayList;
import java.util.Iterator;

import main.Scene;

import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**A vicious trap that shoots out shocking electricity at the player when standing on top.
 *
 */
public class ElectricPad extends FreeRotateableImpl
	implements Placeable, Scaleable, FreeRotateable, RenderUnitOwner, Linkable, StartResettable {

	static Model MODEL = StaticModel.procureStaticModel("electricPad.obj");
	/**
	 * Seven entries, indices 0 to 6; step picks one at random, and index 6 only rarely (see the
	 * pick in step).
	 */
	static Clip[] clips = {
		Audio.getClip("electric1").clone(),
		Audio.getClip("electric2").clone(),
		Audio.getClip("electric3").clone(),
		Audio.getClip("electric1"),
		Audio.getClip("electric2"),
		Audio.getClip("electric3"),
		Audio.getClip("electric4")
	};

	/**
	 * Height scale; the x and y extents live in the inherited xScale and yScale.
	 */
	float zScale;
	final LinkState links;
	Entity fxRenderer;
	/**
	 * Null until the first validation; holds the batched mesh pieces for MODEL.
	 */
	RenderUnit[] renderUnits = null;
	/**
	 * Starts true so the first evaluation builds the units.
	 */
	boolean renderUnitsOutdated = true;

	/**
	 * One visible spark: endpoints v1 and v2, plus an RGBA color whose alpha, c[3], doubles as its
	 * remaining life.
	 */
	private class Arc {
		V3D v1, v2;
		float[] c;
	}

	ArrayList<Arc> arcs = new ArrayList<Arc>();

	boolean on = false;
	boolean messageSent = false;

	/**Creates an ElectricPad.
	 * @param pos the initial position.
	 */
	public ElectricPad(V3D pos) {
		super(pos);
		this.xScale = 64.0f;
		this.yScale = this.xScale;
		this.zScale = this.xScale;
		links = new LinkState(this);
		// Draws the arcs with additive blending and lighting off, then restores normal blending
		// and lighting; the pad itself only has the batched mesh.
		fxRenderer = new Entity(pos) {
			@Override
			public void render() {
				GL2 gl = GFX.gl;
				BlendMode.ADD.set();
				gl.glDisable(GL2.GL_LIGHTING);
				for (Arc a: arcs) {
					// Sphere size comes from the footprint: with both scales at 64, s = 16, and
					// each end sphere is pushed 14.4 down along z.
					double s = (ElectricPad.this.xScale+ElectricPad.this.yScale)*0.125;
					gl.glColor4fv(a.c, 0);
					GFX.unitSphere1.render(a.v1.clone().add(ElectricPad.this.z, -s*0.90), s);
					// For a hit arc, v2 is the player's own position object, so this identity test
					// skips the end sphere on the player.
					if (a.v2 != Player.me.pos) GFX.unitSphere1.render(a.v2.clone().add(ElectricPad.this.z, -s*0.90), s);
					GFX.drawLightningBolt(a.v1, a.v2, 2+Math.random()*6, 9, 30f);
				}
				gl.glEnable(GL2.GL_LIGHTING);
				BlendMode.NORMAL.set();
			}
		};
		fxRenderer.setMixinParent(this);
	}

	@Override
	public void destroy() { super.destroy(); invalidateRenderUnits(); }

	/**
	 * Dropping the units makes the next validation call putModel again instead of only updating
	 * transforms.
	 */
	private void invalidateRenderUnits() {
		if (renderUnits != null) {
			RenderUnit.destroy(renderUnits);
			renderUnits = null;
			renderUnitsOutdated = true;
		}
	}

	/**Sets this ElectricPad's x, y, and z scaling values.
	 * @param xScale the x scaling value.
	 * @param yScale the y scaling value.
	 * @param zScale the z scaling value.
	 */
	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() { return zScale; }

	/**
	 * Only the three low mask bits mark the mesh stale; other changes leave the units alone.
	 */
	@Override
	protected void transformationChangedExt(byte mask) { if ((mask&7) != 0) renderUnitsOutdated = true; }

	@Override
	protected void forceEagerEvaluationExt() { validateRenderUnits(); }

	private void validateRenderUnits() {
		if (renderUnitsOutdated) {
			MatrixStack mat = new MatrixStack(1, "ElectricPadMat");
			mat.set(transformationMatrix);
			mat.scalef(xScale, yScale, zScale);
			if (renderUnits == null) renderUnits = OpaqueGeometryBatcher.me.putModel(this, MODEL, true, mat, null);
			else RenderUnit.setTransformation(renderUnits, mat, null, MODEL.getFaceMaterials(), null);
			renderUnitsOutdated = false;
		}
	}

	/**
	 * Picks a grid spot: x in -1, 0 or 1 and y in -1 or 1, giving six spots. If the pick equals
	 * not, y is flipped so the two ends of a surface arc never coincide; e.g. not = {0,1} and a
	 * draw of {0,1} gives {0,-1}.
	 */
	byte[] randXY(byte[] not) {
		byte[] r = new byte[2];
		r[0] = (byte)(int)Calc.choose(new Integer[]{-1,0,1});
		r[1] = (byte)(int)Calc.choose(new Integer[]{-1,1});
		if (not != null) if (r[0] == not[0] && r[1] == not[1]) r[1] *= -1;
		return r;
	}

	/**
	 * Maps a grid spot to world space on the pad top. At scale 64, dx = 1 lands about 48.9 along x
	 * and dy = 1 about 32.9 along y, and every spot sits about 5.7 above pos along z.
	 */
	private V3D pt(byte[] dxdy) {
		V3D a = pos.clone();
		a.add(x, dxdy[0]*0.763273*xScale); a.add(y, dxdy[1]*0.513273*yScale);
		a.add(z, 0.089262*zScale);
		return a;
	}

	@Override
	public void step() {
		super.step();
		Iterator<Arc> iterator = arcs.iterator();
		// Alpha drops by 0.1 per step and the arc is removed once it reaches zero, so a hit arc
		// (alpha 1) lasts about ten steps and a surface arc (alpha 0.5) about five.
		while (iterator.hasNext()) {
			Arc a = iterator.next();
			a.c[3] -= 0.1f;
			if (a.c[3] <= 0.0f) iterator.remove();
		}
		if (on) {
			if (World.me.getSectionMask().overlaps(getSectionMask())) {
				V3D poof = Player.me.pos.clone().sub(pos);
				double dz = poof.dot(z);
				// The player counts as on the pad when less than 0.33 zScale plus the player
				// radius above the base and within xScale along x and yScale along y.
				if (dz >= 0 && dz < 0.33*zScale+Player.me.radius
				  && Math.abs(poof.dot(x)) < xScale && Math.abs(poof.dot(y)) < yScale) {
					// Hits land only on ticks where Scene.sixtystage is a multiple of 5, which
					// spaces out damage while the player stands there.
					if (Scene.sixtystage%5 == 0) {
						Audio.play("shockerBomb", pos, 0.5, speed, 2.9+0.2*Math.random());
						Arc a = new Arc();
						float[] rgb = randRGB();
						rgb[3] = 1.0f;
						byte[] xy1 = randXY(null);
						a.v1 = pt(xy1);
						// Kept as a reference, not a copy, so the bolt follows the player while
						// the arc fades.
						a.v2 = Player.me.pos;
						new Explosion(a.v1.clone().makeAverage(a.v2,.5),3,false){{
							visible2 = false;
						}};
						a.c = rgb;
						arcs.add(a);
						Player.me.hit(2.0f, z, 2.0);
						new Smash(Player.me.pos.clone(), rgb, 2.0f);
					}
				} else if (Math.random() < 1.0/15) {
					// Math.random() is below 1, so this gives 0 to 6; index 6 needs a draw of at
					// least 6/6.005, about 0.08% of picks.
					Clip c = clips[(int)(Math.random()*6.005)];
					double v = Audio.getAttenuation(pos, 0.2);
					// A clip is taken over only if it is idle or this pad's attenuation beats the
					// clip's gain less 0.1.
					if (!c.isPlaying() || v > c.getGain()-0.1) {
						c.setPosition(pos, 0.2);
						c.setSpeed(speed, 1.25+0.5*Math.random());
						c.play();
					}
					Arc a = new Arc();
					float[] rgb = randRGB();
					byte[] xy1 = randXY(null);
					// The second end is drawn excluding the first, so the arc always spans two
					// spots.
					byte[] xy2 = randXY(xy1);
					a.v1 = pt(xy1);
					a.v2 = pt(xy2);
					new Explosion(a.v1.clone().makeAverage(a.v2,.5),3,false){{
						visible2 = false;
					}};
					a.c = rgb;
					arcs.add(a);
				}
			}
		}
	}

	private float[] randRGB() {
		double rand = Math.random();
		float a = 0.5f;
		if (rand < 0.01) return new float[]{0, 0.5f+0.5f*Calc.random(), 0.5f+0.5f*Calc.random(), a};
		else if (rand < 0.5) return new float[]{1, 0.5f+0.5f*Calc.random(), 0.66f, a};
		else return new float[]{1, 1, 0.5f+0.5f*Calc.random(), a};
	}

	@Override
	public void render() {
		forceEagerEvaluation();
	}

	@Override
	public boolean useBatchedRendering() { return true; }

	@Override
	public RenderUnit[] getRenderUnits() { forceEagerEvaluation(); return renderUnits; }


	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		// Goes through addIfAccepted; acceptLink below accepts every source.
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Only a real state change passes the message on and returns true; a repeated TriggerOn or
		// TriggerOff, or any other message, returns false and sends nothing.
		if (message == Linkable.DefaultMessage.TriggerOn) {
			if (!on) {
				on = true;
				for (Linkable l: links) l.push(this, message);
				messageSent = true;
				return true;
			}
		} else if (message == Linkable.DefaultMessage.TriggerOff) {
			if (on) {
				on = false;
				for (Linkable l: links) l.push(this, message);
				messageSent = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {
		// Announces TriggerOn to the links once, unless a push has already passed something on
		// since start.
		if (!messageSent) {
			for (Linkable l: links) l.push(this, Linkable.DefaultMessage.TriggerOn);
			messageSent = true;
			return;
		}
	}

	/**
	 * A started pad is on at once; reset turns it off and drops the pending arcs.
	 */
	@Override
	public void start() { on = true; messageSent = false; }

	@Override
	public void reset() { on = false; arcs.clear(); }
}
