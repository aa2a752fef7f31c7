/*
 * Keeps the in-memory side of a page store: stages grouped by owner and id, byte resources
 * reachable by numeric id or by name hash, plus strings, frames, app records and named long
 * values. Lookups that miss can fall back to the manager's storage, and whatever they load is kept
 * here afterwards. Adding a stage marks it for saving through the manager, while removing a stage
 * or retaining a set of stages also prunes resources left unused. Free and used space come from
 * the sizes of inactive stages and the byte lengths in both resource tables, measured against
 * maxSize.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
	/**
	 * Maps an owner id (stage.mapX) to a table of stage id to Stage; a group is created on its
	 * first add and stays even after it empties.
	 */
	private Hashtable entriesByOwner;
	/**
	 * Both resource tables use each CacheEntry as its own key; lookups pass either an Integer id
	 * or a CacheEntry built from a name hash.
	 */
	private Hashtable resourcesById;
	private Hashtable resourcesByHash;
	private Hashtable stringsById;
	private Hashtable appInfosById;
	private Hashtable framesById;
	private Hashtable longsByName;
	/**
	 * The capacity that freeSpace and isEmpty measure usedSpace against; it is zero until set.
	 */
	public long maxSize;
	private PageClient manager;

	public ResourceCache(PageClient manager) {
		this.manager = manager;
		entriesByOwner = new Hashtable();
		resourcesById = new Hashtable();
		resourcesByHash = new Hashtable();
		stringsById = new Hashtable();
		appInfosById = new Hashtable();
		framesById = new Hashtable();
		longsByName = new Hashtable();
	}

	public final long freeSpace() {
		long free;
		// Clamped at zero: with maxSize 1000 and 1200 bytes used the result is 0, not -200.
		if ((free = maxSize - (totalEntrySize() + resourceSize(true))) < 0) {
			free = 0;
		}
		return free;
	}

	public final long usedSpace() {
		return totalEntrySize() + resourceSize(true);
	}

	public final boolean isEmpty() {
		// With a positive maxSize this holds only when nothing is counted as used.
		if (freeSpace() == maxSize) {
			return true;
		}
		return false;
	}

	public final void addEntries(Stage[] entries) {
		for (int index = 0; index < entries.length; index++) {
			addEntry(entries[index]);
		}
	}

	public final void addEntry(Stage stage) {
		if (stage == null) {
			return;
		}
		// Stages are grouped by mapX and keyed by id within the group, so a second stage with the
		// same pair replaces the first.
		Long ownerKey = new Long(stage.mapX);
		Hashtable byOwner;
		if ((byOwner = (Hashtable) entriesByOwner.get(ownerKey)) == null) {
			byOwner = new Hashtable();
			entriesByOwner.put(ownerKey, byOwner);
		}
		byOwner.put(new Long(stage.id), stage);
		manager.markPageForSaving(stage);
	}

	public final Stage getEntry(long ownerId, long entryId, boolean load) {
		Stage stage = null;
		Hashtable hashtable;
		if ((hashtable = (Hashtable) entriesByOwner.get(new Long(ownerId))) != null) {
			stage = (Stage) hashtable.get(new Long(entryId));
		}
		// A plain lookup hides an active stage, which is returned only when load is true; a miss
		// with load true reads the page from storage and caches it, and caching it also marks it
		// for saving.
		if (stage != null && stage.active && !load) {
			stage = null;
		} else if (stage == null && load && (stage = manager.storage.loadPage(Stage.formatKey(ownerId, entryId))) != null) {
			addEntry(stage);
		}
		return stage;
	}

	public final void removeEntry(long ownerId, long entryId) {
		Hashtable hashtable;
		Stage stage;
		// The stage leaves its group before its resources are checked, so removeEntryResources
		// sees only the other stages.
		if ((hashtable = (Hashtable) entriesByOwner.get(new Long(ownerId))) != null && (stage = (Stage) hashtable.remove(new Long(entryId))) != null) {
			removeEntryResources(stage);
			PageClient.removePage(stage);
		}
	}

	public final void addResources(CacheEntry[] resources) {
		for (int index = 0; index < resources.length; index++) {
			resourcesById.put(resources[index], resources[index]);
		}
	}

	public final void addResource(CacheEntry resource) {
		resourcesById.put(resource, resource);
	}

	public final CacheEntry getResource(int id, boolean includeHashed) {
		Integer integer = new Integer(id);
		CacheEntry resource;
		// Search order: the id table, then storage (a hit is cached in the id table), then the
		// name-hash table, but only when includeHashed is true.
		if ((resource = (CacheEntry) resourcesById.get(integer)) == null && (resource = manager.storage.loadResource(integer)) != null) {
			addResource(resource);
		}
		if (resource == null && includeHashed) {
			resource = (CacheEntry) resourcesByHash.get(integer);
		}
		return resource;
	}

	public final int getResourceSize(Integer id) {
		int size = 0;
		CacheEntry resource;
		if ((resource = (CacheEntry) resourcesById.get(id)) == null) {
			resource = (CacheEntry) resourcesByHash.get(id);
		}
		// Looks in the id table first and then in the name-hash table; a missing entry, or one
		// without data, counts as 0.
		if (resource != null && resource.data != null) {
			size = resource.data.length;
		}
		return size;
	}

	public final void removeResources(Hashtable ids) {
		// Only the keys of ids are used, each one as an Integer id, and only the id table is
		// touched.
		if (!MiscUtils.isEmpty(ids)) {
			Enumeration keys = ids.keys();
			while (keys.hasMoreElements()) {
				removeResource(((Integer) keys.nextElement()).intValue());
			}
		}
	}

	public final void removeResource(int id) {
		if (resourcesById.remove(new Integer(id)) != null) {
			System.out.println(new StringBuffer().append("Info: Resources ID ").append(id).append(" has been removed.").toString());
		}
	}

	public final void putResource(String name, byte[] data) {
		// Keyed by the name's hashCode in the name-hash table, so putting the same name again
		// replaces the entry.
		CacheEntry resource = new CacheEntry(name.hashCode(), data);
		resourcesByHash.put(resource, resource);
	}

	public final void putString(int id, String value) {
		if (value != null) {
			stringsById.put(new Integer(id), value);
		}
	}

	public final CacheEntry getResourceByName(String name) {
		if (name == null) {
			return null;
		}
		return (CacheEntry) resourcesByHash.get(new CacheEntry(name.hashCode()));
	}

	/**
	 * An unknown id gives an empty string rather than null.
	 */
	public final String getString(int id) {
		String value;
		if ((value = (String) stringsById.get(new Integer(id))) != null) {
			return value;
		}
		return "";
	}

	public final void addFrame(Component frame) {
		framesById.put(new Long(frame.id), frame);
	}

	public final Component getFrame(long id) {
		return (Component) framesById.get(new Long(id));
	}

	/**
	 * A snapshot of the id table only; name-hashed resources are left out.
	 */
	public final CacheEntry[] getResources() {
		CacheEntry[] resources = new CacheEntry[resourcesById.size()];
		Enumeration enumeration = resourcesById.elements();
		int index = 0;
		while (enumeration.hasMoreElements()) {
			resources[index] = (CacheEntry) enumeration.nextElement();
			index++;
		}
		return resources;
	}

	public final int resetResources() {
		int count = 0;
		// Clears the cached value of each entry in both tables and counts how many had one; the
		// entries and their data stay.
		Hashtable[] hashtables = { resourcesById, resourcesByHash };
		for (int table = 0; table < hashtables.length; table++) {
			CacheEntry resource;
			Enumeration enumeration = hashtables[table].elements();
			while (enumeration.hasMoreElements()) {
				if ((resource = (CacheEntry) enumeration.nextElement()).value != null) {
					resource.value = null;
					count++;
				}
			}
		}
		return count;
	}

	public final int removeFlagged() {
		int count = 0;
		// Drops flagged entries from the id table only and returns how many went.
		Enumeration enumeration = resourcesById.elements();
		while (enumeration.hasMoreElements()) {
			CacheEntry resource;
			if ((resource = (CacheEntry) enumeration.nextElement()).flag && resourcesById.remove(resource) != null) {
				count++;
			}
		}
		return count;
	}

	public final Stage[] getEntries() {
		// Two passes: the first sizes the array from the group sizes, and the second flattens
		// every group into it in enumeration order.
		int count = 0;
		Enumeration enumeration = entriesByOwner.elements();
		while (enumeration.hasMoreElements()) {
			count += ((Hashtable) enumeration.nextElement()).size();
		}
		Stage[] stages = new Stage[count];
		int index = 0;
		Enumeration groups = entriesByOwner.elements();
		while (groups.hasMoreElements()) {
			Enumeration groupStages = ((Hashtable) groups.nextElement()).elements();
			while (groupStages.hasMoreElements()) {
				stages[index++] = (Stage) groupStages.nextElement();
			}
		}
		return stages;
	}

	public final LongPair[] getEntryKeys(boolean includeStorage) {
		// The table removes duplicates, so a page that is both cached and stored appears once; the
		// order of the result is not defined.
		Hashtable hashtable = new Hashtable();
		Stage[] stages = getEntries();
		for (int index = 0; index < stages.length; index++) {
			LongPair key = stages[index].getKey();
			hashtable.put(key, key);
		}
		if (includeStorage) {
			LongPair[] keys = manager.storage.getPageKeys();
			for (int index = 0; index < keys.length; index++) {
				hashtable.put(keys[index], keys[index]);
			}
		}
		Enumeration enumeration = hashtable.keys();
		LongPair[] keys = new LongPair[hashtable.size()];
		for (int index = 0; index < keys.length; index++) {
			keys[index] = (LongPair) enumeration.nextElement();
		}
		return keys;
	}

	public final int[] getResourceIds(boolean includeStorage) {
		// Does the same merge as getEntryKeys, over the keys in the id table and the resource ids
		// in storage.
		Hashtable hashtable = new Hashtable();
		CacheEntry[] resources = getResources();
		for (int index = 0; index < resources.length; index++) {
			Integer integer = new Integer(resources[index].key);
			hashtable.put(integer, integer);
		}
		if (includeStorage) {
			int[] storageIds = manager.storage.getResourceIds();
			for (int index = 0; index < storageIds.length; index++) {
				Integer integer = new Integer(storageIds[index]);
				hashtable.put(integer, integer);
			}
		}
		Enumeration enumeration = hashtable.keys();
		int[] ids = new int[hashtable.size()];
		for (int index = 0; index < ids.length; index++) {
			ids[index] = ((Integer) enumeration.nextElement()).intValue();
		}
		return ids;
	}

	public final void addAppInfo(ThemeProperties appInfo) {
		appInfosById.put(new Long(appInfo.appId), appInfo);
	}

	public final ThemeProperties getAppInfo(long id) {
		return (ThemeProperties) appInfosById.get(new Long(id));
	}

	public final void clearAppInfos() {
		appInfosById.clear();
	}

	public final void clearAll() {
		// Strings and app records are not cleared here; each cached stage is passed to
		// PageClient.removePage before the groups are dropped.
		clearEntries();
		clearLongs();
		resourcesById.clear();
		resourcesByHash.clear();
		framesById.clear();
		System.gc();
	}

	public final long getLong(String name) {
		Long value;
		if ((value = (Long) longsByName.get(name)) != null) {
			return value.longValue();
		}
		return 0;
	}

	public final void putLong(String name, long value) {
		longsByName.put(name, new Long(value));
	}

	public final void clearLongs() {
		longsByName.clear();
	}

	public final void removeFramesFor(long ownerId) {
		Component frame;
		Enumeration enumeration = framesById.elements();
		while (enumeration.hasMoreElements()) {
			if ((frame = (Component) enumeration.nextElement()).ownerId == ownerId) {
				framesById.remove(new Long(frame.id));
			}
		}
	}

	public final void addEntryWithResources(Stage stage, CacheEntry[] resources) {
		if (stage != null) {
			// Only the resources that the stage selects from the given array are added, and they
			// go in before the stage itself.
			addResources(stage.selectMatching(resources));
			addEntry(stage);
		}
	}

	public final void resetCache() {
		clearAll();
	}

	private int totalEntrySize() {
		int total = 0;
		Enumeration enumeration = entriesByOwner.keys();
		while (enumeration.hasMoreElements()) {
			total += entrySizeFor(((Long) enumeration.nextElement()).longValue());
		}
		return total;
	}

	private int entrySizeFor(long ownerId) {
		int size = 0;
		Hashtable hashtable;
		if ((hashtable = (Hashtable) entriesByOwner.get(new Long(ownerId))) != null) {
			Stage stage;
			Enumeration enumeration = hashtable.elements();
			while (enumeration.hasMoreElements()) {
				// Only inactive stages count, each one contributing its scrollOffset value.
				if (!(stage = (Stage) enumeration.nextElement()).active) {
					size += stage.scrollOffset;
				}
			}
		}
		return size;
	}

	/**
	 * Sums data lengths over the id table and, when includeHashed is true, over the name-hash
	 * table as well.
	 */
	private int resourceSize(boolean includeHashed) {
		int size = 0;
		Enumeration enumeration = resourcesById.elements();
		while (enumeration.hasMoreElements()) {
			size += ((CacheEntry) enumeration.nextElement()).data.length;
		}
		if (includeHashed) {
			Enumeration enumeration1 = resourcesByHash.elements();
			while (enumeration1.hasMoreElements()) {
				size += ((CacheEntry) enumeration1.nextElement()).data.length;
			}
		}
		return size;
	}

	/**
	 * Replaces all entries with the given stages, then drops resources none of them uses.
	 * collectResourceKeys collects each stage's Integer resource ids into the table.
	 */
	public final void retainEntries(Stage[] stages) {
		// When MiscUtils.isEmpty reports the array empty, the current entries stay as they are.
		if (MiscUtils.isEmpty(stages)) {
			return;
		}
		Hashtable hashtable = new Hashtable();
		for (int index = 0; index < stages.length; index++) {
			if (stages[index] != null) {
				stages[index].collectResourceKeys(hashtable);
			}
		}
		// Each old stage is passed to PageClient.removePage before the new stages are added and
		// marked for saving.
		clearEntries();
		addEntries(stages);
		Hashtable[] hashtables = { resourcesByHash, resourcesById };
		// The name-hash table is pruned before the id table; if no stage reports any resource id,
		// the set is empty and nothing is pruned.
		for (int table = 0; table < hashtables.length && !hashtable.isEmpty(); table++) {
			CacheEntry resource;
			Enumeration enumeration = hashtables[table].keys();
			while (enumeration.hasMoreElements()) {
				Integer integer = new Integer((resource = (CacheEntry) enumeration.nextElement()).key);
				if (!hashtable.containsKey(integer)) {
					hashtables[table].remove(resource);
					hashtable.remove(integer);
					System.out.println(new StringBuffer().append("Debug me: removing not needed resource - ").append(resource.key).toString());
				}
			}
		}
	}

	private void removeEntryResources(Stage stage) {
		int count = 0;
		Hashtable hashtable;
		if ((hashtable = (Hashtable) entriesByOwner.get(new Long(stage.mapX))) != null) {
			Hashtable stageIds = new Hashtable();
			stage.collectResourceKeys(stageIds);
			Hashtable otherIds = new Hashtable();
			Stage other;
			Enumeration enumeration = hashtable.elements();
			while (enumeration.hasMoreElements()) {
				// Collects the ids used by the other stages of the same owner; the id check keeps
				// the stage's own ids out.
				if ((other = (Stage) enumeration.nextElement()).id != stage.id) {
					other.collectResourceKeys(otherIds);
				}
			}
			Enumeration ids = stageIds.keys();
			while (ids.hasMoreElements()) {
				Integer integer = (Integer) ids.nextElement();
				if (!otherIds.containsKey(integer)) {
					CacheEntry resource;
					// An unshared id is removed from the name-hash table if it is there; otherwise
					// its id-table entry is removed unless flagged. A flagged entry that stays is
					// still counted.
					if ((resource = (CacheEntry) resourcesByHash.remove(integer)) == null && (resource = (CacheEntry) resourcesById.get(integer)) != null && !resource.flag) {
						resourcesById.remove(integer);
					}
					if (resource != null) {
						count++;
					}
				}
			}
		}
		System.out.println(new StringBuffer().append("Removes count is: ").append(count).toString());
	}

	private void clearEntries() {
		Hashtable hashtable;
		Enumeration enumeration = entriesByOwner.keys();
		while (enumeration.hasMoreElements()) {
			if ((hashtable = (Hashtable) entriesByOwner.get((Long) enumeration.nextElement())) != null) {
				Enumeration enumeration1 = hashtable.elements();
				while (enumeration1.hasMoreElements()) {
					PageClient.removePage((Stage) enumeration1.nextElement());
				}
			}
		}
		entriesByOwner.clear();
	}
}
