/*
 * Pairs a Query with a ComponentTask. Both are set once in the constructor and are only read
 * afterwards through getters.
 */
package ee.brivono.framework.mobile.message;

import ee.brivono.framework.mobile.ComponentTask;

public class Envelope {
	private Query query;
	private ComponentTask context;
	
	public Envelope(Query query, ComponentTask context) {
		this.query = query;
		this.context = context;
	}
	
	public Query getQuery() {
		return query;
	}
	
	public ComponentTask getContext() {
		return context;
	}
}
