/*
 * A node of a tunnel network that builds, for each linked TunnelVertex, a polygonal tube running
 * from this vertex to the midpoint toward that neighbour, and answers floor, collision and
 * containment queries against those tubes. Geometry is lazy: prepare() runs updateVectors() to
 * derive per-link frames, half lengths, mitre-plane normals and a padded bounding box, then
 * genModel() builds the mesh, and every query calls prepare() while unprepared. setSteps and
 * transformationChanged call unprepare(), which drops the derived data, the model and the render
 * unit. Render units are rebuilt by validateRenderUnits only when marked outdated.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;
import graphics.Tex;
import graphics.VertexF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mechanics.CaveLinkable;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.SectionAnalysisAABB;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

public class TunnelVertex extends Entity implements
		Placeable,
		Scaleable,
		Linkable,
		Customizable,
		RegisteredTerrain,
		CaveLinkable,
		StartResettable,
		Colorable,
		Texturable.TextureRepeatable,
		Texturable.TextureAnimatable,
		RegisteredTerrain.NoisyTerrain,
		RenderUnitOwner
{
	/**
	 * Editor parameters handled by getParameterValue and setParameterValue.
	 */
	public static enum Parameters
	{
		STEPS,
		IS_ENTRANCE
	}

	/**
	 * Per-link frame, index-aligned with tunnelLinks: z points toward the linked vertex, and x and
	 * y span the tube cross-section.
	 */
	V3D [] x, y, z;
	/**
	 * For link j, one entry per other link: the unit direction to that other vertex minus z[j],
	 * normalized. That vector is normal to the plane bisecting the two segment directions, so a
	 * positive dot product with an offset lies on the other segment's side of the mitre.
	 */
	V3D [][] iPlaneNormals; // inverse plane normals
	/**
	 * Half the distance to each linked vertex, since each segment only reaches the midpoint.
	 */
	double [] halfDistance;

	public float hRepeat, vRepeat;

	/**
	 * links holds every link, including cave links; tunnelLinks holds only the TunnelVertex
	 * subset, and only that subset drives geometry.
	 */
	private final LinkState links;
	private ArrayList<TunnelVertex> tunnelLinks;

	private int steps;
	/**
	 * Scales polygon corners so the edge midpoints of a polygon with steps sides lie at xScale.
	 */
	private float outerFactor;
	/**
	 * Recursion guard for manipulate and restore; it is separate from isTraversed, which backs the
	 * CaveLinkable flag.
	 */
	private boolean traversed;

	private HPRF model;
	private boolean prepared;
	/**
	 * Bounding box, valid only after prepare and padded by xScale.
	 */
	public float xMin, xMax, yMin, yMax, zMin, zMax;
	private boolean isTraversed;
	private boolean isEntrance;

	private RenderUnit renderUnit;
	private boolean renderUnitOutdated;


	public TunnelVertex(V3D pos, float scale, int steps)
	{
		super(pos, 2147483636);
		setSteps(steps);
		this.isEntrance = false;
		links = new LinkState(this);
		tunnelLinks = new ArrayList<>();

		this.xScale = scale;
		this.yScale = scale;
		this.hRepeat = 1;
		this.vRepeat = 1;
		this.traversed = false;
		xMin = (float) pos.x();
		xMax = (float) pos.x();
		yMin = (float) pos.y();
		yMax = (float) pos.y();
		zMin = (float) pos.z();
		zMax = (float) pos.z();
		this.prepared = false;
		renderUnit = null;
		renderUnitOutdated = true;

		World.me.addTerrain(this);
	}

	public void setSteps(int steps)
	{
		this.steps = steps;
		// h + 1 = dc cos(PI/sides)
		// dC = 1/cos(PI/sides);
		outerFactor = (float) (1./Math.cos((float) Math.PI/steps));
		unprepare();
	}

	@Override
	public void transformationChanged(byte aspects)
	{
		// Only aspect bits within 0x33 trigger a rebuild. manipulate(1) unprepares this vertex and
		// its direct neighbours, whose half-segments reach toward it, and restore(1) clears their
		// traversed flags again.
		if((aspects & 0x33) != 0)
		{
			manipulate(1);
			restore(1);
		}
	}

	@Override
	public void forceEagerEvaluation()
	{
		if(!prepared)
			prepare();
		// Runs even when already prepared, because texture, colour and repeat changes only mark
		// the render unit outdated.
		validateRenderUnits();
	}

	@Override
	public void render()
	{
		forceEagerEvaluation();
	}

	private void validateRenderUnits()
	{
		// While invisible, the unit stays outdated and is built once visible.
		if(!visible)
			return;
		if(renderUnitOutdated && model != null)
		{
			final MatrixStack textureMatrix;
			// A texture matrix is built only when a texture is set and a repeat differs from 1;
			// otherwise null is passed.
			if(tex != null && (hRepeat != 1.0f || vRepeat != 1.0f))
			{
				textureMatrix = new MatrixStack(1,"TunnelVertexTX");
				textureMatrix.scalef(hRepeat, vRepeat, 1.0f);
			}
			else
				textureMatrix = null;
			// The model is handed to the batcher once; later refreshes only update texture matrix,
			// texture, sub-image and colour on the existing unit.
			if(renderUnit == null)
				renderUnit = OpaqueGeometryBatcher.me.putModel(this, model, true, tex, (int) image, color, null, textureMatrix);
			else
				renderUnit.setTransformation(null, textureMatrix, tex, (int) image, color);
			renderUnitOutdated = false;
		}
	}

	private void updateVectors()
	{
		this.xMin = (float) pos.x();
		this.xMax = (float) pos.x();
		this.yMin = (float) pos.y();
		this.yMax = (float) pos.y();
		this.zMin = (float) pos.z();
		this.zMax = (float) pos.z();

		// The arrays are reallocated to the current link count so they stay index-aligned with
		// tunnelLinks.
		int num = tunnelLinks.size();
		x = new V3D[num];
		y = new V3D[num];
		z = new V3D[num];
		iPlaneNormals = new V3D[num][];
		halfDistance = new double[num];
		
		for(int j=0; j<num; j++)
		{
			TunnelVertex link = tunnelLinks.get(j);
			xMin = Math.min(xMin, (float)link.pos.x());
			xMax = Math.max(xMax, (float)link.pos.x());
			yMin = Math.min(yMin, (float)link.pos.y());
			yMax = Math.max(yMax, (float)link.pos.y());
			zMin = Math.min(zMin, (float)link.pos.z());
			zMax = Math.max(zMax, (float)link.pos.z());
			// Vector to the midpoint; its length becomes halfDistance before z is normalized.
			V3D z = link.getPosition().clone().sub(this.pos).multiply(0.5D);
			double zLen = z.len();
			z.multiply(1./zLen);
			V3D x;
			// Picks a helper axis not parallel to z. y is the normalized cross of helper and z,
			// and x is recomputed from z and y so that all three are mutually perpendicular.
			if(z.isMultipleOf(V3D.Z))
				x = V3D.X.clone();
			else
				x = V3D.Z.clone();
			V3D y = x.createCross(z).normalize();
			x.setCross(z, y).normalize();

			halfDistance[j] = zLen;
			this.x[j]=x;
			this.y[j]=y;
			this.z[j]=z;

			// One normal per other link; with a single link pz is empty, and the wall start later
			// falls back to the vertex itself.
			int n=0;
			int m=tunnelLinks.size()-1;
			V3D[] pz=new V3D[m];
			for(TunnelVertex other: tunnelLinks)
			{
				if(other != link)
				{
					pz[n] = other.getPosition().clone().sub(pos).normalize().sub(z).normalize();
					n++;
				}
			}
			iPlaneNormals[j]=pz;
		}
				
		// Pads the box by the tube radius so walls around the axis segments are included.
		float margin = xScale;
		
		xMin -= margin;
		yMin -= margin;
		zMin -= margin;
		xMax += margin;
		yMax += margin;
		zMax += margin;
	}

	private void genModel()
	{
		// Releases the previous GL model before generating a new one.
		if(model != null)
		{
			model.dispose(GFX.gl);
			model = null;
		}
		model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false,
			getName() + "Model");

		boolean first=true;
		
		for(int j = 0; j < tunnelLinks.size(); j++)
		{
			V3D x = this.x[j];
			V3D y = this.y[j];
			V3D z = this.z[j];
			V3D [] pz=this.iPlaneNormals[j];
			double zLen = halfDistance[j];
			
			// Every segment after the first starts a new sequence in the same model.
			if(!first)
				model.addSequence(5);

			// steps + 1 ring positions: the first and last coincide in space but carry u = 0 and u
			// = 1, so the texture wraps once. Example with steps 4: angles 0, 90, 180, 270 and 360
			// degrees.
			for(int i = 0; i <= steps; i++)
			{
				float d = i * (float) Math.PI * 2 / steps;
				float h = (float) Math.cos(d);
				float v = -(float) Math.sin(d);
				V3D vOff = x.clone().multiply(h * xScale * outerFactor).add(y, v * xScale * outerFactor);
				// Finds where the wall line pos + vOff + z·t crosses each mitre plane: p·(vOff +
				// z·t) = 0 gives t = -p·vOff / (p·z). The largest t is kept, so the wall starts at
				// the mitre cutting furthest forward.
				float mz = -Float.MAX_VALUE;
				for(V3D p: pz)
				{
					double cs = z.dot(p);
					float zOff = (float) (-p.dot(vOff) / cs);
					if(zOff > mz)
						mz = zOff;
				}
				// With no mitre planes the wall starts in the plane of the vertex.
				if(mz == -Float.MAX_VALUE)
					mz = 0;
				V3D plz = this.pos.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor)
					.add(z, mz);
				V3D puz = this.pos.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor)
					.add(z, zLen);
				// The normal points toward the axis because the tube is seen from inside.
				float[] normal = x.clone().multiply(-h).add(y, -v).toFloat();
				float tx = ((float) i)/steps;
				model.addVertex(new VertexF(plz.toFloat(),
					normal, null, new float[]
				{
					tx, 0
				}, null));
				model.addVertex(new VertexF(puz
					.toFloat(), normal, null, new float[]
				{
					tx, 1
				}, null));
				// Each quad joins the previous vertex pair to this one, so none is emitted for i =
				// 0.
				if(i != 0)
				{
					model.quad(false);
				}
			}
			
			// Dead end: a fan cap through the vertex centre, with its normal along z, facing into
			// the tube.
			if(isClosed())
			{
				float[] normal = z.toFloat();
				model.addSequence(6);
				int n = model.getIndex();
				model.addIndex(n);
				model.addVertex(new VertexF(this.pos.toFloat(), normal, null, new float[]
				{
					0.5f, 0.5f
				}, null));
				// Emitted in reverse angle order, so the fan winding differs from the wall's.
				for(int i = steps; i >= 0; i--)
				{
					float d = i * (float) Math.PI * 2 / steps;
					float h = (float) Math.cos(d);
					float v = -(float) Math.sin(d);
					V3D plz = this.pos.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor);
					model.addVertex(new VertexF(plz.toFloat(), normal, null, new float[]
					{
						(1 + v) / 2, (1 + h) / 2
					}, null));
					model.addIndex(n + i + 1);
				}
			}

			// When the neighbour is narrower, an annulus at the midpoint bridges its radius to
			// this one, facing back toward this vertex. Only the wider side draws it, and equal
			// radii draw nothing.
			TunnelVertex t = tunnelLinks.get(j);
			if(t.xScale < xScale)
			{
				float[] normal = Calc.multiplyOpt(z.toFloat(), -1);
				V3D base = this.pos.clone().add(z, zLen);
				model.addSequence(5);
				for(int i = steps; i >= 0; i--)
				{
					float d = i * (float) Math.PI * 2 / steps;
					float h = (float) Math.cos(d);
					float v = -(float) Math.sin(d);
					V3D piz = base.clone().add(x, h * t.xScale * t.outerFactor).add(y,
						v * t.xScale * t.outerFactor);
					V3D poz = base.clone().add(x, h * xScale * outerFactor).add(y, v * xScale * outerFactor);
					float tx = ((float) i)/steps;
					model.addVertex(new VertexF(piz.toFloat(),
						normal, null, new float[]
					{
						tx, 0
					}, null));
					model.addVertex(new VertexF(poz
						.toFloat(), normal, null, new float[]
					{
						tx, 1
					}, null));
					// The first vertex pair only opens the strip, so quads start from the second
					// pair.
					if(i != steps)
					{
						model.quad(false);
					}
				}
			}
			
			first=false;
		}

		model.end();
	}

	@Override
	public void setScale(float top, float bottom, float height)
	{
		// Only top is used, for both xScale and yScale; bottom and height are ignored.
		this.xScale = top;
		this.yScale = top;
	}

	@Override
	public float getZScale()
	{
		return xScale;
	}

	@Override
	public void addLink(Linkable l) throws IllegalArgumentException {
		if(!acceptLink(l))
			throw new IllegalArgumentException("" + "Mutual link impossible: " + this + " and " + l);

		// If the other side already lists this vertex, the link is recorded directly. Otherwise it
		// is added if accepted and the other side is asked to link back; if that throws, both
		// lists are rolled back and the error is rethrown.
		boolean mutual = Arrays.asList(l.getLinks()).contains(this);

		if(mutual)
			links.addLink(l);
		else
			links.addIfAccepted(this, l);
		if(l instanceof TunnelVertex)
			tunnelLinks.add((TunnelVertex) l);

		if(!mutual)
		{
			try {
				l.addLink(this);
			} catch(IllegalArgumentException e) {
				links.breakLink(l);
				tunnelLinks.remove(l);
				System.err.println("Unexpected Failure:");
				e.printStackTrace();
				throw new IllegalArgumentException("Unexpected Failure: ", e);
			}
		}
	}

	@Override
	public boolean acceptLink(Linkable l) throws IllegalArgumentException
	{
		// Never returns false; disallowed types are rejected by throwing.
		if(!(l instanceof TunnelVertex) && !LinkState.isCaveLinkable(l))
			throw new IllegalArgumentException(this + " can only be linked to tunnel/cave network!");
		return true;
	}

	@Override
	public void breakLink(Linkable l)
	{
		links.breakLink(l);
		if(l instanceof TunnelVertex)
		{
			// A tunnel vertex missing from tunnelLinks is reported, but the link is still broken.
			boolean o = tunnelLinks.remove(l);
			if(!o)
				System.err.println("Error in removing tunnel vertex");
		}
		// Mutual recursion ends because, once this side has broken the link, the other side's call
		// no longer finds this vertex in its links.
		if(Arrays.asList(l.getLinks()).contains(this))
			l.breakLink(this);
	}

	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}
	
	@Override
	public boolean hasCaveLinks()
	{
		// Counts all links, cave links included.
		if(links.size()>0)
			return true;
		return false;
	}

	@Override
	public void setLinks(Linkable[] links)
	{
		// Replaces both lists; tunnelLinks keeps the order of the given array.
		this.links.setLinks(links);
		tunnelLinks.clear();
		for(Linkable link: links)
			if(link instanceof TunnelVertex)
				tunnelLinks.add((TunnelVertex) link);
	}

	@Override
	public Object push(Linkable source, Object message)
	{
		return false;
	}

	@Override
	public void sendInitialMessage()
	{
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException
	{
		if(propertyName == Parameters.STEPS)
		{
			// The value is cast directly, so a value of the wrong type throws ClassCastException.
			setSteps((Integer) value);
		}
		else if(propertyName == Parameters.IS_ENTRANCE)
			isEntrance = ((Boolean) value);
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName)
	{
		if(propertyName == Parameters.STEPS)
			return steps;
		if(propertyName == Parameters.IS_ENTRANCE)
			return isEntrance;
		// Unknown parameters yield null.
		return null;
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName)
	{
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames()
	{
		return Parameters.values();
	}

	@Override
	public double getMinimumX()
	{
		// Each bound getter prepares lazily, so the box reflects current links.
		if(!prepared)
			prepare();
		return xMin;
	}

	@Override
	public double getMinimumY()
	{
		if(!prepared)
			prepare();
		return yMin;
	}

	@Override
	public double getMinimumZ()
	{
		if(!prepared)
			prepare();
		return zMin;
	}

	@Override
	public double getMaximumX()
	{
		if(!prepared)
			prepare();
		return xMax;
	}

	@Override
	public double getMaximumY()
	{
		if(!prepared)
			prepare();
		return yMax;
	}

	@Override
	public double getMaximumZ()
	{
		if(!prepared)
			prepare();
		return zMax;
	}
	
	@Override
	public Double getGround(V3D position)
	{
		Double ground = null;
		if(!prepared)
			prepare();
		
		// Horizontal offset from this vertex.
		V3D xyoff = position.clone().sub(pos).z(0);
		boolean holeInBottom = false;

		for(int j = 0; j < tunnelLinks.size(); j++)
		{
			TunnelVertex t = tunnelLinks.get(j);
			V3D dir = z[j].clone();
			// A nearly vertical downward segment within xScale horizontally is a shaft, so there
			// is no floor.
			if(dir.z() < -0.99 && Calc.dist(pos.x(), pos.y(), position.x(), position.y()) < xScale)
				return null;
			// Any downward-sloping link disables the bowl fallback at the end.
			if(dir.z() < -0.1)
				holeInBottom = true;
			if(isClosed() && dir.z() > 0)
			{
				// hx and hy are the frame axes flattened and scaled by 1/sqLen to project the
				// offset into cap coordinates; the +4 widens the hit area.
				V3D hx = x[j].clone().z(0);
				hx.multiply(1 / hx.sqLen());
				V3D hy = y[j].clone().z(0);
				hy.multiply(1 / hy.sqLen());
				if(Calc.dist(xyoff.dot(hx), xyoff.dot(hy)) < xScale * outerFactor + 4)
				{
					double cs = dir.dot(V3D.Z);
					// Where the vertical line through position meets the cap plane; of all
					// candidates, the lowest is kept.
					double zOff = -dir.dot(position.clone().sub(pos)) / cs;
					double candZ = position.z() + zOff;
					if(ground == null || candZ < ground)
						ground = candZ;
				}
			}
			// Near-vertical segments give no wall floor.
			if(Math.abs(dir.z()) >= 0.99)
				continue;
			double cylAngle = Calc.acos(dir.z());
			// Vertical distance from axis to tube bottom for a tube tilted by cylAngle; a
			// horizontal tube gives exactly xScale.
			double zDepth = xScale / Math.sin(cylAngle);
			double flatLen = Calc.dist(pos.x(), pos.y(), t.pos.x(), t.pos.y());
			double zCen, dst;
			if(Math.abs(dir.z()) > .01)
			{
				double odz = dir.z();
				dir.z(0).normalize();
				// The horizontal projection must fall between xScale·dir.z and half the flat
				// length. The axis height is linear in it: flatLen 100 and zf 25 give a quarter of
				// the height difference.
				double minima = xScale * odz;
				double zf = xyoff.dot(dir);
				if(zf < minima || zf > flatLen / 2)
					continue;
				zCen = pos.z() + (t.pos.z() - pos.z()) * zf / flatLen;
				V3D cp = dir.clone().multiply(zf).add(pos).z(zCen);
				dst = cp.distance(position);
			}
			else
			{
				// For level segments, the axial offset must lie between the vertex and the
				// midpoint.
				double dz = position.clone().sub(pos).dot(dir);
				if(dz < 0 || dz > flatLen / 2)
					continue;
				zCen = pos.z();
				dst = pos.distancePlane(position, dir);
			}

			// Within the widened radius, the tube bottom under the axis is a floor candidate.
			if(dst < xScale * outerFactor + 4)
			{
				// tunnel
				double candZ = zCen - zDepth;
				if(ground == null || candZ < ground)
					ground = candZ;
			}
		}
		// Junctions with at least two links and no downward opening get a spherical bowl of radius
		// xScale. Example: xScale 10 and d 6 give zAdd 8, so the floor is pos.z - 8, returned only
		// when position is above it.
		if(ground == null && !holeInBottom && tunnelLinks.size() > 1)
		{
			double d = Calc.dist(pos.x(), pos.y(), position.x(), position.y());
			if(d < xScale * outerFactor + 4)
			{
				double zAdd = Math.sqrt(xScale * xScale - d * d);
				if(position.z() > pos.z() - zAdd)
					return (pos.z() - zAdd);
			}
		}

		return ground;
	}

	private void prepare()
	{
		// Vectors come first because genModel reads the arrays they fill.
		updateVectors();
		genModel();
		prepared = true;
	}

	@Override
	public void destroy()
	{
		super.destroy();
		invalidateRenderUnits();
	}

	private void unprepare()
	{
		// Clearing the derived arrays forces updateVectors to rerun on the next prepare.
		x = y = z = null;
		iPlaneNormals = null;
		halfDistance = null;
		prepared = false;
		invalidateRenderUnits();
		if(model != null)
			model.dispose(GFX.gl);
		model = null;
	}

	private void invalidateRenderUnits()
	{
		if(renderUnit != null)
		{
			renderUnit.destroy();
			renderUnit = null;
		}
		this.renderUnitOutdated = true;
	}

	@Override
	public boolean testCollision(SphereEntity target, V3D atPos, byte passIndex)
	{
		if(!prepared)
			prepare();

		// Broad phase: the bounding box is grown by the sphere's radius and padding.
		if(	atPos.x() < (xMin - target.radius - target.padding) ||
				atPos.x() > (xMax + target.radius + target.padding) ||
				atPos.y() < (yMin - target.radius - target.padding) ||
				atPos.y() > (yMax + target.radius + target.padding) ||
				atPos.z() < (zMin - target.radius - target.padding) ||
				atPos.z() > (zMax + target.radius + target.padding) )
			return false;

		V3D off = atPos.clone().sub(pos);
		boolean contact = false;
		for(int j=0; j < tunnelLinks.size(); j++)
		{
			V3D z = this.z[j];
			V3D [] pz=this.iPlaneNormals[j];
			double zLen = halfDistance[j];

			// zf is the axial coordinate. vOff becomes the radial direction scaled to xScale,
			// giving the nearest wall point, and the normal points toward the axis.
			double zf = z.dot(off);

			V3D vOff = off.clone().add(z, -zf);
			vOff.normalize();
			V3D normal = vOff.clone().reverse();
			vOff.multiply(xScale);
			float mz = -Float.MAX_VALUE;
			for(V3D p: pz)
			{
				double cs = z.dot(p);
				float zOff = (float) (-p.dot(vOff) / cs);
				if(zOff > mz)
					mz = zOff;
			}
			if(mz == -Float.MAX_VALUE)
				mz = 0;

			byte[] edge = new byte[1];
			// mz: off from pos
			zf = Calc.limit(zf, mz, zLen, edge, (byte)0);

			V3D cp = this.pos.clone().add(z, zf).add(vOff);
			
			contact |= target.collisionBall(this, atPos, cp, 0, speed, normal, false,
				0.6D, 0, V3D.Z, 0, true, edge[0], passIndex);

			// circle
			if(isClosed())
			{
				// Closed cap: projects the offset onto the cap plane and collides only within
				// xScale of the centre.
				cp.set(off);
				cp.add(z, -z.dot(cp));
				if(cp.sqLen() < Math.pow(xScale, 2))
				{
					contact |= target.collisionBall(this, atPos, cp.add(pos), 0, speed, z, false, 0.6, 0, V3D.Z, 0,
						true, (byte) 0, passIndex);
				}
			}

			TunnelVertex t = tunnelLinks.get(j);
			if(t.xScale < xScale)
			{
				// Step ring: the radial point is pushed out to the neighbour's radius when inside
				// it (flagged as edge) and placed at the midpoint. It is tested only within this
				// radius; a zero radial length is skipped.
				edge[0]=0;
				cp.set(off);
				cp.add(z, -z.dot(cp));
				double len = cp.len();
				if(len > 0)
				{
					if(len < t.xScale)
					{
						cp.multiply(t.xScale / len);
						edge[0] = 1;
					}
					cp.add(z, zLen);
					if(len < xScale)
					{
						contact |= target.collisionBall(this, atPos, cp.add(pos), 0, speed, null, true, 0.6D, 0, V3D.Z,
							0, true, edge[0], passIndex);
					}
				}
			}
		}
		return contact;
	}

	@Override
	public boolean isBarrier()
	{
		return false;
	}

	@Override
	public boolean isInside(V3D position, double slack)
	{
		if(!prepared)
			prepare();

		V3D off=position.clone().sub(pos);
		
		for(int j=0;j<tunnelLinks.size();j++)
		{
			V3D dir=z[j];
			double len=halfDistance[j];

			double zf=off.dot(dir);
			// Points beyond the midpoint plus slack belong to another segment.
			if(zf>len+slack)
				continue;
			
			V3D cp=dir.clone().multiply(zf);
			double sqDst=cp.sqDistance(off);
			// Radial test with slack plus an extra 8 units.
			if(sqDst<Math.pow(xScale + slack + 8, 2))
			{
				// With no mitre planes, the point only needs to be no more than slack behind the
				// vertex; otherwise it must lie within slack of this side of every mitre plane.
				if(iPlaneNormals[j].length==0)
				{
					if(zf>-slack)
						return true;
				}
				else
				{
					boolean in=true;
					for(int k=0; k < iPlaneNormals[j].length; k++)
					{
						double ipz = off.dot(iPlaneNormals[j][k]);
						if(ipz > slack)
						{
							in = false;
							break;
						}
					}
					if(in)
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public void getMasksFor(List<SectionAnalysisAABB> objects, double slack)
	{
		// Each veto object inside the tunnel ORs this entity's section mask into its full mask.
		for(SectionAnalysisAABB obj: objects)
			if(obj.vetoMask && isInside(obj.position, slack))
				obj.fullMask.or(getSectionMask().bitFieldReadOnly());
	}

	@Override
	public void start()
	{
	}

	@Override
	public void reset()
	{
	}

	
	@Override
	public boolean isEntrance()
	{
		return this.isEntrance;
	}

	@Override
	public void setTraversed(boolean t)
	{
		this.isTraversed = t;
	}

	@Override
	public boolean isTraversed()
	{
		return this.isTraversed;
	}

	void manipulate(int pass)
	{
		// Unprepares this vertex, marks it, and recurses pass levels into unmarked neighbours;
		// restore walks the same depth clearing marks.
		unprepare();
		traversed = true;
		if(pass > 0)
		{
			for(TunnelVertex t: tunnelLinks)
				if(!t.traversed)
					t.manipulate(pass - 1);
		}
	}

	void restore(int pass)
	{
		traversed = false;
		if(pass > 0)
		{
			for(TunnelVertex t: tunnelLinks)
				if(t.traversed)
					t.restore(pass - 1);
		}
	}

	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat)
	{
		this.hRepeat = hRepeat;
		this.vRepeat = vRepeat;
		// Repeats only change the texture matrix, so the unit is refreshed rather than rebuilt.
		renderUnitOutdated = true;
	}

	@Override
	public float getHRepeat(int slot)
	{
		return hRepeat;
	}

	@Override
	public float getVRepeat(int slot)
	{
		return vRepeat;
	}

	@Override
	public void setTexture(int slot, Tex newTexture, int subImage)
	{
		this.tex = newTexture;
		this.image = subImage;
		// A texture change destroys the render unit, and a new one is created on the next
		// validation.
		invalidateRenderUnits();
	}

	@Override
	public void setColor(float[] newColor)
	{
		super.setColor(newColor);
		renderUnitOutdated = true;
	}

	@Override
	public Tex getTexture(int slot)
	{
		return tex;
	}

	@Override
	public int getSubImage(int slot)
	{
		return (int) image;
	}

	@Override
	public boolean allowTextureNull(int slot)
	{
		return true;
	}

	@Override
	public String getTextureDescription(int slot)
	{
		return "Face";
	}

	@Override
	public int getNumTextureSlots()
	{
		return 1;
	}

	@Override
	public String getTextureFilter()
	{
		return null;
	}


	@Override
	public void setImageSpeed(int slot, float imageSpeed)
	{
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot)
	{
		return this.imageSpeed;
	}

	private boolean isClosed()
	{
		// Closed only when the single link is a tunnel vertex and the vertex is not an entrance.
		if(tunnelLinks.size() == 1 && links.getLinks().length == tunnelLinks.size() && !isEntrance)
			return true;
		return false;
	}

	@Override
	public byte getSonancyPriority()
	{
		return 0;
	}

	@Override
	public Sonancy getNoise(V3D with, int b)
	{
		// Sound is chosen from the texture alone; both arguments are ignored.
		return Sonancy.getSonancyFor(tex);
	}

	@Override
	public boolean useBatchedRendering()
	{
		return true;
	}

	@Override
	public RenderUnit[] getRenderUnits()
	{
		forceEagerEvaluation();
		// Returns NONE when no unit exists, for example while invisible or before a model is
		// built.
		return renderUnit == null ? RenderUnit.NONE : new RenderUnit[] { renderUnit };
	}

	@Override
	public boolean hasDoubleSidedFaces()
	{
		return false;
	}
}
