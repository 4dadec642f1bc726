/*
 * A gun prop that flies as a short-lived particle, tumbling about a random axis while gnd stays 0
 * and casting a shadow while visible. It blinks during its final frames and destroys itself after
 * duration steps, releasing its shared model.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Particle;

import graphics.GFX;
import graphics.Model;

import util.Calc;
import util.V3D;
import util.V3F;

public class DeadAngelGun extends SphereEntity implements Particle {
	short timer = 0, duration = 60;
	Model model;
	V3F spinAxis;
	float spin;
	float[][] spinMatrix;
	
	public DeadAngelGun(V3D pos, double radius, V3D speed, float scale, V3D x, V3D y, V3D z) {
		super(pos, 1073742079);
		// The caller's axes are remapped: x is reversed and y and z swap places.
		this.x.set(x).reverse();
		this.y.set(z);
		this.z.set(y);
		this.speed.set(speed);
		this.radius = radius;
		this.mass = 0.125;
		this.scale = scale;
		
		model = StaticModel.procureStaticModel("angelGun.obj");
		
		gnd = 0F;
		spinAxis = V3F.unitRandom();
		spin = 0;
		spinMatrix = Calc.makeEulerMatrix(spinAxis.p, spin);
		
		World.me.addCollisionListener(this);
	}
	
	public void step() {
		super.step();
		
		if(gnd == 0) {
			// The three axes are packed as matrix columns, multiplied by the spin matrix, and
			// unpacked column by column.
			float[][] spinneroo = {{(float) x.p[0], (float) y.p[0], (float) z.p[0]}, {(float) x.p[1], (float) y.p[1], (float) z.p[1]}, {(float) x.p[2], (float) y.p[2], (float) z.p[2]}};
			Calc.matrixMultiply3OptFirst(spinneroo, spinMatrix);
			x.set(spinneroo[0][0], spinneroo[1][0], spinneroo[2][0]);
			y.set(spinneroo[0][1], spinneroo[1][1], spinneroo[2][1]);
			z.set(spinneroo[0][2], spinneroo[1][2], spinneroo[2][2]);
		}
		timer++;
		// Once timer passes 30, visible flips every step, giving 29 toggles (timer 31 to 59)
		// before destruction at 60.
		if(timer >= duration)
			destroy();
		else if(timer > duration - 30) {
			visible = !visible;
		}
		
		if(visible)
			World.me.shadows().addShadow(this, radius);
	}
	
	public void destroy() {
		super.destroy();
		StaticModel.releaseStaticModel(model);
	}
	
	public boolean canCollideWith(SphereEntity other) {
		// It never collides with anything.
		return false;
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		V3D iPos = iPos();
		float[] m = new float[16];
		// OpenGL's column-major layout maps the model's x to z, y to x and z to y, each scaled,
		// then translated to the interpolated position.
		m[0] = (float) (z.x() * scale); m[1] = (float) (z.y() * scale); m[2] = (float) (z.z() * scale); m[3] = 0; 
		m[4] = (float) (x.x() * scale); m[5] = (float) (x.y() * scale); m[6] = (float) (x.z() * scale); m[7] = 0;
		m[8] = (float) (y.x() * scale); m[9] = (float) (y.y() * scale); m[10] = (float) (y.z() * scale); m[11] = 0;
		m[12] = (float) iPos.x(); m[13] = (float) iPos.y(); m[14] = (float) iPos.z(); m[15] = 1;
		gl.glMultMatrixf(m, 0);
		
		model.render();
		gl.glPopMatrix();
	}
}
