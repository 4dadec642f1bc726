package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.PN;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

/**
 * An axis aligned blocking curse box that can be switched on and off through links.
 */
public class BlockingCurseCube extends Entity implements Scaleable, Linkable, StartResettable, BlockingCurseShape{
	/** Height of this block. */
	public float zScale;
	/** Whether this block also blocks along the z axis. */
	boolean limitHeight;
	/**
	 * Cached model of this curse object. Kept null until the first time it is needed. After that,
	 * scale changes invalidate this model by setting it to null.
	 */
	HPRF model;
	
	private final BlockingCurseShapeState bcs;
	
	public BlockingCurseCube(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float zScale, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal, @PN("enabled") boolean enabled) {
		super(basePos, 320);
		this.bcs = new BlockingCurseShapeState(this, enabled, internal);
		if(WorldEditor.me.isEditingEnabled()){
			visible = true;
		}else{
			visible = enabled;
		}
		limitHeight = limitedBlockingHeight;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		color = GFX.RED;
		tex = GFX.tex("grayNoise");
	}
	
	public BlockingCurseCube(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float zScale, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal) {
		this(basePos, xScale, yScale, zScale, limitedBlockingHeight, internal, true);
	}
	
	public BlockingCurseCube(V3D pos, @PN("scale") float scale, @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal) {
		this(pos, scale, scale, scale, limitedBlockingHeight, internal);
	}
	
	/** Tests a collision between a SphereEntity and the curse object. */
	private void testCollision(SphereEntity e){
			if(bcs.internal){
				// e is kept inside the planes that make up the cube:
				V3D refN = pos.clone().sub(e.pos);
				
				// Internal cubes keep the ball inside. It is pushed toward the nearer x wall, then
				// the nearer y wall, each tested on its own.
				double x = e.pos.x() < pos.x()? pos.x() - xScale : pos.x() + xScale;
				double y = e.pos.y();
				double z = e.pos.z();
				e.collisionBall(this, e.pos, new V3D(x, y, z), 0, speed, refN, false, 0.6, 0, null, 0, true, (byte)0, (byte)-1);
				
				x = e.pos.x();
				y = e.pos.y() < pos.y() ? pos.y() - yScale : pos.y() + yScale;
				z = e.pos.z();
				e.collisionBall(this, e.pos, new V3D(x, y, z), 0, speed, refN, false, 0.6, 0, null, 0, true, (byte)0, (byte)-1);
				
				if(limitHeight){
					x = e.pos.x();
					y = e.pos.y();
					// Along z the box spans from pos.z to pos.z + zScale, so the midpoint decides
					// which face is nearer.
					z = e.pos.z() < pos.z() + zScale/2 ? pos.z() : pos.z() + zScale;
					e.collisionBall(this, e.pos, new V3D(x, y, z), 0, speed, refN, false, 0.6, 0, null, 0, true, (byte)0, (byte)-1);
				}
				// The 256 margin skips entities that are far from the block before any clamping is
				// done.
				return;
			}else if(Math.abs(e.pos.x() - pos.x()) > xScale + e.radius + 256 || Math.abs(e.pos.y() - pos.y()) > yScale + e.radius + 256){
				// e is positioned nowhere near the block:
				return; 
			}else{
				// collide with the closest point of the block:
				V3D refN = e.pos.clone().sub(pos);
				
				byte[] clamps = new byte[1];
				double x = Calc.limit(e.pos.x(), pos.x() - xScale, pos.x() + xScale, clamps, (byte) 0);
				double y = Calc.limit(e.pos.y(), pos.y() - yScale, pos.y() + yScale, clamps, (byte) 0);
				double z = limitHeight ? Calc.limit(e.pos.z(), pos.z(), pos.z() + zScale, clamps, (byte) 0) : e.pos.z();
				// Calc.limit appears to count clamped axes into clamps[0]; it is reduced by one
				// before being passed to collisionBall.
				if(clamps[0] > 0)clamps[0] -= 1;
				e.collisionBall(this, e.pos, new V3D(x, y, z), 0, speed, refN, false, 0.6, 0, null, 0, true, clamps[0], (byte)-1);
			}
	}
	
	@Override
	public void endStep() {
		bcs.update();
		if(bcs.isCollidable()){
			// test every collision listener except camera colliders
			SphereEntity[] c = World.me.getCollisionListeners();
			SphereEntity e;
			for(int i = 0; i < c.length; i++){
				e = c[i];
				// Camera colliders are excluded, so the camera is never pushed by the curse.
				if(!(e instanceof Camera.CameraCollider))
					testCollision(e);
			}
		}
	}
	
	/**
	 * Renders the cube with an animated multiplied noise texture, scaled in height by the rise of the
	 * curse, and a hum bolt toward the player.
	 */
	@Override
	public void render() {
		validateModel();
		GL2 gl = GFX.gl;
		
		gl.glColor3f(1, 1, 1);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		BlendMode.MULTIPLY_RGB.set();
		// The noise texture index cycles over the scene stage counters to animate the surface.
		gl.glBindTexture(GL2.GL_TEXTURE_2D, tex.tex[3 - (int)(Scene.fourstage/4.0f*((Scene.sixtystage/6.0f)%4))]);
		gl.glPushMatrix();
		// The square root makes the height grow quickly early in the rise. The cube is centered at
		// half its current height, so its base stays at pos.z.
		float p = (float) Math.pow(bcs.rise, 0.5);
		gl.glTranslated(pos.x(), pos.y(), pos.z() + p*zScale/2.0f);
		gl.glScaled(xScale, yScale, p*zScale/2.0f);
		
		model.render();
		
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		BlendMode.NORMAL.set();
		
		gl.glPopMatrix();
		if(bcs.humMagnitude > 0){
			gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
			GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1.0, 3, 8.0f);
		}
		gl.glEnable(GL2.GL_LIGHTING);
	}
	
	private HPRF genModel(int vUpdateMode){
		// The subdivision grows with the footprint: for a scale of 64 by 64 it is 1 + 128/128 = 2.
		return GFX.genCube(vUpdateMode, (int) (1 + (xScale + yScale)/128f), true, limitHeight, GFX.alpha(color, 0.5f), GFX.alphaMult(color, 0.0f), isInternal(), toString());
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
		// Only a scale change (bit 2) invalidates the cached model; it is rebuilt lazily on the
		// next render.
		if((mask & 2) != 0 && model != null){
			model.dispose(GFX.gl);
			model = null;
		}
	}
	
	@Override
	public void forceEagerEvaluation() {
		validateModel();
	}

	private void validateModel() {
		if(model == null){
			model = genModel(GL2.GL_STATIC_DRAW);
		}
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		throw new IllegalArgumentException(this + " cannot have outgoing links!");
	}
	
	@Override
	public Linkable[] getLinks() {
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {}

	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the state actually changes; repeated triggers return false.
		if(message == DefaultMessage.TriggerOn && !bcs.isEnabled()){
			bcs.enable();
			return true;
		}else if(message == DefaultMessage.TriggerOff && bcs.isEnabled()){
			bcs.disable();
			return true;
		}else
			return false;
	}
	
	@Override
	public void sendInitialMessage() {}

	@Override
	public void start() {
		bcs.start();
	}

	@Override
	public void reset() {
		bcs.reset();
	}
	
	@Override
	public void setVisible(boolean v) {
		this.visible = v;
	}
	
	@Override
	public void despawn() {
		bcs.despawn();
	}
	
	/**
	 * Calculates the point on the surface of this block closest to the given world point. 
	 * @param referencePosition		The world point to project onto the surface. 
	 * @param outputSurfacePoint	A V3D instance that will receive the calculated point.
	 * @param outputNormal			A V3D instance that will receive the calculated normal.
	 */
	@Override
	public void getSurfacePoint(V3D referencePosition, V3D outputSurfacePoint, V3D outputNormal){
		if(bcs.internal){
			// pick the face along the dominant axis of the scale-normalized offset
			outputNormal.set(referencePosition).sub(pos);
			// Dividing by the scales, each floored at 1, picks the face the point is nearest in
			// relative terms without dividing by zero.
			outputNormal.p[0] /= Math.max(1, xScale);
			outputNormal.p[1] /= Math.max(1, yScale);
			outputNormal.p[2] /= Math.max(1, zScale);
			int gIndex = 0;
			int gSign = 1;
			double gMagnitude = -1;
			// The z faces are considered only when the height is limited.
			for(int i = 0; i < (limitHeight ? 3 : 2); i++){
				double mag = Math.abs(outputNormal.p[i]);
				if(mag > gMagnitude){
					gIndex = i;
					gMagnitude = mag;
					gSign = (int)Math.signum(outputNormal.p[i]);
				}
			}
			outputNormal.set(0,0,0);
			outputNormal.p[gIndex] = gSign;
			float[] sc = new float[]{xScale, yScale, zScale};
			outputSurfacePoint.set(referencePosition);
			outputSurfacePoint.p[gIndex] = pos.p[gIndex] + sc[gIndex]*gSign;
		}else{
			// if outside of block, returns the closest point on the block. 
			// the normal is axis aligned unless the point is on a seam between two planes or corners:

			outputSurfacePoint.p[0] = Calc.limit(referencePosition.p[0], pos.p[0] - xScale, pos.p[0] + xScale);
			outputSurfacePoint.p[1] = Calc.limit(referencePosition.p[1], pos.p[1] - yScale, pos.p[1] + yScale);
			outputSurfacePoint.p[2] = limitHeight ? Calc.limit(referencePosition.p[2], pos.p[2], pos.p[2] + zScale) : referencePosition.p[2];
			// A point inside the block gives a zero-length offset, so its normalized normal is
			// undefined.
			outputNormal.set(referencePosition).sub(outputSurfacePoint).normalize();
		}
	}
	
	@Override
	public boolean isInternal() {
		return bcs.internal;
	}

	@Override
	public HPRF getModelCopy() {
		return genModel(GL2.GL_DYNAMIC_DRAW);
	}

	@Override
	public boolean isDoubleSided() {
		return false;
	}

	@Override
	public String[] getSharedLoops(){
		return SHARED_LOOPS;
	}
	
	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings settings, boolean isFirst) {
		bcs.updateLoop(settings, isFirst);
		return true;
	}
}
// end class BlockingCurseCube
