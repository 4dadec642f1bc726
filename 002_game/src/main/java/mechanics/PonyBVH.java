/*
 * Holds one shared pony BVHJoiner built from five BVH motion files.
 */
package mechanics;

public class PonyBVH{
	public static final BVHJoiner PONY_BVH=new BVHJoiner("pony","ponyMove.bvh", "ponyAttack.bvh", "ponyMoods.bvh","ponyExt.bvh", "melindaAttacks.bvh");
	private PonyBVH(){}
}
