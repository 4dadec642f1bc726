/*
 * Simulates a waterfall that can be switched on and off, as a list of segments. Each segment is a
 * vertical band with a clip position (0 at the top, 1 at the bottom) and an alpha fade at both its
 * edges. step moves live segments' bottom edges down and then fades them in; dead segments fade at
 * the top, then slide away and are removed. push turns the fall on by adding a segment, or off by
 * marking every segment dead, with an off-timer between the two. test and coversZ use the
 * segments' extents for player collision, and render draws each one as a quad blended between its
 * previous and current state.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Smoke;

import graphics.GFX;
import graphics.Tex;

import java.util.ArrayList;
import java.util.Iterator;

import main.Main;

import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/**
 * A waterfall, may be turned on and off!
 */
public class Waterfall extends Entity implements Placeable.DepthPlaceable, Scaleable, FixedRotateable, Colorable, Texturable.TextureAnimatable, Texturable.TextureRepeatable, Linkable, StartResettable, Customizable {

	public enum Parameters {
		INITIALLY_ON,
		MIN_OFF_TIME,
	}
	
	/**
	 * Texture tiles across the width and down the height; setRepeat keeps vRepeat at 1 or more.
	 */
	public float hRepeat = 1;
	public float vRepeat = 1;
	
	/**
	 * The fall spans from pos.z up to pos.z + 2 * zScale.
	 */
	public float zScale = 1;
	
	/** Faux-3D simulation segment of a waterfall.
	 * Slides down from the top, and when dead fades out and clips away from the top.
	 */
	protected static class Segment {
		/**
		 * Set by a TriggerOff message; a dead segment fades out from the top and is then removed.
		 */
		boolean dead = false;
		
		/**
		 * Clip values are fractions of the fall height, 0 at the top and 1 at the bottom; fade
		 * values multiply the colour alpha at that edge.
		 */
		float clipT = 0, fadeT = 1;
		float clipB, fadeB;
		
		/**
		 * Previous-step copies, refreshed by setLast at the start of each simulation step, that
		 * render blends with the current values.
		 */
		float lastClipT = clipT, lastFadeT = fadeT;
		float lastClipB, lastFadeB;
		
		/**
		 * A full segment covers the whole height at full opacity; otherwise it starts as a
		 * zero-height invisible band at the top that then grows downward.
		 */
		Segment(boolean startFull) {
			if (startFull) {
				clipB = 1;
				fadeB = 1;
			} else {
				clipB = 0;
				fadeB = 0;
			}
			lastClipB = clipB;
			lastFadeB = fadeB;
		}
		
		void setLast() {
			lastClipT = clipT;
			lastFadeT = fadeT;
			lastClipB = clipB;
			lastFadeB = fadeB;
		}
	}
	boolean initiallyOn;
	
	boolean isOn = true;
	/**
	 * Stays false until the first step, so a TriggerOn before that adds a full segment instead of
	 * one that slides in.
	 */
	boolean firstStep = false;
	
	/**
	 * Unit direction of the fall's width in the xy plane, set from the rotation angle.
	 */
	float h, v;
	
	/**
	 * Texture scroll offset, kept within one cycle by Calc.cyclic.
	 */
	float texTY = 0;
	float texTYSpeed = 0;
	
	ArrayList<Segment> fallStates = new ArrayList<Segment>();
		
	/**
	 * Counts steps since turning off, up to minOffTime; TriggerOn is ignored until it reaches
	 * minOffTime.
	 */
	int offTime = 0;
	int minOffTime;
	
	/**
	 * Create a waterfall.
	 * @param pos Position on grid
	 */
	public Waterfall(V3D pos, @PN("Initially On") boolean initiallyOn, @PN(value="Min. off time") int minOffTime) {
		super( pos, 65536 );
		tex = GFX.tex( "waterfall" );
		
		this.initiallyOn = initiallyOn;
		fallStates.add( new Segment(true) );
		firstStep = false;
		
		angle = 0;
		h = 1;
		v = 0;
		
		this.minOffTime = minOffTime;
	}

	@Override
	public void step() {
		// aper is the fall distance per step. For example, gravity z of -0.05 gives aper 3, and
		// with zScale 15 (height 30) clipSpeed is 0.1, so an edge crosses the fall in 10 steps.
		float gr = (float) Main.gravity.z();
		//Speed and length of waterfall clipping
		float aper = -gr * 2 * 30F;
		float width = zScale * 2;
		float clipSpeed = aper / width;
		
		//Update graphics
		float texlen = width / vRepeat;
		// texlen is the world length of one texture tile, so the texture scrolls at the same world
		// speed as the clipping.
		texTYSpeed = aper / texlen;
		texTY = Calc.cyclic( texTY + texTYSpeed, 1 );
		
		// The texture keeps scrolling in the editor, but the segment simulation, smoke, collisions
		// and sound run only outside it.
		if (! WorldEditor.me.isEditingEnabled()) {
			if (!isOn && offTime < minOffTime) {
				offTime++;
			}
			float maxAverage = 0;
			float maxVis = 0;
			for (Iterator<Segment> it = fallStates.iterator(); it.hasNext(); ) {
				Segment s = it.next();
				s.setLast();
				// This is the area under the segment's alpha profile, using values from before
				// this step. For example, fades of 1 and 0.5 over a clip span of 0.2 to 1 give
				// 0.75 * 0.8 = 0.6.
				float average = (s.fadeB + s.fadeT)*(s.clipB - s.clipT) / 2;
				if (average > maxAverage) {
					maxAverage = average;
				}
				if (s.fadeB > maxVis) {
					maxVis = s.fadeB;
				}
				
				// The bottom edge first slides to the bottom, then fades in at twice clipSpeed. It
				// only fades up to the top edge's fade, so it stops growing once a dead top starts
				// fading.
				if (s.clipB < 1) {
					s.clipB += clipSpeed;
					if (s.clipB >= 1) {
						s.clipB = 1;
					}
					
				} else if (s.fadeB < s.fadeT) {
					//Fade in at the bottom
					s.fadeB += 2.0 / Math.abs( width / aper );
					if (s.fadeB >= 1) {
						s.fadeB = 1;
					}
				}
				// A dead segment fades its top to zero first, then slides it down. Removing it
				// through the iterator lets the loop go on.
				if (s.dead) {
					if (s.fadeT > 0) {
						s.fadeT += -2.0 / Math.abs( width / aper );
						if (s.fadeT <= 0) {
							s.fadeT = 0;
						}
					} else if (s.clipT < 1) {
						s.clipT += clipSpeed;
						if (s.clipT >= 1) {
							it.remove();
						}
					}
				}
			}
			
			if (World.me.getSectionMask().overlaps( getSectionMask() )) {
				//No need to do these calculations when off screen
				if (maxVis > 0) {
					//Smoke!
					double dpos = (Math.random() - 0.5) * 2 * xScale;
					Smoke s = new Smoke( pos.clone().add(h*dpos, v*dpos, 8).add(V3D.fastRandom(), 8) );
					s.xScale *= 2; s.yScale *= 2;
					s.gravityMultiplier = -0.2f;
					s.zBufferOffset = -0.05f;
					s.maxAlpha = 0.5f * maxVis;
				}
				autoCollisions();
				
			}
			
			if (maxAverage > 0) {
				//Make some noise!
				V3D c = Camera.me.pos;
				// Blends, with weights 1 and 29, the squared distance to the base with the squared
				// distance to the nearest point on the fall's vertical span. Noise halves at a
				// blended distance of 384 squared, is tripled when the player shares a section,
				// and only ever raises the player's current value.
				float dist = (float) (pos.sqDistance( c ) + 29 * pos.clone().z( Calc.limit( c.z(), pos.z(), pos.z() + 2 * zScale) ).sqDistance( c )) / 30;
				float bonusArea = (Player.me.getSectionMask().overlaps( getSectionMask() )) ? 6 : 2;
				Player.me.waterSourceNoise = Math.max( Player.me.waterSourceNoise, maxAverage * bonusArea / (1 + dist / (384*384)) );
			}
		}
		super.step();
		firstStep = true;
	}
	
	protected void autoCollisions() {
		double TOL = Player.me.radius * 0.67f;
		byte dir = test( Player.me.pos, TOL, Player.me.speed );
		if (dir != 0) {
			//Out of billions of water particles, here's the one that hit you
			float offs = Math.max( 0, (float) (Math.abs( Player.me.pos.clone().sub(pos).dot( v, -h, 0 ) ) / TOL) );
			Player.me.waterSourceNoise = Math.max( Player.me.waterSourceNoise, 2*(1-offs) );
			Smoke s = new Smoke( Player.me.pos.clone() );
			s.zBufferOffset = -0.05f;
			s.maxAlpha = 1 - offs;
		}
	}

	/**
	 * Returns 0 with no segments. Otherwise it tests a box in the fall's local frame, widened by
	 * tol and by the relative speed on each axis, and returns the side of the plane that was hit
	 * (-1 or 1). off is shifted so z is measured from the middle of the height.
	 */
	public byte test( V3D p, double tol, V3D s ) {
		if (fallStates.isEmpty()) {
			return 0;
		}
		V3D off = p.clone().sub( pos );
		off.p[2] -= zScale;
		V3D sof = s.clone().sub( speed );
			
		//Z-axis test
		if (Math.abs(off.z()) < zScale + tol + Math.abs( sof.z() )) {
			double xOff = off.x() * h + off.y() * v;
			double xSof = sof.x() * h + sof.y() * v;
			double yOff = off.x() * -v + off.y() * h;
			double ySof = sof.x() * -v + sof.y() * h;
			//X-axis test
			if (Math.abs(xOff) < xScale + tol + Math.abs( xSof )) {
				//Y-axis test
				final double Y_TOL = 1;
				if (Math.abs(yOff) < Y_TOL + tol + Math.abs( ySof ) ) {
					if (coversZ( p.z(), tol + Math.abs(sof.z()) )) {
						//Collision
						return (byte) ((yOff < 0) ? -1 : 1);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Test if a point would hit the waterfall, given z coordinate only
	 */
	public boolean coversZ( double z, double tol ) {
		// Converts z into clip coordinates, where the top is 0 and the bottom is 1. A partly faded
		// edge counts partway toward the other edge: with clipT 0, clipB 1 and fadeB 0.5, av1 =
		// 0.75.
		double ntol = tol / (zScale * 2);
		double nz = 1 - (((z) - pos.z()) / (zScale * 2));
		for (Segment s : fallStates) {
			float av1 = (s.clipB * (1 + s.fadeB) + s.clipT * (1 - s.fadeB)) / 2;
			float av2 = (s.clipT * (1 + s.fadeT) + s.clipB * (1 - s.fadeT)) / 2;
			if (nz < av1 + ntol && nz > av2 - ntol) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void render() {
		
		GL2 gl = GFX.gl;
		
		float terp = gameState.interp();
		// texTY has already advanced this step, so going back by (1 - terp) of a step gives the
		// scroll at the interpolated time.
		float tty = texTY + texTYSpeed * (-1 + terp);
		
		gl.glDisable( GL2.GL_LIGHTING );
		// Culling is off so that both faces of the sheet are visible.
		gl.glDisable( GL2.GL_CULL_FACE );
		
		tex.enable(0);
		
		for (Segment s : fallStates) {
			// The strip order bottom-left, bottom-right, top-left, top-right makes one quad. Alpha
			// is set per edge, so fades are blended across it.
			gl.glBegin( GL2.GL_TRIANGLE_STRIP );
			
			//Bottom left
			float fb = s.lastFadeB * (1-terp) + s.fadeB * terp;
			float cb = s.lastClipB * (1-terp) + s.clipB * terp;
			gl.glColor4f( color[0], color[1], color[2], color[3] * fb );
			// The texture coordinate follows the clip position, so clipping cuts the texture
			// instead of stretching it; only tty moves it.
			gl.glTexCoord2f( 0, cb*vRepeat - tty );
			gl.glVertex3d( pos.x() - h * xScale, pos.y() - v * xScale, pos.z() + zScale * 2 * (1-cb) );
			
			//Bottom right
			gl.glTexCoord2f( hRepeat, cb*vRepeat - tty );
			gl.glVertex3d( pos.x() + h * xScale, pos.y() + v * xScale, pos.z() + zScale * 2 * (1-cb) );
			
			float ft = s.lastFadeT * (1-terp) + s.fadeT * terp;
			float ct = s.lastClipT * (1-terp) + s.clipT * terp;
			gl.glColor4f( color[0], color[1], color[2], color[3] * ft );
			
			//Top left
			gl.glTexCoord2f( 0, ct*vRepeat - tty );
			gl.glVertex3d( pos.x() - h * xScale, pos.y() - v * xScale, pos.z() + zScale * 2 * (1-ct) );
			
			//Top right
			gl.glTexCoord2f( hRepeat, ct*vRepeat - tty );
			gl.glVertex3d( pos.x() + h * xScale, pos.y() + v * xScale, pos.z() + zScale * 2 * (1-ct) );
			
			gl.glEnd();
		}
		
		gl.glEnable( GL2.GL_CULL_FACE );
		gl.glEnable( GL2.GL_LIGHTING );
		GFX.texDisable();
	}
	
	//
	// Access methods
	//

	public boolean isOn() {
		return isOn;
	}
	
	//
	// StartResettable implementation
	//

	@Override
	public void start() {
		// When initially off, offTime starts at minOffTime so the first TriggerOn takes effect at
		// once, and there are no segments.
		isOn = initiallyOn;
		offTime = initiallyOn ? 0 : minOffTime;
		firstStep = false;
		fallStates.clear();
		if (isOn) {
			fallStates.add( new Segment(true) );
		}
		texTY = 0;
	}

	@Override
	public void reset() {
		// Always turns the fall on with one full segment, whatever initiallyOn is; offTime and
		// firstStep are left as they are.
		isOn = true;
		fallStates.clear();
		fallStates.add( new Segment(true) );
		texTY = 0;
	}
	
	//
	// Linkable interface
	//

	@Override
	public void transformationChanged( byte mask ) {
	}
	
	@Override
	public void forceEagerEvaluation() {
	}

	@Override
	public void addLink( Linkable other ) throws IllegalArgumentException {
		// Only incoming links are possible; acceptLink accepts any source.
		throw new IllegalArgumentException( this + " cannot have outgoing links" );
	}

	@Override
	public void breakLink( Linkable other ) {
	}
	
	@Override
	public boolean acceptLink( Linkable source ) throws IllegalArgumentException {
		return true;
	}

	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks( Linkable[] links ) {
	}
	
	@Override
	public Object push( Linkable source, Object message ) {
		// Returns true only when the state changed. A new segment can run while older dead ones
		// are still fading out.
		if (message == Linkable.DefaultMessage.TriggerOn) {
			//Turn on if off
			if (!isOn && offTime >= minOffTime) {
				fallStates.add( new Segment( !firstStep ) );	//Start full if not stepped yet, otherwise slide in
				isOn = true;
				return true;
			}
		} else if (message == Linkable.DefaultMessage.TriggerOff) {
			//Turn off if on
			if (isOn) {
				for (Segment s : fallStates) {
					s.dead = true;
				}
				isOn = false;
				offTime = 0;
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void sendInitialMessage() {
	}

	//
	// Texturable, Customizable, Rotateable, Scaleable implementations
	//

	@Override
	public void setTexture( int slot, Tex newTexture, int subImage ) {
		tex  = newTexture;
		// The sub-image index is kept in the float image field and cast back by getSubImage.
		image = (float) subImage;
	}
	
	@Override
	public Tex getTexture( int slot ) {
		return tex;
	}

	@Override
	public int getSubImage( int slot ) {
		return (int) image;
	}
	

	@Override
	public boolean allowTextureNull( int slot ) {
		return false;
	}

	@Override
	public String getTextureDescription( int slot ) {
		return "Waterfall";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}

	@Override
	public String getTextureFilter() {
		// N/A
		return null;
	}
	
	@Override
	public void setRepeat( int slot, float hRepeat, float vRepeat ) {
		this.hRepeat = hRepeat;
		this.vRepeat = Math.max( 1, vRepeat );
	}
	
	@Override
	public float getHRepeat( int slot ) {
		return hRepeat;
	}

	@Override
	public float getVRepeat( int slot ) {
		return vRepeat;
	}
	
	@Override
	public void setImageSpeed( int slot, float imageSpeed ) {
		this.imageSpeed = imageSpeed;
	}
	
	@Override
	public float getImageSpeed( int slot ) {
		return imageSpeed;
	}
	
	@Override
	public double getRotation() {
		return angle;
	}
	
	@Override
	public void setRotation( double rotation ) {
		angle = (float) rotation;
		// The sine is negated to give the width direction used by step, test and render.
		h = (float) Math.cos( angle );
		v = (float) -Math.sin( angle );
	}
	
	@Override
	public double getAxisX() {
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}
	
	@Override
	public void setScale( float xScale, float yScale, float zScale ) {
		// The lower bound of 1 on zScale keeps the divisions by zScale * 2 in step, test and
		// coversZ away from zero.
		this.xScale = Math.max( 1, xScale );
		this.yScale = yScale;
		this.zScale = Math.max( 1, zScale );
	}
	
	@Override
	public float getZScale() {
		return zScale;
	}

	@Override
	public void setParameterValue( Enum<?> propertyName, Object value ) throws Operation.OperationFailedException {
		if (propertyName == Parameters.INITIALLY_ON) {
			// The value must be a Boolean or Integer to match the parameter, otherwise the cast
			// throws.
			this.initiallyOn = (Boolean) value;
		} else
		if (propertyName == Parameters.MIN_OFF_TIME) {
			this.minOffTime = (Integer) value;
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName == Parameters.INITIALLY_ON) {
			return initiallyOn;
		} else
		if (propertyName == Parameters.MIN_OFF_TIME) {
			return minOffTime;
		} else {
			// Any name other than the two Parameters gives null.
			return null;
		}
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
}
