/*
 * A homing projectile that idles with a pulsing glow until launch() gives it a target, start
 * velocity and time to impact. After launch, each step() bends its velocity toward the target,
 * lays a chained trail segment, and detonates once the target is within one step's travel. Every
 * other way it can end also goes through explode(): touching geometry, touching a sphere entity,
 * being hit while targetable, or despawning. explode() shakes the camera, damages a nearby player,
 * spawns an explosion and destroys the missile. The constructor registers it for World collisions
 * and, if targetable, with AttackTarget.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Particle;
import game.particles.Smash;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import java.util.LinkedHashSet;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.V3D;

public class SeekerMissile extends SphereEntity implements Particle,AttackTarget.Target{
    final static float US_RADIUS=0.5f;
    Model model;
    public V3D forward;
    boolean launched=false;
    public final boolean targetable;
    public final boolean collidable;
    public final boolean displayWarning;
    public float damage=9;
    V3D target=null;
    int maxTime;
    int time;
    int gIndex=0;
    public final LinkedHashSet<Entity> ignore;
    LineTrail lastTrail=null;
    public SeekerMissile(V3D pos,float radius,V3D forward,Entity parent,boolean targetable,boolean collidable,boolean displayWarning){
        super(pos,131070);
        ignore=new LinkedHashSet<>();
        if(parent!=null) ignore.add(parent);
        this.radius=radius;
        this.forward=forward.clone();
        this.targetable=targetable;
        this.collidable=collidable;
        this.displayWarning=displayWarning;
        color=GFX.MAGENTA;
        model=StaticModel.procureStaticModel("grenade.obj");
        // The model's own radius is US_RADIUS, so a radius of 1 gives scale 2.
        scale=radius/US_RADIUS;
        // Zero gravity leaves the flight path to the steering in step() alone.
        gravity=V3D.ZERO;
        if(targetable) AttackTarget.add(this);
        World.me.addCollisionListener(this);
    }
    @Override
    public boolean canCollideWith(SphereEntity other) {
        // Missiles never collide with each other or with ignored entities, which include the
        // parent passed to the constructor.
        return (!(other instanceof SeekerMissile) && !ignore.contains(other));
    }
    public void launch(V3D target,V3D startSpeed,int timeUntilImpact,int gIndex){
        speed.set(startSpeed);
        this.target=target.clone();
        maxTime=timeUntilImpact;
        time=0;
        launched=true;
        this.gIndex=gIndex;
        // A negative gIndex silences both launch and explosion sounds; otherwise its parity picks
        // one of two whoosh sounds.
        if(gIndex>=0){
            Audio.play("whoosh"+(1+(gIndex)%2),pos,0.5,speed,0.9+Math.random()*0.2);
        }
    }
    public void explode(V3D p){
        // Returning once destroyed keeps a second trigger in the same step from repeating damage,
        // shake and explosion.
        if(isDestroyed()) return;
        pos.set(p);
        // Shake falls off with squared camera distance: radius 10 at 1000 units gives 10/(1+1) =
        // 5.
        int si= (int) (radius/(1+pos.sqDistance(Camera.me.pos)/1000000));
        Camera.me.shakeScreen(si);
        // The player is damaged only within its radius plus 40 units, and is knocked away from the
        // blast.
        if(p.distance(Player.me.pos)<Player.me.radius+40 && !Player.me.isInvulnerable()){
            new Smash(pos.clone().makeAverage(Player.me.pos,0.5),GFX.ORANGE,damage);
            Player.me.hit(damage,Player.me.pos.clone().sub(pos).normalize(),16);
        }
        new Explosion(p.clone(),3,false);
        if(gIndex>=0){
            // Maps gIndex%5 to sound ids 1, 2, 6, 7, 8; for example gIndex 3 gives 4, then 7.
            int eid=1+(gIndex)%5;
            if(eid>=3) eid+=3;
            Audio.play("explosion"+eid,p,0.825,null,1);
        }
        destroy();
    }
    @Override
    public void step() {
        if(launched){
            // steer towards the target, locking on harder as the impact time approaches
            speed.add(target.clone().sub(pos).add(speed,-32).normalize(),6* Math.pow(((double)time)/maxTime,1));
            // The blend weight (t/maxTime)^9 is about 0.002 halfway and reaches 1 at maxTime,
            // where velocity becomes the full remaining offset and the missile lands on the
            // target.
            speed.makeAverage(target.clone().sub(pos),Math.pow(((double)time)/maxTime,9));
            forward.set(speed);
            time++;
        }
        super.step();
        if(launched){
            // Exploding within one step's travel plus 1 stops the missile from passing through the
            // target between steps.
            if(pos.sqDistance(target)<speed.sqLen()+1) explode(target);
            V3D dir=speed.clone().normalize();
            V3D cY=V3D.unitRandom();
            // Removing the component along the flight direction leaves a random unit vector
            // perpendicular to it, which orients this trail segment.
            cY.add(dir,-cY.dot(dir)).normalize();
            // each step adds a trail segment joined to the previous one
            LineTrail t= new LineTrail(pos.clone());
            t.startMax=0;
            t.color=color;
            t.sR=0;
            t.growSlowness=15;
            t.targetSR=radius;
            t.targetER=radius;
            t.sZ.set(cY);
            // The first segment has no predecessor, so its end sits one velocity step behind with
            // radius 2.
            if(lastTrail==null){
                t.eR=2;
                t.endPos.set(t.pos).sub(speed);
                t.endMax=0;
                t.eZ.set(cY);
                t.makeY(true);
            }else{
                // Later segments open the previous segment's start fully and copy its position,
                // radius and orientation into their own end, so the segments join without gaps.
                lastTrail.startMax=1;
                t.eR=lastTrail.sR;
                t.endPos.set(lastTrail.pos);
                t.endMax=lastTrail.startMax;
                t.eZ.set(lastTrail.sZ);
                t.eY.set(lastTrail.sY);
                t.makeY(false);
            }
            t.lastEndPos.set(t.endPos);
            lastTrail=t;
        }
        // This runs even before launch, so a collidable missile can hit things while idle.
        if(collidable)AttackTarget.collisions(this);
    }
    @Override
    public boolean sphereEntityCollide(SphereEntity other) {
        explode(pos);
        return false;
    }
    @Override
    public void destroy() {
        super.destroy();
        StaticModel.releaseStaticModel(model);
        model =null;
    }
    @Override
    public void render() {
        GL2 gl=GFX.gl;
        gl.glPushMatrix();
        V3D iPos=iPos();
        gl.glTranslated(iPos.x(),iPos.y(),iPos.z());
        GFX.transformInto(forward);
        gl.glScalef(scale,scale,scale);
        model.render();
        if(!launched){
            // pulsing glow while waiting for launch
            BlendMode.ADD.set();
            // Brightness swings between 0.5 and 1.0 over 20 ticks. The ID offset keeps missiles
            // from pulsing in sync.
            float chl=0.75f+0.25f*(float)Math.sin(2*Math.PI*(Scene.sixtystage+ getID()%60)/20);
            model.useMaterials=false;
            gl.glColor3f(color[0]*chl,color[1]*chl,color[2]*chl);
            model.render();
            model.useMaterials=true;
            BlendMode.NORMAL.set();
        }
        gl.glPopMatrix();
        // The warning marker stays on the target from launch until the missile is gone.
        if(target!=null && displayWarning){
            gl.glPushMatrix();
            GFX.transformTowardsCamera(target);
            gl.glEnable(GL2.GL_ALPHA_TEST);
            gl.glDisable(GL2.GL_LIGHTING);
            // The frame advances every 3 ticks through 6 frames while the marker rotates with
            // time.
            GFX.drawTexture(GFX.tex("bossTarget"), Calc.cyclic(Scene.sixtystage/3,6),0,0,0,8,1,1,Scene.sixtystage*0.1f);
            gl.glDisable(GL2.GL_ALPHA_TEST);
            gl.glEnable(GL2.GL_LIGHTING);
            gl.glPopMatrix();
        }
    }
    @Override
    public void collide(Entity geometry, V3D atPos, V3D referencePoint, V3D referenceSpeed, V3D normal, V3D referenceNormal, double spin, double referenceRadius, double friction, int soundParam, byte topologyLevel, byte passIndex) {
        // Ignored geometry, such as the parent, does not set off the missile.
        if(ignore.contains(geometry)) return;
        explode(atPos);
    }
    @Override
    public float getLife() {
        return 0;
    }
    @Override
    public float getMaxLife() {
        return 0;
    }
    @Override
    public void despawn() {
        explode(pos);
    }
    @Override
    public boolean isTargetable(V3D fromPosition) {
        return targetable;
    }
    @Override
    public int getHardness() {
        return 1;
    }
    @Override
    public boolean isHostile() {
        return true;
    }
    @Override
    public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
        // Non-targetable missiles ignore hits and keep flying.
        if(!targetable) return AttackTarget.Hit.FALSE;
        explode(pos);
        return AttackTarget.Hit.TRUE;
    }
    @Override
    public boolean isHittable(V3D fromPosition) {
        return isTargetable(fromPosition);
    }
}
