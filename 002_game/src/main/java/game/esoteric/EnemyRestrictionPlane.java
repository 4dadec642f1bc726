/*
 * Editor marker for a restriction plane that enemy spawners link to. It draws a translucent square
 * oriented by its transformation matrix, with a blue line along its Z vector that marks the
 * forward side. It has no outgoing links, holds no link state and ignores every pushed message. It
 * accepts incoming links only from EnemySpawner and ScenarioSpawner. start hides the marker and
 * reset shows it again.
 */
package game.esoteric;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;
import com.jogamp.opengl.fixedfunc.GLMatrixFunc;

import game.EffectDepthUnmasker;

import graphics.GFX;

import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.V3D;

@Linkable.HelpText("EnemySpawners for enemies that support area restriction can be linked to this object "+
                   "to prevent the enemy from going behind this plane. The forward direction is indicated "+
                   "with the blue line. Note the size of the restriction plane is always infinite.")
public class EnemyRestrictionPlane extends FreeRotateableImpl implements Placeable, FreeRotateable, Linkable, StartResettable
 {private final static float[] COLOR=new float[]{0.3372549f, 0.4f, 0.45882353f, 0.5019608f};

  public EnemyRestrictionPlane(V3D pos)
   {super(pos, 264, 0);
    // These scales are applied with glScalef in render, so they set only the drawn size of the
    // square.
    xScale=128;
    yScale=128;
    color=COLOR;
    }
  @Override public void addLink(Linkable other) throws IllegalArgumentException
   {throw new IllegalArgumentException(this+" cannot have outgoing links");}
  /**
   * Returns true only when the source is an EnemySpawner or a ScenarioSpawner. Every other source
   * is refused.
   */
  @Override public boolean acceptLink(Linkable source) throws IllegalArgumentException
   {if(source instanceof EnemySpawner || source instanceof ScenarioSpawner)
     return true;
    return false;
    }
  @Override public void breakLink(Linkable other){}
  @Override public Linkable[] getLinks()
   {return new Linkable[0];}
  @Override public void setLinks(Linkable[] links){}
  @Override public Object push(Linkable source, Object message)
   {return false;}
  @Override public void sendInitialMessage()
   {}
  @Override public void transformationChangedExt(byte mask)
   {}
  @Override public void forceEagerEvaluationExt()
   {}
  
  @Override public void start()
   {visible=false;}
  @Override public void reset()
   {visible=true;}
  
  @Override public void render()
   {forceEagerEvaluation();
    GL2 gl=GFX.gl;
    gl.glColor4fv(color,0);
    // Lighting and face culling are switched off so the square is drawn unlit in its flat colour
    // and shows from both sides. Both are switched back on after the matrix is popped.
    gl.glDisable(GLLightingFunc.GL_LIGHTING);
    gl.glDisable(GL.GL_CULL_FACE);
    gl.glPushMatrix();
    gl.glMultMatrixf(transformationMatrix, 0);
    gl.glScalef(xScale, yScale, 1);
    GFX.unitSquare.render();
    GFX.gl.glMatrixMode(GLMatrixFunc.GL_MODELVIEW);
    gl.glPopMatrix();
    gl.glEnable(GL.GL_CULL_FACE);
    gl.glEnable(GLLightingFunc.GL_LIGHTING);
    // The two points form a blue line from the plane's position 64 units along its Z vector, which
    // marks the forward direction.
    EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.BLUE);
    EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(),64), GFX.BLUE);
    }
  }
