/*
 * Collects, once at construction, the target model's vertices in the vertex group named "Censor",
 * along with each vertex's weight and the vertices it shares a triangle with. Each apply call
 * pushes those vertices inward along their normals, scaled by the weight. It then replaces each of
 * their normals with the normalized sum of itself and its neighbours' normals, and finally calls
 * update on the model.
 */
package mechanics;

import graphics.Model;

import java.util.ArrayList;
import java.util.HashSet;

import util.Calc;
import util.FloatList;
import util.IntList;

public class CensorTransform
{
	public final Model	target;
	public final int[]	targetVerts;
	public final float[]	targetWeights;
	public final int[][]	neighbors;

	public CensorTransform(Model target)
	{
		this.target = target;
		String[] names = target.getVertexGroups();
		int groupID = -1;
		for (int i = 0; i < names.length; i++)
		{
			final String name = names[i];
			if ("Censor".equals(name))
			{
				groupID = i;
				break;
			}
		}
		// Without a "Censor" group all three arrays are empty, so apply only calls update.
		if (groupID != -1)
		{
			IntList tVerts = new IntList(6);
			FloatList tWeights = new FloatList(6);
			ArrayList<int[]> neighbors;
			final int[] tris = target.getTriangleIndices();
			final int[][] mems = target.getVertexGroupMemberships();
			final float[][] weights = target.getVertexGroupWeights();
			neighbors = new ArrayList<>();
			for (int i = 0; i < mems.length; i++)
			{
				for (int j = 0; j < mems[i].length; j++)
					if (mems[i][j] == groupID)
					{
						tVerts.add(i);
						tWeights.add(weights[i][j]);
						HashSet<Integer> neighs = new HashSet<>();
						// This does a full pass over the triangles for every member vertex, and
						// the HashSet merges neighbours reached through several triangles.
						for (int k = 0; k < tris.length; k += 3)
						{
							if (tris[k] == i)
							{
								neighs.add(tris[k + 1]);
								neighs.add(tris[k + 2]);
							}
							else if (tris[k + 1] == i)
							{
								neighs.add(tris[k]);
								neighs.add(tris[k + 2]);
							}
							else if (tris[k + 2] == i)
							{
								neighs.add(tris[k]);
								neighs.add(tris[k + 1]);
							}
						}
						int[] neigh = new int[neighs.size()];
						int k = 0;
						for (int n : neighs)
							neigh[k++] = n;
						neighbors.add(neigh);
						// This break stops the same vertex from being added twice if its
						// membership list names the group more than once.
						break;
					}
			}
			this.neighbors = neighbors.toArray(new int[neighbors.size()][]);
			targetVerts = tVerts.toArray();
			targetWeights = tWeights.toArray();
		}
		else
		{
			targetVerts = new int[0];
			targetWeights = new float[0];
			neighbors = new int[0][0];
		}
	}

	public void apply(final Model model)
	{
		if (targetVerts.length > 0)
		{
			float[] verts = model.getTransformedVertices();
			float[] normals = model.getTransformedNormals();
			for (int i = 0; i < targetVerts.length; i++)
			{
				final int vid = targetVerts[i];
				final float w = targetWeights[i];
				// The vertex moves against its normal before the normal is smoothed; for example,
				// weight 0.5 and normal (0,0,1) lower z by 0.5.
				verts[vid * 3] -= w * normals[vid * 3];
				verts[vid * 3 + 1] -= w * normals[vid * 3 + 1];
				verts[vid * 3 + 2] -= w * normals[vid * 3 + 2];
				for (int n : neighbors[i])
				{
					// Neighbour normals come from the same array, so a neighbour handled earlier
					// in this loop adds its already smoothed normal.
					normals[vid * 3] += normals[n * 3];
					normals[vid * 3 + 1] += normals[n * 3 + 1];
					normals[vid * 3 + 2] += normals[n * 3 + 2];
				}
				Calc.normalize(normals, vid * 3, 3);
			}
		}
		model.update();
	}

}
