/*
 * Renders and queries a flat water sheet whose orientation comes from three basis vectors,
 * optionally following the camera as an endless surface. validateModel builds a disc mesh of
 * concentric rings once and rewrites its vertex normals with two travelling sine waves when
 * dynamic water is on, with step advancing the wave phases each tick. getHeight projects a
 * horizontal point onto the tilted plane, then rejects points outside the extents or inside linked
 * hole bitmaps. render uses the stencil buffer so that hole masks cut the sheet and the reflection
 * and player shadow appear only on visible water pixels.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Player;
import game.esoteric.BitmapHoleForRotateableWater;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import io.IOH;

import main.Main;

import mechanics.AbstractWater;
import mechanics.PN;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.Compass;
import util.V3D;

public class RotateableWater
  extends AbstractWater
  implements Placeable, FreeRotateable, Scaleable, Colorable, Linkable
{
  /**
   * Orthonormal frame of the sheet: x and y span the surface and z is its normal; render and
   * getHeight both read them.
   */
  protected V3D x;
  protected V3D y;
  protected V3D z;
  /**
   * Axis-aligned cutoff that getHeight tests before any projection; infinite sheets use positive
   * infinity so the test never rejects.
   */
  protected double safeDistance;
  public final boolean infinite;
  final LinkState links;
  /**
   * True while the vertex buffer holds wave normals, so that turning dynamic water off restores
   * flat normals once instead of on every call.
   */
  boolean hasDeformedNormals = false;
  HPRF model = null;
  /**
   * Set by step each tick and by a rebuild so validateModel rewrites the wave normals.
   */
  boolean normalsOutdated = true;
  float xWaves;
  float yWaves;
  /**
   * Wave phases as fractions of a cycle, kept cyclic with period 1 in step.
   */
  float xPhase;
  float yPhase;
  float xAmp;
  float yAmp;
  /**
   * Steps per phase cycle: 51 ticks for x, while the negative y value makes the y phase run
   * backwards over 141 ticks.
   */
  short xTime;
  short yTime;
  /**
   * Remaining rumble ticks from the last splash, counted down in endStep.
   */
  short splashInt;
  float splashSize;
  private static final int STAGE = 12;
  
  public RotateableWater(V3D pos, @PN("Infinite") boolean infinite, float xScale, float yScale)
  {
    super(pos, 65535);
    this.infinite = infinite;
    this.xScale = xScale;
    this.yScale = yScale;
    zScale = 0.0F;
    // Clones keep editor rotations from altering the shared V3D axis constants.
    x = V3D.X.clone();
    y = V3D.Y.clone();
    z = V3D.Z.clone();
    computeSafeDistance();
    

    xPhase = 0.0F;
    yPhase = 0.0F;
    yTime = -141;
    xTime = 51;
    yWaves = 166.0F;
    xWaves = 976.0F;
    yAmp = 130.0F;
    xAmp = 30.0F;
    
    links = new LinkState(this);
    World.me.addWater(this);
  }
  
  public V3D getXVector()
  {
    return x;
  }
  
  public V3D getYVector()
  {
    return y;
  }
  
  public V3D getZVector()
  {
    return z;
  }
  
  public void transformationChanged(byte mask)
  {
    computeSafeDistance();
  }
  
  private void computeSafeDistance()
  {
    if (infinite) {
      safeDistance = Double.POSITIVE_INFINITY;
    } else {
      // 1.415 covers the half-diagonal of the scaled square plus a margin of 1; for a largest
      // scale of 10 the cutoff is 15.15.
      safeDistance = (1.0D + 1.415D * Math.max(xScale, yScale));
    }
  }
  
  public void forceEagerEvaluation()
  {
    validateModel();
  }
  
  /**
   * Level 0 gives 1/4096 and level 12 gives exactly 1, so the outer ring has radius 1 and glScalef
   * in render stretches it to the x and y scales.
   */
  private static float radiusForLevel(int level)
  {
    return (float)(1.0D / Math.pow(2.0D, 12 - level));
  }
  
  private void validateModel()
  {
    if (model == null)
    {
      // Mesh is built once and reused; destroy clears it so the next render rebuilds it.
      float[] N = { 0.0F, 0.0F, 1.0F };
      model = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_STATIC_DRAW, 6, true, false, false, false, false, false, false, "RotateableWaterModel");
      model.addIndex(0);
      model.addVertex(new VertexF(new float[] { 0.0F, 0.0F, 0.0F }, N, null, null, null));
      int lastLoopStart = model.getIndex();
      int pS = 0;
      int nS = 8;
      float rad = radiusForLevel(0);
      for (int i = 0; i < nS; i++)
      {
        Compass dir = Compass.value(i);
        model.addVertex(new VertexF(new float[] { rad * (-1.0F + dir.dx * 2), rad * (-1.0F + dir.dy * 2), 0.0F }, N, null, null, null));
      }
      // Runs from nS down to 0 so the first ring vertex is emitted at both ends and the fan around
      // the centre vertex closes.
      for (int i = nS; i >= 0; i--) {
        model.addIndex(1 + i % nS);
      }
      // Each pass adds one ring and triangles joining it to the previous ring; vertex counts
      // double at levels 1, 4, 7 and 10, going 8, 16, 32, 64, 128.
      for (int si = 1; si <= 12; si++)
      {
        model.addSequence(4);
        

        rad = radiusForLevel(si);
        int loopStart = model.getIndex();
        boolean incr = si % 3 == 1;
        pS = nS;
        if (incr) {
          nS *= 2;
        }
        for (int i = 0; i < nS; i++)
        {
          float angle = (float) Math.PI * i * 2.0F / nS;
          float x0 = Calc.fastCos(angle);
          float y0 = -Calc.fastSin(angle);
          // Dividing by the length of the fast sin/cos pair corrects their approximation error so
          // every vertex lies exactly on radius rad.
          double len = Calc.dist(x0, y0);
          x0 *= rad;
          y0 *= rad;
          x0 = (float)(x0 / len);
          y0 = (float)(y0 / len);
          model.addVertex(new VertexF(new float[] { x0, y0, 0.0F }, N, null, null, null));
        }
        // When the ring doubled, previous vertex i meets new vertices 2i, 2i+1 and 2i+2, giving
        // three triangles per segment; oni wraps so the last segment joins vertex 0.
        if (incr)
        {
          for (int i = 0; i < pS; i++)
          {
            int ini = (i + 1) % pS;
            int oni = (i * 2 + 2) % nS;
            model.addIndex(lastLoopStart + i);
            model.addIndex(loopStart + i * 2 + 1);
            model.addIndex(loopStart + i * 2);
            
            model.addIndex(lastLoopStart + i);
            model.addIndex(lastLoopStart + ini);
            model.addIndex(loopStart + i * 2 + 1);
            
            model.addIndex(lastLoopStart + ini);
            model.addIndex(loopStart + oni);
            model.addIndex(loopStart + i * 2 + 1);
          }
        }
        else
        {
          // Same vertex count on both rings, so each segment becomes a quad of two triangles, with
          // ni wrapping to close the ring.
          for (int i = 0; i < pS; i++)
          {
            int ni = (i + 1) % pS;
            model.addIndex(lastLoopStart + i);
            model.addIndex(loopStart + ni);
            model.addIndex(loopStart + i);
            
            model.addIndex(lastLoopStart + i);
            model.addIndex(lastLoopStart + ni);
            model.addIndex(loopStart + ni);
          }
        }
        pS = nS;
        lastLoopStart = loopStart;
      }
      model.end();
      normalsOutdated = true;
    }
    if (Main.gfxSettings.dynamicWater)
    {
      if (normalsOutdated)
      {
        float[] data = model.getVData();
        for (int i = 0; i < data.length; i += model.getVStride())
        {
          int vi = i + model.getVertexPointer();
          int ni = i + model.getNormalPointer();
          // Vertex coordinates span -1 to 1, so 1 plus the coordinate runs 0 to 2 across the disc;
          // the wave count sets how many half-periods fit and the phase shifts the pattern over
          // time.
          float xa = (float) Math.PI * ((1.0F + data[vi]) * xWaves + 2.0F * xPhase);
          float ya = (float) Math.PI * ((1.0F + data[(vi + 1)]) * yWaves + 2.0F * yPhase);
          float xd = Calc.fastSin(xa) * xAmp;
          float yd = Calc.fastSin(ya) * yAmp;
          data[ni] = xd;
          data[(ni + 1)] = yd;
          // Normals stay unnormalized: amplitudes tilt them and the fixed z of 0.5 keeps them
          // pointing up.
          data[(ni + 2)] = 0.5F;
        }
        model.requestVUpdate();
        hasDeformedNormals = true;
      }
    }
    else if (hasDeformedNormals)
    {
      float[] data = model.getVData();
      for (int i = 0; i < data.length; i += model.getVStride())
      {
        int ni = i + model.getNormalPointer();
        data[ni] = 0.0F;
        data[(ni + 1)] = 0.0F;
        data[(ni + 2)] = 1.0F;
      }
      model.requestVUpdate();
      hasDeformedNormals = false;
    }
  }
  
  /**
   * Every point counts as in bounds here; getHeight does the actual rejection.
   */
  public boolean isInBounds(double xPos, double yPos)
  {
    return true;
  }
  
  public double getHeight(double xPos, double yPos)
  {
    return getHeight(xPos, yPos, false);
  }
  
  public double getHeight(double xPos, double yPos, boolean ignoreHoles)
  {
    // A sheet almost vertical has no usable height; dividing by z.z below would blow up.
    if (Math.abs(z.z()) < 0.01D) {
      return -Double.MAX_VALUE;
    }
    V3D foffset = new V3D(xPos - pos.x(), yPos - pos.y(), 0.0D);
    if ((Math.abs(foffset.x()) > safeDistance) || (Math.abs(foffset.y()) > safeDistance)) {
      return -Double.MAX_VALUE;
    }
    // Subtracting dz/z.z along world Z moves the offset onto the plane; for z = (0, 0.6, 0.8) and
    // offset (0, 4, 0), dz = 2.4, the shift is 3, and the height is pos.z minus 3.
    double dz = z.dot(foffset);
    double daz = dz / z.z();
    foffset.add(V3D.Z, -daz);
    double dx = foffset.dot(x);
    double dy = foffset.dot(y);
    // Local coordinates are compared against the scales because the mesh radius is 1, so a scale
    // acts as a half-extent.
    if ((!infinite) && ((Math.abs(dx) > xScale) || (Math.abs(dy) > yScale))) {
      return -Double.MAX_VALUE;
    }
    // Any linked hole that touches the point makes it count as no water.
    if (!ignoreHoles) {
      for (Linkable l : links) {
        if (((BitmapHoleForRotateableWater)l).touches(xPos, yPos)) {
          return -Double.MAX_VALUE;
        }
      }
    }
    return pos.z() + foffset.z();
  }
  
  /**
   * Ignores holes, unlike the two-argument getHeight.
   */
  public double getSafeZ(V3D pos)
  {
    return getHeight(pos.x(), pos.y(), true);
  }
  
  public void splash(double xPos, double yPos, int splashIndex, float size, int splashDuration)
  {
    splashSize = size;
    splashInt = ((short)splashDuration);
  }
  
  public float[] getSplashColor()
  {
    return GFX.WHITE;
  }
  
  public void setScale(float xScale, float yScale, float zScale)
  {
    this.xScale = xScale;
    this.yScale = yScale;
  }
  
  public float getZScale()
  {
    return 0.0F;
  }
  
  public void step()
  {
    super.step();
    // A phase changes by 1/51 per tick for x, so the x wave repeats every 51 ticks.
    xPhase = Calc.cyclic(xPhase + 1.0F / xTime, 1.0F);
    yPhase = Calc.cyclic(yPhase + 1.0F / yTime, 1.0F);
    
    normalsOutdated = true;
  }
  
  public void endStep()
  {
    super.endStep();
    if (splashInt > 0)
    {
      // Rumble fades linearly: size 500 over 10 ticks gives 2.0, then 1.8, down to 0.2.
      IOH.rumble(splashInt * splashSize / 2500.0F);
      splashInt = ((short)(splashInt - 1));
    }
  }
  
  public void render()
  {
    validateModel();
    GL2 gl = GFX.gl;
    
    gl.glColor3f(1.0F, 1.0F, 1.0F);
    // Stencil starts at 0; hole masks write 2 where their bitmap is fully opaque, with colour and
    // depth writes off so they only mark pixels.
    gl.glClearStencil(0);
    gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
    gl.glEnable(GL2.GL_STENCIL_TEST);
    gl.glStencilFunc(GL2.GL_ALWAYS, 2, 255);
    
    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
    gl.glColorMask(false, false, false, false);
    gl.glDepthMask(false);
    gl.glDisable(GL2.GL_CULL_FACE);
    gl.glEnable(GL2.GL_ALPHA_TEST);
    gl.glAlphaFunc(GL2.GL_GEQUAL, 1.0F);
    for (Linkable l : links) {
      ((BitmapHoleForRotateableWater)l).renderProjectedMask(this);
    }
    gl.glDisable(GL2.GL_ALPHA_TEST);
    gl.glAlphaFunc(GL2.GL_GEQUAL, 1.0F);
    gl.glEnable(GL2.GL_CULL_FACE);
    gl.glColorMask(true, true, true, true);
    gl.glDepthMask(true);
    
    // Passes where the stored value is at most 1, so hole pixels marked 2 reject the water while
    // the rest are drawn and become 1.
    gl.glStencilFunc(GL2.GL_GEQUAL, 1, 255);
    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
    gl.glPushMatrix();
    
    V3D p;
    // An endless sheet is recentred under the camera at the plane's height; the fade map hides the
    // edge of the finite mesh.
    if (infinite) {
      p = new V3D(Camera.me.pos.p[0], Camera.me.pos.p[1], getHeight(Camera.me.pos.p[0], Camera.me.pos.p[1], true));
    } else {
      p = pos;
    }
    // Column-major matrix whose first three columns are the basis vectors and whose last column is
    // the translation, mapping mesh space onto the tilted sheet.
    float[] tm = { (float)x.p[0], (float)x.p[1], (float)x.p[2], 0.0F, 
      (float)y.p[0], (float)y.p[1], (float)y.p[2], 0.0F, 
      (float)z.p[0], (float)z.p[1], (float)z.p[2], 0.0F, 
      (float)p.p[0], (float)p.p[1], (float)p.p[2], 1.0F };
    
    gl.glMultMatrixf(tm, 0);
    gl.glScalef(xScale, yScale, 1.0F);
    gl.glColor4fv(color, 0);
    Water.enableReflectionMap(World.me.getCurrentSkyTexture());
    if (infinite) {
      Water.enablefadeMap(GFX.tex("alphaCircle64").tex[0], 0.0F, 0.0F, 2.0F, 2.0F);
    }
    model.render();
    if (infinite) {
      Water.disableFadeMap();
    }
    Water.disableReflectionMap();
    gl.glPopMatrix();
    
    gl.glDisable(GL2.GL_DEPTH_TEST);
    // Draws only over water pixels, and resets each one to 0 so overlapping reflection or shadow
    // geometry draws there at most once.
    gl.glStencilFunc(GL2.GL_EQUAL, 1, 255);
    gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_ZERO);
    if (Main.gfxSettings.dynamicWater) {
      Player.me.renderReflection();
    }
    V3D pipos = Player.me.iPos();
    double piz = getHeight(pipos.x(), pipos.y());
    // Shadow opacity grows with camera height above the water: 24 units up gives 0.5, 48 or more
    // gives full opacity.
    gl.glColor4f(1.0F, 1.0F, 1.0F, (float)Calc.limit((Camera.me.pos.z() - piz) / 48.0D, 0.0D, 1.0D));
    GFX.drawTexture(GFX.tex("shadow64"), 0, (float)pipos.x(), (float)pipos.y(), (float)piz, 8, 0.5F, 0.5F, 0.0F);
    gl.glEnable(GL2.GL_DEPTH_TEST);
    gl.glDisable(GL2.GL_STENCIL_TEST);
  }
  
  public void destroy()
  {
    super.destroy();
    if (model != null)
    {
      model.dispose(GFX.gl);
      model = null;
      normalsOutdated = true;
    }
  }
  
  public void addLink(Linkable other)
    throws IllegalArgumentException
  {
    // Only hole bitmaps are valid link targets; any other type is refused with an exception.
    if ((other instanceof BitmapHoleForRotateableWater)) {
      links.addIfAccepted(this, other);
    } else {
      throw new IllegalArgumentException(getClass().getSimpleName() + " can only link to " + 
        BitmapHoleForRotateableWater.class.getSimpleName() + " objects.");
    }
  }
  
  public boolean acceptLink(Linkable source)
    throws IllegalArgumentException
  {
    // Links are outgoing only, so every incoming request is refused.
    throw new IllegalArgumentException(getClass().getSimpleName() + " cannot have incoming links.");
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
  
  public Object push(Linkable source, Object message)
  {
    return Boolean.valueOf(false);
  }
  
  public void sendInitialMessage() {}
  
  public WaterBB getBounds()
  {
    return null;
  }
}
