/*
 * Keeps a shared list of requests in which start elements open groups, all guarded by one lock;
 * getQueue returns everything queued after a matching start element. The public methods begin with
 * tidy, which drops leading entries that no longer follow a start element.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

public class RequestQueueImpl<T> implements RequestQueue<T> {

	private class RequestQueueElem<O>{
		private O object;
		private boolean isStartElement;
		
		RequestQueueElem(O object, boolean isStartElement){
			this.object = object;
			this.isStartElement = isStartElement;
		}
		
		public boolean isStartElement(){
			return this.isStartElement;
		}
		
		public void setStartElement(boolean isStartElement){
			this.isStartElement = isStartElement;
		}
		
		public O getObject(){
			return this.object;
		}
		
		@Override
		public boolean equals(Object o){
			if(o instanceof RequestQueueElem){
				@SuppressWarnings("unchecked")
				RequestQueueElem<O> elem = (RequestQueueElem<O>) o;
				// Equality ignores the start flag and compares only the wrapped objects.
				return this.getObject().equals(elem.getObject());			
			}
			return false;
		}
	}
	
	private List<RequestQueueElem<T>> queue = new CopyOnWriteArrayList<RequestQueueElem<T>>();
	private ReentrantLock lock = new ReentrantLock();

	@Override
	public Set<T> getQueue(T object){
		Set<T> result = new CopyOnWriteArraySet<T>();
		int i;
		boolean found = false;
		RequestQueueElem<T> elem = null;
		lock.lock();
		try{
			tidy();
			// find the matching start element and consume it
			for(i = 0; i < queue.size() && !found; i++){
				elem = queue.get(i);
				// Only a start element matches; clearing its flag lets the closing tidy drop it
				// and what follows up to the next start element.
				if(elem.getObject().equals(object) && elem.isStartElement){
					found = true;
					elem.setStartElement(false);
				} 
			}
			// everything after it belongs to the result
			for(; i < queue.size(); i++){
				result.add(queue.get(i).getObject());
			}
			tidy();
		}finally{
			lock.unlock();
		}
		return result; 
	}
	
	// drops leading elements until the first start element
	private void tidy(){
		boolean finished = false;
		while(!queue.isEmpty() && !finished){
			if(queue.get(0).isStartElement){
				finished = true;
			} else {
				queue.remove(0);
			}
		}
	}
	
	@Override
	public void insert(T object,boolean isStartElement){
		lock.lock();
		tidy();
		// After tidy a non-empty queue begins with a start element, so a plain request is kept
		// only while some group is open.
		if(isStartElement || !queue.isEmpty()){
			queue.add(new RequestQueueElem<T>(object,isStartElement));
		}
		lock.unlock();
	}	
	
	@Override
	public boolean isEmpty(){
		lock.lock();
		tidy();
		boolean empty = queue.isEmpty();
		lock.unlock();
		return empty;
	}
}
