package com.heyzap.android.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Set backed by the keys of the given map, with every value stored as true. The no-argument
 * constructor leaves map null.
 */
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
	public boolean add(Object arg0) {
		// True only when the element was not present before.
		Boolean b = map.put(arg0, true);
		return b == null;
	}

	@Override
	public boolean addAll(Collection<? extends T> arg0) {
		boolean rs = false;
		
		for(Object t : arg0){
			rs |= this.add(t);
		}
		
		return rs; 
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
		boolean b = true;
		for(Object obj : collection){
			b &= this.contains(obj);
		}
		return b;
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
		boolean b = map.remove(obj) != null;
		Logger.log("removed");
		return b;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		// Returns true if any element was removed. An empty collection gives false.
		boolean b = false;
		for(Object obj : collection){
			b |= this.remove(obj);
		}
		return b;
	}

	@Override
	public boolean retainAll(Collection<?> colleciton) {
		// Keys are collected first so the map's key set is not changed while it is being iterated.
		ArrayList<Object> toRemove = new ArrayList<Object>();
		for(Object obj : map.keySet()){
			if(!colleciton.contains(obj)){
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
