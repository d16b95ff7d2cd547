/*
 * Stand-in for JACOB's com.jacob.com.Variant (stubs/jacob): a value handed to or returned from
 * the simulated COM objects of ActiveXComponent, with only the members jascom and the stand-in use.
 */
package com.jacob.com;

public class Variant {
	private final Object value;

	public Variant(Object value) {
		this.value = value;
	}

	public String getString() {
		// Non-strings throw ClassCastException here; JACOB throws IllegalStateException.
		return (String) value;
	}

	public double getDouble() {
		return ((Number) value).doubleValue();
	}
}
