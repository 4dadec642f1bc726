/*
 * Implements a mailbox that delivers once. When a grounded, living player comes within 32 units of
 * the spot in front of it, the player is locked there facing the box, the camera moves and
 * DerpyRoot.progress is called. Over the next 60 steps it drives the player's animation frames,
 * creates a MouthLetter at step 29 and removes it at step 47, then returns control. An invisible
 * VolAxisBlock stands at its position, and a yellow glow is drawn until the box is used.
 */
package game.derpy_branch;

import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.MouthLetter;
import game.Player;
import game.Pony;
import game.StaticModel;
import game.environment.VolAxisBlock;

import graphics.GFX;
import graphics.Model;

import util.Calc;
import util.V3D;

public class MailBox extends Entity {
	public Model model, glow;
	public float scale;
	public V3D rotationAxis;
	public double rotation;
	public MouthLetter l;
	public boolean used;
	public float timer = 0;
	
	public MailBox(V3D pos, String fileName, float scale, V3D rotationAxis, double rotation) {
		super(pos);
		l = null;
		used = false;
		model = StaticModel.procureStaticModel(fileName);
		glow = StaticModel.procureStaticModel("mailbox2.obj");
		this.rotationAxis = rotationAxis;
		this.rotation = rotation;
		this.scale = scale;
		// An invisible blocker of 5 by 5 by 128 units.
		VolAxisBlock b = new VolAxisBlock(pos.clone());
		b.visible = false;
		b.xScale = 5 * 1;
		b.yScale = 5 * 1;
		b.zScale = 8 * 16;
	}
	
	public void step() {
		super.step();
		
		// The standing point is 38.4 units from pos. With rotation 0, h is 0 and v is -38.4.
		double h = -Math.sin(Calc.toRad(rotation)) * 2.4 * 16;
		double v = -Math.cos(Calc.toRad(rotation)) * 2.4 * 16;

		if (Calc.dist(pos.x() + h, pos.y() + v, Player.me.pos.x(), Player.me.pos.y()) < 32 && Player.me.gnd > 0 && !used && !Player.me.isDead()) {
			Player.me.stop();
			Player.me.pos.x(pos.x() + h);
			Player.me.pos.y(pos.y() + v);
			Player.me.controls = false;
			Player.me.setState(15);
			// vX points from the standing point toward the box, and vY is vX turned a quarter
			// turn.
			Player.me.vX.set(-h, -v, 0).normalize();
			Player.me.vY.set(v, -h, 0).normalize();
			Player.me.interp = 1;
			Camera.me.pos.set(pos).add(-80 * 2, v, 48 * 2);
			DerpyRoot.me.progress();
			
			// Setting this flag keeps the trigger from firing again on later steps.
			used = true;
		}
		if (used && timer < 60 && !Player.me.isDead()) {
			Player.me.frame = Pony.START_FRAME_EXT + timer;
			Player.me.mirror = false;
			
			timer++;
			
			// Fires only on the step where timer first reaches 29, because timer rises by 1 each
			// step. The check at 47 works the same way.
			if (timer >= 29 && timer - 1 < 29) {
				l = new MouthLetter(Player.me);
			}

			if (timer >= 47 && timer - 1 < 47) {
				l.destroy();
				l = null;
			}
			if (timer >= 60) {
				Player.me.controls = true;
				Player.me.setState(0);
			}
		}
	}
	
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
		StaticModel.releaseStaticModel(glow);
	}
	
	public void render() {
		GL2 g = GFX.gl;
		g.glPushMatrix();
		g.glTranslated(pos.x(), pos.y(), pos.z());
		g.glScalef(scale, scale, scale);
		g.glRotated(rotation, rotationAxis.x(), rotationAxis.y(), rotationAxis.z());
		
		// The glow is drawn with the cull face swapped, its own materials off and yellow emission.
		// The cull face and materials are then restored before the box model is drawn.
		if (!used) {
			GFX.swapCullFace();
			glow.useMaterials = false;
			g.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.YELLOW, 0);
			glow.render();
			glow.useMaterials = true;
			GFX.swapCullFace();
		}
		
		model.render();
		g.glPopMatrix();
	}
	
}
