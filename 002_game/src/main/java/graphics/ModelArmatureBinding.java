/*
 * Binds a model's vertex groups to an armature's bones and caches per-vertex bone indices with
 * weights normalized to sum to 1. The constructor maps group names to bone indices, then merges
 * and normalizes the weights of each membership entry; matches() checks the stored ids so a cached
 * binding is reused only for the same pair.
 */
package graphics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches vertex weight blending information.
 */
public class ModelArmatureBinding
{
	public final long modelID;
	public final long armatureID;

	/**
	 * Bone indices, one array per entry of the model's vertex group
	 * memberships.
	 */
	public final int[][] boneGroups;

	/**
	 * Normalized weights matching {@link #boneGroups}.
	 */
	public final float[][] boneWeightsNormalized;

	public ModelArmatureBinding(Model mod, Armature arm)
	{
		modelID = Model.id(mod);
		armatureID = Armature.id(arm);

		String[] groups = mod.getVertexGroups();
		int[] groupIndices = new int[groups.length];

		for (int i = 0; i < groups.length; i++)
		{
			Bone b = arm.getBone(groups[i]);

			// Groups with no bone of that name get -1 and are skipped below.
			if (b == null) groupIndices[i] = -1;
			else groupIndices[i] = b.index;
		}

		int[][] mem = mod.getVertexGroupMemberships();
		float[][] weights = mod.getVertexGroupWeights();

		boneGroups = new int[mem.length][];
		boneWeightsNormalized = new float[mem.length][];

		// Keeps bones in first-seen order and merges groups that map to the same bone; it is
		// cleared and reused for each entry.
		final LinkedHashMap<Integer, Float> boneMems = new LinkedHashMap<>(groups.length);

		for (int i = 0; i < mem.length; i++)
		{
			float totalWeight = 0;

			for (int j = 0; j < mem[i].length; j++)
			{
				int boneInd = groupIndices[mem[i][j]];

				if (boneInd != -1)
				{
					float wt = weights[i][j];
					if (wt > 0)
					{
						totalWeight += wt;
						Float oldWt = boneMems.put(boneInd, wt);
						// Two groups on bone 3 with weights 0.2 and 0.3 end up as 0.5.
						if (oldWt != null) boneMems.put(boneInd, oldWt + wt);
					}
				}
			}

			boneGroups[i] = new int[boneMems.size()];
			boneWeightsNormalized[i] = new float[boneMems.size()];

			int j = 0;
			for (Map.Entry<Integer, Float> e : boneMems.entrySet())
			{
				boneGroups[i][j] = e.getKey();
				// Weights 0.5 and 1.5 give 0.25 and 0.75; an entry with no positive weights gets
				// empty arrays, so no division happens.
				boneWeightsNormalized[i][j] = e.getValue() / totalWeight;
				j++;
			}
			boneMems.clear();
		}
	}

	public boolean matches(Model mod, Armature arm)
	{
		return Model.id(mod) == modelID && Armature.id(arm) == armatureID;
	}
}
