/*
 * Builds and draws a field of rocks spread over the entity's scaled rectangle, and sinks single
 * rocks where the player stands on them. validateModel builds everything lazily on the first
 * render after invalidation. Seeded dart throwing places points at least minDistance apart, and
 * each point becomes a polygon cut halfway toward its neighbours. The GLU tessellator fills the
 * tops, and extra sequences add the side walls. Per-rock offsets in deformation are set from the
 * player's position while editing is off, decayed back to zero in step, and written into the
 * vertex data on each validateModel call.
 */
package game;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import mechanics.AABB2D;
import mechanics.HPRFTessellator;
import mechanics.Quadtree;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.FloatList;
import util.RangeFragmentationTree;
import util.V3D;
import util.V3F;

public class LavaRocks extends Entity implements Placeable, Scaleable, FixedRotateable, Colorable, StartResettable, Customizable{
	public static enum Parameters{MIN_DISTANCE, DENSITY}
	/**
	 * Zero-size box around one sample point, so quadtree rectangle queries return the points lying
	 * inside the rectangle.
	 */
	public static class PointBB implements AABB2D{
		/**
		 * Position of this point in the generation list, shared as the key for rockSize, jumpList
		 * and deformation.
		 */
		int index;
		float x, y;
		public PointBB(int index, float x, float y){
			this.index=index;
			this.x=x;
			this.y=y;
		}
		@Override
		public double getMinX(){
			return x;
		}

		@Override
		public double getMinY(){
			return y;
		}

		@Override
		public double getMaxX(){
			return x;
		}

		@Override
		public double getMaxY(){
			return y;
		}
	}
	Quadtree<PointBB> tree;
	HPRF model;
	boolean modelOutdated;
	/**
	 * Average corner distance of each rock from its centre, used as the rock's radius when
	 * weighting deformation.
	 */
	float[] rockSize;
	/**
	 * Per rock: first tessellated top vertex, count of top vertices, first side-wall vertex, and
	 * number of polygon corners; the deform loop uses these to find the rock's vertices.
	 */
	int[][] jumpList;
	/**
	 * Rock index to z offset. Offsets are zero or negative, and insertion order keeps iteration
	 * stable.
	 */
	LinkedHashMap<Integer,Float> deformation;
	float zScale;
	float minDistance=64f;
	float density=4f;
	public LavaRocks(V3D pos){
		super(pos);
		color=GFX.BLACK;
		zScale=1;
		tree=null;
		model=null;
		deformation=null;
		modelOutdated=true;
	}

	@Override
	public double getRotation(){
		return angle;
	}

	@Override
	public void setRotation(double rotation){
		this.angle=(float)rotation;
	}

	@Override
	public double getAxisX(){
		return 0;
	}

	@Override
	public double getAxisY(){
		return 0;
	}

	@Override
	public double getAxisZ(){
		return 1;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale){
		this.xScale=xScale;
		this.yScale=yScale;
		this.zScale=zScale;
	}

	@Override
	public float getZScale(){
		return zScale;
	}

	@Override
	public void transformationChanged(byte mask){
		// Only transformation changes whose bits meet this mask force a rebuild.
		if((mask & 0x13) != 0){
			invalidateModel();
		}
	}

	@Override
	public void destroy(){
		super.destroy();
		invalidateModel();
	}
	/**
	 * Buffers and all per-rock arrays are dropped together because they are indexed by the same
	 * point indices. The outdated flag is set even when no model exists yet.
	 */
	private void invalidateModel(){
		if(model != null){
			tree = null;
			deformation = null;
			model.dispose(GFX.gl);
			model = null;
			jumpList = null;
			rockSize=null;
		}
		modelOutdated=true;
	}
	@Override
	public void step(){
		super.step();
		if(deformation == null || deformation.isEmpty())
			return;
		for(Map.Entry<Integer, Float> e : deformation.entrySet()){
			float v = e.getValue();
			// Relaxes each offset back toward the surface; for example -10 becomes -9.6 and -1
			// becomes -0.825. The clamp stops it at 0, and validateModel then removes the entry
			// after restoring the vertices.
			v = 0.975f * v + 0.15f;
			if(v > 0)
				v = 0;
			e.setValue(v);
		}
	}
	@Override
	public void forceEagerEvaluation(){
		validateModel();
	}
	private float elevation(float[] xy, int offset){
		// Deterministic height in [0, zScale) derived only from x and y, so the undeformed top
		// height can be recomputed later from stored vertex positions.
		return zScale * (Math.abs(69.42f * (xy[offset] + 3.141592653f * xy[offset + 1])) % 1f);
	}

	private void validateModel(){
		if(modelOutdated){
			GLUtessellator tess=GLU.gluNewTess();
			HPRFTessellator tessCallback=new HPRFTessellator();
			// Dynamic draw because top-face vertex heights are rewritten whenever a rock is
			// deformed.
			tessCallback.vUpdateMode=GL2.GL_DYNAMIC_DRAW;
			tessCallback.useColor=true;
			tessCallback.useAlpha=false;
			tessCallback.useTexCoord=false;
			GLU.gluTessNormal(tess, 0, 0, 1);
			GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
			GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
			GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
			GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
			GLU.gluTessCallback(tess, GLU.GLU_TESS_EDGE_FLAG, tessCallback);
			final float sqMinDistance = Calc.sq(minDistance);
			// Example: xScale = yScale = 256 with minDistance 64 gives 1 + 65536/4096 = 17, and
			// with density 4 that makes 68 candidate attempts.
			int estimate = (int)(1 + xScale * yScale / sqMinDistance);
			// Seeded from the position, so the same entity position regenerates the same layout
			// after every invalidation.
			Random random = new Random((long)(21.0 * (pos.x() + pos.y())));
			ArrayList<PointBB> points = new ArrayList<>();
			tree = new Quadtree<>(0, 0, xScale, yScale, 6);
			int accepted=0;
			// accepted counts attempts, rejected or not, so the loop always runs estimate*density
			// times and may yield fewer points.
			while(accepted<estimate*density){
				// Candidates span [-xScale, xScale) and [-yScale, yScale), centred on the entity
				// origin.
				PointBB candidate = new PointBB(points.size(), (-1 + 2 * random.nextFloat()) * xScale,
						(-1 + 2 * random.nextFloat()) * yScale);
				ArrayList<PointBB> neighbourhood = tree.getInstancesInRectangle(candidate.x - minDistance,
						candidate.y - minDistance, 2 * minDistance, 2 * minDistance, null);
				//test if candidate too close to others
				boolean add = true;
				for(PointBB n : neighbourhood){
					double sqD = Calc.sqDist(n.x - candidate.x, n.y - candidate.y);
					if(sqD < sqMinDistance){
						add = false;
						break;
					}
				}
				if(add){
					points.add(candidate);
					tree.add(candidate);
				}
				accepted++;
			}
			rockSize=new float[points.size()];
			jumpList = new int[points.size()][4];
			float[][][] polygons=new float[points.size()][][];
			for(int j = 0; j < points.size(); j++){
				PointBB pt = points.get(j);
				ArrayList<PointBB> neighborhoodList = tree.getInstancesInRectangle(pt.x - minDistance * 2,
						pt.y - minDistance * 2, minDistance * 4, minDistance * 4, null);
				FloatList angles = new FloatList(neighborhoodList.size() + 2);
				FloatList distances = new FloatList(neighborhoodList.size() + 2);
				for(Iterator<PointBB> it = neighborhoodList.iterator(); it.hasNext();){
					PointBB n = it.next();
					if(n != pt){
						angles.add((float)Calc.dir(pt.x, pt.y, n.x, n.y));
						distances.add((float)Calc.dist(pt.x, pt.y, n.x, n.y));
					}
				}
				// Sorts by angle, and the swapper moves distances along with angles so each pair
				// stays matched.
				Calc.sort(angles.data, 0, angles.length, new Calc.GreaterThan<float[]>(){
					@Override
					public boolean gt(float[] values, int first, int second){
						if(values[first] > values[second])
							return true;
						else
							return false;
					}
				}, new Calc.Swapper<float[]>(){
					@Override
					public void swap(float[] values, int first, int second){
						float tmpA = angles.data[first];
						angles.data[first] = angles.data[second];
						angles.data[second] = tmpA;
						float tmpD = distances.data[first];
						distances.data[first] = distances.data[second];
						distances.data[second] = tmpD;
					}
				});
				// Pads with pseudo-neighbours at distance 2*minDistance until at least three
				// directions exist. No neighbours leads to directions 0, 2π/3 and then 4π/3,
				// because (0 - 2π/3 + 2π)/2 added to 2π/3 gives 4π/3.
				if(angles.length == 0){
					angles.add(0);
					distances.add(2 * minDistance);
				}
				if(angles.length == 1){
					angles.add(angles.data[0] + 3.141592653f * 2 / 3);
					distances.add(2 * minDistance);
				}
				if(angles.length == 2){
					float span = angles.data[1] - angles.data[0];
					// With two directions, the third goes into the middle of the wider gap: after
					// the last one when the span is under π, otherwise between them.
					if(span < 3.141592653f){
						angles.add(angles.data[1] + (angles.data[0] - angles.data[1] + 2 * 3.141592653f) / 2);
						distances.add(2 * minDistance);
					}else{
						angles.insert(1, (angles.data[0] + angles.data[1]) / 2);
						distances.insert(1, 2 * minDistance);
					}
				}
				jumpList[j][0] = tessCallback.getIndex();
				jumpList[j][3] = angles.length;
				GLU.gluTessBeginPolygon(tess, null);
				GLU.gluTessBeginContour(tess);
				// Starting from the last direction minus 2π lets the first corner bisect the
				// wrap-around gap.
				float pa = angles.data[angles.length - 1] - 2 * 3.141592653f, pd = distances.data[angles.length - 1];
				float[][] polygon=new float[angles.length][3];
				for(int k = 0; k < angles.length; k++){
					float midAngle = (pa + angles.data[k]) / 2;
					// The corner lies halfway toward the nearer of the two neighbours, less 4
					// units of gap. For example, distances 100 and 80 give 36.
					float d = Math.min(pd, distances.data[k]) / 2 - 4;
					rockSize[j]+=d;
					float h = d * Calc.fastCos(midAngle);
					float v = d * -Calc.fastSin(midAngle);
					Calc.fill(polygon[k], pt.x + h, pt.y + v);
					polygon[k][2] = elevation(polygon[k], 0);
					GLU.gluTessVertex(tess, new double[]{polygon[k][0],polygon[k][1],polygon[k][2]}, 0,
							new VertexF(polygon[k], V3F.Z.p, color, null, null));
					pa = angles.data[k];
					pd = distances.data[k];
				}
				polygons[j]=polygon;
				GLU.gluTessEndContour(tess);
				GLU.gluTessEndPolygon(tess);
				rockSize[j]/=angles.length;
				// Counted from the tessellator's index, so it includes any vertices the combine
				// callback created.
				jumpList[j][1] = tessCallback.getIndex() - jumpList[j][0];
			}
			GLU.gluDeleteTess(tess);
			model=tessCallback.getModel();
			for(int j = 0; j<polygons.length; j++){
				float[][] polygon=polygons[j];
				if(model == null){
					model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, true, false, false, false,
							this.toString()+"M" );
				}else
					model.addSequence(5);
				int baseIndex=model.getIndex();
				jumpList[j][2]=baseIndex;
				for(int k=0;k<polygon.length;k++){
					float[] pt = polygon[k];
					float[] ptD = polygon[k].clone();
					// Bottom copy of the corner at -zScale/2, sharing the corner's x and y so its
					// elevation hash matches the top.
					ptD[2]=-zScale/2;
					// Outward normal from the rock centre in the xy plane, shared by the top and
					// bottom vertex of each corner.
					float[] n = Calc.normalize(new float[] {pt[0] - points.get(j).x, pt[1] - points.get(j).y,0});
					model.addVertex(new VertexF(pt, n, color, null, null));
					model.addVertex(new VertexF(ptD, n, GFX.YELLOW, null, null));
					model.addIndex(baseIndex + k * 2 + 1);
					model.addIndex(baseIndex + k * 2);
				}
				// Repeats the first pair so the wall closes back on the first corner.
				model.addIndex(baseIndex + 1);
				model.addIndex(baseIndex);
				
			}
			if(model != null){
				deformation = new LinkedHashMap<>();
				model.end();
				model.setVOutdatedRangeManager(new RangeFragmentationTree(512));
			}else{
				// No geometry was produced, so the per-rock data is cleared too, and the model !=
				// null checks skip all deformation.
				tree = null;
				jumpList = null;
				rockSize=null;
			}
			modelOutdated=false;
		}
		if(model!=null){
			//deform
			if(!WorldEditor.me.isEditingEnabled()){
				// Rotation by +angle maps world offsets into model space, undoing the -z rotation
				// applied in render.
				double h=Math.cos(angle);
				double v=-Math.sin(angle);
				double rockTop=pos.z()+zScale/2;
				V3D pipos=Player.me.iPos();
				//check Bounding Box
				if(pipos.z()>=pos.z()-zScale-Player.me.radius
						&& pipos.z()<pos.z()+zScale+Player.me.radius
						&& pipos.x()>=pos.x()-xScale-yScale
						&& pipos.x()<pos.x()+xScale+yScale
						&& pipos.y()>=pos.y()-xScale-yScale
						&& pipos.y()<pos.y()+xScale+yScale){
					//player position in local coordinates
					double dx=pipos.x()-pos.x();
					double dy=pipos.y()-pos.y();
					double px=dx*h + dy*v;
					double py=-dx*v + dy*h;
					double rad = Player.me.radius*2+minDistance;
					ArrayList<PointBB> rocks=tree.getInstancesInRectangle(px-rad,py-rad, 2*rad, 2*rad,null);
					for(PointBB r : rocks){
						double d = Calc.dist(px, py, r.x, r.y);
						// Weight is 1 when the player's reach overlaps the rock's average radius,
						// fading to 0 farther out, and 0 beyond.
						float f=(float)Calc.limit((Player.me.radius*2+rockSize[r.index]-d)/(Player.me.radius*2), 0, 1);
						Float oldDeform=deformation.get(r.index);
						if(oldDeform==null)
							oldDeform=0f;
						// Negative when the player's bottom is below the rock top. min keeps the
						// deepest offset until step relaxes it, and a positive value never raises
						// a rock.
						float deform=(float)Math.min(oldDeform, f*(pipos.z()-Player.me.radius-rockTop));
						deformation.put(r.index, deform);
					}
				}
			}
			if(!deformation.isEmpty()){
				float[] verts=model.getVData();
				int stride=model.getVStride();
				for(Iterator<Map.Entry<Integer, Float>> it = deformation.entrySet().iterator(); it.hasNext();){
					Map.Entry<Integer, Float> deform=it.next();
					int[] jump=jumpList[deform.getKey()];
					float zOffset=deform.getValue();
					for(int i=0;i<jump[1];i++){
						int base=(jump[0]+i)*stride;
						// Recomputing from the hash instead of adding to the current z keeps
						// offsets from piling up across frames.
						verts[base+2]=elevation(verts, base)+zOffset;
					}
					for(int i=0;i<jump[3];i++){
						int base=(jump[2]+i*2)*stride;
						// Elevation is read from the bottom vertex at base+stride because it has
						// the same x and y as the top vertex.
						verts[base+2]=elevation(verts, base+stride)+zOffset;
						verts[base+stride+2]=-zScale/2+zOffset;
					}
					model.requestVUpdate(jump[0]*stride, (jump[0]+jump[1])*stride);
					model.requestVUpdate(jump[0]*stride, (jump[2]+jump[3]*2)*stride);
					// Removed only after the zero offset has been written, so the final pass
					// restores the undeformed heights.
					if(zOffset==0){
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void render(){
		// Builds the model if needed and applies deformation on every frame before drawing.
		forceEagerEvaluation();
		if(model != null){
			GL2 gl=GFX.gl;
			gl.glColor4fv(GFX.WHITE, 0);
			gl.glPushMatrix();
			// Uses the interpolated position only while moving.
			V3D ipos = speed.isZero() ? pos : iPos();
			gl.glTranslated(ipos.x(), ipos.y(), ipos.z());
			// Converts radians to degrees, and rotates about -z to match the local transform used
			// for deformation.
			gl.glRotatef(57.29578f*angle, 0f,0f,-1f);
			model.render();
			gl.glPopMatrix();
		}
	}

	@Override
	public void start(){
	}

	@Override
	public void reset(){
		// Zeroes offsets; the next validateModel writes base heights back and drops the entries.
		if(deformation != null)
			for(Map.Entry<Integer, Float> e : deformation.entrySet()){
				e.setValue(0f);
			}
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		switch((Parameters)propertyName){
			case MIN_DISTANCE:
				// Casts straight to Float, and nothing here invalidates the model, so a new value
				// shapes rocks only after the next rebuild.
				this.minDistance = (Float) value;
				break;
			case DENSITY:
				this.density = (Float) value;
				break;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		switch((Parameters)propertyName){
			case DENSITY:
				return density;
			case MIN_DISTANCE:
				return minDistance;
			default:
				return null;
		}
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	
	
	
}
