/*
 * Presents the keys of a map passed in by the caller as a Set, so every add, remove or clear
 * writes straight through to that map, and the values it stores are always true. The bulk
 * operations loop over the single-element ones, while the iterator and toArray come from the map's
 * key set.
 */
package com.heyzap.android.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HashWrapperSet<T> extends AbstractSet<T> implements Set<T> {

	private Map<Object, Boolean> map;
	
	public HashWrapperSet(){
		Logger.trace("how?");
	}
	public HashWrapperSet(Map<Object, Boolean> map){
		Logger.log("map", map);
		this.map = map;
	}
	
	
	@Override
	public boolean add(Object element) {
		// True only when the element was not present before.
		return map.put(element, true) == null;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean changed = false;
		
		for(Object t : collection){
			// The non-short-circuit |= makes sure every element gets added. The result is true if
			// any element was new, and false for an empty collection.
			changed |= this.add(t);
		}
		
		return changed; 
	}
	
	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean contains(Object obj) {
		return map.containsKey(obj);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		boolean all = true;
		for(Object obj : collection){
			// Keeps checking after a miss; an empty collection gives true.
			all &= this.contains(obj);
		}
		return all;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Iterator iterator() {
		return map.keySet().iterator();
	}

	@Override
	public boolean remove(Object obj) {
		Logger.log("huh??", "###############");
		Logger.log("map", map);
		boolean removed = map.remove(obj) != null;
		Logger.log("removed");
		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Returns true if any element was removed. An empty collection gives false.
		boolean changed = false;
		for(Object obj : collection){
			changed |= this.remove(obj);
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// Keys are collected first and removed afterwards, because removing from the map while
		// iterating its key set would break the iteration.
		ArrayList<Object> toRemove = new ArrayList<Object>();
		for(Object obj : map.keySet()){
			if(!collection.contains(obj)){
				toRemove.add(obj);
			}
		}
		
		return this.removeAll(toRemove);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return this.map.keySet().toArray(array);
	}



	
}
