/*
 * Lazily merges several named BVH sources into one target through Armature.joinBVH and records
 * where each source lands in the result. Sources come from the constructor or addSource, which
 * clears the joined flag. Every offset or length read, through the joiner or through an entry,
 * calls join first, so the merge runs once and runs again after new sources are added.
 */
package mechanics;

import graphics.Armature;

import java.util.ArrayList;

public class BVHJoiner {
	public class BVHEntry {
		//Read values
		public final int index;
		public final String name;
		//Read/write values
		protected int offset;
		protected int length;
		//Constructors
		public BVHEntry(int index, String bvhName) {
			this.index = index;
			this.name = bvhName;
		}
		//Accessors, joining first if needed
		public int getOffset() {
			join();
			return offset;
		}
		public int getLength() {
			join();
			return length;
		}
	}
	
	//Read/write values
	protected ArrayList<BVHEntry> sources = new ArrayList<>();
	protected boolean joined = false;
	//Read/only values
	public final String target;

	public BVHJoiner(String target, String... sources) {
		this.target = target;
		this.sources.ensureCapacity(sources.length);
		for(String bvhName : sources) {
			addSource(bvhName);
		}
	}
	
	public int getOffset(int index) {
		join();
		return sources.get(index).offset;
	}
	
	public int getLength(int index) {
		join();
		return sources.get(index).length;
	}
	
	//Joins the sources into the target unless already joined
	public void join() {
		if(!joined) {
			final int sourceCount = sources.size();
			String[] sourceNames = new String[sourceCount];
			for(int i = 0; i < sourceCount; i++) {
				sourceNames[i] = sources.get(i).name;
			}
			// Expects one length per source, in the order of sources.
			int[] lengths = Armature.joinBVH(target, sourceNames);
			// Offsets are running sums of the returned lengths: lengths 10, 20 and 5 give offsets
			// 0, 10 and 30.
			int offset = 0;
			for(int i = 0; i < sourceCount; i++) {
				BVHEntry e = sources.get(i);
				e.offset = offset;
				e.length = lengths[i];
				offset += lengths[i];
			}
			joined = true;
		}
	}
	
	public BVHEntry addSource(String bvhName) {
		if(joined) {
			System.err.println("Warning: Adding source file \"" + bvhName + "\" after the file \"" + target + "\" has " + "been joined");
		}
		// The entry's index is its position in sources, matching getOffset(index).
		BVHEntry entry = new BVHEntry(sources.size(), bvhName);
		sources.add(entry);
		joined = false;
		return entry;
	}
}
