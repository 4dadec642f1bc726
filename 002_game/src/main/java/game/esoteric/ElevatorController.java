package game.esoteric;

import audio.Audio;

import game.Entity;

import java.util.ArrayList;

import mechanics.GlobalKeys;
import mechanics.SimpleScriptAddon;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;

import util.Calc;
import util.V3D;

/**
 * Simple elevator controller addon that moves an arbitrary set of {@link Placeable}s linearly in the z direction between
 * designated floors. The platform objects' initial positions are interpreted as the origin for floor offset computation.
 *
 */
public class ElevatorController implements SimpleScriptAddon
 {public final PythonScript script;
  public final String floorCounterName;
  public final double platformSpeed;
  public final Placeable[] platformObjects;
  /** Original z positions of the platforms, used for floor offset computation */
  public final double[] origZ;
  public final ArrayList<Floor> floors;
  /** Current displacement (in z) from the platforms' resting position */
  private double currentOffset;
  /** Logical floor number the platform is currently on (-1 for "no floor") */
  private int floorIndex;
  /** Movement direction (-1 for downward, 0 for at rest, and 1 for upward). */
  private byte movementDir;
  /** Countdown for gate delay before movement resumes */
  private int gateCountdown;
  
  private boolean initialMessageSent;
  private byte valid;
  
  /**
   * Contains a floor definition for this elevator controller, including a z-axis offset from the platforms'
   * original position and an optional gate that will be opened while the platform is stopped on the floor.
   *
   */
  public static class Floor
   {final double zOffset;
    final Linkable gateObject;
    final int gateDelay;
    public Floor(double zOffset, Linkable gateObject, int gateDelay)
     {this.zOffset=zOffset;
      this.gateObject=gateObject;
      this.gateDelay=gateDelay;
      }
    }
  
  /** Whether or not to play lift sounds */
  public boolean playSound=true;

  public ElevatorController(PythonScript script, String floorCounterName, double platformSpeed, Placeable... platformObjects)
   {this.script=script;
    this.floorCounterName=floorCounterName;
    this.platformSpeed=platformSpeed;
    this.platformObjects=platformObjects;
    this.floors=new ArrayList<Floor>();
    script.addAddon(this);
    
    this.origZ=new double[platformObjects.length];
    // Record initial platform locations
    for(int i=0;i<platformObjects.length;i++)
     {Placeable p=platformObjects[i];
      origZ[i]=p.getPosition().z();
      }
    
    this.floorIndex=-1;
    this.currentOffset=0;
    this.gateCountdown=0;
    this.initialMessageSent=false;
    valid=0;
    }
  
  @Override public void beginStep()
   {
    
    
    }
  @Override public void step()
   {checkValid();
    // valid is 1 only once at least two floors exist. With fewer floors the elevator stays inert
    // for good (valid=-1).
    if(valid!=1)return;
    
    if(gateCountdown>0)
     {gateCountdown--;
      if(gateCountdown<=0)
       movePlatformNow();
      }
    else if(movementDir!=0)
     {currentOffset+=movementDir*platformSpeed;
      if(playSound)
       Audio.update("liftUp", platformObjects[0].getPosition(), 1, new V3D(0,0,movementDir*platformSpeed), 1);
      Floor f=floors.get(floorIndex);
      // Arrival is detected by overshooting the target; hardGotoFloor then snaps exactly to the
      // floor offset.
      if(movementDir>0?currentOffset>=f.zOffset:currentOffset<=f.zOffset)
       hardGotoFloor(floorIndex,true);
      }
    }
   @Override public void endStep()
    {
    
    
     }
   
   public boolean isMoving()
    {if(movementDir!=0)return true;
     return false;
     }
   
   public int getFloor()
    {checkValid();
     return floorIndex;
     }
   
   private void checkValid()
    {if(valid==0)
      {if(floors.size()>=2)
        {valid=1;
         if(floorIndex==-1)
          hardGotoFloor(Calc.cyclic(GlobalKeys.getCounterValue(floorCounterName),floors.size()),true);
          }
       else
        {System.err.println("Warning: Elevator Controller for "+script.getName()+" does not have enough floors! ("+floors.size()+"/2)");
         valid=-1;
         }
       }
      }

   private void movePlatformNow()
    {Floor f=floors.get(floorIndex);
     final double toTraverse=f.zOffset-currentOffset;
     // Zero distance means the platform is already there, so it snaps and opens the gate instead
     // of moving.
     movementDir=(byte)Math.signum(toTraverse);
     gateCountdown=0;
     if(movementDir!=0)
      {for(Placeable p:platformObjects)
        if(p instanceof Entity)
         {Entity e=(Entity)p;
          // Entity speed is set so objects riding the platform can follow it. The actual offset is
          // advanced in step().
          e.speed.p[2]=movementDir*platformSpeed;
          }
       if(playSound)
        Audio.loop("liftUp", platformObjects[0].getPosition(), 1, new V3D(0,0,movementDir*platformSpeed), 1);
       }
     else hardGotoFloor(floorIndex, true);
     }
   
   public boolean gotoFloor(int id)
    {checkValid();
     // Requests are ignored during a gate delay or movement, and for the current floor.
     if(gateCountdown>0 || movementDir!=0) return false;
     if(id==floorIndex) return false;
     // The gate delay of the floor being left, not the target floor, decides the wait before
     // departure.
     Floor f=floors.get(floorIndex);
     // Gate messages are held back until sendInitialMessage has run.
     if(initialMessageSent && f.gateObject!=null)
      f.gateObject.push(script,Linkable.DefaultMessage.TriggerOff);
     floorIndex=id;
     if(f.gateDelay>0)
      {movementDir=0;
       gateCountdown=f.gateDelay;
       }
     else movePlatformNow();
     return true;
     }
   public void hardGotoFloor(int id)
    {checkValid();
     if(valid==1) hardGotoFloor(id,false);
     }
   private void hardGotoFloor(int id, boolean force)
    {if(floorIndex==id && !force)return;
     if(initialMessageSent && floorIndex!=id && floorIndex!=-1 && floors.get(floorIndex).gateObject!=null)
      floors.get(floorIndex).gateObject.push(script,Linkable.DefaultMessage.TriggerOff);
     
     floorIndex=id;
     Floor f=floors.get(floorIndex);
     if(initialMessageSent && f.gateObject!=null)
      f.gateObject.push(script,Linkable.DefaultMessage.TriggerOn);
     
     for(int i=0;i<platformObjects.length;i++)
      {Placeable p=platformObjects[i];
       // Writes z in place on the position vector, then notifies the object with mask 1.
       p.getPosition().p[2]=origZ[i]+f.zOffset;
       if(p instanceof Entity) ((Entity)p).speed.p[2]=0;
       p.transformationChanged((byte)1);
       }
     currentOffset=f.zOffset;
     movementDir=0;
     gateCountdown=0;
     // The counter persists the floor so addFloor and checkValid can restore it later.
     GlobalKeys.setCounterValue(floorCounterName,floorIndex);
     
     if(playSound && initialMessageSent)
      {Audio.stop("liftUp");
       Audio.play("liftDown", platformObjects[0].getPosition(), 1, V3D.ZERO, 1);
       }
     }
   
   /**
    * Adds a floor. This only has an effect prior to the beginning of normal elevator controller operation, as the
    * floor index is determined by input order. The z offset is relative to the platforms' original position.
    * The gate delay is the number of steps to wait before the platform departs from this floor.
    * If the floor counter currently refers to the added floor, the platforms are moved there immediately. */
   public void addFloor(double zOffset, Linkable gateObject, int gateDelay)
    {if(valid==0)
      {int id=floors.size();
       floors.add(new Floor(zOffset,gateObject,gateDelay));
       if(id==GlobalKeys.getCounterValue(floorCounterName))
        hardGotoFloor(id,true);
       }
     else System.err.println("Warning: Attempting to add floors to Elevator Controller for "+script.getName()+" after initialization!");
     }
   
   /** {@inheritDoc}
    * <br><br> Moves the platforms back to their original positions. This doesn't reset the floor index or gate states. */
   @Override public void reset()
    {for(int i=0;i<platformObjects.length;i++)
      {Placeable p=platformObjects[i];
       p.getPosition().p[2]=origZ[i];
       if(p instanceof Entity) ((Entity)p).speed.set(0,0,0);
       p.transformationChanged((byte)1);
       }
     }
   
   /** {@inheritDoc}
    * Sends a TriggerOn message to the gate attached to the current floor, if the platform is at rest there. */
   @Override public void sendInitialMessage()
    {if(floorIndex!=-1 && gateCountdown==0 && movementDir==0 && floors.get(floorIndex).gateObject!=null)
      floors.get(floorIndex).gateObject.push(script, Linkable.DefaultMessage.TriggerOn);
     // Set even when no gate exists, which enables gate messages from later movement.
     initialMessageSent=true;
     }
  }
