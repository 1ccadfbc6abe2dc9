package se.pelrabex.mt.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a fixed number of entries, dropping the least recently used one.
 */
public class CacheMap<K, V> extends LinkedHashMap<K, V> {

	private static final int DEFAULT_CAPACITY = 100;

	private final int capacity;

	public CacheMap() {
		this(DEFAULT_CAPACITY);
	}

	public CacheMap(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
