/*
 * An enemy that rises under a target, bites it and sinks again. autoSpawn and each call to step
 * test water depth on a small grid of cells around the target (free, free2, checkField) and place
 * the monster only where the ground is far enough below the surface. step raises prog from 0 to 1
 * while the head opens. The A_BITE alarm set in the constructor switches st to biting; step then
 * closes the maw, applies the hit and moves to sinking, where prog falls back to 0 and destroy
 * releases the armature, the model and the looped sound. The destruction listener on the target
 * either kills the monster (a CeramicBomb within 48) or makes a lurking one sink.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES1;

import game.environment.World;
import game.esoteric.RadialWarning;
import game.particles.DisintegratingHPRF;
import game.particles.Smash;

import graphics.Armature;
import graphics.Bone;
import graphics.GFX;
import graphics.HPRF;
import graphics.Material;
import graphics.Model;

import mechanics.AttackTarget;
import mechanics.DestructionListener;

import util.Calc;
import util.V3D;

public class SeaMonster extends Entity implements DestructionListener{

	final static float S_DEPTH = 128, S_DOWN = 16;
	/**
	 * Ring lengths for I_X/I_Y: rings of radius 1, 2 and 3 cells around the centre, each listed in
	 * rotational order from (+r, 0) with y decreasing first.
	 */
	final static int[] F_SZ = new int[]{8, 16, 24};
	final static byte[][] I_X = new byte[][]{{1, 1, 0, -1, -1, -1, 0, 1}, {2, 2, 2, 1, 0, -1, -2, -2, -2, -2, -2, -1, 0, 1, 2, 2}, {3, 3, 3, 3, 2, 1, 0, -1, -2, -3, -3, -3, -3, -3, -3, -3, -2, -1, 0, 1, 2, 3, 3, 3}};
	final static byte[][] I_Y = new byte[][]{{0, -1, -1, -1, 0, 1, 1, 1}, {0, -1, -2, -2, -2, -2, -2, -1, 0, 1, 2, 2, 2, 2, 2, 1}, {0, -1, -2, -3, -3, -3, -3, -3, -3, -3, -2, -1, 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 2, 1}};
	final static double strt = 1.0, qrtr = 1.0 / Math.sqrt(1.25), half = 1.0 / Math.sqrt(1.5), diag = 1.0 / Math.sqrt(2);
	/**
	 * Per-offset scale for the ring entries: axis-aligned offsets use 1 and exact diagonals
	 * 1/sqrt(2), so (1,1) lands at length 1; the other offsets use the intermediate factors.
	 */
	final static double[][] INVLEN = new double[][]{{strt, diag, strt, diag, strt, diag, strt, diag}, {strt, half, diag, half, strt, half, diag, half, strt, half, diag, half, strt, half, diag, half}, {strt, qrtr, half, diag, half, qrtr, strt, qrtr, half, diag, half, qrtr, strt, qrtr, half, diag, half, qrtr, strt, qrtr, half, diag, half, qrtr}};
	final static float STD_SCALE = 56F, US_HRADIUS_MAW = 0.85F, US_HRADIUS_SILHOUETTE = 1.1F;
	/**
	 * ST_SINK counts prog down to 0 and destroys; ST_DEAD is set only just before destroy when a
	 * bomb kills the monster.
	 */
	final static byte ST_LURKING = 0b0, ST_BITING = 0b1, ST_SINK = 0b10, ST_DEAD = 0b11;
	final static byte A_BITE = 0;

	Armature armature;
	Model model;
	boolean modelOutdated;
	Bone head, tail;
	byte tailFrame, headFrame;
	boolean murderous;
	double hoverZ;
	final SphereEntity targetObject;
	/**
	 * cdx/cdy hold the monster's xy offset from the target, and sdx/sdy are the per-step velocity
	 * of that offset.
	 */
	double cdx, cdy, sdx, sdy;

	private static boolean checkField(byte[][] field, int fieldIndex, int lm, int hm, double surfaceZ, V3D target, V3D initialEstimate, V3D dst){
		byte[] ix = I_X[fieldIndex];
		byte[] iy = I_Y[fieldIndex];
		double[] invLen = INVLEN[fieldIndex];
		int sz = F_SZ[fieldIndex];
		// start the ring search at the offset pointing towards the initial estimate
		int iStart = (int) Math.round(sz * Calc.dir(target.x(), target.y(), initialEstimate.x(), initialEstimate.y()) / (2 * Math.PI));
		// i runs 0, -1, 2, -3, 4, ... while below sz; for sz 8 the cyclic indices are iStart+0, 7,
		// 2, 5, 4, 3, 6, 1, so every entry is tried, nearest to iStart first.
		for(int i = 0; i < sz; i = i < 0 ? -i + 1 : -(i + 1)){
			int iInd = Calc.cyclic(iStart + i, sz);
			if(free(field, lm, hm, surfaceZ, target, ix[iInd], iy[iInd], invLen[iInd])){
				// dst is moved by the offset times the maw radius (56 * 0.85 = 47.6), e.g. offset
				// (1,0) adds 47.6 to x and (1,1) adds about 33.7 to x and y.
				dst.p[0] += STD_SCALE * US_HRADIUS_MAW * ix[iInd] * invLen[iInd];
				dst.p[1] += STD_SCALE * US_HRADIUS_MAW * iy[iInd] * invLen[iInd];
				return true;
			}
		}
		// On failure dst is left unchanged.
		return false;
	}

	private static boolean free(byte[][] field, int loMid, int hiMid, double surfaceZ, V3D target, int dx, int dy, double invLen){
		// The monster needs a 2x2 block of cells: the centre block [lo..hi] shifted by (dx, dy).
		int x0 = loMid + dx;
		int x1 = hiMid + dx;
		int y0 = loMid + dy;
		int y1 = hiMid + dy;
		if(free2(field, surfaceZ, target, x0, y0, invLen) && free2(field, surfaceZ, target, x1, y0, invLen) && free2(field, surfaceZ, target, x0, y1, invLen) && free2(field, surfaceZ, target, x1, y1, invLen))
			return true;
		return false;
	}

	private static boolean free2(byte[][] field, double surfaceZ, V3D target, int x, int y, double invLen){
		// field cells: 0 = not yet sampled, 1 = deep enough, -1 = blocked
		if(field[y][x] == 0){
			final double MIN_DEPTH = 136;
			// Cell indices are centred on mid, e.g. 3.5 for an 8x8 field, so cells 3 and 4 sample
			// half a step either side of the target.
			float mid=(field.length - 1)/2f;
			double gnd = World.me.getGround(target.x() + (x - mid) * STD_SCALE * US_HRADIUS_MAW * invLen, target.y() + (y - mid) * STD_SCALE * US_HRADIUS_MAW * invLen, target.z() + 0.75 * S_DEPTH, World.me.getSectionMask());
			// The result is cached in the cell, so later queries reuse it even if they pass a
			// different invLen.
			field[y][x] = (byte) (gnd > -Double.MAX_VALUE && gnd < surfaceZ - MIN_DEPTH ? 1 : -1);
		}
		if(field[y][x] == 1)
			return true;
		return false;
	}

	public static SeaMonster autoSpawn(double z, int timeUntilBite){
		return autoSpawn(z, Player.me, timeUntilBite, true);
	}
	
	public static SeaMonster autoSpawn(double z, SphereEntity targetObject, int timeUntilBite, boolean murderous){
		// hpos is both the start direction and the output, so a success shifts a copy of the
		// target's position.
		V3D hpos = targetObject.pos.clone();
		// 6x6 grid with centre block at cells 2..3; ring 0 offsets reach cells 1..4, inside the
		// array.
		byte[][] field = new byte[6][6];
		int lm = 2;
		int hm = 3;
		if(free(field, lm, hm, z, targetObject.pos, 0, 0, 1))
			return new SeaMonster(hpos, z, targetObject, timeUntilBite, murderous);
		else if(checkField(field, 0, lm, hm, z, targetObject.pos, hpos, hpos))
			return new SeaMonster(hpos, z, targetObject, timeUntilBite, murderous);
		// No free spot at the target or on the first ring, so nothing is spawned.
		return null;
	}

	double prog = 0;
	final double mawRadius;
	final short timeUntilBite;

	byte st = ST_LURKING;

	@Override
	public void alarmTriggered(int index){
		if(index == A_BITE){
			st = ST_BITING;
			Audio.play("whoosh2", pos, 1, V3D.ZERO, 0.75);
		}
	}

	public SeaMonster(V3D hpos, double z, SphereEntity targetObject, int timeUntilBite, boolean murderous){
		// Starts S_DOWN + S_DEPTH (144) below the surface; step raises it toward hoverZ.
		super(hpos.z(z - S_DOWN - S_DEPTH), 65664, 1);
		this.targetObject = targetObject;
		this.murderous = murderous;
		targetObject.addDestructionListener(this);
		cdx = hpos.x() - targetObject.pos.x();
		cdy = hpos.y() - targetObject.pos.y();
		setDepth(65794);
		hoverZ = z - S_DOWN;
		armature = Armature.get("finalShark.bvh");
		// A shared armature already in use is soft-copied so bone poses of two monsters do not
		// mix.
		if(armature.isInUse)
			armature = armature.softCopy();
		armature.isInUse = true;
		model = Model.getUnusedInstance("finalShark.obj", armature, null, true);
		head = armature.getBone("Head");
		tail = armature.getBone("Tail");
		xScale = STD_SCALE;
		mawRadius = xScale * US_HRADIUS_MAW;
		armature.computeFrame(0, 1, false);
		modelOutdated = true;
		this.timeUntilBite = (short) timeUntilBite;
		// When this countdown reaches 0, alarmTriggered switches to biting.
		alarm[A_BITE] = this.timeUntilBite;
		Audio.loop("sharkuh", pos, 0, V3D.ZERO, 1);
	}

	@Override
	public void destroy(){
		super.destroy();
		// A destroyed target has already dropped its listeners, so removal is skipped.
		if(!targetObject.isDestroyed())
			targetObject.removeDestructionListener(this);
		armature.isInUse = false;
		model.isInUse = false;
		Audio.stop("sharkuh");
	}

	@Override
	public void step(){
		super.step();
		if(st == ST_SINK){
			// A prog above 1 (after a bite) restarts the countdown from 1, so sinking takes about
			// 90 steps.
			if(prog > 1)
				prog = 1;
			else
				prog -= 1.0 / 90;
			if(prog <= 0){
				destroy();
				return;
			}
			// The maw closes one frame per step in the lower half of the sink.
			if(headFrame > 0 && prog < 0.5)
				headFrame--;
		}else{
			// 8x8 grid with centre block at cells 3..4 so that rings up to radius 3 stay inside
			// it.
			byte[][] field = new byte[8][8];
			int lm = 3;
			int hm = 4;
			final V3D target = targetObject.pos.clone().z(hoverZ);
			// Tries the spot at the target, then rings 1, 2 and 3; target receives the first free
			// position.
			boolean win = free(field, lm, hm, hoverZ + S_DOWN, targetObject.pos, 0, 0, 1);
			if(!win)
				win = checkField(field, 0, lm, hm, hoverZ + S_DOWN, targetObject.pos, pos, target);
			if(!win)
				win = checkField(field, 1, lm, hm, hoverZ + S_DOWN, targetObject.pos, pos, target);
			if(!win)
				win = checkField(field, 2, lm, hm, hoverZ + S_DOWN, targetObject.pos, pos, target);
			// With no deep water anywhere, the monster stays where it is, sinks and cancels the
			// pending bite.
			if(!win){
				target.p[0] = pos.p[0];
				target.p[1] = pos.p[1];
				st = ST_SINK;
				alarm[A_BITE] = 0;
			}
			double tdx = target.x() - targetObject.pos.x();
			double tdy = target.y() - targetObject.pos.y();
			float tDist = (float) Calc.dist(tdx, tdy);
			// Near positions are approached by a damped spring on the offset; far ones or sinking
			// snap there directly.
			if(tDist < 256 && win){
				// The error looks 5 steps ahead along the current velocity, which damps overshoot.
				double ddx = tdx - sdx * 5 - cdx;
				double ddy = tdy - sdy * 5 - cdy;
				double ddLen = Calc.dist(ddx, ddy);
				if(ddLen > 0.00001){
					// Acceleration grows with the square root of the error: an error of 16 units
					// adds 0.25 * 4 = 1 per step.
					sdx += ddx / ddLen * 0.25 * Math.pow(ddLen, 0.5);
					sdy += ddy / ddLen * 0.25 * Math.pow(ddLen, 0.5);
				}
				sdx *= 0.95;
				sdy *= 0.95;
				cdx += sdx;
				cdy += sdy;
				pos.p[0] = targetObject.pos.p[0] + cdx;
				pos.p[1] = targetObject.pos.p[1] + cdy;
			}else{
				sdx = sdy = 0;
				pos.set(target);
				cdx = pos.x() - targetObject.pos.x();
				cdy = pos.y() - targetObject.pos.y();
			}
			float dist = (float) Calc.dist(pos.x(), pos.y(), targetObject.pos.x(), targetObject.pos.y());
			if(dist > 0){
				float targetAngle = (float) Calc.dir(pos.x(), pos.y(), targetObject.pos.x(), targetObject.pos.y());
				// Unwraps targetAngle to within pi of angle so the turn takes the short way.
				if(targetAngle < angle - (float) Math.PI)
					targetAngle += (float) Math.PI * 2;
				if(targetAngle > angle + (float) Math.PI)
					targetAngle -= (float) Math.PI * 2;
				// With dist of at least 1, weight is 0.25 and angle moves 0.25 / 1.25 = 20% of the
				// way per step.
				float weight = 0.25f * Math.min(dist, 1);
				angle = Calc.cyclic((angle + targetAngle * weight) / (1 + weight), (float) Math.PI * 2);
			}
			if(prog < 1){
				// Surfacing takes min(120, timeUntilBite) steps; the head opens to frame 36 by
				// prog 0.5.
				prog += 1.0 / Math.min(120, timeUntilBite);
				if(prog < 0.5)
					headFrame = (byte) (prog * 36 / 0.5);
				else
					headFrame = 36;
			}else if(st == ST_BITING){
				if(headFrame > 0){
					headFrame -= 6;
					if(headFrame <= 0){
						headFrame = 0;
						// The bite lands only if the target is inside the maw reach and low
						// enough, or is a Pony in state 12.
						if(!targetObject.isDestroyed() && dist < targetObject.radius * 0.5 + mawRadius && (targetObject.pos.z() < hoverZ + 64 || (targetObject instanceof Pony && ((Pony) targetObject).state == 12))){
							// Non-murderous monsters, targets above hoverZ + 35 or off-centre
							// targets take 40 damage pushed along Z instead of a lethal hit.
							if(!murderous || targetObject.pos.z() > hoverZ + 35 || dist > mawRadius + targetObject.radius * 0.33){
								if(targetObject instanceof Player){
									Player.me.hit(40, V3D.Z, 12);
								}else if(targetObject instanceof CeramicBomb){
									((CeramicBomb) targetObject).explode();
								}else
									((AttackTarget.Target) targetObject).hit(this, 40, V3D.Z, 12);
							}else{
								if(targetObject instanceof Player){
									// In state 12 the player is hidden, stopped and pulled onto
									// the monster before the lethal hit.
									if(Player.me.state == 12){
										Player.me.visible = false;
										Player.me.speed.set(0, 0, 0);
										Player.me.pos.p[0] = pos.p[0];
										Player.me.pos.p[1] = pos.p[1];
									}
									Player.me.hit(Float.MAX_VALUE, V3D.ZERO, 0);
									new Smash(targetObject.pos.clone(), GFX.RED, 10);
								}else if(targetObject instanceof CeramicBomb)
									((CeramicBomb) targetObject).explode();
								else{
									((AttackTarget.Target) targetObject).hit(this, Float.MAX_VALUE, V3D.ZERO, 0);
									new Smash(targetObject.pos.clone(), GFX.RED, 10);
								}
							}
						}
						Audio.play("earth5", pos, 1, V3D.ZERO, 0.75);
						// Every completed bite, hit or miss, ends in sinking.
						st = ST_SINK;
					}
				}else{
					// Biting with a closed maw: prog climbs from 1 to 2 over 120 steps, lowering
					// the monster, then it is destroyed.
					prog += 1.0 / 120;
					if(prog >= 2){
						destroy();
						return;
					}
				}
			}
		}
		// The looped sound fades in with prog, and its last argument also rises with prog.
		Audio.update("sharkuh", pos, Math.min(prog, 1), V3D.ZERO, 0.1 + 0.4 * prog);
		// Rising follows (1-prog)^3, e.g. prog 0.5 is 128 * 0.125 = 16 below hoverZ; beyond 1 it
		// drops linearly up to 128 at prog 2.
		pos.z(hoverZ - S_DEPTH * (prog < 1 ? Math.pow(1 - prog, 3) : prog - 1));
		tailFrame = (byte) ((tailFrame + 1) % 36);
		// The head blend weight grows from 0.5 at prog 0 to 1 at prog 1.
		head.compute(headFrame, (float) Math.min(1, 0.5 + prog * prog * 0.5), false, true);
		tail.compute(tailFrame, 1, false, true);
		modelOutdated = true;
	}

	public boolean isDead(){
		if(st == ST_DEAD)
			return true;
		return false;
	}

	@Override
	public void render(){
		if(modelOutdated){
			model.updateToArmature();
			modelOutdated = false;
		}
		V3D iPos = iPos();
		GL2 gl = GFX.gl;
		gl.glPushMatrix();
		// pos.z is hoverZ-relative; the model is drawn a further S_DOWN lower.
		gl.glTranslated(iPos.x(), iPos.y(), iPos.z() - S_DOWN);
		gl.glScalef(xScale, xScale, xScale);
		gl.glRotatef(angle * 57.29578F, 0, 0, -1);
		// Depth-only pass: fills the depth buffer so the translucent pass below is depth-tested
		// against the monster's own surfaces.
		gl.glColorMask(false, false, false, false);
		model.useMaterials = false;
		model.render();
		model.useMaterials = true;
		gl.glColorMask(true, true, true, true);
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glDepthMask(false);
		// Opacity peaks at prog 1 and falls both ways: prog 0.5 or 1.5 gives 0.5.
		float alpha = 1 - Math.abs(1 - (float) prog);
		Material mat = model.getMaterialForFace(0);
		float[] pc = mat.diffuseColor;
		// The shared material colour is swapped only for this draw and restored right after.
		mat.diffuseColor = new float[]{1, 1, 1, alpha};
		model.render();
		mat.diffuseColor = pc;
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glDepthMask(true);
		gl.glPopMatrix();
		// While the bite is pending, a warning is drawn at the monster's xy, level 2 in the last
		// 30 steps.
		if(alarm[A_BITE] > 0){
			gl.glDisable(GL.GL_DEPTH_TEST);
			gl.glDisable(GL2ES1.GL_LIGHTING);
			V3D wp = targetObject.iPos();
			wp.x(iPos.x());
			wp.y(iPos.y());
			// The marker goes 40 below a target that is above the bite height, otherwise 40 above.
			if(wp.z() > hoverZ + 64)
				wp.p[2] -= 40;
			else
				wp.p[2] += 40;
			RadialWarning.renderWarning(wp, (byte) (alarm[A_BITE] < 30 ? 2 : 1));
			gl.glEnable(GL2ES1.GL_LIGHTING);
			gl.glEnable(GL.GL_DEPTH_TEST);
		}
	}

	@Override
	public void instanceDestroyed(Entity e){
		if(e instanceof CeramicBomb && pos.distance(e.pos) < 48){
			st = ST_DEAD;
			Audio.play("scream1", pos, 1, speed, 1);
			float h = (float) Math.cos(angle);
			float v = (float) -Math.sin(angle);
			// Rotation about -Z by angle, matching the glRotatef in render, so the disintegrating
			// copy keeps the same heading.
			float[][] rotation = new float[][]{{h, -v, 0}, {v, h, 0}, {0, 0, 1}};
			HPRF dModel = model.toHPRF(GL.GL_DYNAMIC_DRAW, GL.GL_STATIC_DRAW, true, true, "SeaMonsterDie");
			DisintegratingHPRF dis = new DisintegratingHPRF(pos.clone(), dModel, false, false, rotation, xScale, xScale, xScale, true, 8f);
			dis.tex = model.getMaterialForFace(0).diffuseTex;
			destroy();
		}else if(st == ST_LURKING){
			st = ST_SINK;
			alarm[A_BITE] = 0;
		}
	}

	@Override
	public void instanceRevived(Entity e){

	}

}
