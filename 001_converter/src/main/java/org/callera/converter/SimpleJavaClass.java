/*
 * Holds a name, a number, a list of strings and a nested AnotherSimpleClass; substitutePojoTest
 * fills one as sample data for POJO substitution.
 */
package org.callera.converter;

import java.util.ArrayList;
import java.util.List;

public class SimpleJavaClass {
	
	private String name;
	private int num;
	private List<String> list = new ArrayList<>();
	private AnotherSimpleClass property = new AnotherSimpleClass();
	
	public SimpleJavaClass() {
		
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setProperty(AnotherSimpleClass property) {
		this.property = property;
	}

	public String getName() {
		return name;
	}

	public int getNum() {
		return num;
	}
	
	/**
	 * There is no setter; the list field itself is returned, so callers change its contents in
	 * place.
	 */
	public List<String> getList() {
		return list;
	}
	
	public AnotherSimpleClass getProperty() {
		return property;
	}
	
}
