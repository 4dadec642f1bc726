/*
 * Runs a giant tree enemy whose walking pose is played from a shared armature, while its trunk is
 * kept solid to the player by two rounded-cylinder collisions. step poses the armature, loops the
 * walk frames and then calls trunkCollisions, which takes the current bone positions, places
 * shadow circles and pushes the player out. hit only lifts the tree and leaves life unchanged, and
 * hits routed to it as a hit listener go through the same path. render draws the armature model
 * and adds textured cards at each branch bone.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.AttackTarget.Target;

import util.Calc;
import util.V3D;

/**
 * giant evil tree
 *
 */
public class EvilTree extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener {

	static final int OFF = 0,
			STALK = 1,
			FIRE = 2,
			CHARGING = 3,
			FALLING = 4,
			FALLEN = 5;

	static enum Anim {
		STAND(0, 1),
		CHARGE(2, 1),
		HURT(5, 10),

		WALKBR(15, 15),
		WALKBL(30, 15),

		FALKF(45, 15),

		FALL(60, 90),
		FALLENHURT(155, 10),
		FALLENWALK(165, 30)
		;

		/**
		 * short because frame ranges run past the byte limit of 127, e.g. FALL ends at 150.
		 */
		short startFrame;
		short numFrames;

		Anim(int start, int num) {
			startFrame = (short) start;
			numFrames = (short) num;
		}
	};

	static final float[] radii = {
			0.5622F,
			0.8398F,
			1.0444F,
			1.175F,
			1.1569F,
			1.0391F,
			0.7945F,
			0.05F
	};

	int state = OFF;

	Anim anim = Anim.STAND;
	float frame = anim.startFrame;

	final float maxLife = 50;
	float life = 50;

	Armature armature;
	Model model, faceModel;

	public EvilTree(V3D pos) {
		super(pos, 65792);

		AttackTarget.add(this);

		scale = 128;

		// A trunk radius of about 18 with scale 128; only the first entry of radii is used here.
		radius = radii[0] * scale / 4;

		armature = Armature.get("evilTree.bvh");
		// Pooled armature: a copy is taken if another entity holds this one, and destroy releases
		// the flag.
		if(armature.isInUse) {
			armature = armature.softCopy();
		}
		armature.isInUse = true;

		model = Model.getUnusedInstance("evilTree.obj", armature, null, true);

		tex = GFX.tex("pineBranchSnowy");

		faceModel = StaticModel.procureStaticModel("evilTreeFace.obj");

		World.me.addCollisionListener(this);

	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage,
			V3D impulse, double multiplicator) {
		// Passes the tree itself as the cause.
		return hit(this, damage, impulse, multiplicator);
	}

	@Override
	public <T extends SphereEntity & Target> float getLife(T source) {
		return getLife();
	}

	@Override
	public <T extends SphereEntity & Target> float getMaxLife(T source) {
		return getMaxLife();
	}

	@Override
	public float getLife() {
		return life;
	}

	@Override
	public float getMaxLife() {
		return maxLife;
	}

	@Override
	public void despawn() {

	}

	@Override
	public boolean isTargetable(V3D fromPos) {
		return true;
	}

	@Override
	public int getHardness() {
		return 3;
	}

	@Override
	public boolean isHostile() {
		return true;
	}

	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		// Blows only lift the tree by 10 upward and never lower its life.
		speed.add(0, 0, 10);
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public void destroy() {

		super.destroy();

		if(armature != null) {
			armature.isInUse = false;
			armature = null;
		}
		if(model != null) {
			model.isInUse = false;
			model = null;
		}

		StaticModel.releaseStaticModel(faceModel);

	}

	@Override
	public boolean canCollideWith(SphereEntity other) {
		// Sphere collisions are turned off; trunkCollisions handles the player instead.
		return false;
	}

	@Override
	public void step() {

		super.step();

		angle = 0;

		// The post matrices are set again each step, turning the trunk by angle, which is held at
		// 0, and tilting bones .001 to .005 by -0.1.
		armature.getBone("Trunk0.001").postMatrixMode = 1;
		armature.getBone("Trunk0.001").postMatrix = Calc.makeZMatrix(angle);

		for(int i = 1; i <= 5; i++) {
			String boneName = "Bone.00" + i;
			Bone b = armature.getBone(boneName);
			b.postMatrixMode = 2;
			b.postMatrix = Calc.makeZMatrix(-0.1f);
		}

		// Pose for the current frame at full weight, unmirrored, before trunkCollisions reads the
		// bone positions.
		armature.computeFrame((int) frame, 1, false);

		trunkCollisions();

		// Plays frames 0 to 29 once, then loops 15 to 29, the WALKBR range.
		frame += 1;
		if(frame >= 30) {
			frame = 15;
		}

	}

	private void trunkCollisions() {

		// Maps the Bone.007 x rotation from -30 to 55 onto 0 to 1, clamped, as a measure of how
		// far the trunk is bent.
		float form = Calc.limit((armature.getBone("Bone.007").getXRot((int) frame) + 30) / 85, 0, 1);

		String midBoneName;
		float midBoneFrac;
		// Picks the trunk segment holding the bend and a distance along it of up to scale/3, e.g.
		// form 0.5 gives Bone.005 and about 22.
		if(form < 0.33) {
			midBoneName = "Trunk0";
			midBoneFrac = scale * 0.3333f * form / 0.33f;
		} else if(form < 0.67) {
			midBoneName = "Bone.005";
			midBoneFrac = scale * 0.3333f * (form - 0.33f) / 0.33f;
		} else {
			midBoneName = "Bone.004";
			midBoneFrac = scale * 0.3333f * (form - 0.67f) / 0.33f;
		}

		Bone midBone = armature.getBone(midBoneName);

		V3D mid = new V3D().add(new V3D(midBone.currentPosition, 0), scale);
		// Moves along the bone's local z axis, column 2 of units, then lowers by radius to match
		// the offset used in render.
		mid.add(midBone.units[0][2] * midBoneFrac, midBone.units[1][2] * midBoneFrac, midBone.units[2][2] * midBoneFrac);
		mid.p[2] -= radius;

		// The top point moves along Bone.001 from -32 at form 0 to 12.8 at form 1.
		float topBoneFrac = scale * (-0.25f + form * 0.35f);

		Bone topBone = armature.getBone("Bone.001");

		V3D top = new V3D().add(new V3D(topBone.currentPosition, 0), scale);
		top.add(topBone.units[0][2] * topBoneFrac, topBone.units[1][2] * topBoneFrac, topBone.units[2][2] * topBoneFrac);
		top.p[2] -= radius;

		// Shadow circles are added while the points are still relative to pos: radius 32 at the
		// base, 64 halfway, 96 at mid and 64 at the top.
		World.me.shadows().addShadow(this, scale * 1.0f / 4);
		World.me.shadows().addShadow(this, mid.clone().multiply(0.5), scale * 2.0f / 4);
		World.me.shadows().addShadow(this, mid, scale * 3.0f / 4);
		World.me.shadows().addShadow(this, top, scale * 2.0f / 4);

		mid.add(pos);
		top.add(pos);

		// Two capsules keep the player out: base to mid, then top to mid, both widening to 96 at
		// mid.
		Player.me.collisionRoundedCylinder(this, Player.me.pos, pos,
				speed, radius,
				mid, speed, scale * 3.0f / 4,
				0, 0, true, (byte)-1);
		Player.me.collisionRoundedCylinder(this, Player.me.pos, top,
				speed, scale * 1.0f / 4,
				mid, speed, scale * 3.0f / 4,
				0, 0, true, (byte)-1);

	}

	@Override
	public void render() {

		GL2 gl = GFX.gl;

		// Culling is off so the flat branch cards show from both sides; alpha test cuts out their
		// texture.
		gl.glDisable(GL2.GL_CULL_FACE);

		model.updateToArmature();

		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glPushMatrix();

		// Drawn lowered by radius, so pos sits one radius above the tree's foot.
		gl.glTranslated(pos.x(), pos.y(), pos.z() - radius);
		gl.glScalef(scale, scale, scale);

		gl.glColor4fv(GFX.WHITE, 0);

		model.render();

		tex.enable(0);
		// One scratch matrix is reused for all 30 branch cards.
		float[] workMatrix = new float[16];
		for(int a = 0; a < 5; a++) {

			for(int h = 1; h <= 6; h++) {

				// Five rings spaced 72 degrees apart, each tier turned 20 degrees more than the
				// one below, from -20 at tier 1 to 80 at tier 6.
				float ca = -20 * (2 - h) + a * 360 / 5;

				final float s;
				if(h == 1) {
					s = 0.3125f;
				} else {
					// Cards shrink with height, from 0.525 at tier 2 to 0.225 at tier 6; tier 1
					// uses 0.3125.
					s = (2.4f - 1.5f * (h-1) / 5) / 4;
				}

				String branchName = "Branch" + a + ".00" + h;
				Bone branch = armature.getBone(branchName);

				// A missing branch bone is reported and skipped, and the rest of the cards are
				// still drawn.
				if(branch==null) {
					System.err.println("No such branch: " + branchName);
				} else {
					gl.glPushMatrix();
					branch.transformTo(branch.undeformedPosition, workMatrix);
					gl.glScalef(s, s, 1);
					gl.glRotatef(ca - 90, 0, 0, 1);
					// Shifts the card one unit along its local y axis after scaling and turning it
					// about the bone.
					gl.glTranslatef(0, -1, 0);
					GFX.unitSquare.render();
					gl.glPopMatrix();
				}

			}

		}

		gl.glEnable(GL2.GL_CULL_FACE);

		GFX.texDisable();

		gl.glPopMatrix();

		gl.glDisable(GL2.GL_ALPHA_TEST);

	}

	@Override
	public boolean isHittable(V3D fromPosition) {
		return isTargetable(fromPosition);
	}

}
