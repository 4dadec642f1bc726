/*
 * An upright elliptical cylinder that blocks sphere colliders and can be switched on and off by
 * link messages. Each endStep updates the shared curse-shape state, then tests every collision
 * listener except camera colliders against the nearest wall point. Rendering builds the material
 * and model lazily through forceEagerEvaluation. setColor drops the material, and
 * transformationChanged with bit 2 drops the model, so the next render rebuilds each. Enabling,
 * start, reset, despawn and looped audio are all passed on to the state object.
 */
package game;

import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;
import graphics.Material;

import main.Scene;

import mechanics.BlockingCurseShape;
import mechanics.PN;
import mechanics.editor.Linkable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.EllipseUtil;
import util.V3D;

public class BlockingCurseCylinder extends Entity implements Scaleable, BlockingCurseShape
{
  /** How far up in the z the cylinder reaches*/
  public float zScale;
  
  protected HPRF model;
  protected boolean limitHeight;
  protected boolean exclusionMode;
  
  protected final BlockingCurseShapeState bcs;
  protected Material mat=null;
  
  public BlockingCurseCylinder(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float depth,
      @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal)
  {
    this(basePos,xScale,yScale,depth,limitedBlockingHeight,internal,true);
  }
  public BlockingCurseCylinder(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float depth,
      @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal, @PN("enabled") boolean enabled)
  {
    this(basePos,xScale,yScale,depth,limitedBlockingHeight,internal,false,enabled);
  }
  public BlockingCurseCylinder(V3D basePos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale(depth)") float depth,
      @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal, @PN("exclusionMode") boolean exclusionMode, @PN("enabled") boolean enabled)
  {
    super(basePos, 320);
    bcs=new BlockingCurseShapeState(this,enabled,internal);
    limitHeight=limitedBlockingHeight;
    this.exclusionMode=exclusionMode;
    color = GFX.RED;
    this.xScale=xScale;
    this.yScale=yScale;
    zScale=depth;
    tex=GFX.tex("grayNoise");
  }
  public BlockingCurseCylinder(V3D basePos, @PN("radius(x/y-Scale)") float radius, @PN("zScale(depth)") float depth,
      @PN("limitedHeight") boolean limitedBlockingHeight, @PN("internal") boolean internal)
  {
    this(basePos, radius, radius, depth, limitedBlockingHeight, internal);
  }
  @Override
  public void setColor(float[] newColor)
  {
    super.setColor(newColor);
    // Clearing the material makes forceEagerEvaluation rebuild it with the new color on the next
    // render.
    mat=null;
  }
  @Override
  public void endStep()
  {
    bcs.update();
    // A shape that is not collidable skips the listener scan entirely.
    if(!bcs.isCollidable())return;
    SphereEntity[] c = World.me.getCollisionListeners();
    for(int i = 0; i<c.length; i ++)
    {
      SphereEntity e = c[i];
      if(e instanceof Camera.CameraCollider)continue;//must filter out the camera
      testCollision(e);
    }
  }
  private void testCollision(SphereEntity e)
  {
    // Broad phase: a box padded by the sphere radius plus 256 on each side. With xScale 100,
    // radius 10 and the base at x 0, spheres beyond x 366 are skipped. The test is never skipped
    // for an internal exclusion shape, because a sphere far outside must still be pulled back in.
    if(!(exclusionMode && isInternal()) && (e.pos.x()<pos.x()-xScale-e.radius-256 || e.pos.y()<pos.y()-yScale-e.radius-256
                        || e.pos.x()>pos.x()+xScale+e.radius+256 || e.pos.y()>pos.y()+yScale+e.radius+256//quick box test
                        || (e.pos.z()<pos.z()-e.radius-256)//below the base
                        || (e.pos.z()>pos.z()+zScale+e.radius+256 && limitHeight)))//above the top
      return;
    double xF=e.pos.x()-pos.x();
    double yF=e.pos.y()-pos.y();
    double zF=e.pos.z()-pos.z();
    // Level 1 marks a contact clamped onto the bottom or top cap rather than the side; it is
    // passed on to collisionBall.
    byte level = 0;
    if(zF<0)//below the bottom
    {
      zF=0;
      level=1;//assume surface will be appropriate
    }else if(limitHeight && zF>zScale)//above the top
    {
      zF=zScale;
      level=1;//assume surface will be appropriate
    }
    // len is the elliptical radius: 1 on the wall and below 1 inside. With scales (100,50) and
    // offset (50,25), len is about 0.707, and dividing gives (70.7,35.4), which lies on the
    // ellipse.
    double len=Calc.dist(xF/xScale, yF/yScale);
    // Dividing by len scales the offset onto the ellipse. A sphere exactly on the axis gives len
    // 0, so the point on the +x wall is used instead.
    if(len==0){xF=xScale; yF=0;}
    else{xF=xF/len; yF=yF/len;}
    V3D point=new V3D(xF,yF,zF);
    //improve an elliptical estimate
    if(xScale!=yScale && len>0)EllipseUtil.improveEstimate(point.p, 0, 1, e.pos.x()-pos.x(), e.pos.y()-pos.y(), xScale, yScale, .02);
    point.add(pos);
    // The normal is the horizontal direction from the axis to the sphere. Internal shapes reverse
    // it so it points back toward the axis.
    V3D n=len==0? new V3D(1,0,0) : new V3D(e.pos.x()-pos.x(),e.pos.y()-pos.y(),0).normalize();
    if(bcs.internal)n.reverse();
    boolean r=e.collisionBall(this, e.pos, point, 0, V3D.ZERO, n, false, .6/*bounce*/, 0, null, 0/*Static surface*/, true, level, (byte)-1);

    // When collisionBall reports no hit in exclusion mode, a sphere within the height range that
    // is on the wrong side is snapped onto the wall point and pushed out by its radius. The wrong
    // side is outside (len>1) for internal shapes and inside (len<1) for external ones.
    if(!r && exclusionMode && e.pos.z()>=pos.z() && (!limitHeight || e.pos.z()<=pos.z()+zScale)
        && (isInternal()? len>1.0 : len<1.0))
      e.pos.set(point).add(n,e.radius);//e must be entirely within this shape
  }
  @Override
  public void render()
  {
    forceEagerEvaluation();
    GL2 gl = GFX.gl;
    gl.glPushMatrix();
    // The square root makes the rise ease out. For example, a rise of 0.25 shows half the height.
    float p=(float)Math.pow(bcs.rise, .5);//spring!
    gl.glTranslated(pos.x(), pos.y(), pos.z()+p*zScale/2);
    // A negative x scale mirrors the model for internal shapes.
    gl.glScaled(bcs.internal?-xScale:xScale, yScale, p*zScale/2);

    // The animation frame comes from the scene stage counters and is wrapped into the texture
    // count.
    mat.subImage=(3-(int)((Scene.fourstage/4f)*((Scene.sixtystage/6f)%4)))%tex.length;
    mat.enable();
    model.render();
    mat.disable();
    gl.glPopMatrix();
    // The lightning bolt to the player is drawn unlit, with alpha equal to the hum magnitude, and
    // lighting is restored afterwards.
    if(bcs.humMagnitude>0)
    {
      gl.glDisable(GL2.GL_LIGHTING);
      gl.glColor4f(color[0], color[1], color[2], bcs.humMagnitude);
      GFX.drawLightningBolt(bcs.humLocation, Player.me.pos, 1.0, 3, 8);
      gl.glEnable(GL2.GL_LIGHTING);
    } 
  }
  protected HPRF genModel(int vUpdateMode)
  {
    // Segment count uses the mean radius but never drops below 5. For example, a radius of 48
    // gives 3, which is raised to 5.
    float radius=(xScale+yScale)/2;
    return GFX.genCylinder(vUpdateMode, Math.max(5, (int)(radius/16)), (int)(zScale/320), -1, (int)(1+radius/8), zScale/(16*(float)Math.PI), GFX.alpha(color,.5f), GFX.alpha(color,0), toString());
  }
  /**
   * The cached model is kept here; it is discarded only by transformationChanged.
   */
  @Override
  public void setScale(float xScale, float yScale, float zScale)
  {
    this.xScale = xScale;
    this.yScale = yScale;
    this.zScale = zScale;
  }
  @Override
  public float getZScale(){return zScale;}
  @Override
  public void transformationChanged(byte mask)
  {
    if((mask & 2) != 0)
    {
      if(model!=null)
      {
        model.dispose(GFX.gl);
        model=null;
      }
    }
  }
  @Override
  public void forceEagerEvaluation()
  {
    if(mat==null)mat=bcs.genMaterial(color, tex);
    validateModel();
  }
  /**
   * The cached render model uses static draw, while getModelCopy builds a fresh, uncached
   * dynamic-draw copy.
   */
  private void validateModel(){if(model==null)model = genModel(GL2.GL_STATIC_DRAW);}
  @Override
  public void addLink(Linkable other) throws IllegalArgumentException
  {
    // Only incoming links are allowed; acceptLink accepts any source.
    throw new IllegalArgumentException(this+" cannot have outgoing links!");
  }
  @Override
  public boolean acceptLink(Linkable source) throws IllegalArgumentException
  {
    return true;
  }
  @Override
  public void breakLink(Linkable other)
  {
    throw new IllegalArgumentException(this+" cannot have outgoing links!");
  }
  @Override
  public Linkable[] getLinks()
  {
    return new Linkable[]{};
  }
  @Override
  public void setLinks(Linkable[] links){/*cannot have outgoing links*/}
  @Override
  public Object push(Linkable source, Object message)
  {
    // Returns true only when the message actually changed the enabled state.
    if(message == Linkable.DefaultMessage.TriggerOn)
    {
      if(!bcs.isEnabled()){bcs.enable(); return true;}
    }else if(message == Linkable.DefaultMessage.TriggerOff)
    {
      if(bcs.isEnabled()){bcs.disable(); return true;}
    }
    return false;
  }
  @Override
  public void sendInitialMessage(){}
  @Override
  public void start()
  {
    bcs.start();
  }
  @Override
  public void reset()
  {
    bcs.reset();
  }
  @Override
  public void setVisible(boolean v)
  {
    visible=v;
  }
  @Override
  public void despawn()
  {
    bcs.despawn();
  }
  @Override
  public void getSurfacePoint(V3D referencePosition, V3D outputSurfacePoint, V3D outputNormal)
  {
    // The side point comes from the horizontal direction scaled by xScale and yScale, with the
    // height clamped to the cylinder. For a radius-100 circle at the origin, the reference
    // (200,0,-50) gives the point (100,0,0).
    outputNormal.set(referencePosition).sub(pos).z(0.0).normalize();
    outputSurfacePoint.set(pos).z(Math.max(pos.p[2], referencePosition.p[2]));//snaps to bottom if undercut
    if(limitHeight && outputSurfacePoint.p[2]>pos.p[2]+zScale) outputSurfacePoint.p[2]=pos.p[2]+zScale;//snaps to top if overcut
    //the above can potentially result in weirdness (especially if the reference collider doesn't check the surface normal)
    // but it's better than having no info at all
    outputSurfacePoint.add(outputNormal.p[0]*xScale, outputNormal.p[1]*yScale, 0);//add to place surface on side
  }
  @Override
  public boolean isInternal(){return bcs.internal;}
  @Override
  public HPRF getModelCopy()
  {
    return genModel(GL2.GL_DYNAMIC_DRAW); 
  }
  @Override
  public boolean isDoubleSided(){return false;}

  @Override
  public String[] getSharedLoops()
  {
    return SHARED_LOOPS;
  }
  @Override
  public boolean updateLoop(SharedLoopManager.ClipSettings s, boolean isFirst)
  {
    // Always reports the loop as still in use.
    bcs.updateLoop(s, isFirst);
    return true;
  }
}
