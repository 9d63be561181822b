/*
 * Keeps a list of models in its original order and also indexes every item in a HashMap by a
 * string key. A caller-supplied KeyResolver computes each item's key once, at construction.
 */
package com.jalvotec.android.common;

import com.jalvotec.android.common.model.BaseModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class IndexedHashList<T extends BaseModel> {

	private HashMap<String, BaseModel> data = new HashMap<String, BaseModel>();
	private List<T> list = Collections.emptyList();

	private final static IndexedHashList<?> emptyInstance = new IndexedHashList();

	private IndexedHashList() {

	}

	public IndexedHashList(List<T> list, KeyResolver keyResolver) {

		this.list = list;

		// If two items resolve to the same key, the later item in list order wins in getItem, but
		// getList still returns both.
		for (BaseModel t : list) {
			String key = keyResolver.getKey(t);
			data.put(key, t);
		}

	}

	public List<T> getList() {
		return list;
	}

	public T getItem(String key) {
		return (T) data.get(key);
	}

	public interface KeyResolver {
		public String getKey(BaseModel m);
	}

	public static IndexedHashList empty() {
		return emptyInstance;
	}

}
