/*
 * Models a fence post that acts as both terrain and render geometry: a pole cylinder sized by
 * xScale, yScale and zScale, plus one vertical quad from this post's bottom and top to each linked
 * post's bottom and top. Geometry is lazy: transformation, link and scale changes only set
 * collisionsAndModelOutdated or renderUnitsOutdated and destroy or dispose affected resources.
 * validateCollisionsAndModel rebuilds the triangles, the bounding box and the fence mesh on the
 * next bounds, ground, collision or render query. forceEagerEvaluationExt then creates or updates
 * up to three batched render units. The previous set mirrors incoming links so a moved post can
 * invalidate fences that end at it.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.MatrixStack;
import graphics.Tex;
import graphics.VertexF;

import java.util.Arrays;
import java.util.LinkedHashSet;

import mechanics.GameTriangle;
import mechanics.Obstruction;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.V3D;

/** A fence post with a cylindrical pole and a fence mesh spanning to each linked post. */
public class FenceNode
  extends FreeRotateableImpl
  implements Placeable, Linkable, FreeRotateable, Texturable.TextureRepeatable, Scaleable,
             Colorable, RegisteredTerrain.UnobstructiveTerrain, RegisteredTerrain.NoisyTerrain, RenderUnitOwner
{
  final Linkable.LinkState links;

  /**
   * Reverse edges: the nodes whose links point at this one, kept in step by their addLink,
   * breakLink and setLinks.
   */
  LinkedHashSet<FenceNode> previous;

  /** Slots:
    * - 0: Fence.
    * - 1: Cylinder.
    * - 2: Cylinder Caps. */
  Tex[] textures;
  /**
   * Per-slot sub-image index, stored narrowed to a byte.
   */
  byte[] subImages;
  /**
   * Per-slot texture repeat, default 1, applied as a texture-matrix scale when render units are
   * built.
   */
  float[] hRepeats, vRepeats;
  /**
   * Pole height along the local z axis; also the height of this end of every outgoing fence quad.
   */
  public float zScale;

  boolean solid;

  /**
   * Bounding box as offsets from pos, truncated to whole units by the short casts.
   */
  short minX, minY, minZ, maxX, maxY, maxZ;
  /**
   * Two triangles per outgoing link; null while invalidated.
   */
  GameTriangle triangles[]=null;
  /** Fence mesh, with vertices relative to pos. */
  HPRF fenceModel=null;
  boolean collisionsAndModelOutdated=true;

  /** Render units for the fence mesh, the pole walls and the pole caps. */
  RenderUnit fenceUnit=null, wallsUnit=null, capsUnit=null;
  boolean renderUnitsOutdated=true;

  /** The editor can set this. */
  Obstruction obstruction=Obstruction.IGNORE;
  
  public FenceNode(V3D pos)
  {
    this(pos, true);
  }
  public FenceNode(V3D pos, boolean solid)
  {
    super(pos, 2147483636);
    this.solid=solid;
    this.links=new Linkable.LinkState(this);
    this.previous=new LinkedHashSet<>();
    this.textures=new Tex[3];
    this.subImages=new byte [3];
    this.hRepeats=new float[3];
    this.vRepeats=new float[3];
    Arrays.fill(hRepeats, 1.0f);
    Arrays.fill(vRepeats, 1.0f);
    this.xScale=this.yScale=3;
    this.zScale=24;
    // Only solid posts are registered as terrain, and only at construction.
    if(this.solid)
      World.me.addTerrain(this);
  }

  @Override public void setTexture(int slot, Tex newTexture, int subImage)
  {
    // Reassigning the same texture and sub-image keeps the existing render unit.
    if(textures[slot]==newTexture && subImages[slot]==subImage)
      return;

    textures[slot]=newTexture;
    subImages[slot]=(byte)subImage;
    // Only the unit drawn with this slot is destroyed; slot 1, for example, destroys wallsUnit
    // alone and leaves the fence and caps untouched.
    invalidateRenderUnits(slot==0, slot==1, slot==2);
  }
  protected void invalidateRenderUnits(boolean invalidateFence, boolean invalidateWalls, boolean invalidateCaps)
  {
    if(fenceUnit!=null && invalidateFence)
    {
      fenceUnit.destroy();
      fenceUnit=null;
    }
    if(wallsUnit!=null && invalidateWalls)
    {
      wallsUnit.destroy();
      wallsUnit=null;
    }
    if(capsUnit!=null && invalidateCaps)
    {
      capsUnit.destroy();
      capsUnit=null;
    }

    // (Always marked outdated; the flags above only select which units get destroyed.)
    renderUnitsOutdated=true;
  }

  public void destroy()
  {
    super.destroy();
    // Geometry is invalidated before the units are destroyed, so the fence unit goes even if the
    // mesh was kept.
    invalidateCollisionsAndModel();
    invalidateRenderUnits(true,true,true);
  }

  public void transformationChangedExt(byte mask)
  {
    if((mask & 0x20)!=0)
    {
      invalidateRenderUnits(true, false, false);
      invalidateCollisionsAndModel();
    }
    // Linked-from nodes span their fence to us, so they need updating too.
    if((mask & 7)!=0)
      for(var f : previous)
        f.invalidateCollisionsAndModel();
    if((mask & 7 | 8)!=0)
    {
      renderUnitsOutdated=true;
      invalidateCollisionsAndModel();
    }
  }

  /** This method gets called when Placeable applied some transformation automatically. */
  protected void matrixAutoChanged()
  {
    // An automatic transform moves this post, so fences ending here from other posts must be
    // rebuilt as well.
    for(var f : previous)
      f.invalidateCollisionsAndModel();
    renderUnitsOutdated=true;
    invalidateCollisionsAndModel();
  }

  // --------------------------------------------------------------------------
  // TEXTURES
  // --------------------------------------------------------------------------

  public Tex getTexture(int slot)
  {
    return textures[slot];
  }
  public int getSubImage(int slot)
  {
    return subImages[slot];
  }
  public boolean allowTextureNull(int slot)
  {
    return true;
  }
  public String getTextureDescription(int slot)
  {
    if(slot==0)
      return "Fence";
    else if(slot==1)
      return "Pole Walls";
    else
      return "Pole Caps";
  }
  public int getNumTextureSlots()
  {
    return 3;
  }
  public String getTextureFilter()
  {
    return null;
  }

  // --------------------------------------------------------------------------
  // COLLISIONS
  // --------------------------------------------------------------------------

  /** We can ignore the internal triangle vertices, so the absolute positions
    * of the corners should suffice us here. */
  public double getMinimumX(){ validateCollisionsAndModel(); return pos.x()+minX; }
  public double getMinimumY(){ validateCollisionsAndModel(); return pos.y()+minY; }
  public double getMinimumZ(){ validateCollisionsAndModel(); return pos.z()+minZ; }

  public double getMaximumX(){ validateCollisionsAndModel(); return pos.x()+maxX; }
  public double getMaximumY(){ validateCollisionsAndModel(); return pos.y()+maxY; }
  public double getMaximumZ(){ validateCollisionsAndModel(); return pos.z()+maxZ; }

  // --------------------------------------------------------------------------
  // GEOMETRY
  // --------------------------------------------------------------------------

  public void setScale(float xScale, float yScale, float zScale)
  {
    // A zero X or Y scale drops the pole from getRenderUnits, so its wall and cap units are
    // destroyed. Other scale changes keep the units and only mark them outdated.
    boolean noCylinder = xScale==0 || yScale==0;
    invalidateRenderUnits(false, noCylinder, noCylinder);
    this.xScale=xScale;
    this.yScale=yScale;
    this.zScale=zScale;
  }
  protected void validateCollisionsAndModel()
  {
    if(collisionsAndModelOutdated)
    {
      // Two triangles per link, so three links give six triangles.
      triangles=new GameTriangle[2*links.size()];
      // The box starts around the pole from the origin to its top, padded by 1. With z=(0,0,1) and
      // zScale 24, x and y run from -1 to 1 and z from 0 to 25.
      V3D rtop = z.clone().multiply(zScale);
      //Fence bbox
      minX=(short)Math.min(0, rtop.x()-1);
      minY=(short)Math.min(0, rtop.y()-1);
      minZ=(short)Math.min(0, rtop.z()-1);
      maxX=(short)Math.max(0, rtop.x()+1);
      maxY=(short)Math.max(0, rtop.y()+1);
      maxZ=(short)Math.max(0, rtop.z()+1);
      int i=0;
      for(var l : links)
      {
        FenceNode f = (FenceNode)l;
        // Quad corners: bottom and top of this post, then bottom and top of the linked post.
        V3D
          p00 = pos,
          p01 = pos.clone().add(z, zScale),
          p10 = f.pos,
          p11 = f.pos.clone().add(f.z, f.zScale);
        // Both triangles share the diagonal from this post's top to the other post's bottom.
        triangles[i  ] = new GameTriangle(p01, p00, p10);
        triangles[i+1] = new GameTriangle(p10, p11, p01);

        // Expands the box by the linked post's ends, padded by 1. A post at (10,0,0) with the
        // example above raises maxX to 11 and leaves minX at -1.
        minX = (short) Calc.min(minX, p10.x()-pos.x()-1, p11.x()-pos.x()-1);
        minY = (short) Calc.min(minY, p10.y()-pos.y()-1, p11.y()-pos.y()-1);
        minZ = (short) Calc.min(minZ, p10.z()-pos.z()-1, p11.z()-pos.z()-1);
        maxX = (short) Calc.max(maxX, p10.x()-pos.x()+1, p11.x()-pos.x()+1);
        maxY = (short) Calc.max(maxY, p10.y()-pos.y()+1, p11.y()-pos.y()+1);
        maxZ = (short) Calc.max(maxZ, p10.z()-pos.z()+1, p11.z()-pos.z()+1);

        i+=2;
      }

      // The mesh is only built when absent; invalidateCollisionsAndModel disposes it when the link
      // count no longer fits.
      if(fenceModel==null)
      {
        float[] zero3={0,0,0};
        float[] t00={0,1};
        float[] t01={0,0};
        float[] t10={1,1};
        float[] t11={1,0};
        // Texture u runs from 0 at this post to 1 at the linked post; v is 1 at the bottom and 0
        // at the top.
        float[][] ts={t00,t01,t10,t11};

        fenceModel = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false, this+"Model");
        for(i=0; i<triangles.length; i+=2)
        {
          // Each further quad starts its own sequence in the mesh.
          if(i!=0)
            fenceModel.addSequence(5);
          for(int j=0; j<4; j++)
            fenceModel.addVertex(new VertexF(zero3, zero3, null, ts[j], null));
          fenceModel.quad(false);
        }
        fenceModel.end();
      }
      // Write the quad corners and normals into the vertex data.
      var vData = fenceModel.getVData();
      for(i=0; i<triangles.length; i+=2)
      {
        // Reorders the triangle corners back to {p00, p01, p10, p11}, matching the order of ts;
        // the first two vertices take the normal of triangle i, the last two that of triangle i+1.
        V3D[]
          ps={triangles[i].v1, triangles[i].v0, triangles[i+1].v0, triangles[i+1].v1},
          ns={triangles[i].normal, triangles[i].normal, triangles[i+1].normal, triangles[i+1].normal};
        // i grows by 2 per link and each quad has 4 vertices, so link 1 (i=2) starts at vertex 4.
        int offset=i*2*fenceModel.vertexStride;
        for(int j=0; j<4; j++)
        {
          // Positions are stored relative to pos, which the fence unit's model matrix adds back.
          vData[offset  ]=(float)(ps[j].x()-pos.x());
          vData[offset+1]=(float)(ps[j].y()-pos.y());
          vData[offset+2]=(float)(ps[j].z()-pos.z());
          ns[j].toFloat(vData, offset+fenceModel.normalPointer);
          offset+=fenceModel.vertexStride;
        }
      }
      fenceModel.requestVUpdate();

      collisionsAndModelOutdated=false;
    }
  }
  protected void invalidateCollisionsAndModel()
  {
    if(triangles!=null) triangles=null;
    // When the index length still equals links.size()*4, the mesh is reused and only its vertex
    // data is rewritten. Otherwise it is disposed, and the fence unit that referenced it is
    // destroyed.
    if(fenceModel!=null && fenceModel.getIData().length!=links.size()*4)
    {
      fenceModel.dispose(GFX.gl);
      fenceModel = null;
      invalidateRenderUnits(true, false, false);
    }
    renderUnitsOutdated=true;
    collisionsAndModelOutdated=true;
  }

  public Double getGround(V3D position)
  {
    validateCollisionsAndModel();
    // This sentinel means no triangle lies under the position, and null is returned.
    double max=-Double.MAX_VALUE;
    for(int i=0; i<triangles.length; i++)
    {
      // The highest surface among all fence triangles wins.
      Double g=triangles[i].getGround(position, true);
      if(g!=null && g>max)
        max=g;
    }
    if(max>-Double.MAX_VALUE)
      return max;
    return null;
  }
  public boolean hasDoubleSidedFaces()
  {
    return true;
  }
  public boolean testCollision(SphereEntity entity, V3D atPos, byte passIndex)
  {
    validateCollisionsAndModel();
    for(int i=0; i<triangles.length; i++)
    {
      GameTriangle t=triangles[i];
      // Contact handling happens inside collisionTriangle; this method returns false whatever it
      // finds.
      entity.collisionTriangle(this, atPos, t.v0, V3D.ZERO, t.v1, V3D.ZERO, t.v2, V3D.ZERO, t.normal,
                               true, 0.6, 0, true, passIndex);
    }
    return false;
  }

  public float getZScale()
  {
    return zScale;
  }
  public void setRepeat(int slot, float hRepeat, float vRepeat)
  {
    // This does not mark render units outdated, so new repeats show on the next rebuild.
    hRepeats[slot]=hRepeat;
    vRepeats[slot]=vRepeat;
  }
  public float getHRepeat(int slot)
  {
    return hRepeats[slot];
  }
  public float getVRepeat(int slot)
  {
    return vRepeats[slot];
  }

  public void addLink(Linkable other) throws IllegalArgumentException
  {
    if(!(other instanceof FenceNode))
      throw new IllegalArgumentException("FenceNode can only be linked to other FenceNodes.");
    // Records the reverse edge so moving the other post invalidates this post's fence.
    links.addIfAccepted(this, other);
    ((FenceNode)other).previous.add(this);
  }
  public boolean acceptLink(Linkable source) throws IllegalArgumentException
  {
    if(!(source instanceof FenceNode))
      throw new IllegalArgumentException("FenceNode can only be linked to other FenceNodes.");
    // A node this one already links to can't link back, so a pair of posts never spans two fences.
    if(links.contains(source))
      throw new IllegalArgumentException("FenceNode links must not be bidirectional.");
    return true;
  }
  public void breakLink(Linkable other)
  {
    if(other instanceof FenceNode)
      ((FenceNode)other).previous.remove(this);
    links.breakLink(other);
  }
  public Linkable[] getLinks()
  {
    return links.getLinks();
  }
  public void setLinks(Linkable[] links)
  {
    // Unregisters from the old targets before the link set is replaced.
    for(var l : this.links)
      ((FenceNode)l).previous.remove(this);
    this.links.setLinks(links);
    // This iterates the parameter array, which shadows the field. A non-FenceNode entry throws
    // ClassCastException here.
    for(var l : links)
      ((FenceNode)l).previous.add(this);
  }

  @Override
  public Object push(Linkable source, Object message)
  {
    // Fences carry no link messages.
    return null;
  }

  @Override
  public void sendInitialMessage()
  {
  }

  // --------------------------------------------------------------------------
  // RENDERING
  // --------------------------------------------------------------------------

  protected void forceEagerEvaluationExt()
  {
    // Runs first so fenceModel exists before it is handed to the batcher.
    validateCollisionsAndModel();

    if(renderUnitsOutdated)
    {
      var otb=OpaqueGeometryBatcher.me;

      // Fence model & mat.
      if(links.size()>0)
      {
        MatrixStack modelMatrix = new MatrixStack(1, "FenceMatF");
        // Translation only: the mesh vertices are already world-oriented offsets from pos, so this
        // post's rotation is not applied to the fence.
        modelMatrix.translated(pos.x(), pos.y(), pos.z());
        MatrixStack textureMatrix = new MatrixStack(1, "FenceTexF");
        textureMatrix.scalef(hRepeats[0], vRepeats[0], 1);
        Material mat=OpaqueGeometryBatcher.genMaterial(textures[0], subImages[0]);
        mat.doubleSided=true;
        mat.transparentFaces = Material.TransparencyMode.GE_ONE;
        
        // An existing unit is updated in place rather than recreated.
        if(fenceUnit==null)
          fenceUnit = otb.putModel(this, fenceModel, true, mat, color, modelMatrix, textureMatrix);
        else
          fenceUnit.setTransformation(modelMatrix, textureMatrix, mat, color);
      }

      // Cylinder & caps.
      if(xScale>0 && yScale>0)
      {
        MatrixStack modelMatrix = new MatrixStack(1, "FenceMatC");
        modelMatrix.set(transformationMatrix);
        // Halving zScale before the unit translation along z makes the shift zScale/2 in world
        // units, 12 for the default 24.
        modelMatrix.scalef(xScale, yScale, zScale/2);
        modelMatrix.translatef(0, 0, 1);
        // Depth 2 allows the push/pop below, so the caps' repeat is not multiplied by the walls'
        // repeat.
        MatrixStack textureMatrix = new MatrixStack(2, "FenceTexC");
        textureMatrix.push();
        textureMatrix.scalef(hRepeats[1], vRepeats[1], 1);
        if(wallsUnit==null)
          wallsUnit = otb.putModel(this, GFX.unitCylinderOpen0, true, textures[1], subImages[1], color, modelMatrix, textureMatrix);
        else
          wallsUnit.setTransformation(modelMatrix, textureMatrix, textures[1], subImages[1], color);
        textureMatrix.pop();
        textureMatrix.scalef(hRepeats[2], vRepeats[2], 1);
        if(capsUnit==null)
          capsUnit = otb.putModel(this, GFX.unitCylinderCaps0, true, textures[2], subImages[2], color, modelMatrix, textureMatrix);
        else
          capsUnit.setTransformation(modelMatrix, textureMatrix, textures[2], subImages[2], color);
      }

      renderUnitsOutdated=false;
    }
  }
  public boolean useBatchedRendering()
  {
    return true;
  }
  /** Note that if the X or Y scale is not positive, we won't render a pole cylinder. */
  public RenderUnit[] getRenderUnits()
  {
    // Builds or refreshes the units so the array below holds current objects.
    forceEagerEvaluation();
    
    // With two links and scale 3 by 3 the result is [fence, walls, caps]; with no links and xScale
    // 0 it is empty.
    int size=0;
      if(links.size()>0)           size++;
      if(xScale>0 && yScale>0) size+=2;
    RenderUnit[] r = new RenderUnit[size];
    int offset=0;
    if(links.size()>0){  r[offset] = fenceUnit; offset++; }
    if(xScale>0 && yScale>0){  r[offset] = wallsUnit; offset++; r[offset] = capsUnit; offset++; }
    return r;
  }

  public byte getSonancyPriority()
  {
    return 0;
  }
  public Sonancy getNoise(V3D normal, int aux)
  {
    // aux is used as a texture slot index, so it must be 0, 1 or 2.
    return Sonancy.getSonancyFor(textures[aux]);
  }

  // --------------------------------------------------------------------------

  public Obstruction getObstruction()
  {
    return obstruction;
  }
  public void setObstruction(Obstruction obs)
  {
    obstruction=obs;
  }
}
