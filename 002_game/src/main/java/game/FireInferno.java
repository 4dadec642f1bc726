/*
 * Draws and runs a ring of fire on the floor that sweeps around a centre from startAngle. The
 * swept angle grows through autoRotation or setProgressAngle(). Once the circle is complete,
 * edgeAlpha rises over 30 steps and widens the band from a thin line at spawnRadius to the full
 * shape given by maxRadius. The floor mesh has three vertices per angular step (inner, middle,
 * outer), and a wall strip stands at the middle radius. updateModel() rewrites both meshes from
 * computeDims() whenever angle, edgeAlpha or fade change. Each step also spawns flame explosions,
 * damages the player inside the band, and after alarm 0 or fadeOut() shrinks fade until destroy().
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import util.Calc;
import util.V3D;

public class FireInferno extends Entity implements Particle, SharedLoopManager.LoopUpdater{
	/**
	 * Number of angular sectors in the full circle, so each sector spans 10 degrees.
	 */
	private static final int N = 36;
	/**
	 * Indices into the float array returned by computeDims().
	 */
	private static final int D_INNER_RADIUS = 3, D_MIDDLE_RADIUS = 2, D_OUTER_RADIUS = 1, D_HEIGHT = 4, D_TO_EDGE = 0;
	Tex tex2;
	float image2, imageSpeed2;
	private float startAngle, spawnRadius;
	private RadiusFunction maxRadius;
	public interface RadiusFunction{
		double radius(double angle);
	}
	public static class RectangleRadiusFunction implements RadiusFunction{
		public final double width, height;
		public RectangleRadiusFunction(double width, double height){
			this.width = width;
			this.height = height;
		}
		@Override
		public double radius(double angle){
			// Returns the distance from the centre to the edge of a rectangle with half-extents
			// width and height along the angle, with y negated as elsewhere in this class; e.g.
			// width 2, height 1 at 45° gives min(2.83, 1.41) = 1.41, and at angle 0 projY is
			// infinite so width is returned.
			double h = Math.cos(angle), v = -Math.sin(angle);
			double projX = Math.abs(width/h), projY = Math.abs(height/v);
			if(projX > projY) return projY;
			else return projX;
		}
	}
	private float edgeAlpha = 0;
	private float autoRotation;
	public int polygonOffset = 2;
	private HPRF floorModel, wallModel;private float height;
	boolean fadeOut = false;
	float fade = 1;
	public FireInferno(V3D pos, float startAngle, float autoRotation, float spawnRadius, RadiusFunction maxRadius, float height){
		super(pos, 384);
		bm = BlendMode.ADD;
		tex = GFX.tex("sickFire");
		tex2 = GFX.tex("lava");
		image2 = 0;
		imageSpeed2 = 0.33f;
		color = GFX.alpha(GFX.WHITE, 0.5f);
		angle = 0;
		this.autoRotation = autoRotation;
		this.startAngle = startAngle;
		this.maxRadius = maxRadius;
		this.spawnRadius = spawnRadius;
		this.height = height;
		
		floorModel = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLES, false, true, true, true, false, "");
		wallModel = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_TRIANGLE_STRIP, false, false, false, true, false, "");
		
		float[] NIL2 = new float[2];
		float[] NIL3 = new float[3];
		// Inner and outer floor vertices start fully transparent, so the floor fades out toward
		// both edges of the band.
		float[] oc = color.clone();
		oc[3] = 0;
		for(int i = 0; i <= N; i ++){
			// The wall texture repeats 8 times around the full circle.
			float tx = i * 8/(float)N;
			wallModel.addVertex(new VertexF(NIL3, null, null, new float[]{tx, 1}, null));
			wallModel.addVertex(new VertexF(NIL3, null, null, new float[]{tx, 0}, null));
			wallModel.addIndex(i*2);
			wallModel.addIndex(i*2 + 1);
			
			floorModel.addVertex(new VertexF(NIL3, null, oc, NIL2, null));
			floorModel.addVertex(new VertexF(NIL3, null, color, NIL2, null));
			floorModel.addVertex(new VertexF(NIL3, null, oc, NIL2, null));
		}
		for(int i = 0; i < N; i ++){
			// Each sector is two quads (inner–middle and middle–outer) of two triangles each, 12
			// indices, which matches the setRenderLimit(limit * 12) in updateModel().
			floorModel.addIndex(i*3);     floorModel.addIndex(i*3+1);    floorModel.addIndex((i+1)*3);
			floorModel.addIndex((i+1)*3); floorModel.addIndex(i*3 + 1);  floorModel.addIndex((i+1)*3+1);
			floorModel.addIndex(i*3 + 1); floorModel.addIndex(i*3 + 2);  floorModel.addIndex((i+1)*3 + 1);
			floorModel.addIndex((i+1)*3 + 1);  floorModel.addIndex(i*3 + 2);   floorModel.addIndex((i+1)*3 + 2);
		}
		
		wallModel.end();
		// A render limit of 0 hides both meshes until updateModel() fills in real vertices.
		wallModel.setRenderLimit(0);
		floorModel.end();
		floorModel.setRenderLimit(0);
		
		// Alarm 1 plays a lava sound every 60 to 120 steps at a random point inside the swept
		// band.
		alarm[1] = (short)(60 + Math.random()*60);
		
		SharedLoopManager.me.addInstance(this);
	}
	
	@Override
	public void alarmTriggered(int index){
		if(index == 0){
			fadeOut = true;
		}else if(index == 1){
			alarm[1] = (short)(60 + Math.random()*60);
			// Uses the current swept angle, so the sound stays inside the part of the ring that
			// exists.
			double a = startAngle + Math.random() * angle;
			float[] dims = computeDims(a);
			double r = dims[D_INNER_RADIUS] + Math.random() * (dims[D_OUTER_RADIUS] - dims[D_INNER_RADIUS]);
			double xx = Math.cos(a) * r, yy = -Math.sin(a) * r;
			Audio.play("lava1", pos.clone().add(xx, yy, 0), 1, null, 0.75 + Math.random() * 0.5);
		}
	}
	
	public void setProgressAngle(double angle){
		// The angle is clamped to one full turn, and an unchanged value skips the mesh rewrite.
		angle = Calc.limit(angle, 0, (float)(Math.PI*2));
		if(this.angle == angle) return;
		this.angle = (float)angle;
		updateModel();
	}
	
	@Override
	public void step(){
		super.step();
		image2 = (image2 + imageSpeed2) % tex2.length;
		boolean update = false;
		// While the circle is incomplete only autoRotation advances it; once it is full, edgeAlpha
		// rises from 0 to 1 over 30 steps.
		if(angle < (float)(Math.PI*2)){
			if(autoRotation > 0){
				angle += autoRotation;
				if(angle >= (float)(Math.PI*2)) angle = (float)(Math.PI*2);
				update = true;
			}
		}else if(edgeAlpha < 1){
			edgeAlpha += 1f/30;
			if(edgeAlpha >= 1) edgeAlpha = 1;
			update = true;
		}
		if(fadeOut){
			// The multiplicative and linear terms together make fade reach zero in finite time;
			// e.g. 1 becomes 0.9475 after one step.
			fade *= 0.95f;
			fade -= 0.0025f;
			if(fade <= 0) destroy(); else update = true;
		}
		// Flames are more likely as the ring fills and less likely as it fades; a full circle at
		// fade 1 spawns one every step.
		if(Math.random() < angle/(Math.PI*2) * fade){
			double a = startAngle + Math.random() * angle;
			float[] dims = computeDims(a);
			double r = dims[D_INNER_RADIUS] + Math.random() * (dims[D_OUTER_RADIUS] - dims[D_INNER_RADIUS]);
			double xx = Math.cos(a) * r, yy = -Math.sin(a) * r;
			Explosion e = new Explosion(pos.clone().add(xx, yy, 8), Math.random() < 0.5 ? 2 : 0, false);
			e.color = GFX.alphaMult(e.color, 0.25f);
			e.imageSpeed *= 0.67f;
			e.xScale *= (1 + Calc.random());e.yScale = e.xScale;
			e.speed.z(4 + Math.random() * 4);
		}
		// The fire stops hurting once fade drops to 0.5 or below.
		if(!Player.me.isInvulnerable() && !Player.me.isDead() && fade > 0.5f){
			if(touches(Player.me)){
				float dam = (ExtrasManager.me.isHardMode() ? 13 : 10);
				new Smash(Player.me.pos.clone(), GFX.ORANGE, dam);
				Player.me.hit(dam, Player.me.pos.clone().sub(pos).z(0).normalize().z(0.125), 4);
				// The player is knocked away horizontally with a slight upward tilt and lifted 2
				// units.
				Player.me.pos.add(0, 0, 2);
			}
		}
		if(update) updateModel();
	}
	
	private boolean touches(SphereEntity e){
		// Vertical band runs from one entity radius below the floor to one radius plus one unit
		// above it.
		if(e.pos.z() > pos.z() - e.radius && e.pos.z() < pos.z() + e.radius + 1){
			// The bearing is wrapped into [startAngle, startAngle + 2π) so it can be compared
			// directly with the swept arc.
			double a = Calc.cyclic(Calc.dir(pos.x(), pos.y(), e.pos.x(), e.pos.y()), startAngle, startAngle + Math.PI*2);
			// Before edgeAlpha rises, touches() ignores one sector (10°) at each arc end and 16
			// units at each radial edge; both margins shrink to zero as edgeAlpha reaches 1.
			double athres = (1-edgeAlpha) * Math.PI*2/N;
			if(a > startAngle + athres && a < startAngle + angle - athres){
				float[] dims = computeDims(a);
				double d = Calc.dist(pos.x(), pos.y(), e.pos.x(), e.pos.y());
				double dthres = (1-edgeAlpha) * 16;
				if(d > dims[D_INNER_RADIUS] + dthres && d < dims[D_OUTER_RADIUS] - dthres) return true;
			}
		}
		return false;
	}
	
	private void updateModel(){
		float[] wvData = wallModel.getVData(); int wstride = wallModel.getVStride(), wvp = wallModel.getVertexPointer();
		float[] fvData = floorModel.getVData(); int fstride = floorModel.getVStride(), fvp = floorModel.getVertexPointer(),
		                                                                              fcp = floorModel.getColorPointer(),
		                                                                              ftp = floorModel.getTexCoordPointer();
		// Number of sectors covered by the swept angle, rounded; e.g. angle π gives 18.
		int limit = Calc.limit((int)(0.5 + angle * N/(float)(Math.PI*2)), 0, N+1);
		float tr = 1/128f;
		for(int i = 0; i <= limit; i ++ ){
			int wli = i * 2 * wstride, whi = (i*2 + 1) * wstride;
			int fii = i * 3 * fstride, fmi = (i*3 + 1) * fstride, foi = (i*3 + 2) * fstride;
			// The last vertex is clamped to angle, so the mesh ends exactly at the sweep edge
			// rather than on a sector boundary.
			double a = startAngle + Math.min(angle, i * 2*Math.PI/N);
			float xx = (float)Math.cos(a), yy = (float)-Math.sin(a);
			float[] dims = computeDims(a);
			wvData[wli + wvp] = xx * dims[D_MIDDLE_RADIUS];
			wvData[wli + wvp + 1] = yy * dims[D_MIDDLE_RADIUS];
			wvData[whi + wvp] = xx * dims[D_MIDDLE_RADIUS];
			wvData[whi + wvp + 1] = yy * dims[D_MIDDLE_RADIUS];
			// Only the top wall vertex gets a height; the bottom one keeps z 0.
			wvData[whi + wvp + 2] = dims[D_HEIGHT];
			
			fvData[fii + fvp] = xx * dims[D_INNER_RADIUS];
			fvData[fii + fvp + 1] = yy * dims[D_INNER_RADIUS];
			// Floor texture coordinates follow vertex positions scaled by 1/128, so the lava tiles
			// in local space instead of stretching with the ring.
			fvData[fii + ftp] = fvData[fii + fvp] * tr;
			fvData[fii + ftp + 1] = fvData[fii + fvp+1] * tr;
			// The inner edge stays invisible until edgeAlpha rises.
			fvData[fii + fcp + 3] = fade * color[3] * edgeAlpha;
			
			fvData[fmi + fvp] = xx * dims[D_MIDDLE_RADIUS];
			fvData[fmi + fvp + 1] = yy * dims[D_MIDDLE_RADIUS];
			fvData[fmi + ftp] = fvData[fmi + fvp] * tr;
			fvData[fmi + ftp + 1] = fvData[fmi + fvp+1] * tr;
			float af = Calc.limit(dims[D_TO_EDGE], 0, 1);
			// Middle vertex alpha is edgeAlpha right at the arc ends and reaches full alpha one
			// radian inside, where af reaches 1.
			fvData[fmi + fcp + 3] = fade * color[3] * (edgeAlpha*(1-af) + af);
			
			fvData[foi + fvp] = xx * dims[D_OUTER_RADIUS];
			fvData[foi + fvp + 1] = yy * dims[D_OUTER_RADIUS];
			fvData[foi + ftp] = fvData[foi + fvp] * tr;
			fvData[foi + ftp + 1] = fvData[foi + fvp+1] * tr;
		}
		floorModel.requestVUpdate();
		floorModel.setRenderLimit(limit * 12);
		wallModel.requestVUpdate();
		// The strip draws two vertices per covered step plus the starting pair.
		wallModel.setRenderLimit(2 + limit * 2);
	}
	
	private float[] computeDims(double a){
		float[] dims = new float[5];
		// Angular distance to the nearer end of the swept arc; negative values mean a is outside
		// the arc.
		dims[D_TO_EDGE] = (float)Math.min(a - startAngle, startAngle + angle - a);
		if(dims[D_TO_EDGE] < -0.01) System.err.println("a must be between " + startAngle + " and " + (startAngle + angle) + ", got: " + a + " : diff=" + dims[D_TO_EDGE]);
		float dToEdge = Calc.limit(dims[D_TO_EDGE], 0, 1);
		dims[D_OUTER_RADIUS] = (float)maxRadius.radius(a);
		// sss is 1 at an arc end before edgeAlpha rises and 0 one radian inside or once edgeAlpha
		// is 1. At sss 1 the band is spawnRadius ±16 with zero height; at sss 0 it spans 0 to
		// maxRadius with the middle 16 units inside the outer edge and full height × fade.
		float sss = (1-edgeAlpha) * (1-dToEdge);
		dims[D_MIDDLE_RADIUS] = spawnRadius * sss + (dims[D_OUTER_RADIUS] - 16) * (1 - sss);
		float psss = (float)Math.pow(sss, 2);
		dims[D_OUTER_RADIUS] = (spawnRadius+16) * psss + dims[D_OUTER_RADIUS] * (1 - psss);
		dims[D_INNER_RADIUS] = (spawnRadius-16) * psss;
		dims[D_HEIGHT] = (1-sss) * height*fade;
		return dims;
	}
	
	@Override
	public void render(){
		GL2 gl = GFX.gl;
		if(bm != null) bm.set();
		gl.glPushMatrix();
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
		// The negative offset draws the floor slightly toward the camera so it wins depth tests
		// against the ground it lies on.
		gl.glPolygonOffset(-polygonOffset, -polygonOffset);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		tex2.enable((int)image2);
		floorModel.render();
		gl.glColor4fv(color, 0);
		tex.enable((int)image);
		wallModel.render();
		GFX.texDisable();
		gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
		gl.glPolygonOffset(0, 0);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);
		BlendMode.NORMAL.set();
		gl.glPopMatrix();
	}
	
	public void fadeOut(){
		fadeOut = true;
	}

	@Override
	public String[] getSharedLoops(){
		return new String[]{"burn1"};
	}

	@Override
	public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst){
		// Loop volume scales with fade, the fraction of the circle filled, and distance
		// attenuation.
		s.blend(fade * 0.67 * Audio.getAttenuation(pos) * (angle/(float)(Math.PI*2)), Audio.getPan(pos), 1);
		return true;
	}
}
