/*
 * A destructible map object that is the root of one or more chains of CurseBranchNodes. Damage
 * reaches it through an AuxTarget proxy whose hit listener is this root. On death it records a
 * global key, pushes ON to linked non-branch objects and passes the death down to linked branch
 * nodes. start() checks that key first, so a root already destroyed dies at once without effects;
 * otherwise it builds the proxy. step() keeps the proxy in place, pushes colliders out of a
 * cylinder and plays a timed death sequence, while render() draws an eye facing the player and a
 * body with a glowing outline.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Explosion;
import game.particles.Smoke;

import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.AttackTarget;
import mechanics.GlobalKeys;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

@Linkable.HelpText("Should be linked to one or more CurseBranchNodes representing the roots of their respective chains.\nMay also be linked to arbitrary triggerables. Dispatches an ON event when it is destroyed, otherwise OFF.\nNote that the CurseTreeRoot will not spawn if a key with the <map>_<name>, where <name> is the name of the root, is already present upon starting the map.\n(The key will be added if the CurseTreeRoot is destroyed.)\nThe CurseTreeRoot can also be linked to by arbitrary trigger objects, and will despawn as if killed manually when receiving an ON event.")
public class CurseTreeRoot extends Entity implements Placeable, Scaleable, Linkable, FreeRotateable, StartResettable, AttackTarget.HitListener, Colorable {

	private static Model rootModel = StaticModel.procureStaticModel("curseTreeBody.obj");
	private static Model eyeModel = StaticModel.procureStaticModel("curseTreeEye.obj");
	
	/**
	 * Built in the static block as a copy of the body pushed out along its normals; render draws
	 * it as the outline.
	 */
	private static Model expandedRootModel;
	/**
	 * Local axes. The getters hand out these instances themselves, not copies.
	 */
	V3D x=V3D.X.clone(),y=V3D.Y.clone(),z=V3D.Z.clone();
	/**
	 * Scale is uniform: setScale keeps only xScale and all three getters return it. stunTimer is
	 * set to 1 by a non-lethal hit and falls 0.125 per step, so it lasts 8 steps.
	 */
	float	scale 		= 32,
			maxLife, life, deadTimer, stunTimer;
	/**
	 * Hit proxy, created in start() and null before start, after death and after reset.
	 */
	AuxTarget myTarget;
	final Linkable.LinkState links;
	boolean dead,
			started,
			messageSent;
	
	public CurseTreeRoot(V3D position){
		super(position);
		
		color = GFX.RED;
		links = new Linkable.LinkState(this);
		
		myTarget			= null;
		started				= false;
		deadTimer = stunTimer	= 0;
		maxLife = 3;
		life				= maxLife;
	}
	
	@Override
	public V3D getXVector(){
		return x;
	}
	@Override
	public V3D getYVector(){
		return y;
	}
	@Override
	public V3D getZVector(){
		return z;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException{
		return true;
	}

	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}

	@Override
	public Object push(Linkable source, Object message){
		// A trigger ON kills the root with full effects, as a lethal hit would; true is returned
		// only when this happened.
		if(message == Linkable.DefaultMessage.TriggerOn && !dead){
			die(false);
			return true;
		}
		return false;
	}
	@Override
	public void sendInitialMessage(){
		// Sends at most once per start: start() clears the flag, and a non-instant die() sets it
		// after sending ON itself.
		if(messageSent) return;
		Linkable.DefaultMessage msg = Linkable.DefaultMessage.valueOf(dead);
		for(Linkable l : links)
			if(!(l instanceof CurseBranchNode))
				l.push(this, msg);
		messageSent = true;
	}
	@Override
	public void transformationChanged(byte mask){}

	@Override
	public void forceEagerEvaluation(){}

	@Override
	public void step(){
		super.step();
		if(visible){
			// The camera collider and the root's own proxy are skipped, so the proxy that follows
			// the root is never pushed by it.
			final SphereEntity[] others = World.me.getCollisionListeners();
			SphereEntity e;
			for(int i = 0; i < others.length; i ++){
				e = others[i];
				if(e instanceof Camera.CameraCollider || e == myTarget) continue;
				// The second end of the shape is pos moved 2*scale along z, 64 units at the
				// default scale of 32.
				e.collisionRoundedCylinder(this, e.pos,
						pos, speed, scale*1.0113,
						pos.clone().add(z, scale*2), speed, scale*2,
						0, 0, true, (byte)-1);
			}
			// The proxy follows the root each step and can be targeted only while the world does
			// not mark roots invulnerable.
			if(myTarget != null){
				myTarget.pos.set(pos);
				myTarget.speed.set(speed);
				myTarget.isTargetable = !World.me.getRootsInvulnerable();
			}
		}
		if(stunTimer > 0) stunTimer = Math.max(stunTimer-0.125f, 0);
		if(dead){
			// deadTimer gains 1/45 per step, so the dying phase takes about 45 steps; reaching 1
			// fires the final explosion and flash, hides the root and clamps the timer so this
			// branch stops.
			if(deadTimer < 1){
				deadTimer += 1/45f;
				if(deadTimer >= 1){
					new Explosion(pos.clone().add(z, scale), 3, false);
					Audio.play("explosion2", pos, 1, speed, 1);
					Overlay.me.white = .15f;
					visible = false;
					deadTimer = 1;
				}else if(Scene.blink == 0){
					// Debris is spread ±1 along x and y times 1.75*scale. Its height offset runs
					// from -scale up to just under 3.5*scale; the sound name ends in 4, 5 or 6.
					V3D offset = x.clone().multiply(Math.random()*2-1).add(y, Math.random()*2-1);
					Explosion e = new Explosion(pos.clone().add(offset, scale*1.75).add(z, -scale+Math.random()*scale*4.5), 1, false);
					e.color = GFX.BLACK;
					
					Smoke s = new Smoke(pos.clone());
					s.color = GFX.BLACK;
					s.gravityMultiplier = -.25f;
					s.scaleIncrease = 0.02f;
					s.duration = 60;
					String soundName = "earth" + (int)(4+3*Math.random());
					Audio.play(soundName, pos, 1, speed, 1);
				}
			}
		}
	}
	@Override
	public void	start(){
		started = true;
		messageSent = false;
		// A key left by an earlier death makes this an instant death: no proxy, sound or messages,
		// only the branch nodes are told.
		if(GlobalKeys.hasKey(getKey()))
			die(true);
		else{
			life = maxLife;
			myTarget = new AuxTarget(pos.clone(), this, 2, true, false);
			myTarget.setHitListener(this);
			myTarget.scale = 1.0113f;
			// At the default scale of 32 the proxy radius is 46.08.
			myTarget.radius = scale*1.44f;
			myTarget.mass = 0;
			myTarget.isTargetable = true;
		}
	}
	/**
	 * Safe to call repeatedly; the dead flag makes every call after the first do nothing. Branch
	 * nodes always get the death, passing on the instant flag with 1/24f. Only a non-instant death
	 * screams and pushes ON to the other links.
	 */
	private void die(boolean instant){
		if(dead) return;
		GlobalKeys.addKey(getKey());
		if(myTarget != null){
			myTarget.destroy();
			myTarget = null;
		}
		dead = true;
		life = 0;
		if(!instant){
			Audio.play("scream" + ((int)(2+2*Math.random())), pos, .8, speed, 1);
			for(Linkable l : links){
				if(l instanceof CurseBranchNode) continue;
				l.push(this, Linkable.DefaultMessage.TriggerOn);
			}
			messageSent = true;
		}else{
			deadTimer = 1;
			visible = false;
		}
		for(Linkable l : links)
			if(l instanceof CurseBranchNode)
				((CurseBranchNode)l).die(instant, 1/24f);
	}
	/**
	 * For map "forest" and a root named "r1" the key is "forest_r1".
	 */
	public String getKey(){
		return World.me.getCurrentMapData().name + "_" + getName();
	}
	@Override
	public void reset(){
		visible = true;
		started = false;
		if(myTarget != null){
			myTarget.destroy();
			myTarget = null;
		}
		dead = false;
		life = maxLife;
		deadTimer = stunTimer = 0;
	}
	@Override
	public void render(){
		if(!World.me.isInDetailRange(pos)) return;
		if(dead){
			// While dying, frames where Scene.blink is 0 are skipped, so the root flickers.
			if(Scene.blink == 0) return;
		}
		
		GL2 gl = GFX.gl;
		
		// dir is the horizontal angle to the player and vDir the vertical one, measured over the
		// horizontal distance. Stun or death adds random jitter of up to ±π/2 times the larger
		// timer.
		double dir = Calc.dir(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()),
				pDst = Calc.dist(pos.x(), pos.y(), Player.me.pos.x(), Player.me.pos.y()),
				vDir = Calc.dir(0, pos.z(), pDst, Player.me.pos.z());
		if(dead || stunTimer > 0){
			dir += (Math.random()-.5)*(float) Math.PI*Math.max(stunTimer, deadTimer);
			vDir += (Math.random()-.5)*(float) Math.PI*Math.max(stunTimer, deadTimer);
		}
		
		gl.glPushMatrix();
		
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		// 57.29578… converts radians to degrees.
		gl.glRotated(dir*57.295780181884766, 0, 0, -1);
		gl.glRotated(90-57.295780181884766*vDir, 0, -1, 0);
		gl.glScalef(scale, scale, scale);
		eyeModel.render();
		
		gl.glPopMatrix();
		
		// Column-major matrix for glMultMatrixf: the model's x axis maps to -y, its y axis to x
		// and its z axis to z, each times scale, followed by the translation to pos.
		float[] transformationMatrix = {
				-(float)y.p[0]*scale,	-(float)y.p[1]*scale,	-(float)y.p[2]*scale,	0,
				+(float)x.p[0]*scale,	+(float)x.p[1]*scale,	+(float)x.p[2]*scale,	0,
				+(float)z.p[0]*scale,	+(float)z.p[1]*scale,	+(float)z.p[2]*scale,	0,
				(float)pos.x(),			(float)pos.y(),			(float)pos.z(),			1
		};
		// The body writes 1 into the stencil wherever it is drawn. The expanded copy is then drawn
		// only where the stencil is not 1, so only its rim around the body shows, tinted and
		// emissive. The stencil is cleared every call.
		gl.glEnable(GL2.GL_STENCIL_TEST);
			gl.glClear(GL2.GL_STENCIL_BUFFER_BIT);
			gl.glStencilFunc(GL2.GL_ALWAYS, 1, -1);
			gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE);
				gl.glPushMatrix();
				gl.glMultMatrixf(transformationMatrix, 0);
				rootModel.render();
				float intensity = .75f+Scene.blink*.25f*Calc.random();
				gl.glColor3f(color[0]*intensity, color[1]*intensity, color[2]*intensity);
				float emission = .23f+.103f*Calc.random();
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, new float[]{color[0]*emission, color[1]*emission, color[2]*emission, 1}, 0);
				gl.glStencilFunc(GL2.GL_NOTEQUAL, 1, -1);
				gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);
				expandedRootModel.render();
				// Restores the default emission so later geometry does not glow.
				gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
				gl.glPopMatrix();
			gl.glDisable(GL2.GL_STENCIL_TEST);
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator){
		// Invulnerable roots report FALSE; otherwise the hit counts as TRUE even when the root is
		// already dead.
		if(World.me.getRootsInvulnerable()) return AttackTarget.Hit.FALSE;
		if(!dead){
			// With maxLife 3 and damage 1, the third hit kills.
			life -= damage;
			if(life <= 0)
				die(false);
			else{
				Audio.play("scream4", pos, .8, speed, .8+Math.random()*.4);
				stunTimer = 1;
			}
		}
		return AttackTarget.Hit.TRUE;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source){
		return life;
	}
	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source){
		return maxLife;
	}
	@Override
	public void setScale(float xScale, float yScale, float zScale){
		scale = xScale;
	}
	@Override
	public float getXScale(){
		return scale;
	}
	@Override
	public float getYScale(){
		return scale;
	}
	@Override
	public float getZScale(){
		return scale;
	}
	static{
		// Runs after the static field initialisers above it, so rootModel is already loaded.
		expandedRootModel = rootModel.softCopy(null, null, false);
		expandedRootModel.useMaterials = false;
		expandedRootModel.extendAlongNormals(0.125f);
		expandedRootModel.isInUse = true;
	}
}
