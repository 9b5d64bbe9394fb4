package org.callera.converter;

/**
 * Plain bean nested in SimpleJavaClass.
 */
public class AnotherSimpleClass {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
