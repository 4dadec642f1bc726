/*
 * Spawns an expanding ring of additive fire that hurts each enemy at most once and the player on
 * contact, then fades away after a fixed number of steps. The constructor builds one dynamic mesh
 * of 31 columns, each holding four vertices (middle, inner, outer, upper), joined into three index
 * sequences. step eases every radius toward 1 and lowers alpha. render calls updateModel, which
 * writes blended radii, wall height and alpha into that mesh and draws it scaled by xScale, yScale
 * and zScale, so radii are fractions of maxRadius for both drawing and touches. beginStep must
 * copy the current values into the last* fields before step changes them.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import java.util.HashSet;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class FireShockwave extends Entity implements Particle{
	/**
	 * Loops run i=0..30 inclusive, giving 31 columns, so the last column repeats the first angle
	 * (2π) and its texture coordinate reaches exactly texHRepeat.
	 */
	private static final int N=30;
	HPRF model;
	private float innerRadius=0;
	private float lastInnerRadius;
	private float middleRadius=0;
	private float lastMiddleRadius;
	private float outerRadius=0;
	private float lastOuterRadius;
	private float upperRadius=0;
	private float lastUpperRadius;
	private float alpha=1;
	private float lastAlpha;
	private float height=0;
	private float lastHeight;

	public int polygonOffset=4;
	public float zScale;
	public float outerWidth=0.03f;
	/**
	 * Each step a value moves 1/(slowness+1) of its remaining distance toward 1; with 6 the middle
	 * radius goes 0 → 1/7 ≈ 0.143 → 0.265, while inner (79) lags far behind, so the band between
	 * them widens.
	 */
	public short middleSlowness=6;
	public short upperSlowness=13;
	public short innerSlowness=79;
	public short heightSlowness=6;
	/**
	 * alpha loses 1/duration per step, so with 24 it reaches 0 on the 24th step and the shockwave
	 * destroys itself.
	 */
	public short duration=24;
	public float enemyDamage=1;
	public float playerDamage=10;
	
	/**
	 * Enemies already damaged; checked before touches so each target is hit at most once per
	 * shockwave.
	 */
	HashSet<AttackTarget.Target> hitTargets=new HashSet<AttackTarget.Target>();
	
	public FireShockwave(V3D pos,float maxRadius,float maxHeight,int texHRepeat){
		this(pos, maxRadius, maxHeight, texHRepeat, GFX.WHITE, true);
	}
	
	public FireShockwave(V3D pos,float maxRadius,float maxHeight,int texHRepeat,float[] color,boolean sound){
		super(pos,512);
		if (sound)Audio.play("explosion6",pos,1,speed,0.975+Math.random()*0.05);
		this.color=color;
		xScale=maxRadius;
		yScale=maxRadius;
		zScale=maxHeight;
		tex=GFX.tex("sickFire");
		bm=BlendMode.ADD;
		float mTXi=1, iTXi=0, uTXi=0, oTXi=1;
		
		model=GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, 5, false, true, true,true,false, "Shockwave Model");
		for (int i=0;i<=30;i++){
			float tx=texHRepeat*i/(float)N;
			model.addVertex(new VertexF(new float[]{0,0,0},null,color   , new float[]{tx,mTXi},null));
			model.addVertex(new VertexF(new float[]{0,0,0},null,color   , new float[]{tx,iTXi},null));
			// The outer vertex gets alpha 0 and updateModel never rewrites it, so the rim strip
			// fades to transparent at its edge.
			model.addVertex(new VertexF(new float[]{0,0,0},null,new float[]{color[0],color[1],color[2],0} , new float[]{tx,oTXi},null));
			model.addVertex(new VertexF(new float[]{0,0,0},null,color   , new float[]{tx,uTXi},null));
		}
		// First sequence pairs inner (j+1) with middle (j) for the flat floor band; the next pairs
		// middle with outer for the rim, the last upper with middle for the raised wall.
		for (int i=0;i<=30;i++){
			int j=i*4;
			model.addIndex(j+1);
			model.addIndex(j);
		}model.addSequence(5);
		for (int i=0;i<=30;i++){
			int j=i*4;
			model.addIndex(j);
			model.addIndex(j+2);
		}model.addSequence(5);
		for (int i=0;i<=30;i++){
			int j=i*4;
			model.addIndex(j+3);
			model.addIndex(j);
		}
		model.end();
	}
	
	@Override
	public void beginStep() {
		super.beginStep();
		lastAlpha=alpha;
		lastInnerRadius=innerRadius;
		lastOuterRadius=outerRadius;
		lastMiddleRadius=middleRadius;
		lastUpperRadius=upperRadius;
		lastHeight=height;
	}
	
	@Override
	public void step() {
		super.step();
		
		middleRadius=(middleRadius*middleSlowness+1)/(middleSlowness+1);
		innerRadius=(innerRadius*innerSlowness+1)/(innerSlowness+1);
		upperRadius=(upperRadius*upperSlowness+1)/(upperSlowness+1);
		
		// The outer rim always sits a fixed outerWidth beyond the middle radius rather than easing
		// on its own.
		outerRadius=middleRadius+outerWidth;
		height=(height*heightSlowness+1)/(heightSlowness+1);
		
		alpha-=1/(float)duration;
		if (alpha<=0)destroy();
		
		if (enemyDamage>0)for (SphereEntity e :AttackTarget.getTargets()){
			AttackTarget.Target t=(AttackTarget.Target)e;
			if (hitTargets.contains(t))continue;
			if (touches(e) && AttackTarget.isHittable(e, pos)){
				hitTargets.add(t);
				// Knockback is the horizontal unit vector from the ring's center to the target,
				// with z then set to 1 to add lift.
				t.hit(this, enemyDamage, e.pos.clone().sub(pos).z(0).normalize().z(1), 4);
			}
		}
		if (playerDamage>0 && !Player.me.isInvulnerable()){
			if (touches(Player.me)){
				new Smash(Player.me.pos.clone(),GFX.ORANGE,playerDamage);
				Player.me.hit(playerDamage,Player.me.pos.clone().sub(pos).z(0).normalize().z(1),8);
				// Lifts the player 32 units after the hit.
				Player.me.pos.add(0,0,32);
			}
		}
	}
	
	protected boolean touches(SphereEntity e){
		//Check z axis
		if (e.pos.z()>pos.z()-e.radius && e.pos.z()<pos.z()+e.radius+zScale/4*alpha){
			double dist=Calc.dist((e.pos.x()-pos.x())/xScale, (e.pos.y()-pos.y())/yScale);
			// Distance is divided by xScale/yScale to compare with unit radii; the inner bound
			// blends from innerRadius (alpha 1) to middleRadius (alpha 0), e.g. alpha 0.5, inner
			// 0.1, middle 0.6 gives a hit band 0.35 < dist < 0.6.
			if (dist<middleRadius && dist>innerRadius*alpha+middleRadius*(1-alpha)){
				return true;
			}
		}		
		return false;
	}
	
	protected void updateModel(){
		float verts[]=model.getVData();
		int stride=model.getVStride();
		int vOffset=model.getVertexPointer();
		int cOffset=model.getColorPointer();
		// Each value is blended between last and current step by Scene.interp for smooth drawing
		// between steps.
		float rI=Scene.interp*middleRadius+(1-Scene.interp)*lastMiddleRadius;
		float rMI=Scene.interp*innerRadius+(1-Scene.interp)*lastInnerRadius;
		float rO=Scene.interp*outerRadius+(1-Scene.interp)*lastOuterRadius;
		float rU=Scene.interp*upperRadius+(1-Scene.interp)*lastUpperRadius;
		// Raising alpha to the power 1.5 makes the visible fade faster than the linear step fade,
		// e.g. 0.5 → about 0.354.
		float alpha=(float)Math.pow(Scene.interp*this.alpha+(1-Scene.interp)*lastAlpha,1.5);
		float h=Scene.interp*height+(1-Scene.interp)*lastHeight;
		for (int i=0;i<=30;i++){
			double a=i*Math.PI*2/(float)N;
			float cos=(float)Math.cos(a);
			float sin=-(float)Math.sin(a);
			// Vertex k of column i starts at (i*4+k)*stride floats; only x and y are written for
			// ring vertices, plus z=h for the upper one.
			int Mi=(i*4+0)*stride;
			int Mii=(i*4+1)*stride;
			int Mo=(i*4+2)*stride;
			int Mu=(i*4+3)*stride;
			verts[Mi +vOffset+0]=cos*rI;
			verts[Mi +vOffset+1]=sin*rI;
			verts[Mi +cOffset+3]=alpha;
			verts[Mii+vOffset+0]=cos*rMI;
			verts[Mii+vOffset+1]=sin*rMI;
			verts[Mii+cOffset+3]=alpha;
			verts[Mo +vOffset+0]=cos*rO;
			verts[Mo +vOffset+1]=sin*rO;
			verts[Mu +vOffset+0]=cos*rU;
			verts[Mu +vOffset+1]=sin*rU;
			verts[Mu +vOffset+2]=h;
			verts[Mu +cOffset+3]=alpha;
		}
		model.requestVUpdate();
	}

	@Override
	public void render() {
		GL2 gl=GFX.gl;
		updateModel();
		gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
		// A negative offset pulls the ring toward the camera so it does not flicker against the
		// surface it lies on; culling is off so the wall shows from both sides.
		gl.glPolygonOffset(-polygonOffset, -polygonOffset);
		tex.enable((int)image);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		if (bm!=null)bm.set();
		gl.glPushMatrix();
		V3D ipos=iPos();
		gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
		gl.glScaled(xScale, yScale, zScale);
		model.render();
		gl.glPopMatrix();
		// Restores blending, texturing, lighting, culling and offset state for whatever renders
		// next.
		BlendMode.NORMAL.set();
		GFX.texDisable();
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
		gl.glPolygonOffset(0, 0);
	}
}
