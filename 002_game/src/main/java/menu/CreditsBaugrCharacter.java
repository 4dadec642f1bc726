/*
 * Draws a turning ball model in the credits. The constructor claims an armature and an unused
 * model instance, marks the armature in use, poses frame 0 and binds the model to it, and destroy
 * releases both. Step stores the previous angle, turns one degree per step and adds a shadow.
 * Render blends the previous and current angle by the game's interpolation factor, so the spin
 * looks smooth between steps.
 */
package menu;

import com.jogamp.opengl.GL2;

import game.Entity;

import graphics.Armature;
import graphics.GFX;
import graphics.Model;

import util.V3D;

	class CreditsBaugrCharacter extends Entity {

		private final CreditsCharacters cc;
		 final CreditsBaugrSpawner spawner;

		{
			// This initializer runs before the constructor body, so armature is already set when
			// the constructor checks isInUse.
			armature = Armature.get("minionball.bvh");
		}
		Armature armature;
		Model model;
		float lastAngle;
		CreditsBaugrCharacter(final CreditsBaugrSpawner owner, final V3D pos, final int startDepth,final CreditsCharacters cc) {
			super(pos, startDepth);
			 spawner=owner;
			this.cc=cc;
			// An armature already marked in use is soft-copied, so posing this ball does not move
			// another entity's bones.
			if(armature.isInUse) armature = armature.softCopy();
			armature.isInUse = true;
			model = Model.getUnusedInstance("minionball.obj", armature, null, true);
			armature.computeFrame(0,1.0F,false);
			model.updateToArmature();
			xScale = 24;
		}

		@Override
		public void step() {
			lastAngle = angle;
			super.step();
			angle += (float)Math.PI/180.0F;
			cc.cs.world.shadows().addShadow(this, 16*2);
		}

		@Override
		public void destroy() {
			super.destroy();
			armature.isInUse = false;
			model.isInUse = false;
		}

		@Override
		public void render() {
			GL2 gl = GFX.gl;
			gl.glPushMatrix();
			gl.glTranslated(pos.x(), pos.y(), pos.z());
			gl.glScalef(xScale,xScale,xScale);
			// At interp 0.5, with lastAngle 0 and angle π/180, the rotation is half a degree about
			// -z.
			gl.glRotatef((float)(180/Math.PI)*(angle*gameState.interp()+lastAngle*(1-gameState.interp())),0,0,-1);
			gl.glRotatef(180/5,1,0,0);
			model.render();
			gl.glPopMatrix();
		}
	}
