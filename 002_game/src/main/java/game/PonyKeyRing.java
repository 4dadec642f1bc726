/*
 * Draws a key ring held in a Pony's mouth. step copies the pony's position each frame and eases
 * two animation values toward their action targets. render repeats the pony's model transform,
 * moves to the mouth point as carried by the jaw bone, and rotates by the pony's facing and those
 * values. It then draws the ring and three key sprites, whose origins are set once in the static
 * block.
 */
package game;

import com.jogamp.opengl.GL2;

import game.particles.Particle;

import graphics.AtlasSprite;
import graphics.Bone;
import graphics.GFX;

import util.Calc;
import util.V3F;

public class PonyKeyRing extends Entity implements Particle {

	final static AtlasSprite key1		= GFX.spr("key1");
	final static AtlasSprite key2		= GFX.spr("key2");
	final static AtlasSprite key3		= GFX.spr("key3");
	
	final Pony attachTo;
	final Bone jawBone;
	final V3F mouthPos;
	
	public boolean unlockAction = false;
	float unlockSmoother = 0;
	
	public byte turnAction = 0;
	float turnSmoother = 0;

	static {
		key1.origin.set(4,7,0);
		key2.origin.set(3,8,0);
		key3.origin.set(5,7,0);
	}
	
	public PonyKeyRing(Pony attachTo) {
		// The mouth offset is looked up from the pony's model file name.
		this(attachTo, mouthPos(attachTo.appearance.model));
	}
	public PonyKeyRing(Pony attachTo, V3F mouthPos) {
		super(attachTo.pos.clone());
		this.attachTo = attachTo;
		this.mouthPos = mouthPos;
		jawBone = attachTo.armature.getBone("Jaw");
		assert(jawBone != null) : attachTo +" does not have a Jaw";
		tex = GFX.spr("keyRing");
	}

	/** the mouth position for a given pony model  */
	public static V3F mouthPos(String ponyModel){
		V3F mouthPos;
		// Names must match exactly; any other model gets the last offset.
		if (		ponyModel.equals("melindog.obj") ||
				 	ponyModel.equals("urd.obj") ||
				 	ponyModel.equals("charem.obj") )
			mouthPos = new V3F(0,-1.2988834f,2.1966085f);
		else if (	ponyModel.equals("sulphur.ovo") ||
					ponyModel.equals("ethaes.obj"))
			mouthPos = new V3F(0,-1.6527511f,2.1326263f);
		else if (	ponyModel.equals("oxford.obj") ||
					ponyModel.equals("alexander.obj") ||
					ponyModel.equals("arty.obj"))
			mouthPos = new V3F(0,-1.4999979f,2.142572f);
		else if (   ponyModel.equals("gus.obj"))
			mouthPos = new V3F(0,-1.394506f,2.2286205f);
		else
			mouthPos = new V3F(0,-1.4367125f,2.1543994f);
		
		return mouthPos;
	}
	
	public void step(){
		super.step();
		pos.set(attachTo.pos);
		// Moves 0.25 per step, so a full unlock or relock takes four steps.
		if (unlockAction) unlockSmoother = Math.min(1f, unlockSmoother + 0.25f);
		else unlockSmoother = Math.max(0f, unlockSmoother - 0.25f);
		
		// Approaches turnAction, which can be any byte value, by 1/7 per step without
		// overshooting; going from 0 to 1 takes seven steps and from 0 to 2 takes fourteen.
		if (turnSmoother < turnAction) turnSmoother = Math.min(turnAction,turnSmoother + 0.14285715f);
		else if (turnSmoother > turnAction) turnSmoother = Math.max(turnAction,turnSmoother - 0.14285715f);
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		
		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_LIGHTING);
		
		//need to load the same beginning matrices the Pony would load,
		//so we share that function
		attachTo.loadModelTransform();
		
		// Passing the offset through the jaw bone makes the ring follow jaw animation.
		float[] mouth = jawBone.getPositionFor(mouthPos.p);
		float angle = (float)Calc.dir(0, 0, attachTo.vX.x(), attachTo.vX.y());//view angle from vector
		gl.glTranslatef(mouth[0],mouth[1],mouth[2]);
		// Brightness runs from 0.5 when ambientMultiplier is 0 to 1 when it is 1.
		float c = 0.5f + 0.5f*GFX.ambientMultiplier;
		gl.glColor3f(c,c,c);
		
		float s = 0.0075f;
		float ks = s*2f;
		// 57.29578 converts radians to degrees. Unlocking turns the ring from 90 to 0 degrees
		// about y, and the sign of the turn axis flips for mirrored ponies.
		gl.glRotatef(57.29578f * angle, 0, 0, -1);
		gl.glRotatef(90 - 90*unlockSmoother, 0, 1, 0);
		gl.glRotatef(180 + 90*turnSmoother, attachTo.mirror?1:-1, 0, 0);
		GFX.drawTexture(tex, 0, 0f, 0f, 0f, 4, s, s, 0);
		gl.glTranslatef(ks*30.5f, 0, 0);
		// The x rotations add up, so the three keys sit at 80, 60 and 70 degrees.
		gl.glRotatef(80, 1, 0, 0);
		GFX.drawTexture(key1, 0, ks, 0f, 0f, 3, ks, ks, 0f);
		gl.glRotatef(-20, 1, 0, 0);
		GFX.drawTexture(key2, 0, ks*2f, ks*2.5f, ks*5f, 3, ks, ks, 0.4f);
		gl.glRotatef(10, 1, 0, 0);
		GFX.drawTexture(key3, 0, ks, -ks, -ks*5f, 3, ks, ks, -0.3f);
		
		// Restores the state changed above, so later draws keep culling and lighting.
		gl.glDisable(GL2.GL_ALPHA_TEST);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_LIGHTING);

		gl.glPopMatrix();
	}
}
