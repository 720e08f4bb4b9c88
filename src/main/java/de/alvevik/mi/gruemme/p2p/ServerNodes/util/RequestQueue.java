package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import java.util.Set;

/**
 * RequestQueue is used to store requests, grouped behind start elements.
 */
public interface RequestQueue<T> {

	public void insert(T object, boolean isStartElement);
	
	/**
	 * Yields the objects queued after the matching start element; empty when none matches.
	 */
	public Set<T> getQueue(T object);
	
	public boolean isEmpty();
	
}
