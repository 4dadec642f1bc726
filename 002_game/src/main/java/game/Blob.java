/*
 * A collectible yellow pickup placed in the editor. While visible and editing is off, each step
 * compares the player's squared distance with sqd. On contact it plays collect effects, hides
 * itself, and records its value and its map-qualified key in GlobalKeys, which start and
 * isCollected read to keep it hidden afterwards. The pickup distance d is the only editor
 * parameter. It sets the editor bounding box, and values above STD_D select the bigger collect
 * effect and a halo. Occasionally it draws a jittery black line to the ground below.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.OrthoEntity;
import game.particles.SeekerParticle;
import game.particles.Spark;

import graphics.GFX;
import graphics.ImmediateModeWrapper;
import graphics.Tex;

import main.Scene;

import mechanics.GlobalKeys;
import mechanics.MotionAxis;
import mechanics.PN;
import mechanics.editor.Customizable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.Compass;
import util.V3D;

public class Blob extends OrthoEntity implements Placeable, StartResettable, YBlob, Customizable {
	
	public enum Parameters {
		@PN("pickupDistance") D
	}
	
	static final float SCALE = 0.33f;
	public static final float STD_D = 66.256004f;
	public static final float STD_SQD = Calc.sq(STD_D);
	
	public static <Y extends Entity & YBlob> void blobCollectFX(Y b, Entity collector){
		// Each spark inherits the collector's velocity plus a random push of 4 to 8, so the sparks
		// travel with the player.
		for(int i = 0; i < 4; i++){
			Spark s = new Spark(b.getPosition().clone());
			s.color = GFX.YELLOW;
			s.speed.add(collector.speed).add(V3D.manhattanRandom(), 4+Math.random()*4);
		}

		LineSpark s = new LineSpark(b.getPosition().clone(), V3D.ZERO, 64, 16, 30);
			s.color = b.color;
			s.endPointColor = new float[4];
		// (int)(1+random*4) picks one of four sounds, numbered 1 to 4.
		Audio.play("redBlob"+(int)(1+Math.random()*4), b.getPosition(), 0.75, b.speed, 0.95+Math.random()*0.1);
		// The overlay count rises by the blob's value at once, whereas the bigger effect adds it
		// one seeker at a time.
		Overlay.me.explicitBlobCountChange(((YBlob)b).getValue(), 1);
	}
	
	public static <Y extends Entity & YBlob> void blobXCollectFX(Y b, Entity collector){
		final int count = ((YBlob)b).getValue();
		// The line spark's parameters, the sound volume and the sound pitch all scale with the
		// value. For a value of 1, the second sound plays at volume 0.275 with a pitch between
		// 1.55 and 1.65.
		LineSpark s = new LineSpark(b.getPosition().clone(), V3D.ZERO, 63+count, 16, 31+count/2);
			s.color = GFX.YELLOW;
			s.endPointColor = new float[4];
		Audio.play("shieldFailure2", b.getPosition(), count/100f, b.speed, 0.74+Math.random()*0.02);
		Audio.play("redBlob"+(int)(1+Math.random()*4), b.getPosition(), 0.25+count/40f, b.speed, 1.65-count/10f+Math.random()*0.1);
		Overlay.me.explicitBlobCountChange(0, 16);
		
		// one seeker particle per unit of value, flying to the collector
		for(int i = 0; i < count; i++){
			V3D ss = V3D.unitRandom().multiply(4+i);
			// Each seeker is launched in a random direction with speed 4+i, with its vertical part
			// halved and then raised by 2, giving an upward bias.
			ss.p[2] *= 0.5;
			ss.p[2] += 2;
			
			SeekerParticle p = new SeekerParticle(V3D.unitRandom().multiply(Math.random()*8).add(b.pos), collector.pos, ss, 5, 15+i*2){
				@Override
				protected void explodeFX(V3D p){
					// Each arriving seeker adds 1 to the overlay count, so the count climbs as
					// particles reach the collector.
					Overlay.me.explicitBlobCountChange(1, 16);
					Audio.play("redBlob"+(int)(1+Math.random()*4), p, 0.5, speed, 1.05+Math.random()*0.1);
					
					Spark s = new Spark(p.clone());
					s.color = GFX.YELLOW;
					s.speed.add(collector.speed).add(V3D.manhattanRandom(), 4+Math.random()*4);
				}
			};
			p.color = GFX.YELLOW;
			p.imageSpeed = 0.5f;
			p.tex = GFX.spr("radiant");
			p.image = p.getID()%p.tex.length;
			p.xScale = 0.875f*SCALE;
			p.yScale = 0.875f*SCALE;
		}
	}

	private float d;
	private float sqd;
	
	public Blob(V3D pos) {
		this(pos, STD_D);
	}
	
	public Blob(V3D pos, @PN("pickupDistance") float d) {
		super(pos, 0);
		stepOnlyInSection = true;
		this.color = GFX.YELLOW;
		this.imageSpeed = 0.5f;
		this.tex = GFX.spr("radiant");
		// The frame is offset by the entity ID so that neighbouring blobs animate out of step.
		this.image = getID()%tex.length;
		this.xScale = 0.33f;
		this.yScale = 0.33f;
		this.d = d;
		this.sqd = Calc.sq(this.d);
	}

	@Override
	public void step(){
		if(visible2 && !WorldEditor.me.isEditingEnabled()){
			super.step();
			if(pos.sqDistance(Player.me.pos) < sqd){
				collect();
				visible2 = false;
				
				GlobalKeys.incrementCounter(yBlobCounter(), getValue());
				GlobalKeys.addKey(yBlobKeyset(), getKey());
			}

			// The ground probe runs only within about 894 units of the camera (the square root of
			// 800000), and on about one step in ten. A NaN ground height means no ground was
			// found, so no line is drawn.
			if(pos.sqDistance(Camera.me.pos) < 800000 && Math.random() < 0.1){
				sparkGnd = World.me.getGroundV3D(pos, 16, Double.NaN, getSectionMask());
				if(Double.isNaN(sparkGnd.z())){
					sparkGnd = null;
				}else{
					World.me.shadows().addShadow(this, Math.random()*16);
				}
			}
		}
	}
	
	@Override
	public void hide() {
		visible2 = false;
	}

	@Override
	public void show() {
		if(!isCollected()){
			visible2 = true;
		}
	}

	@Override
	public boolean isHidden() {
		return !visible2;
	}
	
	private boolean alwaysDetectable = false;
	public void setAlwaysDetectable(boolean detectable){
		alwaysDetectable = detectable;
	}
	@Override
	public boolean isDetectable() {
		// This returns true when the blob is visible or when detection has been forced by
		// setAlwaysDetectable.
		if(!visible2 && !alwaysDetectable){
			return false;
		}else{
			return true;
		}
	}
	
	protected void collect(){
		// A custom pickup distance above the standard one selects the bigger effect.
		if(d > STD_D){
			blobXCollectFX(this, Player.me);
		}else{
			blobCollectFX(this, Player.me);
		}
	}
	
	public boolean isCollected(){
		return GlobalKeys.hasKey(yBlobKeyset(), getKey());
	}
	
	public static String yBlobKeyset(){
		return "YBlobs";
	}
	
	public static String yBlobCounter(){
		return "YBlobs";
	}
	
	public static int getBlobCount(){
		return GlobalKeys.getCounterValue(yBlobCounter());
	}

	private V3D sparkGnd;
	private MotionAxis motionAxis = MotionAxis.NONE;
	
	@Override
	public void render() {
		// sparkGnd is used for one frame and then cleared, so each ground probe in step shows as a
		// single flash.
		if(sparkGnd != null){
			GFX.gl.glColor4fv(GFX.BLACK, 0);
			sparkGnd.p[2] -= 16;
			
			// clip the spark's ground end to the near plane
			V3D off = sparkGnd.clone().sub(Camera.me.pos);
			double dz0 = off.dot(Camera.me.x);
			// If the ground end lies behind the near plane, it is moved toward the blob by
			// (zNear-dz0)/(dz1-dz0). For example, with dz0 = -10, dz1 = 90 and zNear = 1, it moves
			// 11/100 = 0.11 of the way, so it sits on the plane before projection.
			if(dz0 < Camera.zNear){
				off.set(pos).sub(Camera.me.pos);
				double dz1 = off.dot(Camera.me.x);
				double len = dz1-dz0;
				double move = Camera.zNear-dz0;
				off.set(pos).sub(sparkGnd);
				sparkGnd.add(off, move/len);
			}
			
			
			Scene.particlePosition(pos, windowPos, zBufferOffset);
			Scene.particlePosition(sparkGnd, sparkGnd, zBufferOffset);
			
			ImmediateModeWrapper im = new ImmediateModeWrapper(GL2.GL_LINE_STRIP, false, true, true, false, false);
			// The line thins with distance. For example, a screen width of 1920 at a distance of
			// 960 gives a width of 3.
			double width = Scene.width*1.5/pos.distance(Camera.me.pos);
			GFX.gl.glLineWidth((int)Math.max(1, width));
			final int N = 5;
			double r = Scene.width/24;
			// The line runs from clear at the ground to opaque at the blob. Each inner point gets
			// an extra randomly offset vertex, up to width/48 away, which gives the jagged look.
			for(int i = 0; i <= N; i++){
				double d = (double)i/N;
				double invD = 1-d;
				double lx = sparkGnd.p[0]*invD+windowPos.p[0]*d;
				double ly = sparkGnd.p[1]*invD+windowPos.p[1]*d;
				double lz = 1-2*(sparkGnd.p[2]*invD+windowPos.p[2]*d);
				im.glColor4f(0, 0, 0, (float)d);
				im.glVertex3d(lx, ly, lz);
				if(i != 0 && i != N){
					im.glVertex3d(lx+(Math.random()-0.5)*r, ly+(Math.random()-0.5)*r, lz);
				}
			}
			
			im.end();
			
			sparkGnd = null;
		}
		
		PointSpriteRenderer.me.put3D(iPos(), zBufferOffset, tex, (int)(image), color, Compass.CENTER, xScale, yScale, angle);
		if(d > STD_D){
			double pd = pos.sqDistance(Camera.me.pos);
			// The halo is drawn only within 1600 units, the square root of 2.56e6, and fades
			// linearly to zero at that range. For example, with d = 100 and a 64-wide texture, its
			// scale is (100-48.032)*2/64 ≈ 1.62.
			if(pd < 2.56e6){
				Tex tex2 = GFX.tex("alphaCircle64premul");
				float s = (float) ((d-48.032)*2/tex2.getWidth());
				float[] c = Calc.multiply(color.clone(), (1-(float)Math.sqrt(pd)/1600f)*0.05f*(3+Calc.random()));
				PointSpriteRenderer.me.put3D(iPos(), zBufferOffset-0.5f, tex2, 0, c, Compass.CENTER, s, s, angle);
			}
		}
	}

	@Override
	public void transformationChanged(byte whichMask) {}

	@Override
	public void forceEagerEvaluation() {}

	@Override
	public void start() {
		// A blob already collected on this map stays hidden when play starts.
		if(isCollected()){
			visible2 = false;
		}
	}

	@Override
	public void reset() {
		// This makes the blob visible again even if it was already collected. start then hides it
		// if its key is present.
		alwaysDetectable = false;
		visible2 = true;
	}

	@Override
	public String getKey() {
		// Collection is tracked per map name plus entity name, so two blobs sharing a name on one
		// map count as the same pickup.
		return World.me.getCurrentMapData().name+"_"+getName();
	}

	@Override
	public int getValue() {
		return 1;
	}
	
	@Override
	public String getDefaultName(){
		return "rb_0000";
	}

	
	@Override
	public double getMinimumX() {
		// The editor bounds are a cube of half-size d around the position, so it grows with the
		// pickup distance.
		return pos.x()-d;
	}

	@Override
	public double getMinimumY() {
		return pos.y()-d;
	}

	@Override
	public double getMinimumZ() {
		return pos.z()-d;
	}

	@Override
	public double getMaximumX() {
		return pos.x()+d;
	}

	@Override
	public double getMaximumY() {
		return pos.y()+d;
	}

	@Override
	public double getMaximumZ() {
		return pos.z()+d;
	}

	@Override
	public void setMotionAxis(MotionAxis newMotionAxis){
		this.motionAxis = newMotionAxis;
	}
	
	@Override
	public MotionAxis getMotionAxis(){
		return this.motionAxis;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		// Only one parameter exists, so the property name is not checked. sqd is recomputed to
		// keep it equal to d squared for the distance check in step.
		this.d = (Float)value;
		this.sqd = Calc.sq(this.d);
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		return this.d;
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
