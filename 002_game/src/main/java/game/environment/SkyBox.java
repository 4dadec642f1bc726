/*
 * Draws a sky cube that follows the camera, cross-fading between the current and next sky cube-map
 * textures as the world's mood changes. The constructor builds six faces once; step recentres the
 * cube on the camera and decays a flash value toward zero, and render draws the textured cube with
 * depth writes off, then adds or subtracts a flat tint for the flash. The static me field holds
 * the latest instance.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import util.V3D;

public class SkyBox
  extends Entity
{
  public static SkyBox me;
  HPRF cube;
  /**
   * Column-major rotation taking the cube's y axis to world z and its z axis to world -y, a
   * quarter turn about x.
   */
  public float[] rotationMatrix = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F };
  /**
   * Flash strength: positive brightens the sky additively and negative darkens it subtractively;
   * step moves it back to 0.
   */
  public float white;
  
  public SkyBox()
  {
    super(new V3D(), 2147418110);
    isPermanent = true;
    me = this;
    // Half-size is a quarter of the far plane so even the corners, at about 0.43 of it, stay
    // inside the view volume.
    float s = Camera.zFar / 4.0F;
    cube = GFX.genHPRF(GL2.GL_STATIC_DRAW, 4, false, false, false, true, true, "SkyBox");
    // Each vertex also carries its corner direction with components ±1.
    cube.addVertex(new VertexF(new float[] { -s, -s, -s }, null, null, new float[] { -1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, -s, s }, null, null, new float[] { -1.0F, -1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, s, -s }, null, null, new float[] { -1.0F, 1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, s, s }, null, null, new float[] { -1.0F, 1.0F, 1.0F }, null));
    cube.quad(true);
    cube.addVertex(new VertexF(new float[] { s, -s, -s }, null, null, new float[] { 1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, -s, s }, null, null, new float[] { 1.0F, -1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, -s }, null, null, new float[] { 1.0F, 1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, s }, null, null, new float[] { 1.0F, 1.0F, 1.0F }, null));
    cube.quad(false);
    cube.addVertex(new VertexF(new float[] { -s, -s, -s }, null, null, new float[] { -1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, -s, s }, null, null, new float[] { -1.0F, -1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, -s, -s }, null, null, new float[] { 1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, -s, s }, null, null, new float[] { 1.0F, -1.0F, 1.0F }, null));
    cube.quad(false);
    cube.addVertex(new VertexF(new float[] { -s, s, -s }, null, null, new float[] { -1.0F, 1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, s, s }, null, null, new float[] { -1.0F, 1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, -s }, null, null, new float[] { 1.0F, 1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, s }, null, null, new float[] { 1.0F, 1.0F, 1.0F }, null));
    cube.quad(true);
    cube.addVertex(new VertexF(new float[] { -s, -s, s }, null, null, new float[] { -1.0F, -1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, -s, s }, null, null, new float[] { 1.0F, -1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, s, s }, null, null, new float[] { -1.0F, 1.0F, 1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, s }, null, null, new float[] { 1.0F, 1.0F, 1.0F }, null));
    cube.quad(true);
    cube.addVertex(new VertexF(new float[] { -s, -s, -s }, null, null, new float[] { -1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, -s, -s }, null, null, new float[] { 1.0F, -1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { -s, s, -s }, null, null, new float[] { -1.0F, 1.0F, -1.0F }, null));
    cube.addVertex(new VertexF(new float[] { s, s, -s }, null, null, new float[] { 1.0F, 1.0F, -1.0F }, null));
    cube.quad(false);
    cube.end();
  }
  
  public void step()
  {
    // Recentred every tick so the sky never comes closer as the camera moves.
    pos.set(Camera.me.pos);
    if (white > 0.0F)
    {
      // Steps of 1/120, so a full flash of 1.0 fades out in 120 ticks.
      white -= 0.008333334F;
      if (white <= 0.0F) {
        white = 0.0F;
      }
    }
    else if (white < 0.0F)
    {
      white += 0.008333334F;
      if (white >= 0.0F) {
        white = 0.0F;
      }
    }
  }
  
  public void render()
  {
    GL2 gl = GFX.gl;
    // Depth writes off so the sky never hides anything drawn after it.
    gl.glDepthMask(false);
    gl.glDisable(GL2.GL_LIGHTING);
    gl.glEnable(GL2.GL_TEXTURE_CUBE_MAP);
    gl.glDisable(GL2.GL_FOG);
    gl.glPushMatrix();
    gl.glTranslated(pos.x(), pos.y(), pos.z());
    gl.glMultMatrixf(rotationMatrix, 0);
    float p = World.me.getMoodProg();
    // During a transition the two skies are drawn with premultiplied weights 1 - p and p, which
    // sum to full coverage; at p = 0.25 the current sky gets 0.75.
    if (p > 0.0F)
    {
      BlendMode.PREMULTIPLIED.set();
      float ip = 1.0F - p;
      gl.glColor4f(0.8F * ip, 0.8F * ip, 0.8F * ip, ip);
      gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, World.me.getCurrentSkyTexture());
      cube.render();
      gl.glColor4f(0.8F * p, 0.8F * p, 0.8F * p, p);
      gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, World.me.getNextSkyTexture());
      cube.render();
    }
    else
    {
      BlendMode.PREMULTIPLIED.set();
      gl.glColor4f(0.8F, 0.8F, 0.8F, 1.0F);
      gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, World.me.getCurrentSkyTexture());
      cube.render();
    }
    gl.glBindTexture(GL2.GL_TEXTURE_CUBE_MAP, 0);
    gl.glDisable(GL2.GL_TEXTURE_CUBE_MAP);
    // Flashes within 0.01 of zero are skipped rather than drawn as an invisible pass.
    if (white > 0.01D)
    {
      gl.glColor4f(white, white, white, 1.0F);
      BlendMode.ADD.set();
      cube.render();
    }
    else if (white < -0.01D)
    {
      gl.glColor4f(-white, -white, -white, 1.0F);
      BlendMode.SUBTRACT.set();
      cube.render();
    }
    gl.glEnable(GL2.GL_FOG);
    gl.glEnable(GL2.GL_LIGHTING);
    BlendMode.NORMAL.set();
    gl.glDepthMask(true);
    gl.glPopMatrix();
  }
  
  public void reset()
  {
    white = 0.0F;
  }
}
