/*
 * Editor-placed lock icon that locks or unlocks the doors it is linked to. On a TriggerOn message
 * it adds itself as a lock to each linked SectionSeparator, and on TriggerOff it removes that
 * lock. Links live in a LinkState, and addLink only accepts SectionSeparator targets, which is
 * what the casts in push and reset depend on. start hides the icon, and reset shows it again.
 */
package game.esoteric;

import game.PointSpriteRenderer;
import game.SectionSeparator;
import game.particles.OrthoEntity;

import graphics.GFX;

import main.Scene;

import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.Compass;
import util.V3D;

@Linkable.HelpText("When receiving an ON event, this object will add itself as a lock to any doors"+
                   "that it is linked to. The lock is removed when an OFF event is received.")
public class DoorLock extends OrthoEntity implements Placeable, Linkable, StartResettable
 {final LinkState links=new LinkState(this);
  
  public DoorLock(V3D pos)
   {super(pos, 0);
    tex=GFX.spr("iconLock");
    }
  @Override
  public void addLink(Linkable other) throws IllegalArgumentException
   {if(other instanceof SectionSeparator)
     {links.addLink(other);
      }
    else throw new IllegalArgumentException(this+" can only be linked to doors.");
    }
  @Override public boolean acceptLink(Linkable source)
   {return true;}
  @Override public void breakLink(Linkable other)
   {links.breakLink(other);}
  @Override
  public Linkable[] getLinks()
   {return links.getLinks();}
  @Override public void setLinks(Linkable[] links)
   {this.links.setLinks(links);}

  @Override
  public Object push( Linkable source, Object message)
   {if(message==DefaultMessage.TriggerOn)
     {for(Linkable l:links)
       ((SectionSeparator)l).addLock(this);
      return true;
      }
    else if(message==DefaultMessage.TriggerOff)
     {for(Linkable l:links)
       ((SectionSeparator)l).removeLock(this);
      return true;
      }
    return false;
    }
  @Override public void sendInitialMessage()
   {}
  @Override public void transformationChanged(byte mask)
   {}
  @Override public void forceEagerEvaluation()
   {}
  
  @Override public void start()
   {visible2=false;}
  /**
   * Removing the lock from every linked door here means a lock added during play does not outlive
   * the reset.
   */
  @Override public void reset()
   {visible2=true;
    for(Linkable l:links)
     ((SectionSeparator)l).removeLock(this);
    }
  
  /**
   * Scene.particlePosition writes the screen position into windowPos, and the sprite is then drawn
   * centred on that point.
   */
  @Override public void render()
   {Scene.particlePosition(iPos(),windowPos,zBufferOffset);
    PointSpriteRenderer.me.putSprite(windowPos, iZ(), tex, (int)image, color, Compass.CENTER,
                                     xScale, yScale, angle);
    }
  }
