/*
 * A cannon enemy made of a body sphere and an invisible muzzle sphere, which is held at a fixed
 * distance along the body's x axis. Up to two gnomes can carry it. Each step(), the attached
 * gnomes, the body and the muzzle are tied together through position and speed constraints. The
 * current state (NOP, AIM, WAIT, HURTING) then sets the gnomes' movement targets. Alarm 1 fires a
 * bullet and picks a new spot to move to, and alarm 0 chooses a new state after a hurt. The nested
 * Renderer holds the same x/y/z axis objects as the cannon. It draws the cannon directly while it
 * is active, and through cached batched render units while it is deactivated.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.BlendMode;
import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;
import graphics.Model;

import java.util.List;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.DestructionListener;
import mechanics.EnemyRenderer;
import mechanics.SectionMask;

import util.Asserter;
import util.Calc;
import util.V3D;

public class EvilCannon extends SphereEntity implements LightUser, RenderUnitOwner{
  /**
   * Depth while active (65568). Deactivated cannons use 2147483636 instead, see the constructor
   * and setActivationState.
   */
  static final int DEPTH=16384*4+32;
  static final int LEFT=0, RIGHT=1;
  /**
   * AIM arms the reload alarm. Every other state clears it, so the cannon only fires in AIM.
   */
  static final int NOP=0, AIM=1, WAIT=2, HURTING=3;
  public static final double STD_RADIUS=40.f;
  public static final float STD_SCALE=(float)(STD_RADIUS/1.75f);
  /**
   * Static one-shot flag shared by all cannons: the first gnome attach plays the music and clears
   * it.
   */
  public static boolean playMusicOnAttach=false;
	/**
	 * A slot can hold a gnome that is present but not attached, for example one walking back to
	 * the cannon. Only attached gnomes are rigidly linked by step().
	 */
	public Gnome gnomes[]=new Gnome[2];
	boolean gnomeAttached[]=new boolean[2];
	public SphereEntity muzzle;
  int state;
  /**
   * Unscaled offsets of the gnome attach points and of the muzzle. The constructor multiplies them
   * by scale to get gYOff, gZOff and mXOff.
   */
  public static final double US_G_YOFF=1.31939, US_G_ZOFF=1.617, US_M_XOFF=4.37;
  float smoking=0;
  int fireLight=-1;
  public V3D arenaCenter=new V3D();
  /**
   * gotoTarget eases toward gotoTargetTarget each step. AIM places the gnomes around gotoTarget.
   */
  V3D gotoTarget=new V3D();
  V3D gotoTargetTarget=new V3D();
  /**
   * Copied from the player's position at the start of every active step.
   */
  V3D targetPos=new V3D();
  double arenaRadius;
  private EvilCannon neighbor;
  private static final int lockOnMax=6;
  /** Not active in the world. */
  public static final byte AS_DEACTIVATED=0;
  /** Active in the world, but might deactivate. */
  public static final byte AS_DEACTIVATABLE=1;
  /** Active in the world. */
  public static final byte AS_ACTIVE=2;
  /**
   * Counts up to lockOnMax and is reset to 0 on each lock-on beep. The marker in render() is drawn
   * while it is below the maximum.
   */
  private int lockOnTimer=lockOnMax;
  /**
   * Reload time left when AIM was last exited. setState(AIM) resumes from it, plus 60 and capped.
   */
  private float oldReloadAlarm=240;
  private DestructionListener spawner;
  private Crab crab;
  public static final float US_HAMMER_YOFFSET=-2.438f;
  public static final float US_HAMMER_ZOFFSET=0.859f;
  public final float gYOff, gZOff, mXOff;
  /**
   * Four cached batched units: body, hammer, handle and rotated handle. They are rebuilt only when
   * renderUnitPosition differs from pos.
   */
  private RenderUnit renderUnits[][]=null;
  private V3D renderUnitPosition=null;
  Renderer ren;
  byte activationState;
  
	/**
	 * A deactivated cannon starts at the far depth and is not registered for collisions. With
	 * makeGnomes, both gnomes are created at the attach points (left at -gYOff and right at +gYOff
	 * along y, both +gZOff along z), attached, and the cannon starts in AIM. Without them the
	 * radius is halved. Worked scale: 40/1.75 ≈ 22.86, so gYOff ≈ 30.2, gZOff ≈ 37.0 and mXOff ≈
	 * 99.9.
	 */
	public EvilCannon(V3D pos, boolean makeGnomes, V3D center, double orbit, DestructionListener spawner, byte initialActivationState){
		super(pos,initialActivationState==AS_DEACTIVATED?2147483636:DEPTH);
    this.spawner=spawner;
    stepOnlyInSection=true;
    gotoTarget.set(pos);
    gotoTargetTarget.set(pos);
    arenaCenter.set(center);
    arenaRadius=orbit;
    setState(NOP);
    radius=STD_RADIUS;
    scale=STD_SCALE;
    gYOff=(float)(US_G_YOFF*scale);
    gZOff=(float)((US_G_ZOFF)*scale);
    mXOff=(float)(US_M_XOFF*scale);
    activationState=initialActivationState;
    if(activationState!=AS_DEACTIVATED)
      World.me.addCollisionListener(this);
    if(makeGnomes){
  	  setGnome(LEFT,new Gnome(pos.clone().add(y,-gYOff).add(z,gZOff),this,LEFT));
  	  attachGnome(LEFT);
  	  setGnome(RIGHT,new Gnome(pos.clone().add(y,gYOff).add(z,gZOff),this,RIGHT));
  	  attachGnome(RIGHT);
      setState(AIM);
		}else
      radius=STD_RADIUS/2.f;
		muzzle=new SphereEntity(pos.clone().add(x,mXOff)){
      // Clears gnd so that collide() must set it again during this step, and freezes the muzzle
      // while the cannon is deactivated.
      public void step(){
        gnd=0;
        if(EvilCannon.this.activationState==AS_DEACTIVATED)
          return;
        super.step();
      }
		};
    muzzle.stepOnlyInSection=true;
    muzzle.setDepth(DEPTH+1);
    muzzle.visible=false;
    // 0.7*22.86 ≈ 16 units.
    muzzle.radius=0.7*scale;
    muzzle.scale=(float)muzzle.radius/1.5f;
    // Lowers the muzzle by the radius difference so the bottoms of both spheres sit at the same
    // height.
    muzzle.pos.p[2]-=radius-muzzle.radius;
    if(activationState!=AS_DEACTIVATED)
      World.me.addCollisionListener(muzzle);
    // The renderer gets a copy of the muzzle position but the cannon's own x/y/z objects, so axis
    // changes reach it without copying.
    ren=new Renderer(this,scale,muzzle.pos.clone(),x,y,z);
	}
  /**
   * Keeps the muzzle in the same section as the body.
   */
  public void setSectionMask(SectionMask m){
    super.setSectionMask(m);
    muzzle.setSectionMask(m);
  }
  public void setNeighbor(EvilCannon c){
    neighbor=c;
  }
  /**
   * Returns the first free slot, left before right, or -1 when both are taken.
   */
  public int getGnomeNeedIndex(){
    if(gnomes[LEFT]==null)
      return LEFT;
    else if(gnomes[RIGHT]==null)
      return RIGHT;
    return -1;
  }
  /**
   * Places a new, unattached gnome in the first free slot. step() then walks it to its attach
   * point.
   */
  public void spawnGnome(V3D location){
    int j=getGnomeNeedIndex();
    if(j==-1)
      System.err.println("Error("+this+"): Attempting to spawn gnome when cannon is already occupied...");
    Gnome g=new Gnome(location.clone(),this,j);
    g.setSectionMask(getSectionMask());
    setGnome(j,g);
  }
	/**
	 * The spawner is registered even on a gnome that gets rejected. If the slot is free, the gnome
	 * is stored unattached, and the state becomes WAIT if the other side is attached, or NOP if it
	 * is not. A taken slot rejects and despawns the newcomer.
	 */
	public void setGnome(int index, Gnome gnome){
    if(spawner!=null)
  		gnome.addDestructionListener(spawner);
		if(gnomes[index]==null){
  		gnomes[index]=gnome;
      if(gnomeAttached[1-index]) // other gnome
        setState(WAIT);
      else
  		  setState(NOP);
		}else{
      System.err.println("There is already a gnome at "+index+", "+gnome+" rejected");
			gnome.despawn();
    }
	}
	/**
	 * Only attached gnomes get carryWeight 3 and gnome state 2.
	 */
	private void attachGnome(int i){
    if(playMusicOnAttach){
      playMusicOnAttach=false;
      Audio.playMusic(1,0,.75,"Danger/Danger0.ogg","Danger/Danger1.ogg");
    }
		gnomeAttached[i]=true;
		gnomes[i].carryWeight=3;
		gnomes[i].setState(2);
	}
  @Override public void beginStep(){
    // deactivates once resting upright on the ground
    super.beginStep();
    // Only AS_DEACTIVATABLE cannons switch themselves off. This happens once the z axis is almost
    // world-up (z > 0.99) and both spheres are grounded and still.
    if(activationState==AS_DEACTIVATABLE &&
    z.z()>0.99 && gnd==1 && speed.isZero() && muzzle.gnd==1 && muzzle.speed.isZero())
      setActivationState(AS_DEACTIVATED);
  }
	public void step(){
    // Reset here and set again by collide(), so gnd reflects only this step's contacts.
    gnd=0;
    if(activationState==AS_DEACTIVATED)
      return;
    if(lockOnTimer<lockOnMax)
      lockOnTimer++;
    // alarm[1] is the remaining reload. Below 120 frames the beep interval is
    // 1+(int)(15*alarm/120). Because lockOnTimer stops at lockOnMax (6), beeps start only once the
    // interval is at most 6, when alarm[1] is below 48. For example, 40 gives an interval of 6,
    // and 8 gives 2. Below 20 the pitch rises to 9/8.
    if(alarm[1]>0 && alarm[1]<16*7.5f){
      int interval=1+(int)(15*Math.pow(alarm[1]/(16*7.5f),1));
      if(lockOnTimer>=interval){
        Audio.play("lockOn",null,0.8,null,alarm[1]<20?9.f/8:1);
        lockOnTimer=0;
      }
    }
    targetPos.set(Player.me.pos);
    gotoTarget.accelerateTowards(gotoTargetTarget,STD_RADIUS*1.f/5);
    // Beyond arenaRadius, the body is put back horizontally at arenaRadius-radius from the center,
    // keeping its height.
    if(arenaCenter.distance(pos.clone().z(pos.z()))>arenaRadius){
      double tz=pos.z();
      pos.sub(arenaCenter).z(0).normalize().multiply(arenaRadius-radius).add(arenaCenter).z(tz);
    }
		super.step();
    World.me.shadows().addShadow(this,64);
    if(smoking>0){
      if((Scene.blink==0)){
        // The smoke spawns past the muzzle along the barrel. (muzzle-pos) has length mXOff after
        // linkMuzzle, so the scaling puts it 16+muzzle.radius (about 32) beyond the muzzle center.
        Smoke smoke=new Smoke(muzzle.pos.clone().sub(pos).multiply((16+muzzle.radius)/mXOff).add(muzzle.pos));
        smoke.xScale=0.3f; smoke.yScale=smoke.xScale; smoke.gravityMultiplier=-1; smoke.scaleIncrease=0.1f;
        smoke.color=GFX.DKGRAY;
      }
      // Starts at 60 (8*7.5) in fire() and counts down every step. Smoke is only emitted when
      // Scene.blink is 0.
      smoking--;
    }
    if(ren.fire>0){
      // The flash fades by 1/3 per step, so it lasts about three steps. The light dims with it and
      // is released when it ends.
      ren.fire-=1./3;
      if(ren.fire<=0){
        if(fireLight!=-1)
          GFX.freeLight(fireLight,this);
        fireLight=-1;
        ren.fire=0;
      }else if(fireLight!=-1)
        GFX.setLightColor(fireLight,this,new float[]{1*ren.fire,0.9f*ren.fire,0.8f*ren.fire});
    }
	  // With both gnomes attached, they form a rigid bar and the cannon hangs below it. With one
	  // attached, the sign tells linkCannonGnome which side it holds: -1 for left, +1 for right.
	  if(gnomeAttached[LEFT] && gnomeAttached[RIGHT]){
      linkGnomes(); linkCannon();
    }else
      if(gnomeAttached[LEFT])
        linkCannonGnome(gnomes[LEFT],(byte)(-1));
      else if(gnomeAttached[RIGHT])
        linkCannonGnome(gnomes[RIGHT],(byte)(1));
  	// no gnome attached
		if(!gnomeAttached[LEFT] && !gnomeAttached[RIGHT]){
      // With no carrier, the cannon tips upright and shrinks to half radius by 1.33 per step
      // (about 15 steps). The two cross products rebuild an orthonormal frame from the eased z.
      z.accelerateTowards(V3D.Z,1./15);
      if(radius>STD_RADIUS/2)
        radius-=STD_RADIUS*1./30;
      z.normalize();
      y.setCross(z,x);
      x.setCross(y,z);
    }else
      if(radius<STD_RADIUS)
        radius+=STD_RADIUS*1./30;
    // The muzzle gets the same ground floor and arena clamp as the body, before it is re-linked.
    double groundZ=World.me.getGround(muzzle.pos,getSectionMask());
    if(muzzle.pos.z()<groundZ+muzzle.radius)
      muzzle.pos.z(groundZ+muzzle.radius);
    if(arenaCenter.distance(muzzle.pos)>arenaRadius){
      double tz=muzzle.pos.z();
      muzzle.pos.sub(arenaCenter).z(0).normalize().multiply(arenaRadius-muzzle.radius).add(arenaCenter).z(tz);
    }
    // Runs after the body pose is final, so the muzzle is constrained to this step's axes.
    linkMuzzle();
    for(int i=0;i<2;i++){
      byte yDirection=(byte)(i==LEFT?-1:1);
      // A gnome that is returning targets its attach point. The target is raised by half the
      // remaining horizontal distance, so the gnome comes in from above. dist subtracts the
      // centre-to-attach span, about 47.7 units. Within 24 units it snaps on, and the state
      // becomes AIM if the other side is already attached, otherwise WAIT.
      if(gnomes[i]!=null && !gnomeAttached[i] && !gnomes[i].isHurting()){
        c0.set(pos).add(y,yDirection*gYOff).add(z,gZOff);
        gnomes[i].target.set(c0);
        double dist=Calc.dist(gnomes[i].pos.x()-pos.x(), gnomes[i].pos.y()-pos.y())-Calc.dist(gYOff,gZOff);
        if(dist<128)
          gnomes[i].setState(1);
        gnomes[i].target.p[2]+=dist/2;
        if(gnomes[i].pos.distance(c0)<24){
          Audio.play("catch",pos,1,speed,1);
          attachGnome(i);
          if(gnomeAttached[1-i])
            setState(AIM);
          else
    		    setState(WAIT);
        }
      }
      // Checked for both gnomes whether attached or not. alarm[0]=30 makes alarmTriggered(0)
      // choose a new state when the hurt ends.
      if(gnomes[i]!=null && gnomes[i].hurtFlag){
        new Explosion(pos.clone(),2,true);
        setState(HURTING);
        alarm[0]=30;
      }
    }
		// A single carrier drags the cannon. Its target is pulled in to 256 inside the arena edge
		// and kept at least 128 above the ground.
		if(state==WAIT){
      // one gnome is occupied by the cannon
      Gnome cg=null; byte cgSide=1;
      if(gnomeAttached[LEFT]){
        cg=gnomes[LEFT];
        cgSide=-1;
      }else if(gnomeAttached[RIGHT])
        cg=gnomes[RIGHT];
      if(cg!=null){
        if(Calc.dist(arenaCenter.x(),arenaCenter.y(),pos.x(),pos.y())>arenaRadius-256)
          cg.target.set(pos).sub(arenaCenter).normalize().multiply(arenaRadius-256).add(arenaCenter).add(y,cgSide*gYOff).add(z,gZOff);
        else
          cg.target.set(pos).add(y,cgSide*gYOff).add(z,gZOff);
        double ground=World.me.getGround(pos,getSectionMask());
        if(cg.target.z()<ground+128)
          cg.target.z(ground+128);
      }
    }else if(state==AIM){
      // The direction to the player, flattened against the cannon's z, becomes through the cross
      // product with z a side axis across the aim. The gnomes are lined up along it.
      V3D hAim=targetPos.clone().sub(pos);
      hAim.add(z,-z.dot(hAim));
      hAim.normalize().setCross(z).reverse();
      if(gnomeAttached[LEFT] && gnomeAttached[RIGHT]){
        // The two gnomes are shifted along x in opposite directions by 2*failAmount. This grows
        // with hAim·x and with distance up to 512 (at most 16·hAim·x), and it twists the pair.
        double failAmount=hAim.dot(x)*Math.min(512,pos.distance(targetPos))/(8*8);
        double gnomeZ=World.me.getGround(pos,getSectionMask())+160;
        gnomes[LEFT].target.set(gotoTarget).add(hAim,-gYOff).add(x,-failAmount*2).z(gnomeZ);
        gnomes[RIGHT].target.set(gotoTarget).add(hAim,gYOff).add(x,failAmount*2).z(gnomeZ);
      }else{  // one gnome is occupied by the cannon
        Gnome cg=null; byte cgSide=1;
        if(gnomeAttached[LEFT]){
          cg=gnomes[LEFT];
          cgSide=-1;
        }else if(gnomeAttached[RIGHT])
          cg=gnomes[RIGHT];
        if(cg!=null){
          // When the cannon hangs upside down, the side axis is flipped so the carrier keeps to
          // its own side.
          if(z.dot(V3D.Z)<0)
            hAim.reverse();
          cg.target.set(gotoTarget).add(hAim,cgSide*gYOff).add(z,gZOff);
        }
      }
      if(gnomeAttached[LEFT] || gnomeAttached[RIGHT]){
        double gain=1.8;
        V3D targetOffset=targetPos.clone().sub(pos);
        targetOffset.add(y,-targetOffset.dot(y));
        targetOffset.add(0,0,targetOffset.len()/20);
        targetOffset.normalize();
        c0.set(muzzle.pos).sub(pos).normalize();
        // Muzzle steering: damps the muzzle toward the body speed (gain/16), pushes it toward the
        // target (y removed, raised by len/20 for elevation), pulls it back along the barrel, and
        // cancels gravity. Once the barrel points at the target, the two unit pushes cancel out.
        muzzle.speed.add(muzzle.speed.clone().sub(speed),-gain/16).add(targetOffset,gain).add(c0,-gain).add(gravity,-1);
      }
		}else if(state==HURTING){
      // While hurting, carriers hold their current positions.
      if(gnomeAttached[LEFT]) gnomes[LEFT].target.set(gnomes[LEFT].pos);
      if(gnomeAttached[RIGHT]) gnomes[RIGHT].target.set(gnomes[RIGHT].pos);
    }
	}
	public void endStep(){
    SphereEntity e=Player.me;
    List<SphereEntity> o=AttackTarget.getTargetsInCuboid(pos.x(),pos.y(),pos.z(),256,256,256,null,true);
    // Skips all collision work when no target is within the 256-unit cuboid and the player is 256
    // or more away.
    if(o.isEmpty() && Player.me.pos.sqDistance(pos)>=256*256) return;
    c0.set(muzzle.pos).sub(pos).normalize();
    // The body is a rounded cylinder from 1*scale behind the center (radius 40) to 4*scale ahead
    // (radius 20).
    V3D rear=pos.clone().add(c0,-1*scale);
    double rearR=scale*1.75;
    V3D front=pos.clone().add(c0,4*scale);
    double frontR=scale*1.75/2;
    // collide with the player and the nearby targets
    for(int i=0;;e=o.get(i++)){
      if(e!=this && e!=muzzle && !(e instanceof CannonBullet || e instanceof AuxTarget)
      && (e!=gnomes[LEFT] && e!=gnomes[RIGHT] || !gnomeAttached[((Gnome)e).index]))
        e.collisionRoundedCylinder(this,e.pos,rear,speed,(e==gnomes[LEFT] || e==gnomes[RIGHT])?rearR/3:rearR,front,muzzle.speed,frontR,0,0,true,(byte)(-1));
      if(i>=o.size()) break;
    }
	}
  public void alarmTriggered(int i){
    // Alarm 0 ends a hurt. Alarm 1 is the reload.
    if(i==0)
      setState(selectState());
    else
    if(i==1){
      fire();
      float health=1;
      if(gnomeAttached[0] && gnomeAttached[1])
        health=Math.min(gnomes[0].life/3f,gnomes[1].life/3f);
      // Normal mode uses 180+60*health. With both lives at 3 this gives 240, and with lives 1.5
      // and 3 it gives 210. Hard mode starts from 90.
      alarm[1]=(short)((ExtrasManager.me.isHardMode()?90:180)+60*health);
      relocate();
    }
  }
  private void fire(){
    // The recoil points from the muzzle back to the body, without its y part. Both spheres get 16
    // units of it.
    c0.set(pos).sub(muzzle.pos).normalize();
    c0.add(y,-c0.dot(y));
    double impact=8*2;
    muzzle.speed.add(c0,impact); speed.add(c0,impact);
    ren.fire=1;
    smoking=8*7.5f;
    Audio.play("cannon",pos,1,speed,1);
    Camera.me.shakeScreen(2);
    // Reverses and scales the recoil vector, so the bullet leaves the muzzle forward at 256.
    c0.multiply(-8*32);
    CannonBullet bullet=new CannonBullet(muzzle.pos.clone(),c0,this);
    bullet.radius=muzzle.radius*0.67;
    bullet.scale=(float)bullet.radius;
    bullet.color=GFX.DKGRAY;
    if(fireLight==-1)
      fireLight=GFX.requestLight(this,0.5f,1.f);
    if(fireLight!=-1){
      Asserter.check(GFX.setLightColor(
      fireLight,this,new float[]{1,0.9f,0.8f}));
      Asserter.check(GFX.setLightAttenuation(
      fireLight,this,0,0,5e-6f));
    }
	}
  /**
   * No gnome gives NOP. Two gnomes give WAIT when exactly one is attached and AIM otherwise. One
   * gnome gives AIM when it is attached and NOP when not.
   */
  private int selectState(){
    int newState=AIM;
    if(gnomes[LEFT]==null && gnomes[RIGHT]==null)
      newState=NOP;
    else if(gnomes[LEFT]!=null && gnomes[RIGHT]!=null){
      if(gnomeAttached[LEFT]^gnomeAttached[RIGHT])
        newState=WAIT;
    }else{
      if(!gnomeAttached[LEFT] && !gnomeAttached[RIGHT])
        newState=NOP;
      else
        newState=AIM;
    }
    return newState;
  }
	/**
	 * A rigid bar: the gnomes' relative speed along their connecting line is removed, and they are
	 * set symmetrically 2*gYOff apart around their midpoint.
	 */
	private void linkGnomes(){
		V3D avgSp=gnomes[LEFT].speed.clone().add(gnomes[RIGHT].speed).multiply(0.5f);
		V3D avgPos=gnomes[LEFT].pos.clone().add(gnomes[RIGHT].pos).multiply(0.5f);
    V3D pDir=gnomes[RIGHT].pos.clone().sub(gnomes[LEFT].pos).normalize();
    gnomes[LEFT].speed.add(pDir,-c0.set(gnomes[LEFT].speed).sub(avgSp).dot(pDir));
    gnomes[RIGHT].speed.add(pDir,-c0.set(gnomes[RIGHT].speed).sub(avgSp).dot(pDir));
    gnomes[LEFT].pos.set(avgPos).add(pDir,-gYOff);
    gnomes[RIGHT].pos.set(avgPos).add(pDir,gYOff);
	}
	private void linkCannonGnome(Gnome g, byte yDirection){
		int overWeight=3;
		// The speed along the link is the 1:3 weighted average, with the cannon three times
		// heavier than the gnome.
		V3D avgSp=g.speed.clone().add(speed,overWeight).multiply(1.f/(1+overWeight));
		V3D avgPos=g.pos.clone().add(pos).multiply(0.5f);
		V3D pDir=g.pos.clone().sub(pos).normalize();
    g.speed.add(pDir,-g.speed.clone().sub(avgSp).dot(pDir));
    speed.add(pDir,-speed.clone().sub(avgSp).dot(pDir));
    // The gnome and the cannon end up one centre-to-attach span (dist(gYOff,gZOff)) apart, each
    // moved half of it from their midpoint.
    double halfSpan=Calc.dist(gYOff,gZOff)/2;
		g.pos.set(avgPos).add(pDir,halfSpan);
    pos.set(avgPos).add(pDir,-halfSpan);
    // A point mid is built zDown back from the gnome and horizOff sideways. The new y runs from
    // the body to mid (sign-corrected per side), and z runs from mid to the gnome, so the cannon
    // tilts under a single carrier.
    double tilt=Math.atan(gZOff/gYOff);
    double horizOff=gYOff*Math.sin(tilt);
    double zDown=Math.sqrt(gZOff*gZOff-horizOff*horizOff);
    V3D mid=g.pos.clone().add(pDir,-zDown);
    c0.set(y).multiply(yDirection);
    c0.add(pDir,-c0.dot(pDir));
    c0.normalize();
    mid.add(c0,horizOff);
    y.set(mid).sub(pos).normalize().multiply(yDirection);
    z.set(g.pos).sub(mid).normalize();
    x.setCross(y,z);
	}
	private void linkCannon(){
    int overWeight=4;
		// The cannon counts as four gnomes in the shared speed.
		V3D avgSp=gnomes[LEFT].speed.clone().add(gnomes[RIGHT].speed).add(speed,overWeight).multiply(1./(2+overWeight));
		V3D avgPos=gnomes[LEFT].pos.clone().add(gnomes[RIGHT].pos).multiply(0.5f);
    V3D oDir=gnomes[RIGHT].pos.clone().sub(gnomes[LEFT].pos).normalize();
    // First the cannon is centered between the gnomes along their line. This makes pDir
    // perpendicular to that line.
    pos.add(oDir,-c0.set(pos).sub(avgPos).dot(oDir));
		V3D pDir=gnomes[LEFT].pos.clone().add(gnomes[RIGHT].pos).multiply(0.5f).sub(pos).normalize();
    c0.set(gnomes[LEFT].speed).add(gnomes[RIGHT].speed).multiply(0.5f).sub(avgSp);
    double grs=-c0.dot(pDir);
    gnomes[LEFT].speed.add(pDir,grs);
    gnomes[RIGHT].speed.add(pDir,grs);
    speed.add(pDir,-c0.set(speed).sub(avgSp).dot(pDir));
    // Puts the body exactly gZOff below the gnome midpoint along pDir, after the speeds along pDir
    // are equalized.
    pos.add(pDir,-gZOff-c0.set(pos).sub(avgPos).dot(pDir));
    y.set(oDir);
    z.set(pDir);
    x.setCross(y,z);
    // Re-crossing y keeps the frame orthonormal.
    y.setCross(z,x);
	}
  private void linkMuzzle(){
    // oDir is the y object itself and is only read. The muzzle loses its relative speed along the
    // barrel and along y. It is then placed mXOff out and its y offset removed, so it can only
    // pitch in the body's x–z plane.
    V3D pDir=muzzle.pos.clone().sub(pos).normalize();
    V3D oDir=y;
    muzzle.speed.add(pDir,-c0.set(muzzle.speed).sub(speed).dot(pDir));
    muzzle.speed.add(oDir,-c0.set(muzzle.speed).sub(speed).dot(oDir));
    muzzle.pos.set(pos).add(pDir,mXOff);
    muzzle.pos.add(oDir,-c0.set(muzzle.pos).sub(pos).dot(oDir));
  }
	public void destroy(){
    super.destroy();
		// Only attached gnomes die with the cannon. Unattached ones stay in the world.
		if(gnomeAttached[LEFT]){
			gnomes[LEFT].destroy();
			gnomeAttached[LEFT]=false;
      gnomes[LEFT]=null;
		}
		if(gnomeAttached[RIGHT]){
			gnomes[RIGHT].destroy();
			gnomeAttached[RIGHT]=false;
      gnomes[RIGHT]=null;
		}
    // Clears the neighbor's back-reference so its relocate() stops avoiding this cannon.
    if(neighbor!=null)
      neighbor.neighbor=null;
		muzzle.destroy();
    muzzle=null;
    invalidateRenderUnits();
	}
  public void gnomeDestroyed(Gnome e){
    if(e==gnomes[LEFT]){
      gnomes[LEFT]=null; gnomeAttached[LEFT]=false;
    }else
    if(e==gnomes[RIGHT]){
      gnomes[RIGHT]=null; gnomeAttached[RIGHT]=false;
    }
    // If a present gnome is left but none is attached, the state is kept unchanged.
    if(gnomes[LEFT]==null && gnomes[RIGHT]==null)
      setState(NOP);
    else if(gnomeAttached[LEFT] || gnomeAttached[RIGHT])
      setState(AIM);
  }
  /**
   * Entering AIM, even again, re-arms the reload as min(cap, 60+saved). In normal mode a saved 100
   * gives 160, and 240 gives 240. Any other state saves a positive remaining reload and clears
   * alarm[1].
   */
  private void setState(int newState){
    state=newState;
    if(state==AIM){
      relocate();
      alarm[1]=(short)(Math.min(ExtrasManager.me.isHardMode()?120:240,60+oldReloadAlarm));
    }else{
      if(alarm[1]>0)
        oldReloadAlarm=alarm[1];
      alarm[1]=0;
    }
  }
  public boolean isInert(){
  	if(gnomes[0]==null && gnomes[1]==null) return true;
    return false;
  }
  /**
   * gotoTarget restarts from the current position. The goal lies arenaRadius-400 from the center,
   * opposite the player, or along the crab-to-player direction when a crab is set. If it comes
   * within 800 of the neighbor's goal (distancePlane against Z), it is mirrored through the arena
   * center, keeping its height.
   */
  private void relocate(){
    gotoTarget.set(pos);
    if(crab==null)
      gotoTargetTarget.set(arenaCenter).sub(targetPos).z(0).normalize().multiply(arenaRadius-400).add(arenaCenter);
    else
      gotoTargetTarget.set(targetPos).sub(crab.pos).z(0).normalize().multiply(arenaRadius-400).add(arenaCenter);
    if(neighbor!=null && gotoTargetTarget.distancePlane(neighbor.gotoTargetTarget,V3D.Z)<800)
      gotoTargetTarget.set(arenaCenter.x()-(gotoTargetTarget.x()-arenaCenter.x()),arenaCenter.y()-(gotoTargetTarget.y()-arenaCenter.y()),gotoTargetTarget.z());
  }
  public void collide(Entity geometry, V3D atPos, V3D referencePoint,
  V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin,
  double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex){
    // restSpeed saves the contact speed before referenceSpeed is reused as the relative speed.
    restSpeed.set(referenceSpeed);
    groundFriction=friction;
    referenceSpeed=speed.clone().sub(referenceSpeed);
    double normalSpeed=-normal.dot(referenceSpeed);
    // Pushes the body out to just touch the contact. Only approaching normal speed is cancelled
    // and added to normalLog.
    pos.set(referencePoint).add(normal,referenceRadius+radius);
    if(normalSpeed>0){
      normalLog+=normalSpeed;
      speed.add(normal,normalSpeed);
    }
    // Only contacts with passIndex other than -1 count as ground.
    if(passIndex!=-1)
  		gnd=1;
    // Friction pulls toward the contact's speed, in proportion to the impact speed.
    speed.accelerateTowards(restSpeed,normalSpeed*friction*frict*1);
  }
	/**
	 * Immediate-mode drawing of the body, hammer, flame and mirrored handles. The three models are
	 * acquired here and must be released through dispose().
	 */
	public static class Renderer extends EnemyRenderer{
		public final Entity entity;
		public Model cannonModel=StaticModel.procureStaticModel("evilCannon.obj");
		public Model hammerModel=StaticModel.procureStaticModel("evilCannonHammer.obj");
    public Model handleModel=StaticModel.procureStaticModel("evilCannonHandle.obj");
		public final float eScale;
		public float fire=0;
    public V3D muzzlePos, x,y,z;
		public Renderer(Entity entity,float eScale,V3D initialMuzzlePos,V3D initialX,V3D initialY,V3D initialZ){
			super(entity);
			this.entity=entity;
			this.eScale=eScale;
      muzzlePos=initialMuzzlePos;
      x=initialX;
      y=initialY;
      z=initialZ;
		}
		public void dispose(){
			StaticModel.releaseStaticModel(cannonModel);
			StaticModel.releaseStaticModel(hammerModel);
			StaticModel.releaseStaticModel(handleModel);
		}
    /**
     * Column-major 4x4, as glMultMatrixf expects. The model's x maps to -y, its y to the barrel
     * direction toward the muzzle, and its z to dir×y, all scaled by eScale and translated to
     * iPos.
     */
    public void makeMuzzleTransform(float[] transformationMatrix, V3D iPos){
      transformationMatrix[0]=(float)(-y.p[0])*eScale;
      transformationMatrix[1]=(float)(-y.p[1])*eScale;
      transformationMatrix[2]=(float)(-y.p[2])*eScale;
      transformationMatrix[3]=0;
      V3D dir=muzzlePos.clone().sub(iPos).normalize();
      transformationMatrix[4]=(float)(dir.p[0])*eScale;
      transformationMatrix[5]=(float)(dir.p[1])*eScale;
      transformationMatrix[6]=(float)(dir.p[2])*eScale;
      transformationMatrix[7]=0;
      V3D cross=dir.createCross(y);
      transformationMatrix[8]=(float)(cross.p[0])*eScale;
      transformationMatrix[9]=(float)(cross.p[1])*eScale;
      transformationMatrix[10]=(float)(cross.p[2])*eScale;
      transformationMatrix[11]=0;
      transformationMatrix[12]=(float)iPos.x();
      transformationMatrix[13]=(float)iPos.y();
      transformationMatrix[14]=(float)iPos.z();
      transformationMatrix[15]=1;
    }
    /**
     * The same layout, with columns -y, x and z from the cannon's frame instead of the barrel
     * direction.
     */
    public void makeHandleTransform(float[] transformationMatrix, V3D iPos){
      transformationMatrix[0]=(float)(-y.p[0])*eScale;
      transformationMatrix[1]=(float)(-y.p[1])*eScale;
      transformationMatrix[2]=(float)(-y.p[2])*eScale;
      transformationMatrix[3]=0;
      transformationMatrix[4]=(float)(x.p[0])*eScale;
      transformationMatrix[5]=(float)(x.p[1])*eScale;
      transformationMatrix[6]=(float)(x.p[2])*eScale;
      transformationMatrix[7]=0;
      transformationMatrix[8]=(float)(z.p[0])*eScale;
      transformationMatrix[9]=(float)(z.p[1])*eScale;
      transformationMatrix[10]=(float)(z.p[2])*eScale;
      transformationMatrix[11]=0;
      transformationMatrix[12]=(float)iPos.x();
      transformationMatrix[13]=(float)iPos.y();
      transformationMatrix[14]=(float)iPos.z();
      transformationMatrix[15]=1;
    }
		public void render(){
			final GL2 gl=GFX.gl;
      float[] transformationMatrix=new float[16];
      V3D iPos=entity.iPos();
      makeMuzzleTransform(transformationMatrix,iPos);
      gl.glPushMatrix();
      gl.glMultMatrixf(transformationMatrix,0);
      cannonModel.render();
      // render hammer
      gl.glPushMatrix();
      gl.glTranslatef(0,EvilCannon.US_HAMMER_YOFFSET,EvilCannon.US_HAMMER_ZOFFSET);
      // Uses the offsets without scale, since the parent matrix already carries eScale.
      gl.glRotatef(getHammerAngleDegrees(),1,0,0);
      hammerModel.render();
      gl.glPopMatrix();
			// render fire
      if(fire>0){
        BlendMode.ADD.set();
        gl.glColor3f(fire,fire,fire);
        GFX.tex("singleFlame").enable(0);
        gl.glDisable(GL2.GL_CULL_FACE);
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL2.GL_GREATER,0);
        gl.glPushMatrix();
        gl.glTranslatef(0,-2.1756f,EvilCannon.US_HAMMER_ZOFFSET);
        gl.glScalef(0.15f,0.15f,1);
        gl.glTranslatef(0,0,1);
        gl.glRotatef(90,1,0,0);
        gl.glRotatef(-90,0,0,1);
        gl.glDepthMask(false);
        GFX.unitSquare.render();
        gl.glDepthMask(true);
        gl.glRotatef(90,1,0,0);
        GFX.unitSquare.render();
        gl.glPopMatrix();
        gl.glTranslatef(0,5.12f,0);
        gl.glScalef(2,4,2);
        gl.glRotatef(-90,0,0,1);
        gl.glTranslatef(-1,0,0);
        gl.glDepthMask(false);
        GFX.unitSquare.render();
        gl.glDepthMask(true);
        gl.glRotatef(90,1,0,0);
        GFX.unitSquare.render();
        gl.glEnable(GL2.GL_CULL_FACE);
        gl.glEnable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL2.GL_GEQUAL,1);
        GFX.texDisable();
        BlendMode.NORMAL.set();
      }
      gl.glPopMatrix();
      makeHandleTransform(transformationMatrix,iPos);
      gl.glPushMatrix();
      gl.glMultMatrixf(transformationMatrix,0);
      handleModel.render();
      // The second handle is mirrored in x. Mirroring flips the triangle winding, so culling is
      // swapped around it.
      gl.glScaled(-1,1,1);
      GFX.swapCullFace();
      handleModel.render();
      GFX.swapCullFace();
      gl.glPopMatrix();
		}
    public float getHammerAngleDegrees(){
      // At fire=1 the hammer is at 0°, and it returns to 225° as the flash fades.
      return 225*(1-fire);
    }
	}
  private void validateRenderUnits(){
    // A null renderUnitPosition forces the first build, and after that only movement triggers
    // rebuilds. Existing units are updated in place instead of being re-added to the batcher.
    if(!Calc.equals(renderUnitPosition,pos)){
      ren.muzzlePos.set(muzzle.pos);
      if(renderUnits==null)
        renderUnits=new RenderUnit[4][];
      OpaqueGeometryBatcher batcher=OpaqueGeometryBatcher.me;
      MatrixStack mvm=new MatrixStack(4,"EvilCannonMVM");
      ren.makeMuzzleTransform(mvm.getArray(),pos);
      if(renderUnits[0]==null)
        renderUnits[0]=batcher.putModel(this,ren.cannonModel,true,mvm,null);
      else
        RenderUnit.setTransformation(renderUnits[0],mvm,null,ren.cannonModel.getFaceMaterials(),null);
      mvm.push();
      mvm.translatef(0,EvilCannon.US_HAMMER_YOFFSET,EvilCannon.US_HAMMER_ZOFFSET);
      // MatrixStack.rotatef takes radians, so the hammer's degrees are converted.
      mvm.rotatef(0.017453292f*ren.getHammerAngleDegrees(),1,0,0);
      if(renderUnits[1]==null)
        renderUnits[1]=batcher.putModel(this,ren.hammerModel,true,mvm,null);
      else
        RenderUnit.setTransformation(renderUnits[1],mvm,null,ren.hammerModel.getFaceMaterials(),null);
      mvm.push();
      ren.makeHandleTransform(mvm.getArray(),pos);
      if(renderUnits[2]==null)
        renderUnits[2]=batcher.putModel(this,ren.handleModel,true,mvm,null);
      else
        RenderUnit.setTransformation(renderUnits[2],mvm,null,ren.handleModel.getFaceMaterials(),null);
      mvm.push();
      // The fourth unit shows the second handle by a rotation of π about z instead of a mirror.
      mvm.rotatef((float)Math.PI,0,0,1);
      if(renderUnits[3]==null)
        renderUnits[3]=batcher.putModel(this,ren.handleModel,true,mvm,null);
      else
        RenderUnit.setTransformation(renderUnits[3],mvm,null,ren.handleModel.getFaceMaterials(),null);
      // remember position
      renderUnitPosition=pos.clone();
    }
  }
  private void invalidateRenderUnits(){
    // Destroys the batched units, and resets the cache so the next validate rebuilds them.
    if(renderUnits!=null){
      for(RenderUnit[] rs:renderUnits)
        RenderUnit.destroy(rs);
      renderUnits=null;
      renderUnitPosition=null;
    }
  }
	public void render(){
    // Deactivated cannons only keep their batched units current, with no immediate drawing.
    if(useBatchedRendering()){
      validateRenderUnits();
      return;
    }
		final GL2 gl=GFX.gl;
    if(lockOnTimer<lockOnMax){
      gl.glEnable(GL2.GL_ALPHA_TEST);
      gl.glDisable(GL2.GL_LIGHTING);
      gl.glColor3f(1,1,1);
      // The lock-on marker sits on the barrel line at the player's projected distance, facing the
      // camera.
      V3D muzzleDir=muzzle.pos.clone().sub(pos).normalize();
      muzzleDir.multiply(Math.abs(c0.set(Player.me.pos).sub(pos).dot(muzzleDir)));
      muzzleDir.add(pos);
      gl.glPushMatrix();
      GFX.transformTowardsCamera(muzzleDir);
      GFX.drawTexture(GFX.tex("bossTarget"),(lockOnTimer)*lockOnMax/lockOnMax,0,0,0,8,1,1,(lockOnTimer)*lockOnMax/lockOnMax);
      gl.glPopMatrix();
      gl.glDisable(GL2.GL_ALPHA_TEST);
      gl.glEnable(GL2.GL_LIGHTING);
    }
    muzzle.iPos(ren.muzzlePos);
    ren.render();
	}
  public void unassignLight(int index){
    // The light was taken back by GFX. Forgetting it stops step() from recolouring or freeing it.
    if(fireLight==index)
      fireLight=-1;
  }
  /**
   * Unlike destroy(), both gnomes are destroyed whether attached or not.
   */
  public void terminate(){
    if(gnomes[0]!=null)
      gnomes[0].destroy();
    if(gnomes[1]!=null)
      gnomes[1].destroy();
    resetAlarms();
  }
  public void setCrab(Crab c){
    crab=c;
  }
  public void getLightVector(float[] lightVector, int lightIndex){
		V3D mp=muzzle.iPos();
		mp.toFloat(lightVector,0);
  }
  /**
   * Only crossing the AS_DEACTIVATED boundary changes depth and collision registration. Activating
   * drops the batched units because immediate rendering takes over.
   */
  public void setActivationState(byte state){
    if(activationState==AS_DEACTIVATED){
      if(state!=AS_DEACTIVATED){
        setDepth(DEPTH);
        invalidateRenderUnits();
        World.me.addCollisionListener(this);
        World.me.addCollisionListener(muzzle);
      }
    }else{
      if(state==AS_DEACTIVATED){
        setDepth(2147483636);
        World.me.removeCollisionListener(this);
        World.me.removeCollisionListener(muzzle);
      }
    }
    activationState=state;
  }
  public byte getActivationState(){
    return activationState;
  }

  @Override
  public boolean useBatchedRendering() {
    return activationState==EvilCannon.AS_DEACTIVATED;
  }

  @Override
  public RenderUnit[] getRenderUnits() {
    // Active cannons draw themselves, so they contribute no batched units.
    if(!useBatchedRendering())
      return RenderUnit.NONE;
    validateRenderUnits();
    return Calc.mergeArrays(RenderUnit.class,renderUnits);
  }
}
