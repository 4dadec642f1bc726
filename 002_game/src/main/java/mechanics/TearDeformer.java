/*
 * Animates a tear model through a 7-by-4 grid of vertex pairs taken from the weights of two named
 * vertex groups. The constructor builds the grid once. update reposes the model to its armature
 * and pulses the inner rows in a phase-shifted wave. spawnTear emits a Tear particle from a grid
 * vertex, placed in the pony's frame.
 */
package mechanics;

import game.Pony;
import game.particles.Tear;

import graphics.Armature;
import graphics.Model;

import java.util.Arrays;

import util.Calc;
import util.V3D;

public class TearDeformer {
	public static final String Y_GROUP_NAME = "Tear.Y",  Z_GROUP_NAME = "Tear.Z";
	public final Model tearModel;
	int[][][] verts; // [y][z] -> up to two mirrored vertex indices, -1 = none
	
	public TearDeformer(Model tearModel) {
		tearModel.useMaterials = false;
		this.tearModel = tearModel;
		final String[] names = tearModel.getVertexGroups();
		int zGroup = -1;
		int yGroup = -1;
		for(int i = 0; i < names.length; i += 1) {
			if(yGroup == -1 && names[i].equals(Y_GROUP_NAME)) {
				yGroup = i;
				if(zGroup >= 0)
					break;
			}
			if(zGroup == -1 && names[i].equals(Z_GROUP_NAME)) {
				zGroup = i;
				if(yGroup >= 0)
					break;
			}
		}
		if(zGroup == -1 || yGroup == -1) {
			throw new RuntimeException("Error: " + tearModel + " is not a valid tear model " +
					"because it does not contain the indexing vertex groups: " +
					Y_GROUP_NAME + "=" + yGroup +
					", " + Z_GROUP_NAME + "=" + zGroup);
		}
		
		this.verts = new int[7][4][2];
		for(int i = 0; i < this.verts.length; i += 1) // -1 = invalid position
			for(int j = 0; j < this.verts[i].length; j += 1)
				Arrays.fill(this.verts[i][j], -1);
		final int[][] members = tearModel.getVertexGroupMemberships();
		final float[][] weights = tearModel.getVertexGroupWeights();
		for(int i = 0; i < members.length; i += 1) {
			int y = -1, z = -1;
			for(int j = 0; j < members[i].length; j += 1) {
				if(members[i][j] == yGroup) {
					// Rounding picks the cell: a y weight of 0.5 gives row 3, and a z weight of
					// 0.66 gives column 2. A vertex outside a group lands in row or column 0.
					y = Math.round(weights[i][j] * 6);
					if(z >= 0)
						break;
				}
				if(members[i][j] == zGroup) {
					z = Math.round(weights[i][j] * 3);
					if(y >= 0)
						break;
				}
			}
			if(y == -1)
				y = 0;
			if(z == -1)
				z = 0;
			
			// A third vertex in the same cell would overwrite slot 1; the assertion catches this
			// only when assertions are enabled.
			if(this.verts[y][z][0] == -1) {
				this.verts[y][z][0] = i;
			} else {
				assert this.verts[y][z][1] == -1 : "More than two mirrored vertices at: y=" + y + ", z=" + z + ": "
						+ Arrays.deepToString(this.verts);
				this.verts[y][z][1] = i;
			}
		}
		
		// check
		assert this.verts[0][0][0] >= 0;
		// update and spawnTear index every inner cell directly, so all of them must be filled.
		assert this.verts[0][0][1] >= 0;
		assert this.verts[this.verts.length - 1][0][0] >= 0;
		assert this.verts[this.verts.length - 1][0][1] >= 0;
		for(int i = 1; i < this.verts.length - 1; i += 1)
			for(int j = 0; j < 4; j += 1)
				for(int k = 0; k < 2; k += 1)
					assert this.verts[i][j][k] >= 0;
	}
	
	public TearDeformer(String modelName, Armature armature) {
		this(Model.getUnusedInstance(modelName, armature, null, true));
	}
	
	public void update(float phase, float size) {
		tearModel.updateToArmature(); // not stateless => need to reset
		final float[] tv = tearModel.getTransformedVertices();
		for(int i = 1; i < this.verts.length - 1; i += 1) {
			final float angle = 2 * (float) Math.PI * (phase + i / 3f);
			// A sine term of 0 gives 1.33 × size; ±1 gives 1.66 or 1.0 × size.
			final float factor = (1.33f + Calc.fastSin(angle) * 0.33f) * size;
			
			// Columns 2 and 3 move away from the same-side column-1 vertex. Column 1 stays put
			// because its source equals its anchor, and column 0 is never moved.
			for(int j = 1; j < 4; j += 1) {
				for(int k = 0; k < 2; k += 1) {
					final int src = this.verts[i][j][k] * 3;
					final int dst = this.verts[i][1][k] * 3;
					tv[src + 0] = tv[dst + 0] + factor * (tv[src + 0] - tv[dst + 0]);
					tv[src + 1] = tv[dst + 1] + factor * (tv[src + 1] - tv[dst + 1]);
					tv[src + 2] = tv[dst + 2] + factor * (tv[src + 2] - tv[dst + 2]);
					
				}
			}
		}
		tearModel.update();
	}
	
	public void spawnTear(Pony pony) {
		final float[] tv = tearModel.getTransformedVertices();
		// If Calc.random returns 0..1, the row falls in 1..5 and the side is 0 or 1. The vertex
		// position is the one left by the last update.
		final int y = 1 + Math.round((this.verts.length - 3) * Calc.random());
		final int side = (int) (Calc.random() * 2);
		final int v = this.verts[y][2][side] * 3;
		
		final Tear tear = new Tear(new V3D(tv, v).multiply(pony.scale).add(pony.pos), 0.5f);
		tear.setSectionMask(pony.getSectionMask());
		tear.speed.set(pony.speed);
	}
}
