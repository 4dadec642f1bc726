package audio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Fixed set of resources shared by users; when none are free, the lowest-priority holder loses its
 * resource.
 */
public class ResourcePool<R, U extends ResourceUser<R>> {
	final double lowestPriority;
	LinkedList<R> free;
	ArrayList<U> claimedResourceOwners;

	/**
	 * Create the ResourcePool.
	 * @param resources the pool of audio resources used by the ResourcePool. The
	 * entries are copied into the pool's free list in the collection's
	 * iteration order.
	 * @param lowestPriority if the priority values are reported to be below
	 * lowestPriority by a ResourceUser, the claim method is allowed to stop
	 * searching for lower priorities to claim against.
	 */
	public ResourcePool(Collection<R> resources, double lowestPriority) {
		this.lowestPriority = lowestPriority;
		free = new LinkedList<R>(resources);
		claimedResourceOwners = new ArrayList<U>();
	}

	public R claim(U user, double priority) {
		if (!free.isEmpty()) {
			R resource = free.poll();
			claimedResourceOwners.add(user);
			return resource;
		} else {
			// Claim the resource, thereby dropping the lowest priority clip
			double minPriority = Double.POSITIVE_INFINITY;
			int minIndex = -1;

			double p;
			for (int i = 0; i < claimedResourceOwners.size(); i++) {
				p = claimedResourceOwners.get(i).getCurrentPriority();
				// The scan stops early at the first priority at or below lowestPriority, since
				// nothing can rank lower.
				if (p < minPriority) {
					minPriority = p;
					minIndex = i;
					if (p <= lowestPriority)
						break;
				}
			}

			// Equal priority allows taking the resource, so a newer claim replaces an older one of
			// the same priority.
			if (minPriority > priority) {
				// None of the claimed clips yield a lower priority than the clip
				// claiming the audio resource,
				// No new clip will be added
				return null;
			} else {
				// Drop the lowest-priority clip so the new clip can take over the
				// audio source as well as freeing the current-clip reference
				U victim = claimedResourceOwners.remove(minIndex);
				R resource = victim.reclaimResource();
				claimedResourceOwners.add(user);
				return resource;
			}
		}
	}
	
	/**
	 * Does nothing for a user without a claim; a resource is returned to the free list only once.
	 */
	public void release(U user) {
		Iterator<U> it = claimedResourceOwners.iterator();
		while (it.hasNext()) {
			U u = it.next();
			if (u == user) {
				it.remove();
				free.add(user.reclaimResource());
				return;
			}
		}
	}	
}
