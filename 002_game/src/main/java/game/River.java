/*
 * Animates a water surface from a mesh whose "top", "left" and "right" vertex groups define it.
 * validateModel walks the mesh by triangle adjacency from the top group, splitting it into Line
 * cross-sections and generating texture coordinates for them. start allocates one fill level per
 * Line in hhs/phhs. step moves those levels toward the on/off target one line after another.
 * render sinks and fades vertices by level and jitters normals. endStep recomputes world-space
 * Line frames, emits smoke and pushes the player. push switches the state on or off. start must
 * run before step, endStep or render touch hhs, and the first three require a valid model.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.Water;
import game.environment.World;
import game.particles.Smoke;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;
import graphics.ModelArmatureBinding;
import graphics.Tex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import main.Scene;

import mechanics.AABB;
import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.IOrderHashSet;
import util.IntList;
import util.Matrix3F;
import util.V3D;
import util.V3F;

public class River extends FreeRotateableImpl implements
	Placeable, Scaleable, FreeRotateable, Texturable.TextureRepeatable, ModelExchangeable, Linkable, Customizable, StartResettable, Colorable, AABB
{
	/**
	 * Editor-facing material name that setModel stores as a null materialName; getMTL maps null
	 * back to it.
	 */
	protected static final String PLAIN_MATERIAL = "Plain";
	
	/**
	 * Thirty-two fixed x/y pairs, each component in (-1, 1], built from a seeded Random so every
	 * run gets the same table; randomizeXY interpolates between neighbouring entries.
	 */
	protected static final float[][] RANDOMS;
	
	static
	{
		Random ran = new Random(84724309);
		RANDOMS = new float[32][2];
		for (int i = 0; i < RANDOMS.length; i++)
		{
			RANDOMS[i][0] = 1-2*ran.nextFloat();
			RANDOMS[i][1] = 1-2*ran.nextFloat();
		}
	}
	
	/**
	 * Bits of hhState. HH_ON is the target (full when set), HH_ACTIVE lets step animate the
	 * levels, and HH_OUTDATED keeps render applying levels after animation stops. render draws
	 * nothing while neither ON nor ACTIVE is set.
	 */
	protected static final byte HH_ON = 0b1;
	protected static final byte HH_ACTIVE = 0b10;
	protected static final byte HH_OUTDATED = 0b100;

	final Linkable.LinkState links;
	final Armature armature;
	
	String modelName;
	String materialName;	
	Model model;
	
	/**
	 * lastFrame holds the previous step's frame for render interpolation; lastComputedFrame at -1
	 * makes the next validateTF recompute; firstStep is false from start until the first step
	 * ends, and push uses it to choose between animating and jumping.
	 */
	float frame = 0;
	float lastFrame = 0;
	float lastComputedFrame = -1;
	boolean started;
	boolean messageSent;
	boolean firstStep;
	boolean forceFrameUpdate;
	
	float hRepeat, vRepeat;
	
	/**
	 * tExponent shapes the alpha coordinate from normal z, and tTimer cycles through [0, tMax) to
	 * scroll the texture.
	 */
	float tExponent = 1;
	float tTimer = 0;
	float tMax = 10.127f;

	/**
	 * Normal jitter strength and its period in steps; nTimer cycles through [0, nMax).
	 */
	float nStrength = .25f;
	short nTimer = 0;
	short nMax = 300;
	
	float zScale;
	/**
	 * An empty line drops by zDecrease in z; see render.
	 */
	float zDecrease = .25f;
	boolean endSmoke = true;
	
	/**
	 * lines run in walk order from the top group; hhs holds each line's current fill level in [0,
	 * 1], and phhs holds the previous step's levels for interpolation.
	 */
	Line[] lines;
	float[] hhs;
	float[] phhs;
	
	/**
	 * One cross-section of the mesh: the vertices reached in one wave of the walk, with exactly
	 * one left-group and one right-group vertex.
	 */
	class Line
	{
		/**
		 * lineDX[i] is lineVerts[i]'s position across the line, 0 at the left vertex and 1 at the
		 * right; both arrays are sorted together by it.
		 */
		final int lineIndex;
		final float usWidth;
		final float dist;
		int[] lineVerts;
		final V3F usLeft, usRight, usCenter;
		float[] lineDX;
		
		//transformation focuses
		V3D tfCenter = new V3D();
		V3D tfVX = new V3D();
		double tfWidth = 0;
		double tfDist = 0;
		
		/**
		 * Appends itself to lines, so lineIndex equals its position. Throws on zero or several
		 * left or right vertices, or when left and right coincide.
		 */
		public Line(ArrayList<Line> lines, float[] verts, IOrderHashSet<Integer> leftVerts, IOrderHashSet<Integer> rightVerts, int[] lineVertexIDs)
			throws IllegalArgumentException
		{
			this.lineIndex = lines.size();
			lines.add(this);
			lineVerts = lineVertexIDs;
			
			V3F[] usLineVerts = new V3F[lineVertexIDs.length];
			for (int i = 0; i < lineVertexIDs.length; i++)
				usLineVerts[i] = new V3F(verts, lineVertexIDs[i]*3);
			
			V3F usL = null;
			V3F usR = null;
			for (int i = 0; i < lineVertexIDs.length; i++)
			{
				int v = lineVertexIDs[i];
				V3F nv = usLineVerts[i];
				if (leftVerts.contains(v))
				{
					if (usL != null)
						throw new IllegalArgumentException("More than one left vertex ("+nv+" & "+usL+") on line "+lineIndex);
					else usL = nv;
				}
				if (rightVerts.contains(v))
				{
					if (usR != null)
						throw new IllegalArgumentException("More than one right vertex ("+nv+" & "+usR+") on line "+lineIndex);
					else usR = new V3F(verts, v*3);
				}
			}
			if (usL == null) throw new IllegalArgumentException("No left vertex on line "+lineIndex);
			if (usR == null) throw new IllegalArgumentException("No right vertex on line "+lineIndex);
			
			usLeft = usL;
			usRight = usR;
			
			// dist is the running sum of centre-to-centre distances from line 0 and is used as the
			// v texture coordinate.
			usCenter = usLeft.clone().makeAverage(usRight, 0.5f);
			if (lineIndex == 0)
				dist = 0;
			else
			{
				Line prev = lines.get(lineIndex-1);
				dist = prev.dist + prev.usCenter.distance(usCenter);
			}
			
			V3F usX = usRight.clone().sub(usLeft);
			usWidth = usX.len();
			if (usWidth == 0)
				throw new IllegalArgumentException("Zero-width line at "+lineIndex);
			
			// Normalising makes the dot product below a projected length; dividing that by usWidth
			// rescales it. For example, with left x=0, right x=4 and a vertex at x=1, lineDX is
			// 1/4 = 0.25.
			usX.multiply(1/usWidth);
			
			lineDX = new float[lineVertexIDs.length];
			for (int i = 0; i < lineVertexIDs.length; i++)
				lineDX[i] = usLineVerts[i].clone().sub(usLeft).dot(usX)/usWidth;
			// Sorts ascending by lineDX. The swapper swaps lineVerts and lineDX in step, and
			// lineVerts is the same array as lineVertexIDs. computeTF treats the first and last
			// entries as the ends.
			Calc.sort(lineVertexIDs, 0, lineVertexIDs.length, new Calc.GreaterThan<int[]>()
					{
						public boolean gt(int[] array, int i0, int i1)
						{
							if (lineDX[i0] > lineDX[i1])
								return true;
							else return false;
						}
					},
					new Calc.Swapper<int[]>()
					{
						public void swap(int[] array, int i0, int i1)
						{
							int tv = lineVerts[i0];
							lineVerts[i0] = lineVerts[i1];
							lineVerts[i1] = tv;
							
							float tx = lineDX[i0];
							lineDX[i0] = lineDX[i1];
							lineDX[i1] = tx;
						}
					});
		}
		
		/**
		 * Sets u from the position across the line and v from the distance down the surface. The
		 * second set's v is max(0, normal z) raised to tExponent, so normal z 0.5 with exponent 2
		 * gives 0.25 and downward-facing normals give 0. Its u is left untouched.
		 */
		public void genTexCoords(float[] t1, float[] t2, float[] normals, float hMultiplier, float vMultiplier)
		{
			for (int i = 0; i < lineVerts.length; i++)
			{
				int v = lineVerts[i];
				t1[v*2] = hMultiplier*lineDX[i];
				t1[v*2+1] = vMultiplier*dist;
				t2[v*2+1] = (float)Math.pow(Math.max(0, normals[v*3+2]), tExponent);
			}
		}
				
		/**
		 * Takes the end positions, raw or armature-deformed, applies m3 and splits them into unit
		 * direction and width. It then moves the centre to the midpoint and offsets it by pos. At
		 * zero width tfVX stays zero and the centre stays at the left end.
		 */
		public void computeTF(Armature armature, ModelArmatureBinding binding, V3D pos, Matrix3F m3)
		{
			if (armature == null)
			{
				tfCenter.set(usLeft.p);
				tfVX.set(usRight.p);
			}
			else
			{
				armatureDeform(tfCenter, usLeft, lineVerts[0], armature, binding);
				armatureDeform(tfVX, usRight, lineVerts[lineVerts.length-1], armature, binding);
			}
			
			m3.postMultiply(tfCenter);
			m3.postMultiply(tfVX);
			
			tfVX.sub(tfCenter);
			
			tfWidth = tfVX.len();
			if (tfWidth > 0)
				tfVX.multiply(1/tfWidth);
			
			tfCenter.add(tfVX, tfWidth/2);
			tfCenter.add(pos);
		}
		
		/**
		 * Blends the vertex over its bones: each bone rotates src by bone.units, swaps its
		 * undeformed position for its current one and adds with its normalised weight. tmp is
		 * reloaded from src for every bone.
		 */
		private void armatureDeform(V3D dst, V3F src, int vid, Armature armature, ModelArmatureBinding binding)
		{
			dst.set(0, 0, 0);
			float[] tmp = new float[3];
			for (int i = 0; i < binding.boneGroups[vid].length; i++)
			{				
				src.toFloat(tmp, 0);
				Bone bone = armature.bones[binding.boneGroups[vid][i]];
				Calc.rotationMatrixPostMultiplyOpt(bone.units, tmp);
				Calc.addOptFirst(tmp, bone.undeformedPosition, -1);
				Calc.addOptFirst(tmp, bone.currentPosition, +1);
				dst.mad(tmp[0], tmp[1], tmp[2], binding.boneWeightsNormalized[vid][i]);			
			}
		}
	}
	
	byte hhState = HH_ON;
	
	//TF information
	short minX, minY, minZ, maxX, maxY, maxZ;
	/**
	 * Posed, unoffset vertices that render uses as the base for z offsets, so offsets don't
	 * accumulate from frame to frame.
	 */
	float[] cachedVerts;

	/**
	 * -1 forces the normal jitter to be computed on the first render after start.
	 */
	private short lastComputedNTimer = -1;

	public River(V3D pos, @SP.FileList(modeMask = 5, folder = "res/armature") @PN("Armature") String armatureName,
			@SP.OBJ @SP.NonNull @PN("Obj Model") String objName, @PN("Scale") float scale)
	{
		super(pos, 65534, 0);
		links = new LinkState(this);
		modelName = objName;
		materialName = null;
		
		// When the named armature is already marked in use, a soft copy is taken instead; either
		// way the one kept is marked in use.
		if (armatureName == null) armature = null;
		else
		{
			Armature arm = Armature.get(armatureName);
			if (arm.isInUse)
				arm = arm.softCopy();
			arm.isInUse = true;
			armature = arm;
		}
		
		xScale = yScale = zScale = scale;
		
		tex = GFX.tex("waterfall");
		imageSpeed = 0;
		hRepeat = vRepeat = 1;
	}
	
	public void destroy()
	{
		super.destroy();
		// Gives the model instance back, as invalidateModel does.
		invalidateModel();
	}
	
	/**
	 * Only works with an armature. A changed frame sets forceFrameUpdate so render re-poses even
	 * if frame equals lastFrame. unsmooth also sets lastFrame so render doesn't blend from the old
	 * frame.
	 */
	public void setFrame(float newFrame, boolean unsmooth)
	{
		if (armature == null)
			throw new UnsupportedOperationException(this+": Cannot set frame when armature == null");
		if (newFrame != frame)
			forceFrameUpdate = true;
		frame = newFrame;
		if (unsmooth)
			lastFrame = newFrame;
	}
	
	public float getFrame()
	{
		return frame;
	}
	
	/**
	 * Releasing the instance and dropping lines makes the next validateModel rebuild both.
	 */
	private void invalidateModel()
	{
		if (model != null)
		{
			model.isInUse = false;
			model = null;
			lines = null;
		}
	}
	
	/**
	 * Builds only while model is null. On an IllegalArgumentException it prints a message and
	 * leaves lines null but keeps the model, so later calls don't retry until invalidateModel
	 * runs.
	 */
	private void validateModel()
	{
		if (model == null)
		{
			model = Model.getUnusedInstance(modelName, armature, materialName, true);
			model.useMaterials = materialName != null;
			
			try
			{
				int topGroup = -1;
				int leftGroup = -1;
				int rightGroup = -1;
				
				String[] groups = model.getVertexGroups();
				for (int i = 0; i < groups.length; i++)
				{
					if (groups[i].equals("top")) topGroup = i;
					else if (groups[i].equals("left")) leftGroup = i;
					else if (groups[i].equals("right")) rightGroup = i;
				}
				
				if (topGroup == -1) throw new IllegalArgumentException("No top group");
				if (leftGroup == -1) throw new IllegalArgumentException("No left group");
				if (rightGroup == -1) throw new IllegalArgumentException("No right group");
				
				float[] verts = model.getVertices();
				int numVerts = verts.length/3;
				float[] normals = model.getNormals();
				int[][] groupMemberships = model.getVertexGroupMemberships();
				int[] tris = model.getTriangleIndices();
				
				@SuppressWarnings("unchecked")
				IOrderHashSet<Integer>[] neighbors = new IOrderHashSet[numVerts];
				for (int i = 0; i < numVerts; i++)
					neighbors[i] = new IOrderHashSet<Integer>();
				// Each triangle makes its three corners mutual neighbours, giving the adjacency
				// used by the walk below.
				for (int ti = 0; ti < tris.length; ti += 3)
				{
					neighbors[tris[ti+0]].add(tris[ti+1]);
					neighbors[tris[ti+0]].add(tris[ti+2]);
					neighbors[tris[ti+1]].add(tris[ti+0]);
					neighbors[tris[ti+1]].add(tris[ti+2]);
					neighbors[tris[ti+2]].add(tris[ti+0]);
					neighbors[tris[ti+2]].add(tris[ti+1]);
				}
				
				IntList lineVerts = new IntList(8);
				HashSet<Integer> coverage = new HashSet<Integer>();
				IOrderHashSet<Integer> leftVerts = new IOrderHashSet<>();
				IOrderHashSet<Integer> rightVerts = new IOrderHashSet<>();
				
				// Top-group vertices form the first wave. Adding them to coverage means the walk
				// never puts them in a later line.
				for (int vi = 0; vi < numVerts; vi++)
				{
					for (int g: groupMemberships[vi])
					{
						if (g == topGroup)
						{
							if (coverage.add(vi))
								lineVerts.add(vi);
						}
						else if (g == leftGroup)
							leftVerts.add(vi);
						else if (g == rightGroup)
							rightVerts.add(vi);
					}
				}
				
				ArrayList<Line> lines = new ArrayList<>();
				float[] texCoords = new float[2*numVerts];
				float[] texCoords2 = new float[2*numVerts];
				float averageWidth = 0;
				// Breadth-first walk. For example, on a strip with top row A, a row B under it and
				// a row C under that, the first wave is A, its uncovered neighbours B are the
				// second, and C is the third. Each wave needs exactly one left and one right
				// vertex, or Line throws.
				while (lineVerts.length > 0)
				{
					int[] currentLineVerts = lineVerts.toArray();
					Line l = new Line(lines, verts, leftVerts, rightVerts, currentLineVerts);
					averageWidth += l.usWidth;

					//the next line consists of the not yet covered neighbours of this one
					lineVerts.length = 0;
					for (int v: currentLineVerts)
					{
						for (Integer nextV: neighbors[v])
							if (coverage.add(nextV))
								lineVerts.add(nextV);
					}
				}
				if (lines.isEmpty()) throw new IllegalArgumentException("No vertices in top group");
				averageWidth = averageWidth/lines.size();
				// An empty "top" group leaves lines empty and is rejected before the average is
				// taken.
				float length = lines.get(lines.size()-1).dist;
				
				int vRepeat = Math.max(1, (int)(this.vRepeat*length/averageWidth));
				
				for (Line line: lines)
					line.genTexCoords(texCoords, texCoords2, normals, hRepeat, vRepeat/length);
				model.setTexCoords(texCoords, 2);
				model.setTexCoords2(texCoords2, 2);
				
				this.lines = lines.toArray(new Line[lines.size()]);
			}
			catch (IllegalArgumentException e)
			{
				System.out.println("Invalid River  '"+model+"': "+e.toString());
				this.lines = null;
			}
		}
	}
	
	@Override
	public void beginStep()
	{
		// Saving the frame here gives render the start point for interpolating toward whatever
		// frame is set during the step.
		lastFrame = frame;
		super.beginStep();
	}
	
	@Override
	public void step()
	{		
		super.step();
		
		// Timers and fill levels advance only while this object's section mask overlaps the
		// world's.
		if (World.me.getSectionMask().overlaps(getSectionMask()))
		{
			tTimer = (tTimer+1)%tMax;
			nTimer = (short)((nTimer+1)%nMax);
			
			if ((hhState & HH_ACTIVE) != 0)
			{				
				System.arraycopy(hhs, 0, phhs, 0, hhs.length);
				float topFill = (hhState & HH_ON) != 0? 1 : 0;
				boolean activity = false;
				float s = xScale+yScale+zScale;
				float fill = topFill;
				
				for (int i = 0; i < hhs.length; i++)
				{
					float rate;
					if (i == 0)
						rate = 1;
					else
						rate = 12/(float)Math.pow((lines[i].dist-lines[i-1].dist)*s, .5);
					
					float lin = .05f*rate;
					float slo = 1/rate;
					
					float nextFill;
					// Raising the level to 1+slo delays the change for the next line. When
					// filling, level 0.5 with slo 1 passes on 0.25; when emptying, the same case
					// passes on 0.75.
					if (topFill > 0.5f)
						nextFill = (float)Math.pow(hhs[i], 1+slo);
					else nextFill = 1-(float)Math.pow(1-hhs[i], 1+slo);
					
					// Weighted blend plus a linear step, snapping to the target within lin. For
					// example, with rate 2, level 0 and target 1, the blend gives 2/5 = 0.4, the
					// step 0.5. The snap lets levels reach topFill exactly for the test below.
					hhs[i] = (hhs[i]*3+fill*rate)/(3+rate);
					
					if (hhs[i] < fill-lin)
						hhs[i] += lin;
					else if (hhs[i] > fill+lin)
						hhs[i] -= lin;
					else hhs[i] = fill;
					
					if (hhs[i] != topFill)
						activity = true;
					fill = nextFill;
				}
				
				// Once every line sits at topFill, the animation stops. ACTIVE is cleared while ON
				// is kept, and OUTDATED is set so render still applies the final levels.
				if (!activity)
				{
					Arrays.fill(phhs, topFill);
					hhState = (byte)((hhState & HH_ON) | HH_OUTDATED);
				}
			}
		}
		// Marks that a step has run, so push animates from now on.
		firstStep = true;
	}
	
	@Override
	public void endStep()
	{
		super.endStep();
		if (World.me.getSectionMask().overlaps(getSectionMask()) && started && lines != null)
		{
			validateTF();
			
			if (endSmoke)
				if (hhs[hhs.length-1] > 0)
				{
					Line endLine = lines[lines.length-1];
					double dp = (Math.random()-0.5)*endLine.tfWidth;
					Smoke s = new Smoke(endLine.tfCenter.clone().add(endLine.tfVX, dp).add(0, 0, 8).add(V3D.fastRandom(), 8));
					s.xScale *= 2;
					s.yScale *= 2;
					s.gravityMultiplier = -.2f;
					s.zBufferOffset = -0.05f;
					s.maxAlpha = hhs[hhs.length-1]*0.5f;
				}
			
			testIntersection(Player.me);
			
			double maxIntensity = 0;
			for (int i = 0; i < lines.length; i++)
			{
				double intensity = hhs[i]*(1-lines[i].tfCenter.sqDistance(Camera.me.pos)/Calc.sq(2000f));
				if (intensity > maxIntensity)
					maxIntensity = intensity;
			}
			
			Player.me.waterSourceNoise += maxIntensity;
		}
	}
	
	/**
	 * Recomputes only when frame differs from the last computed one. The armature is posed at the
	 * whole frame and the next frame is blended in by the fraction. The bounds are relative to
	 * pos, padded by half the width plus 1 and truncated to short.
	 */
	void validateTF()
	{
		if (lastComputedFrame != frame)
		{		
			ModelArmatureBinding binding = model.getModelArmatureBinding();
			if (armature != null)
			{
				armature.computeFrame((int)frame, 1, false);
				float frac = frame%1;
				if (frac > 0) armature.computeFrame((int)frame+1, frac, false);
			}
			
			Matrix3F m3 = createM3();
			
			minX = minY = minZ = Short.MAX_VALUE;
			maxX = maxY = maxZ = Short.MIN_VALUE;
			
			for (int i = 0; i < lines.length; i++)
			{
				lines[i].computeTF(armature, binding, pos, m3);
				if (i > 0) lines[i].tfDist = lines[i-1].tfDist+lines[i].tfCenter.distance(lines[i-1].tfCenter);
				
				short s = (short)(1+lines[i].tfWidth/2);
				short rx = (short)(lines[i].tfCenter.p[0]-pos.p[0]);
				short ry = (short)(lines[i].tfCenter.p[1]-pos.p[1]);
				short rz = (short)(lines[i].tfCenter.p[2]-pos.p[2]);
				if (rx-s < minX) minX = (short)(rx-s);
				if (ry-s < minY) minY = (short)(ry-s);
				if (rz-s < minZ) minZ = (short)(rz-s);
				if (rx+s > maxX) maxX = (short)(rx+s);
				if (ry+s > maxY) maxY = (short)(ry+s);
				if (rz+s > maxZ) maxZ = (short)(rz+s);
			}
			lastComputedFrame = frame;
		}
	}
	
	private void testIntersection(SphereEntity e)
	{
		// Cheap box rejection first, using the bounds from validateTF.
		if (e.pos.z() < pos.z()+minZ) return;
		if (e.pos.z() > pos.z()+maxZ) return;
		if (e.pos.y() < pos.y()+minY) return;
		if (e.pos.y() > pos.y()+maxY) return;
		if (e.pos.x() < pos.x()+minX) return;
		if (e.pos.x() > pos.x()+maxX) return;

		V3D vy = new V3D();
		V3D offset = new V3D();
		// For each segment between neighbouring lines, the entity is projected along the flow, and
		// across it, onto a quad with interpolated width and level. The first hit acts and
		// returns.
		for (int i = 0; i < lines.length-1; i++)
		{
			Line l0 = lines[i];
			Line l1 = lines[i+1];
			double dd = l1.tfDist-l0.tfDist;
			if (dd <= 0) continue;
			// Dividing by the tfDist step, which equals the centre distance, makes vy a unit
			// vector.
			vy.set(l1.tfCenter).sub(l0.tfCenter).multiply(1/dd); //vy points in direction we're flowing
			offset.set(e.pos).sub(l0.tfCenter);
			double dy = offset.dot(vy);
			// Accepts positions up to one radius past either end, then clamps. For example, with
			// dd 20, radius 10 and dy 25, dy is clamped to 20 and fy is 1.
			if (dy < -e.radius || dy > dd+e.radius) continue;
			dy = Calc.limit(dy, 0, dd);
			
			double fy = dy/dd;
			double hh = hhs[i]*(1-fy) + hhs[i+1]*fy;
			if (hh <= 0) continue;
			V3D vx = l0.tfVX.clone().makeAverage(l1.tfVX, fy).normalize();
			double hw = (l0.tfWidth*(1-fy)+l1.tfWidth*fy)/2;
			
			offset.add(vy, -dy);
			double dx = offset.dot(vx);
			if (Math.abs(dx) > hw + e.radius) continue;
			dx = Calc.limit(dx, -hw, hw);
			
			V3D closestPoint = l0.tfCenter.clone().add(vy, dy).add(vx, dx);
			if (closestPoint.sqDistance(e.pos) < Calc.sq(e.radius+1))
			{
				// Adds 0.36 per step while the speed along the flow is under 6.
				if (e.speed.dot(vy) < 6)
					e.speed.add(vy, 6*.06);
				
				//smokey stuff
				if (Scene.sixtystage%5 == 0)
				{
					Smoke s = new Smoke(closestPoint.clone().add(0, 0, 12).add(V3D.fastRandom(), 8));
					s.speed.add(V3D.fastRandom(), 0.4).add(vy, 1+Math.random()*2);
					s.gravityMultiplier = -.2f;
					s.zBufferOffset = -0.05f;
					s.maxAlpha = (float)hh*0.25f;
				}
				
				if (e == Player.me)
					Player.me.waterSourceNoise += hh*0.75;
				
				return;
			}
		}
	}
	
	private Matrix3F createM3()
	{
		// Built from the x, y and z fields and then scaled, as in render's transform.
		Matrix3F m3 = new Matrix3F(x, y, z);
		m3.scale(xScale, yScale, zScale);
		return m3;
	}

	@Override
	public void render()
	{	
		if ((hhState & (HH_ON | HH_ACTIVE)) == 0)
			return;
		// Builds the model first if needed, through forceEagerEvaluationExt.
		forceEagerEvaluation();
		
		if (armature != null && started)
			if (lines != null) 
				if (frame != lastFrame || forceFrameUpdate)
				{
					// Blends between the last and current step frames by Scene.interp and copies
					// the posed vertices into cachedVerts as the base for z offsets.
					float interpFrame = lastFrame*(1-Scene.interp) + frame*Scene.interp;
					
					int base = (int)interpFrame;
					float frac = interpFrame%1;
					
					armature.computeFrame(base, 1, false);
					if (frac > 0) armature.computeFrame(base+1, frac, false);
					model.updateToArmature(true);
					System.arraycopy(model.getTransformedVertices(), 0, cachedVerts, 0, cachedVerts.length);
					
					forceFrameUpdate = false;
				}
		
		if ((hhState & (HH_ACTIVE | HH_OUTDATED)) != 0)
		{
			float[] dstVerts = model.getTransformedVertices();
			float[] srcVerts = cachedVerts;
			float[] colors = model.getVertexColors();
			
			for (int i = 0; i < lines.length; i++)
			{
				// dz is (hh-1)*zDecrease, so a full line stays put. A line at 0.5 with zDecrease
				// 0.25 drops 0.125, and its alpha becomes the colour alpha times 0.5.
				float hh = phhs[i]*(1-Scene.interp) + hhs[i]*Scene.interp;
				float dz = -1;
				dz += hh;
				dz *= zDecrease;
				
				Line line = lines[i];
				for (int j = 0; j < line.lineVerts.length; j++)
				{
					int vi = line.lineVerts[j];
					dstVerts[vi*3+2] = srcVerts[vi*3+2] + dz;
					colors[vi*4+3] = color[3]*hh;
				}
			}
			model.update(33);
		}

		float[] normals = model.getNormals();
		float[] transNormals = model.getTransformedNormals();
		
		// Recomputed only when nTimer has moved. i/31 gives neighbouring normals different table
		// positions, and nTimer/nMax moves the whole pattern once around the table every nMax
		// steps.
		if (lastComputedNTimer != nTimer)
		{
			for (int i = 0; i < normals.length; i += 3)
				randomizeXY(normals, transNormals, i, (float)i/31+(float)nTimer/nMax, nStrength);
			lastComputedNTimer = nTimer;
		}
		model.update(2);
		
		// Draws twice: first white with the sky reflection map, then in the object colour. The
		// second pass scrolls the surface texture along v and uses alphaFade64 on unit 1 with the
		// second coordinate set. Face culling is off for both passes.
		GL2 gl = GFX.gl;
		gl.glColor4fv(GFX.WHITE, 0);
		gl.glPushMatrix();
		
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, yScale, zScale);
		gl.glDisable(GL2.GL_CULL_FACE);
		
		Water.enableReflectionMap(World.me.getCurrentSkyTexture());
		model.render();
		Water.disableReflectionMap();
		
		gl.glColor4fv(color, 0);
		
		if (this.materialName == null)
			tex.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		// Moves v back by the fraction tTimer/tMax, completing one texture repeat of scrolling per
		// tMax steps.
		gl.glTranslatef(0, -tTimer/tMax, 0);
		
		//0=color, 1=alpha
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		GFX.tex("alphaFade64").enable(0);
		model.render();
		GFX.texDisable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);

		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		if (this.materialName == null)
			tex.disable();

		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glPopMatrix();
	}

	@Override
	public void start()
	{
		// Clears the timers and caches, and forceFrameUpdate makes render pose the armature once.
		messageSent = false;
		firstStep = false;
		nTimer = 0;
		lastComputedNTimer = -1;
		lastComputedFrame = -1;
		forceFrameUpdate = true;
		tTimer = 0;
		validateModel();
		if (lines != null)
		{
			cachedVerts = model.getVertices().clone();
			// Every vertex starts with the object colour; render then rewrites only alpha.
			float[] v = new float[4*(model.getVertices().length/3)];
			for (int i = 0; i < v.length; i += 4)
			{
				v[i+0] = color[0];
				v[i+1] = color[1];
				v[i+2] = color[2];
				v[i+3] = color[3];
			}
			model.setVertexColors(v, 4);
			
			// New arrays start at 0 and the state is OUTDATED alone, so the surface starts off and
			// empty and is not drawn. An invalid model gets state 0 and is never drawn.
			hhs = new float[lines.length];
			phhs = new float[lines.length];
			hhState = HH_OUTDATED;
		}
		else hhState = 0;
		started = true;
	}

	@Override
	public void reset()
	{
		// Restores the model's colours and transform and drops the per-run arrays; the state
		// returns to its constructed default of ON.
		hhState = HH_ON;
		
		if (lines != null)
		{
			model.restoreVertexColors();
			model.restoreTransform(true);
			cachedVerts = null;
			hhs = phhs = null;
		}
		started = false;
	}

	@Override
	protected void transformationChangedExt(byte mask)
	{
		// For the bits in 0x18 the model is released, so the next validateModel rebuilds lines
		// from it.
		if ((mask & 0x18) != 0)
			invalidateModel();
	}
	
	@Override
	protected void forceEagerEvaluationExt()
	{
		validateModel();
	}
	
	@Override
	public Object push(Linkable source, Object message)
	{		
		// Answers false while the model is invalid. A trigger only counts when it changes the
		// state.
		if (lines == null)
			return false;
		if (message == DefaultMessage.TriggerOn)
		{
			// Before the first step, the levels jump straight to full; afterwards, step animates
			// them. The state changes before the message is forwarded, so a link loop back here
			// finds nothing to change and stops.
			if (!isOn())
			{
				if (firstStep) hhState = HH_ON | HH_ACTIVE;
				else
				{
					hhState = HH_ON;
					Arrays.fill(hhs, 1);
					Arrays.fill(phhs, 1);
				}
				sendMessage((DefaultMessage)message);
				return true;
			}
		}
		else if (message == DefaultMessage.TriggerOff)
		{
			if (isOn())
			{
				// The off case mirrors the on case. Before the first step, the levels are zeroed
				// and OUTDATED alone makes render skip drawing.
				if (firstStep) hhState = HH_ACTIVE;
				else
				{
					hhState = HH_OUTDATED;
					Arrays.fill(hhs, 0);
					Arrays.fill(phhs, 0);
				}
				sendMessage((DefaultMessage)message);
				return true;
			}
		}
		return false;
	}
	
	public boolean isOn()
	{
		if ((hhState&HH_ON) != 0) return true;
		else return false;
	}

	@Override
	public void sendInitialMessage()
	{
		// Sends the current state once per start unless a trigger has already sent one.
		if (!messageSent)
			sendMessage(DefaultMessage.valueOf(isOn()));
	}
	
	private void sendMessage(DefaultMessage message)
	{
		for (Linkable l: links)
			l.push(this, message);
		messageSent = true;
	}
	
	void randomizeXY(float[] src, float[] dst, int offset, float randomPos, float strength)
	{
		// Scales the position to the table length, wraps it with Calc.cyclic and interpolates
		// between two neighbouring entries. For example, 0.5 maps to 16 with fraction 0, giving
		// entry 16 alone. The offset is scaled by strength times normal z and added to x and y
		// only.
		randomPos = Calc.cyclic(randomPos*RANDOMS.length, RANDOMS.length);
		int index0 = (int)randomPos;
		int index1 = (index0+1)%RANDOMS.length;
		float frac = randomPos%1;
		strength *= src[offset+2];
		dst[offset+0] = src[offset+0]+strength * ((RANDOMS[index0][0])*(1-frac)+(RANDOMS[index1][0])*frac);
		dst[offset+1] = src[offset+1]+strength * ((RANDOMS[index0][1])*(1-frac)+(RANDOMS[index1][1])*frac);
	}

	/////////////////
	// INTERFACES //
	///////////////
	

	// armature
	public Armature getArmature()
	{
		return armature;
	}

	// textures
	public void setTexture(int slot, Tex newTexture, int subImage)
	{
		// image holds the sub-image index that getSubImage returns truncated to int.
		this.tex = newTexture;
		this.image = subImage;
	}

	public Tex getTexture(int slot)
	{
		return tex;
	}

	public int getSubImage(int slot)
	{
		return (int)image;
	}

	public boolean allowTextureNull(int slot)
	{
		return false;
	}

	public String getTextureDescription(int slot)
	{
		return "Surface";
	}

	public int getNumTextureSlots()
	{
		return 1;
	}

	public String getTextureFilter()
	{
		return null;
	}

	// links
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		// Links are kept by LinkState; acceptLink takes every source.
		links.addIfAccepted(this, other);
	}

	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		return true;
	}

	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	public Linkable[] getLinks()
	{
		return links.getLinks();
	}

	public void setLinks(Linkable[] links)
	{
		this.links.setLinks(links);
	}
	
	// texture repeatable
	public void setRepeat(int slot, float hRepeat, float vRepeat)
	{
		// Only the next validateModel applies new repeats, because texture coordinates are
		// generated there.
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
	}

	public float getHRepeat(int slot)
	{
		return hRepeat;
	}

	public float getVRepeat(int slot)
	{
		return vRepeat;
	}
	
	// scalable
	public void setScale(float xScale, float yScale, float zScale)
	{
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	public float getZScale()
	{
		return zScale;
	}
	
	// model exchangeable
	public void setModel(int slot, String newModelName, String mtllibOverride)
	{
		// Releases the current model so the next validateModel loads the new name. The Plain
		// material name is stored as null, which disables materials and makes render bind tex.
		invalidateModel();
		modelName = newModelName;
		if (PLAIN_MATERIAL.equals(mtllibOverride))
			materialName = null;
		else materialName = mtllibOverride;
	}

	public Model getModel(int slot)
	{
		// Builds the model on demand, so callers can get an instance whose lines are still null
		// when the groups are invalid.
		validateModel();
		return model;
	}

	public String getModelName(int slot)
	{
		return modelName;
	}

	public String getMTL(int slot)
	{
		return materialName == null ? PLAIN_MATERIAL : materialName;
	}

	public String[] getSpecialMTLs()
	{
		return new String[] { PLAIN_MATERIAL };
	}

	public boolean allowModelNull(int slot)
	{
		return false;
	}

	public String getModelDescription(int slot)
	{
		return "Surface";
	}

	public int getNumModelSlots()
	{
		return 1;
	}

	public String getModelFilter()
	{
		return null;
	}
	
	// customizable
	public enum Parameters
	{
		ALPHA_EXPONENT,
		TEX_SHIFT_TIME,
		NORMAL_SHIFT_TIME,
		NORMAL_SHIFT,
		US_Z_DECREASE,
		END_SMOKE
	}

	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		// The period fields are held at a minimum of 1, so step's modulo never sees zero; nMax is
		// cast to short. Unknown names are ignored.
		if (propertyName == Parameters.ALPHA_EXPONENT)
			tExponent = (Float)value;
		else if (propertyName == Parameters.TEX_SHIFT_TIME)
			tMax = Math.max(1, (Float)value);
		else if (propertyName == Parameters.NORMAL_SHIFT_TIME)
			nMax = (short)Math.max(1, (Short)value);
		else if (propertyName == Parameters.NORMAL_SHIFT)
			nStrength = (Float)value;
		else if (propertyName == Parameters.US_Z_DECREASE)
			zDecrease = (Float)value;
		else if (propertyName == Parameters.END_SMOKE)
			endSmoke = (Boolean)value;
	}

	public Object getParameterValue(Enum<?> propertyName)
	{
		// Unknown names give null.
		if (propertyName == Parameters.ALPHA_EXPONENT)
			return tExponent;
		if (propertyName == Parameters.TEX_SHIFT_TIME)
			return tMax;
		if (propertyName == Parameters.NORMAL_SHIFT_TIME)
			return nMax;
		if (propertyName == Parameters.NORMAL_SHIFT)
			return nStrength;
		if (propertyName == Parameters.US_Z_DECREASE)
			return zDecrease;
		if (propertyName == Parameters.END_SMOKE)
			return endSmoke;
		
		return null;
	}

	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}
	
	// AABB
	@Override
	public double getMinimumX()
	{
		// With an invalid model every bound collapses to pos. Otherwise validateTF refreshes the
		// relative bounds before they are offset by pos; the other five getters follow the same
		// pattern.
		if (lines == null)
			return pos.x();
		validateTF();
		return pos.x()+minX;
	}

	@Override
	public double getMinimumY()
	{
		if (lines == null)
			return pos.y();
		validateTF();
		return pos.y()+minY;
	}

	@Override
	public double getMinimumZ()
	{
		if (lines == null)
			return pos.z();
		validateTF();
		return pos.z()+minZ;
	}

	@Override
	public double getMaximumX()
	{
		if (lines == null)
			return pos.x();
		validateTF();
		return pos.x()+maxX;
	}

	@Override
	public double getMaximumY()
	{
		if (lines == null)
			return pos.y();
		validateTF();
		return pos.y()+maxY;
	}

	@Override
	public double getMaximumZ()
	{
		if (lines == null)
			return pos.z();
		validateTF();
		return pos.z()+maxZ;
	}
}
