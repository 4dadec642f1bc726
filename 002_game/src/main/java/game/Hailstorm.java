/*
 * Hail volume filling an axis-aligned box of half-extents xScale, yScale, zScale around pos, whose
 * floor follows the terrain inside it. start samples ground heights on an xResolution by
 * yResolution grid. It stores them as doubles for game logic and as bytes that become an alpha
 * texture, builds four sets of vertical slice quads, and registers with the shared audio loop.
 * Each step refreshes the grid from moving terrain, hurts and pushes a player standing in the box
 * above the ground, and scatters rock particles on the grid surface. render uploads the grid when
 * flagged and draws scrolling slices cut off by the height texture; reset releases all of it, and
 * while not started render draws a blue box instead.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;
import audio.util.SharedLoopManager.ClipSettings;
import audio.util.SharedLoopManager.LoopUpdater;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;
import com.jogamp.opengl.util.GLBuffers;

import game.environment.World;
import game.particles.RockParticle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import main.Scene;

import mechanics.Octree.OTPredicate;
import mechanics.RegisteredTerrain;
import mechanics.RegisteredTerrain.MovableTerrain;
import mechanics.editor.Customizable;
import mechanics.editor.Operation.OperationFailedException;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.V3D;

import static java.lang.Math.*;
import static mechanics.MotionAxis.NONE;
import static util.Calc.limit;

public class Hailstorm extends Entity implements Placeable,Scaleable,Customizable,StartResettable,LoopUpdater{
	/**
	 * Name of the texture, of its "Gradient" variant and of the shared audio loop clip.
	 */
	public static final String HAILSTORM = "hailstorm";
	
	public static enum Parameters{
		X_RESOLUTION,
		Y_RESOLUTION,
		Z_TEST_DOWN;
	}
	public static final String[] SHARED_LOOPS = new String[]{HAILSTORM};
	/**
	 * Scroll periods in steps, paired by index with PRIMES_2 as distances: slice 0 moves 41
	 * texture units every 463 steps, about 0.089 per step, so each wrap at the period lands on a
	 * whole unit.
	 */
	private static final long[] PRIMES_1 = new long[]{463L,739L,1913L,1229L};
	private static final float[] PRIMES_2 = new float[]{41f,73f,131f,157f};
	
	/**
	 * Instance field rather than static because it reads this hailstorm's own section mask. Only
	 * moving terrain passes, since static terrain is already baked into the base grid by start.
	 */
	private final OTPredicate<RegisteredTerrain> PRED_MOVABLE = new OTPredicate<RegisteredTerrain>(){
		@Override
		public boolean test(RegisteredTerrain e){
			if(e.getSectionMask().overlaps(getSectionMask()) && e instanceof MovableTerrain && ((MovableTerrain)e).getMotionAxis() != NONE)
				return true;
			else
				return false;
		}
	};
	
	Tex gradientTexture;
	int xResolution = 128,yResolution = 128;
	double zTestDown = 0;
	float zScale;
	
	/**
	 * Per-cell ground from static terrain only, as world heights indexed [y][x] and as row-major
	 * bytes at y*xResolution+x. Filled once in start; update uses it to clear heights left behind
	 * by moving terrain.
	 */
	double heightBufferBaseD[][] = null;
	byte heightBufferBaseB[] = null;
	/**
	 * Per-cell ground including moving terrain, in the same two forms; the bytes feed the height
	 * texture, the doubles feed collision and particles.
	 */
	double heightBufferD[][] = null;
	byte heightBufferB[] = null;
	Tex heightTexture = null;
	boolean heightTextureOutdated = false;
	/**
	 * Four slice meshes, null while not started; step and render use that null as the not-started
	 * test.
	 */
	HPRF sliceGeometry[] = null;
	
	public Hailstorm(V3D pos){
		super(pos,288,0);
		tex = GFX.tex(HAILSTORM);
		gradientTexture = GFX.tex(HAILSTORM+"Gradient");
		gradientTexture.setInterpolation(GL.GL_LINEAR, GL.GL_LINEAR);
		color = GFX.WHITE.clone();
		// These act as half-extents: the box spans pos plus or minus the scale on each axis, so
		// the default is 512 units wide.
		xScale = yScale = zScale = 256;
	}
	@Override
	public void setParameterValue(Enum<?> propertyName,Object value)throws OperationFailedException{
		if(propertyName==Parameters.X_RESOLUTION)
			xResolution = (Integer)value;
		else if(propertyName==Parameters.Y_RESOLUTION)
			yResolution = (Integer)value;
		else if(propertyName==Parameters.Z_TEST_DOWN)
			zTestDown = (Double)value;
	}
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName==Parameters.X_RESOLUTION)
			return xResolution;
		else if(propertyName==Parameters.Y_RESOLUTION)
			return yResolution;
		else if(propertyName==Parameters.Z_TEST_DOWN)
			return zTestDown;
		else
			return null;
	}
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	@Override
	public void setScale(float xScale,float yScale,float zScale){
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	@Override
	public float getZScale(){
		return zScale;
	}
	@Override
	public void transformationChanged(byte transform){
		//Rotation and placement is unsupported...
	}
	@Override
	public void forceEagerEvaluation(){
		//forced eager evaluation is actually the only type
	}
	/**
	 * Rebuilds the current grid from the base grid plus moving terrain. step calls it after the
	 * collision test, which therefore reads the previous step's grid.
	 */
	public void update(){
		int i = 0;
		// Each cell above its static base drops back to it first, so cells a moving platform has
		// left stop counting it. Heights never fall below base, because start and the loop below
		// only raise them.
		for(int y=0;y<yResolution;y++)
			for(int x=0;x<xResolution;x++){
				if(heightBufferD[y][x] > heightBufferBaseD[y][x]){
					heightBufferD[y][x] = heightBufferBaseD[y][x];
					heightBufferB[i] = heightBufferBaseB[i]; //this saves some call to transformHeight
				}
				i++;
			}
		// baseX is the centre of cell 0: with pos.x 0, xScale 256 and 128 columns, spanW is 4 and
		// baseX is -254.
		final double baseX = pos.x()-xScale+0.5*xScale*2/xResolution;
		final double baseY = pos.y()-yScale+0.5*yScale*2/yResolution;
		final double spanW = xScale*2.0/xResolution;
		final double spanH = yScale*2.0/yResolution;
		List<RegisteredTerrain> movable = World.me.getTerrainInCuboid(pos.x(),pos.y(),pos.z(),xScale,yScale,zScale,PRED_MOVABLE);
		V3D tmp = new V3D();
		tmp.p[2] = pos.z()+zScale-zTestDown;
		for(RegisteredTerrain r:movable){
			// Covers the terrain's bounds in whole cells, flooring the low side, ceiling the high
			// side and clamping to the grid; with the numbers above, minX -10 and maxX 10 give
			// columns 61 to 66.
			int x0 = max(0,(int)floor((r.getMinimumX()-baseX)/spanW));
			int y0 = max(0,(int)floor((r.getMinimumY()-baseY)/spanH));
			int x1 = min(xResolution-1,(int)ceil((r.getMaximumX()-baseX)/spanW));
			int y1 = min(yResolution-1,(int)ceil((r.getMaximumY()-baseY)/spanH));
			tmp.p[1] = baseY+y0*yScale*2.0/yResolution;
			for(int y=y0;y<=y1;y++){
				tmp.p[0] = baseX+x0*xScale*2.0/xResolution;
				for(int x=x0;x<=x1;x++){
					// Where several pieces cover a cell the highest ground wins, and the byte copy
					// is recomputed only for raised cells.
					Double h = r.getGround(tmp);
					if(h != null){
						if(h > heightBufferD[y][x]){
							heightBufferD[y][x] = h;
							heightBufferB[y*xResolution+x] = transformHeight(h);
						}
					}
					tmp.p[0] += xScale*2.0/xResolution;
				}
				tmp.p[1] += yScale*2.0/yResolution;
			}
		}
		// Set on every call, so the texture is re-sent each step that update runs.
		heightTextureOutdated = true;
	}
	/**
	 * Normalises a world height to the box's vertical range and quantises it to 0..255: with pos.z
	 * 0 and zScale 256, height 0 gives 0.5 and byte 127. Values above 127 wrap negative as a Java
	 * byte, but GL reads the same bits as unsigned.
	 */
	private byte transformHeight(double height){
		height -= pos.z()-zScale;
		height /= (double)(zScale*2);
		height = limit(height,0,1);
		return (byte)floor(height*255);
	}
	@Override
	public void start(){
		// Fresh arrays on each start pick up the resolution parameters current at that moment.
		heightBufferBaseD = new double[yResolution][xResolution];
		heightBufferBaseB = new byte[xResolution*yResolution];
		heightBufferD = new double[yResolution][xResolution];
		heightBufferB = new byte[xResolution*yResolution];
		List<RegisteredTerrain> terrain = World.me.getTerrainInCuboid(pos.x(),pos.y(),pos.z(),xScale,yScale,zScale,null);
		int i = 0;
		// Probe point for getGround, at the centre of cell (0,0) and zTestDown below the top of
		// the box; each row resets x and advances y by one cell.
		V3D tmp = pos.clone().add(0,-yScale+0.5*yScale*2/yResolution,zScale-zTestDown);
		for(int y=0;y<yResolution;y++){
			tmp.x(pos.x()-xScale+0.5*xScale*2/xResolution);
			for(int x=0;x<xResolution;x++){
				// Both start at the box floor, so a cell with no terrain reads as byte 0.
				double base = pos.z()-zScale,height = base;
				for(RegisteredTerrain r:terrain){
					Double gnd = r.getGround(tmp);
					if(gnd != null){
						if(!(r instanceof MovableTerrain) || ((MovableTerrain)r).getMotionAxis() == NONE) //only static terrain counts toward the base height
							base = Math.max(base,gnd);
						height = Math.max(height,gnd);
					}
				}
				heightBufferBaseD[y][x] = base;
				heightBufferBaseB[i] = transformHeight(base);
				heightBufferD[y][x] = height;
				heightBufferB[i] = transformHeight(height);
				tmp.p[0] += xScale*2.0/xResolution;
				i++;
			}
			tmp.p[1] += yScale*2.0/yResolution;
		}
		SharedLoopManager.me.addInstance(this);
		// Fixed seed, so every start gives each slice the same texture offsets.
		Random r = new Random(36721561211L);
		// Texture repeat counts grow with the box size, keeping the hail texture at a constant
		// world density.
		float xT = xScale/48,yT = yScale/48,zT = zScale/64;
		sliceGeometry = new HPRF[4];
		// Pass 0 builds rows and columns 0, 4, 8…, pass 2 builds 2, 6, 10…, so slices stand every
		// second cell, split into two meshes per axis that scroll at different speeds. Array order
		// is rows from 0, columns from 0, rows from 2, columns from 2.
		for(int i0=0;i0<4;i0 += 2){
			HPRF sg = GFX.genHPRF(GL.GL_STATIC_DRAW,GL.GL_STATIC_DRAW,GL.GL_TRIANGLE_STRIP,false,false,false,true,false,true,false,"HailstormSlices"+i0);
			boolean first = true;
			for(int y=i0;y<yResolution;y += 4){
				if(!first)
					sg.addSequence(GL.GL_TRIANGLE_STRIP);
				// The slice sits on the far edge of its row in the unit box: row 0 of 128 lands at
				// -1+2/128, which is -0.984375.
				float yl = -1+2*((float)(1+y)/(float)yResolution);
				float xr = r.nextFloat();
				float yr = r.nextFloat();
				// Each quad spans the box from z -1 to +1 with a random texture offset; the last
				// pair runs 0 to 1 across and from 0.75 at the bottom to 0.25 at the top.
				sg.addVertex(new VertexF(new float[]{-1,yl,-1},null,null,new float[]{xT*xr,zT*(1+yr)},new float[]{0,.75f}));
				sg.addVertex(new VertexF(new float[]{-1,yl,+1},null,null,new float[]{xT*xr,zT*yr},new float[]{0,.25f}));
				sg.addVertex(new VertexF(new float[]{+1,yl,-1},null,null,new float[]{xT*(1+xr),zT*(1+yr)},new float[]{1,.75f}));
				sg.addVertex(new VertexF(new float[]{+1,yl,+1},null,null,new float[]{xT*(1+xr),zT*yr},new float[]{1,.25f}));
				sg.quad(false);
				first = false;
			}
			sg.end();
			sliceGeometry[i0] = sg;
			sg = GFX.genHPRF(GL.GL_STATIC_DRAW,GL.GL_STATIC_DRAW,GL.GL_TRIANGLE_STRIP,false,false,false,true,false,true,false,"HailstormSlices"+(i0+1));
			first = true;
			for(int x=i0;x<xResolution;x += 4){
				if(!first)
					sg.addSequence(GL.GL_TRIANGLE_STRIP);
				float xl = -1+2*((float)(1+x)/(float)xResolution);
				float xr = r.nextFloat();
				float yr = r.nextFloat();
				sg.addVertex(new VertexF(new float[]{xl,-1,-1},null,null,new float[]{yT*xr,zT*(1+yr)},new float[]{0,.75f}));
				sg.addVertex(new VertexF(new float[]{xl,-1,+1},null,null,new float[]{yT*xr,zT*yr},new float[]{0,.25f}));
				sg.addVertex(new VertexF(new float[]{xl,+1,-1},null,null,new float[]{yT*(1+xr),zT*(1+yr)},new float[]{1,.75f}));
				sg.addVertex(new VertexF(new float[]{xl,+1,+1},null,null,new float[]{yT*(1+xr),zT*yr},new float[]{1,.25f}));
				sg.quad(false);
				first = false;
			}
			sg.end();
			sliceGeometry[i0+1] = sg;
		}
		GL2 gl = GFX.gl;
		int t[] = new int[1];
		gl.glGenTextures(1,t,0);
		heightTexture = new Tex("HailstormHeightMap",t,GL.GL_TEXTURE_2D,
				xResolution,yResolution,1,
				GLBuffers.getNextPowerOf2(xResolution),GLBuffers.getNextPowerOf2(yResolution),1);
		gl.glBindTexture(GL.GL_TEXTURE_2D,t[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MIN_FILTER,GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S,GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T,GL.GL_CLAMP_TO_EDGE);
		// When both multipliers are 1 the grid is uploaded at once; otherwise textureWidth by
		// textureHeight storage is allocated empty, and render fills its xResolution by
		// yResolution corner.
		if(heightTexture.xMult==1 && heightTexture.yMult==1){
			gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL2ES2.GL_ALPHA8,xResolution,yResolution,0,GL2ES2.GL_ALPHA,GL.GL_UNSIGNED_BYTE,ByteBuffer.wrap(heightBufferB));
			heightTextureOutdated = false;
		}else{
			gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL2ES2.GL_ALPHA8,
					heightTexture.textureWidth,heightTexture.textureHeight,0,
					GL2ES2.GL_ALPHA,GL.GL_UNSIGNED_BYTE,null);
			heightTextureOutdated = true;
		}
		gl.glBindTexture(GL.GL_TEXTURE_2D,0);
	}
	@Override
	public void reset(){
		SharedLoopManager.me.removeInstance(this);
		for(HPRF sg:sliceGeometry)
			sg.dispose(GFX.gl);
		heightTexture.destroy();
		sliceGeometry = null;
		heightTexture = null;
		heightBufferBaseD = null;
		heightBufferBaseB = null;
		heightBufferD = null;
		heightBufferB = null;
		heightTextureOutdated = false;
	}
	@Override
	public void step(){
		super.step();
		// Brightness follows ambient light but never drops below a third: multiplier 0 gives
		// 0.333, multiplier 1 gives 1.0. The same array tints the particles.
		color[0] = color[1] = color[2] = 0.333f+0.667f*GFX.ambientMultiplier;
		if(sliceGeometry == null || !World.me.getSectionMask().overlaps(getSectionMask()))
			return;
		// A hit needs the player inside the box on all three axes, at or above the grid height of
		// its cell, and at or above the ground probed zTestDown below the top. The cell index uses
		// the grid's mapping: pos.y 0, yScale 256, 128 rows and player y 10 give row 66.
		if(!Player.me.isInvulnerable() && abs(Player.me.pos.z()-pos.z()) < zScale
				&& abs(Player.me.pos.y()-pos.y()) < yScale
				&& abs(Player.me.pos.x()-pos.x()) < xScale
				&& heightBufferD[(int)floor((Player.me.pos.y()-(pos.y()-yScale))*(float)yResolution/(yScale*2))]
							[(int)floor((Player.me.pos.x()-(pos.x()-xScale))*(float)xResolution/(xScale*2))] <= Player.me.pos.z()
				&& World.me.getGround(Player.me.pos.x(),Player.me.pos.y(),
						pos.z()+zScale-zTestDown,getSectionMask()) <= Player.me.pos.z()){
			V3D fdir = null;
			// try directions alternating left and right of straight back
			byte d = 1,i = 0;
			// Tries eight pushes built from the player's x and y axes and scaled by 32, at 0, -45,
			// 45, -90, 90, -135, 135 and 180 degrees from straight back. It takes the first whose
			// end leaves the box sideways or meets ground at or above the player's height.
			for(int j=0;j<8;j++){
				final double dir = PI*i*d/4;
				final V3D vdir = Player.me.x.clone().multiply(-cos(dir)).add(Player.me.y,sin(dir)).multiply(32);
				if(abs(Player.me.pos.x()+vdir.x()-pos.x()) > xScale || abs(Player.me.pos.y()+vdir.y()-pos.y()) > yScale
						|| World.me.getGround(Player.me.pos.x()+vdir.x(),Player.me.pos.y()+vdir.y(),
								pos.z()+zScale-zTestDown,getSectionMask()) >= Player.me.pos.z()){
					fdir = vdir;
					break;
				}
				if(d == 1){
					d = -1;
					i++;
				}else
					d = 1;
			}if(fdir == null)
				fdir = Player.me.x.clone().reverse().multiply(32);
			Audio.play("iceBlock",Player.me.pos,1,Player.me.speed,0.45+0.1*Math.random());
			// Hard mode drags the player's speed harder toward this entity's speed and passes
			// larger values to Smash and hit. Normal mode also subtracts life directly and sets
			// invulnerability to 25.
			if(ExtrasManager.me.isHardMode()){
				Player.me.speed.makeAverage(speed,0.9);
				new Smash(Player.me.pos.clone(),GFX.WHITE,10);
				Player.me.hit(10,fdir,0.2);
			}else{
				Player.me.speed.makeAverage(speed,0.95);
				new Smash(Player.me.pos.clone(),GFX.WHITE,2.5f);
				Player.me.life -= 7.5;
				Player.me.hit(2.5f,fdir,0.1);
				Player.me.setInvulnerability(25);
			}
		}
		update();
		// Twelve particles per step land at random points on the current surface; x runs from -0.5
		// up to xResolution-0.5 in cell units, where -0.5 is the box edge.
		for(int i=0;i<12;i++){
			final double
				y = -0.5+Math.random()*yResolution,
				x = -0.5+Math.random()*xResolution;
			final V3D p = new V3D(pos.x()-xScale+(0.5+x)*xScale*2/xResolution,
					pos.y()-yScale+(0.5+y)*yScale*2/yResolution,0);
			// Bilinear blend of the four surrounding cells, with neighbours clamped at the last
			// row and column: x 10.25 weighs column 10 by 0.75 and column 11 by 0.25.
			final double
				z00 = heightBufferD[(int)y][(int)x],
				z10 = heightBufferD[(int)y][(int)min(x+1,xResolution-1)],
				z01 = heightBufferD[(int)min(y+1,yResolution-1)][(int)x],
				z11 = heightBufferD[(int)min(y+1,yResolution-1)][(int)min(x+1,xResolution-1)];
			p.p[2] = (z00*(1-x%1)+z10*(x%1))*(1-(y%1))+(z01*(1-x%1)+z11*(x%1))*(y%1);
			new RockParticle(p,color,0.33f);
		}
	}
	@Override
	public void render(){
		GL2 gl = GFX.gl;
		// Re-sends only the grid's own size at the origin, which also fills the larger texture
		// allocated empty in start.
		if(heightTextureOutdated){
			gl.glBindTexture(GL.GL_TEXTURE_2D,heightTexture.tex[0]);
			gl.glTexSubImage2D(GL.GL_TEXTURE_2D,0,0,0,xResolution,yResolution,GL2ES2.GL_ALPHA,GL.GL_UNSIGNED_BYTE,ByteBuffer.wrap(heightBufferB));
			gl.glBindTexture(GL.GL_TEXTURE_2D,0);
		}
		// The scale maps the slice meshes' unit box, -1..1 on each axis, onto the hailstorm box.
		gl.glPushMatrix();
		gl.glTranslated(pos.x(),pos.y(),pos.z());
		gl.glScalef(xScale,yScale,zScale);
		if(sliceGeometry != null){
			BlendMode.PREMULTIPLIED.set();
			gl.glColor4fv(color,0);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL.GL_CULL_FACE);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL.GL_GREATER,0);
			// Unit 0 holds the hail texture tinted by color; unit 1 keeps that colour and
			// multiplies its alpha by the gradient.
			tex.enable(0);
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gradientTexture.enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_COMBINE_RGB,GL.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE0_RGB,GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND0_RGB,GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_COMBINE_ALPHA,GL2.GL_MODULATE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE0_ALPHA,GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND0_ALPHA,GL.GL_SRC_ALPHA);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE1_ALPHA,GL2.GL_TEXTURE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND1_ALPHA,GL.GL_SRC_ALPHA);
			// Unit 2 subtracts the height map's alpha from that, and the alpha test drops
			// fragments whose result is not above zero. Object-linear generation maps box x and y
			// from -1..1 to 0..xMult and 0..yMult, so each fragment reads the cell it stands over.
			gl.glActiveTexture(GL.GL_TEXTURE2);
			heightTexture.enable(0);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_COMBINE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_COMBINE_RGB,GL.GL_REPLACE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE0_RGB,GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND0_RGB,GL.GL_SRC_COLOR);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_COMBINE_ALPHA,GL2.GL_SUBTRACT);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE0_ALPHA,GL2.GL_PREVIOUS);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND0_ALPHA,GL.GL_SRC_ALPHA);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_SOURCE1_ALPHA,GL2.GL_TEXTURE);
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_OPERAND1_ALPHA,GL.GL_SRC_ALPHA);
			gl.glTexGenf(GL2.GL_S,GL2.GL_TEXTURE_GEN_MODE,GL2.GL_OBJECT_LINEAR);
			gl.glTexGenf(GL2.GL_T,GL2.GL_TEXTURE_GEN_MODE,GL2.GL_OBJECT_LINEAR);
			gl.glTexGenfv(GL2.GL_S,GL2.GL_OBJECT_PLANE,new float[]{0.5f*heightTexture.xMult,0,0,0.5f*heightTexture.xMult},0);
			gl.glTexGenfv(GL2.GL_T,GL2.GL_OBJECT_PLANE,new float[]{0,0.5f*heightTexture.yMult,0,0.5f*heightTexture.yMult},0);
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			// Only unit 0's texture matrix changes, so only the hail texture scrolls. The step
			// count is taken modulo each period to keep the float small, and Scene.interp is added
			// before dividing.
			gl.glMatrixMode(GL.GL_TEXTURE);
			for(int i=0;i<sliceGeometry.length;i++){
				gl.glPushMatrix();
				gl.glTranslatef(0,-PRIMES_2[i]*((float)(Scene.currentStep%PRIMES_1[i])+Scene.interp)/(float)PRIMES_1[i],0);
				sliceGeometry[i].render();
				gl.glPopMatrix();
			}
			gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
			// Turns off texture generation, returns units 2 and 1 to MODULATE, resets the alpha
			// function to GEQUAL 1 and re-enables culling and lighting.
			gl.glActiveTexture(GL.GL_TEXTURE2);
			gl.glDisable(GL2.GL_TEXTURE_GEN_S);
			gl.glDisable(GL2.GL_TEXTURE_GEN_T);
			GFX.texDisable();
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_MODULATE);
			gl.glActiveTexture(GL.GL_TEXTURE1);
			GFX.texDisable();
			gl.glTexEnvi(GL2.GL_TEXTURE_ENV,GL2.GL_TEXTURE_ENV_MODE,GL2.GL_MODULATE);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			tex.disable();
			gl.glAlphaFunc(GL.GL_GEQUAL,1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
			BlendMode.NORMAL.set();
		}else{
			// Placeholder while not started: a blue unit cube with the "transp" texture, scaled to
			// the box and raised by 0.01 box units.
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL.GL_CULL_FACE);
			gl.glTranslated(0,0,.01);
			gl.glEnable(GL2.GL_ALPHA_TEST);
			gl.glAlphaFunc(GL.GL_GEQUAL,0.9f);
			GFX.tex("transp").enable(0);
			gl.glColor4f(0,0,1,1);
			GFX.unitCube.render();
			GFX.texDisable();
			gl.glAlphaFunc(GL.GL_GEQUAL,1);
			gl.glDisable(GL2.GL_ALPHA_TEST);
			gl.glEnable(GL.GL_CULL_FACE);
			gl.glEnable(GL2.GL_LIGHTING);
		}
		gl.glPopMatrix();
	}
	@Override
	public String[] getSharedLoops(){
		return SHARED_LOOPS;
	}
	@Override
	public boolean updateLoop(ClipSettings s,boolean isFirst){
		// Clip names are compared by reference to the constant.
		if(s.clipName == HAILSTORM){
			V3D p = Camera.me.pos.clone().sub(pos); //nearest point of the hailstorm box to the camera
			p.p[0] = limit(p.p[0],-xScale,xScale);
			p.p[1] = limit(p.p[1],-yScale,yScale);
			p.p[2] = limit(p.p[2],-zScale,zScale);
			p.add(pos);
			// Inside the box the clamped point is the camera itself; with the camera 600 units out
			// along x and xScale 256, the sound comes from the face 256 units from pos.
			s.blend(Audio.getAttenuation(p,0.175,512),Audio.getPan(p),1);
			return true;
		}else
			return false;
	}
}
