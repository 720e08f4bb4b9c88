/*
 * Wraps an object together with a delete flag. equals compares only the wrapped objects, so two
 * elements holding equal objects but different flags count as equal.
 */
package de.alvevik.mi.gruemme.p2p.ServerNodes.util;

public class RequestElem<T> {
	T object;
	boolean toDelete;
	
	public RequestElem(T object, boolean toDelete){
		this.object=object;
		this.toDelete=toDelete;
	}

	public T getObject() {
		return object;
	}

	public boolean isToDelete() {
		return toDelete;
	}
	
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof RequestElem){
			RequestElem elem = (RequestElem)o;
			return elem.getObject().equals(this.getObject());
		}else{
			return false;
		}
	}
	
}
