// Stand-in for Google+ Person: only the id is used.
package com.google.android.gms.plus.model.people;

public final class Person {
	private final String id;

	public Person(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
