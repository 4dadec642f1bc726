/*
 * A vertical rectangular wall stretching 2*xScale along direction x and 2*zScale upward from pos,
 * kept registered as terrain with World.me while it is solid. TriggerOn and TriggerOff messages
 * arriving through push go to setSolid, which adds or removes the terrain registration only when
 * the flag actually changes, so registration and flag stay matched. testCollision clamps the
 * sphere's position onto the rectangle and hands that nearest point to the sphere's collisionBall.
 * start hides the wall and reset shows it; both leave it solid.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;

import mechanics.Obstruction;
import mechanics.PN;
import mechanics.RegisteredTerrain;
import mechanics.SP;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("Becomes solid when receiving an ON message, and nonsolid when receiving an OFF message. Cannot have outgoing links.")
public class VolHiddenVPlane extends Entity implements RegisteredTerrain.UnobstructiveTerrain, Scaleable, StartResettable, FixedRotateable, Linkable {
	private Obstruction unobstructive;
	
	/**
	 * Unit horizontal direction of the wall's length, (cos angle, -sin angle, 0); angle 0 gives
	 * (1,0,0).
	 */
	public V3D x;
	public float zScale;
	private boolean solid;
	
	public VolHiddenVPlane(V3D pos, @PN("xScale(length/2)") float xScale, @PN("zScale(height/2)") float zScale, @PN("Angle") @SP.Angle float angle) {
		super(pos);
		
		this.visible = true;
		this.unobstructive = Obstruction.NEAR_ONLY;
		
		this.angle = angle;
		
		this.xScale = xScale;
		this.yScale = 1.0f;
		this.zScale = zScale;
		this.x = new V3D(Math.cos(this.angle), -Math.sin(this.angle), 0d);
		
		this.color = new float[] {0.5f, 0.5f, 0.5f, 0.1f};
		// The flag starts true because the next line registers the terrain, which keeps setSolid's
		// change checks consistent.
		this.solid = true;
		World.me.addTerrain(this);
	}
	
	/**
	 * The registry is touched only on a real change, so repeated ON messages never register the
	 * wall twice.
	 */
	public void setSolid(boolean solid) {
		if (solid && !this.solid) {
			World.me.addTerrain(this);
		} else if (!solid && this.solid) {
			World.me.removeTerrain(this, null);
		}
		this.solid = solid;
	}
	
	@Override
	public boolean testCollision(SphereEntity sphere, V3D atPos, byte passIndex) {
		// Coarse box reject with a 256-unit margin; the y range also uses xScale because the wall
		// can be rotated about z, so its horizontal extent stays within xScale of pos on both
		// axes.
		if (atPos.x() < pos.x() - xScale - 256.0 || atPos.x() > pos.x() + xScale + 256.0 ||
				atPos.y() < pos.y() - xScale - 256.0 || atPos.y() > pos.y() + xScale + 256.0 ||
				atPos.z() < pos.z() - 256.0 || atPos.z() > pos.z() + zScale * 2 + 256.0) {
			return false;
		}
		// t projects the offset onto the length direction and is clamped to [-xScale, xScale];
		// level counts how many of t and z were clamped, e.g. beyond one end and above the top
		// gives 2.
		double t = atPos.clone().sub(pos).dot(x);
		byte level = 0;
		if (t < -xScale) {
			t = -xScale;
			level++;
		} else if (t > xScale) {
			t = xScale;
			level++;
		}
		// The height range runs from pos.z up to pos.z + 2*zScale, so the wall rises from pos
		// rather than being centred on it.
		double z = atPos.z();
		if (z < pos.z()) {
			z = pos.z();
			level++;
		} else if (z > pos.z() + zScale * 2) {
			z = pos.z() + zScale * 2;
			level++;
		}
		// Nearest point is pos + x*t with z replaced; e.g. pos (0,0,0), angle 0, xScale 10, zScale
		// 4, atPos (15,3,5): t clamps to 10, level 1, point (10,0,5).
		return sphere.collisionBall(this, atPos, pos.clone().add(x, t).z(z), 0, speed, null, true, 0.6, 0, null, 0, true, level, passIndex);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glPushMatrix();
		gl.glColor4fv(color, 0);
		// The quad is centred, so it is lifted by zScale to span pos.z..pos.z+2*zScale; the angle
		// is converted to degrees and negated to match x's -sin, and culling is off so both sides
		// draw.
		gl.glTranslated(pos.x(), pos.y(), pos.z() + zScale);
		gl.glRotatef(-angle * 57.29578f, 0f, 0f, 1f);
		gl.glScalef(xScale, 1.0f, zScale);
		gl.glRotatef(90f, -1f, 0f, 0f);
		GFX.unitSquare.render();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glPopMatrix();
	}

	@Override
	public Double getGround(V3D position) {
		return null;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask) {
		// bit 4: rotation changed
		if ((mask & 4) != 0) {
			x.set(Math.cos(angle), -Math.sin(angle), 0d);
		}
	}

	@Override
	public void forceEagerEvaluation() {}

	/**
	 * Bounds use xScale on both X and Y so they contain the wall at any rotation.
	 */
	@Override
	public double getMinimumX() {
		return pos.x() - xScale;
	}
	@Override
	public double getMinimumY() {
		return pos.y() - xScale;
	}
	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x() + xScale;
	}
	@Override
	public double getMaximumY() {
		return pos.y() + xScale;
	}
	@Override
	public double getMaximumZ() {
		return pos.z() + zScale * 2;
	}
	@Override
	public boolean hasDoubleSidedFaces() {
		return true;
	}
	
	
	//Linkable
	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " cannot have outgoing links.");
	}
	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// Any source may link here, so other entities can send ON and OFF.
		return true;
	}
	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}
	@Override
	public void setLinks(Linkable[] links) {}
	@Override
	public void breakLink(Linkable other) {}
	@Override
	public Object push(Linkable source, Object message) {
		// Returns true for the two trigger messages and false for anything else.
		if (message == DefaultMessage.TriggerOn) {
			setSolid(true);
		}
		else if (message == DefaultMessage.TriggerOff) {
			setSolid(false);
		}
		else {
			return false;
		}
		return true;
	}
	@Override
	public void sendInitialMessage() {}
	
	
	//StartResettable
	@Override
	public void start() {
		visible = false;
		setSolid(true);
	}
	@Override
	public void reset() {
		visible = true;
		setSolid(true);
	}

	
	//FixedRotateable
	@Override
	public double getRotation() {
		return angle;
	}
	@Override
	public void setRotation(double rotation) {
		// x is recomputed from the new angle in transformationChanged when bit 4 is set, not here.
		this.angle = (float) rotation;
	}
	@Override
	public double getAxisX() {
		return 0d;
	}
	@Override
	public double getAxisY() {
		return 0d;
	}
	@Override
	public double getAxisZ() {
		// Rotation happens about the vertical axis only.
		return 1d;
	}

	
	//UnobstructiveTerrain
	@Override
	public Obstruction getObstruction() {
		// Starts as NEAR_ONLY, set in the constructor.
		return unobstructive;
	}
	@Override
	public void setObstruction(Obstruction obstruction) {
		unobstructive = obstruction;
	}
}
