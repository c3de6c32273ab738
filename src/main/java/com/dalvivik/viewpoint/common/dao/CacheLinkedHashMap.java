/*
 * Bounded map: after each put, removeEldestEntry drops the first-inserted entry once size exceeds
 * maxEntries. Example: with 2, a third put removes the first.
 */
package com.dalvivik.viewpoint.common.dao;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries, dropping the eldest first.
 */
public class CacheLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
	private final int m_nMaxEntries;

	public CacheLinkedHashMap(int maxEntries) {
		m_nMaxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > m_nMaxEntries;
	}
}
