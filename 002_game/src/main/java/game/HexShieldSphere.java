/*
 * Models a spinning spherical shield split into hex cells, each cell built from one vertex group
 * of a shared sphere model and carrying its own health. When a hit arrives, it is sent to the cell
 * whose rotated center is nearest the hit direction. The damage lowers that cell's health, which
 * tints its texel in a one-texel-per-cell 1D color texture, and a broken cell is collapsed toward
 * its center over several steps. step() drives the despawn blink, the cell size animation, the
 * spin and the retargeting of per-cell aux targets, and render() draws the model with that texture
 * on unit 1. In internal mode the cells are not registered as targets and the shield acts on the
 * local player from inside.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import main.Scene;

import mechanics.AttackTarget;

import util.Calc;
import util.IntList;
import util.V3D;
import util.V3F;

public class HexShieldSphere extends SphereEntity implements AttackTarget.Target, AttackTarget.HitListener {

	public static final float US_SHIELD_SCALE = 1f;
	public static final int NUM_SHIELD_CELLS = 32;
	/**
	 * Width of the 1D color texture, rounded up to a power of two so each cell index has one
	 * texel.
	 */
	public static final int SHIELD_COLOR_TEX_SIZE = GLBuffers.getNextPowerOf2(NUM_SHIELD_CELLS);
	
	private static final DecimalFormat CELL_NUMBER_FORMAT = new DecimalFormat("000");
	/**
	 * despawnTimer counts from 1 up to this value, blinking the shield each step, before destroy()
	 * runs.
	 */
	private static final byte MAX_DESPAWN_TIME = 60;

	/**
	 * One hex patch of the shield; its vertex indices, center offset, size and health tie the
	 * model, the color texture and an optional aux target together.
	 */
	class Cell {
		String groupName;
		int index;
		V3F origCenterOffset;
		V3F tfCenterOffset;
		AuxTarget specificTarget = null;
		float currentSize;
		float health;
		IntList vertexIndices;
		
		public Cell(int index) {
			this.index = index;
			// Builds the model's vertex group name, e.g. index 7 gives "Group.007";
			// cellsByGroupName must already exist, which is why the constructor creates it before
			// the cells.
			groupName = new StringBuilder("Group.").append(CELL_NUMBER_FORMAT.format(index)).toString();
			currentSize = 0f;
			health = 1;
			cellsByGroupName.put(groupName, this);
			vertexIndices = new IntList(7);
		}
		
		public void setTargetable(boolean b) {
			if(b && specificTarget == null) {
				// The per-cell aux target can only be aimed at, never collided with or hit
				// directly; hits on it reach this shield through the hit listener set below.
				specificTarget = new AuxTarget(pos.clone(), HexShieldSphere.this, 3, true, false) {
					@Override
					public boolean canCollideWith(SphereEntity other) { return false; }
					@Override
					public boolean isTargetable(V3D fromPos) {
						// Targetable only while not despawning and when the viewer lies on this
						// cell's side, i.e. the rotated center direction and the vector from the
						// shield center to fromPos point into the same half-space.
						if(despawnTimer == 0 && tfCenterOffset.dot(fromPos.asV3F().add(-(float)pos.x(), -(float)pos.y(), -(float)pos.z())) > 0)
							return true;
						return false;
					}
					@Override
					public boolean isHittable(V3D fromPosition) { return false; }
				};
				specificTarget.radius = radius * (US_SHIELD_SCALE * 0.275);
				specificTarget.setHitListener(HexShieldSphere.this);
				cellsByTargets.put(specificTarget, this);
				
			} else if(!b && specificTarget != null) {
				cellsByTargets.remove(specificTarget);
				if(!specificTarget.isDestroyed())
					specificTarget.destroy();
				specificTarget = null;
			}
		}
		
		public void updateTarget() {
			if(specificTarget != null) {
				// Moves the aux target onto the shell: rotated center direction times radius,
				// offset by the shield position.
				specificTarget.pos.set(tfCenterOffset.p, 0).multiply(radius).add(pos);
			}
		}
	}

	Model shieldModel;
	/**
	 * Maps each cell's aux target back to its cell so hit listener callbacks can find per-cell
	 * health.
	 */
	HashMap<AuxTarget, Cell> cellsByTargets;
	HashMap<String, Cell> cellsByGroupName;
	Cell cells[];
	byte shieldColorData[];
	Tex shieldColorTex;
	boolean shieldColorOutdated;

	/**
	 * rotation accumulates all spin so far; renderMatrixTmp and spinTmp are scratch matrices
	 * reused each step and frame.
	 */
	float[][] rotation, renderMatrixTmp, spinTmp;
	float[] renderMatrix;
	float spin;
	V3F spinAxis, spinAxisTarget;
	
	/**
	 * Zero means alive; any positive value means the despawn blink is running.
	 */
	byte despawnTimer = 0;
	public AttackTarget.HitListener hitListener = null;
	boolean internalMode;

	// Cells that aren't in a stable state yet
	LinkedHashSet<Cell> changingCells;

	public HexShieldSphere(V3D pos, float size, boolean internal) {
		super(pos, 0x0101);
		radius = size;
		scale = size * US_SHIELD_SCALE;
		// Initialize 
		cellsByGroupName = new HashMap<>(NUM_SHIELD_CELLS);
		cellsByTargets = new HashMap<>();
		cells = new Cell[NUM_SHIELD_CELLS];
		for(int i = 0; i < cells.length; i++) {
			cells[i] = new Cell(i);
		}
		tex = GFX.tex("hexShield");
		// Parse model and position/map vertices to cells
		shieldModel = Model.getUnusedInstance("hexShieldSphere.obj", null, null, true);
		shieldModel.useMaterials = false;
		rotation = Calc.identity3();
		renderMatrixTmp = Calc.identity3();
		spinTmp = Calc.identity3();
		renderMatrix = new float[16];
		renderMatrix[15] = 1f;
		spinAxis = V3F.Z.clone();
		spinAxisTarget = spinAxis;
		spin = 0.0069813174f;
		
		String[] groups = shieldModel.getVertexGroups();
		int[][] memberships = shieldModel.getVertexGroupMemberships();
		float[][] influences = shieldModel.getVertexGroupWeights();
		float[] verts = shieldModel.getVertices();
		float[] texCoords2 = new float[verts.length];
		// Assigns every model vertex to exactly one cell; the vertex weighted above 0.75 in its
		// group becomes that cell's center.
		for(int i = 0; i < memberships.length; i++) {
			assert memberships[i].length == 1 : shieldModel + " vertex " + i + " should have exactly one vertex group membership, got: " + memberships[i];
			String groupName = groups[memberships[i][0]];
			Cell gCell = cellsByGroupName.get(groupName);
			assert gCell != null : shieldModel + " defines a bad vertex group name: " + groupName + ", expected one of: " + cellsByGroupName.keySet();
			gCell.vertexIndices.add(i);
			if(influences[i][0] > 0.75f) {
				gCell.origCenterOffset = new V3F(verts, i*3);
				gCell.tfCenterOffset = gCell.origCenterOffset.clone();
			}
			// Second texture coordinate samples the texel center, e.g. index 3 gives 3.5 /
			// SHIELD_COLOR_TEX_SIZE.
			texCoords2[i] = (0.5f + gCell.index) / SHIELD_COLOR_TEX_SIZE;
		}
		for(int i = 0; i < cells.length; i++)
			assert cells[i].origCenterOffset != null : shieldModel + " is missing the center vertex for cell " + cells[i].groupName;
		
		// Create other tex coords
		shieldModel.setTexCoords2(texCoords2, 1);
		
		// Create our color texture
		int[] t = new int[1];
		GL2 gl = GFX.gl;
		gl.glGenTextures(1, t, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_1D, t[0]);
		// Storage only; texel data is uploaded in render() whenever shieldColorOutdated is set.
		gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_RGB8, SHIELD_COLOR_TEX_SIZE, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, null);
		gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		// Nearest filtering keeps each cell reading its own texel without blending into
		// neighbours.
		gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glBindTexture(GL2.GL_TEXTURE_1D, 0);
		shieldColorTex = new Tex("ShieldColorTex", t, GL2.GL_TEXTURE_1D, NUM_SHIELD_CELLS, 1, 1, SHIELD_COLOR_TEX_SIZE, 1, 1);
		
		shieldColorData = new byte[NUM_SHIELD_CELLS * 3];
		// White means full health; hits lower green and blue so damaged cells shift toward red.
		Arrays.fill(shieldColorData, (byte)255);
		shieldColorOutdated = true;
		
		// Every cell starts at size 0 with full health, so the whole shield grows in during its
		// first steps.
		changingCells = new LinkedHashSet<>(Arrays.asList(cells));

		// Targets
		internalMode = internal;
		if(!internal) {
			for(Cell c : cells) c.setTargetable(true);
			AttackTarget.add(this);
		}
		mass = 0;
		gravity = V3D.ZERO;
	}
	
	/**
	 * Switches between internal and external mode only on a real change, registering or
	 * unregistering the cell targets and this shield together.
	 */
	public void setInternal(boolean b) {
		if(b && !internalMode) {
			for(Cell c : cells) c.setTargetable(false);
			AttackTarget.remove(this);
			internalMode = true;
		} else if(internalMode && !b) {
			for(Cell c : cells) c.setTargetable(true);
			AttackTarget.add(this);
			internalMode = false;
		}
	}
	
	@Override
	public boolean canCollideWith(SphereEntity other) {
		if(internalMode)
			return false;
		return true;
	}

	@Override
	public void step() {
		super.step();
		// While despawning, visibility toggles every step, so the shield flickers until the timer
		// reaches MAX_DESPAWN_TIME.
		if(despawnTimer > 0) {
			visible = !visible;
			despawnTimer++;
			if(despawnTimer >= MAX_DESPAWN_TIME)
				destroy();
		}
		if(internalMode) {
			// Internal mode acts on the local player only when inside the radius; the minimum
			// distance avoids dividing by zero at the exact center.
			V3D bappu = Player.me.pos.clone().sub(pos);
			double dst = bappu.len();
			if(dst > 0.0001 && dst < radius) {
				// Places the point 48 units inside the shell along the center-to-player line, e.g.
				// radius 500 and player at 480 gives a point at 452 from the center.
				bappu.multiply((radius-48.0) / dst);
				bappu.add(pos);
				Player.me.collisionBall(this, Player.me.pos, bappu, 0, speed, null, true, 0.0, 0, null, 0, true, (byte)0xFF, (byte)0xFF);
			}
		} else {
			AttackTarget.collisions(this);
		}

		if(!changingCells.isEmpty()) {
			float[] iVerts = shieldModel.getVertices();
			float[] tVerts = shieldModel.getTransformedVertices();
			for(Iterator<Cell> it = changingCells.iterator(); it.hasNext(); ) {
				final Cell cell = it.next();
				// Broken cells shrink and healthy ones grow; each leaves the changing set once it
				// reaches its end size, but its vertices are still written this pass with the
				// clamped value.
				if(cell.health <= 0) {
					// Shrinking
					cell.currentSize = cell.currentSize / 2f - 1f/30f;
					if(cell.currentSize <= 0) {
						cell.currentSize = 0;
						it.remove();
					}
				} else {
					// Expanding
					cell.currentSize = (cell.currentSize*3f + 1f) / 4f + 1f/60f;
					if(cell.currentSize >= 1) {
						cell.currentSize = 1f;
						it.remove();
					}
				}

				// Interpolates each vertex between the cell center (size 0) and its original
				// position (size 1) in the model's transformed vertex array.
				for(int i = 0; i < cell.vertexIndices.length; i++) {
					int vi = cell.vertexIndices.data[i];
					tVerts[vi*3    ] = iVerts[vi*3    ]*cell.currentSize + cell.origCenterOffset.p[0]*(1 - cell.currentSize);
					tVerts[vi*3 + 1] = iVerts[vi*3 + 1]*cell.currentSize + cell.origCenterOffset.p[1]*(1 - cell.currentSize);
					tVerts[vi*3 + 2] = iVerts[vi*3 + 2]*cell.currentSize + cell.origCenterOffset.p[2]*(1 - cell.currentSize);
				}
			}			
			shieldModel.update();
		}

		if(spin != 0) {
			// Applies this step's rotation about the current axis to the accumulated rotation,
			// then re-derives every cell center and moves its aux target.
			Calc.makeEulerMatrixOpt(spinTmp, spinAxis.p, spin);
			Calc.matrixMultiply3OptFirst(rotation, spinTmp);
			for(Cell c : cells) {
				c.tfCenterOffset.set(c.origCenterOffset);
				c.tfCenterOffset.postMultiply(rotation);
				c.updateTarget();
			}

			// The axis drifts toward a random target; once close, a new target is chosen, flipped
			// when needed to stay within 90 degrees of the current axis.
			spinAxis.accelerateTowards(spinAxisTarget, 0.005f).normalize();
			if(spinAxisTarget.sqDistance(spinAxis) < 0.001f) {
				spinAxisTarget = V3F.unitRandom();
				if(spinAxisTarget.dot(spinAxis) < 0) {
					spinAxisTarget.reverse();
				}
			}
		}		
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		Calc.copy2D(rotation, renderMatrixTmp);
		// Backs the rotation off by the part of this step not yet reached by interpolation, e.g.
		// interp 0.5 undoes half a step of spin.
		if(Scene.interp != 1f) {
			Calc.makeEulerMatrixOpt(spinTmp, spinAxis.p, spin * (-1 + Scene.interp));
			Calc.matrixMultiply3OptFirst(renderMatrixTmp, spinTmp);
		}
		V3D iPos = iPos();

		// Column-major 4x4 for OpenGL: the transpose of the scaled rotation plus the interpolated
		// position in the last column.
		renderMatrix[0]  = scale * renderMatrixTmp[0][0];
		renderMatrix[1]  = scale * renderMatrixTmp[1][0];
		renderMatrix[2]  = scale * renderMatrixTmp[2][0];
		renderMatrix[4]  = scale * renderMatrixTmp[0][1];
		renderMatrix[5]  = scale * renderMatrixTmp[1][1];
		renderMatrix[6]  = scale * renderMatrixTmp[2][1];
		renderMatrix[8]  = scale * renderMatrixTmp[0][2];
		renderMatrix[9]  = scale * renderMatrixTmp[1][2];
		renderMatrix[10] = scale * renderMatrixTmp[2][2];
		renderMatrix[12] = (float)iPos.x();
		renderMatrix[13] = (float)iPos.y();
		renderMatrix[14] = (float)iPos.z();
		gl.glPushMatrix();
		gl.glMultMatrixf(renderMatrix, 0);
		gl.glColor4f(1,1,1, 0.33f);
		tex.enable(0);
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_CULL_FACE);
		// Additive blending with fog and culling off lets both the near and far sides of the shell
		// show; all of it is restored after drawing.
		BlendMode.ADD.set();
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		shieldColorTex.enable(0);
		// Uploads cell colors at most once per frame and only after a hit changed them.
		if(shieldColorOutdated) {
			gl.glTexSubImage1D(GL2.GL_TEXTURE_1D, 0, 0, NUM_SHIELD_CELLS, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(shieldColorData));
			shieldColorOutdated = false;
		}
		
		shieldModel.render();
		
		shieldColorTex.disable();
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		BlendMode.NORMAL.set();
		GFX.texDisable();
		gl.glEnable(GL2.GL_FOG);
		gl.glEnable(GL2.GL_CULL_FACE);

		gl.glPopMatrix();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Returns the model instance to the pool and restores the material flag the constructor
		// turned off.
		shieldModel.isInUse = false;
		shieldModel.useMaterials = true;
		if(!internalMode) {
			for(Cell c : cells) c.setTargetable(false);
		}
	}
	
	@Override
	public float getLife() {
		if(hitListener == null)
			return 0;
		return hitListener.getLife(this);
	}
	
	@Override
	public float getMaxLife() {
		if(hitListener == null)
			return 0;
		return hitListener.getMaxLife(this);
	}
	
	@Override
	public void despawn() {
		// Runs once; later calls during the blink or after destruction do nothing.
		if(despawnTimer != 0 || isDestroyed())
			return;
		AttackTarget.remove(this);
		// Plays the breaking sound at a point between the shield and the camera with a slightly
		// randomised pitch.
		Audio.play("glass2", pos.clone().makeAverage(Camera.me.pos, 0.9), 1.0, speed, 0.95 + 0.1*Math.random());
		tex = GFX.tex("hexShieldBroken");
		despawnTimer = 1;
	}
	
	@Override
	public boolean isTargetable(V3D fromPosition) { return false; }
	@Override
	public int getHardness() { return 3; }
	@Override
	public boolean isHostile() { return true; }
	@Override
	public boolean isHittable(V3D fromPosition) { 
		if(!internalMode && despawnTimer == 0)
			return true;
		return false;
	}
	@Override
	public AttackTarget.Hit hit(Entity cause, float damage, V3D impulse, double multiplicator) {
		if(despawnTimer > 0 )
			return AttackTarget.Hit.FALSE;
		
		// Lasers not fired by the local player are reported as shielded without damaging any cell.
		if(cause instanceof LaserProjectile && ((LaserProjectile)cause).parent != Player.me) return AttackTarget.Hit.SHIELDED;
		
		// Picks the cell whose rotated center is closest to the direction of the cause; with equal
		// distances the later cell wins because of <=.
		V3F dir = cause.pos.clone().sub(pos).asV3F().normalize();
		float bestD = Float.MAX_VALUE;
		Cell bestCell = null;
		for(Cell c : cells) {
			float d = dir.distance(c.tfCenterOffset);
			if(d <= bestD) {
				bestD = d;
				bestCell = c;
			}
		}

		Cell c = bestCell;
		// A hit on a broken cell still returns TRUE once forwarded, and FALSE only when no
		// listener is set.
		if(c.health <= 0) {
			// The hit cell is already broken, so pass the hit on to the hit listener
			if(hitListener == null)
				return AttackTarget.Hit.FALSE;
			hitListener.hit(this, cause, damage, impulse, multiplicator);
		} else {
			V3D cd = new V3D(c.tfCenterOffset.p, 0);
			V3D cp = pos.clone().add(cd, scale);
			// Damage is scaled by a tenth, e.g. damage 4 takes health from 1 to 0.6; reaching zero
			// breaks the cell and queues it to shrink.
			c.health -= damage/10f;
			if(c.health <= 0) {
				Audio.play("electric"+((int)(1+4*Math.random())), cp.clone().makeAverage(Camera.me.pos, 0.875), 1.0, speed, 1.35 + 0.1*Math.random());
				LineSpark ls = new LineSpark(cp, cd.multiply(scale*0.333), scale*0.333, 64, 15);
				ls.endPointColor = GFX.RED.clone();
				ls.endPointColor[3] = 0.5f;
				changingCells.add(c);
				c.health = 0f;
			} else {
				Audio.play("shieldFailure2", cp.clone().makeAverage(Camera.me.pos, 0.67), 1.0, speed, 1.35 + 0.1*Math.random());
			}
			shieldColorOutdated = true;
			// Health 0.5 gives green and blue of 127, so the texel becomes (255, 127, 127).
			shieldColorData[c.index * 3 + 1] = (byte)(255f * c.health);
			shieldColorData[c.index * 3 + 2] = (byte)(255f * c.health);
		}	
		return AttackTarget.Hit.TRUE;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> AttackTarget.Hit hit(T source, Entity cause, float damage, V3D impulse, double multiplicator) {
		// Hits arriving through a cell's aux target use the same nearest-cell lookup and ignore
		// which aux target was the source.
		return hit(cause, damage, impulse, multiplicator);
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getLife(T source) {
		// Per-cell health applies only to a live cell's aux target; otherwise the shield's overall
		// life from the hit listener is reported.
		Cell c = cellsByTargets.get(source);
		if(c == null || c.health <= 0)
			return getLife();
		return c.health;
	}

	@Override
	public <T extends SphereEntity & AttackTarget.Target> float getMaxLife(T source) {
		Cell c = cellsByTargets.get(source);
		// A live cell's maximum is 1, matching the full health each cell starts with.
		if(c == null || c.health <= 0)
			return getMaxLife();
		return 1f;
	}

}
