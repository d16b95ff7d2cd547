/*
 * Checks two enumeration classes of the wrap package that are found by numeric code. For each, the
 * tests cover lookup, the order that elements() walks, size, the first and last members, and the
 * prev and next links. An unknown code must throw a JascomException that carries the class's own
 * error code.
 */
package com.zenvidex.jascom.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.zenvidex.jascom.exceptions.JascomException;

import java.util.Enumeration;

import org.junit.Test;

public class EnumerationsTest {
	/**
	 * Joins the toString of each element with one space and trims the trailing space, so the whole
	 * walking order can be compared as one string.
	 */
	private static String walk(Enumeration elements) {
		StringBuilder names = new StringBuilder();
		while (elements.hasMoreElements())
			names.append(elements.nextElement()).append(' ');
		return names.toString().trim();
	}

	@Test
	public void shutterStatesAreFoundByCodeAndWalkedInOrder() throws JascomException {
		// Code 3 gives the fourth name in the walk below, so for this class the codes match walk
		// positions counted from 0.
		assertSame(ShutterState.shutterClosing, ShutterState.getShutterState(3));
		assertEquals(3, ShutterState.shutterClosing.enumb);
		assertEquals("shutterOpen shutterClosed shutterOpening shutterClosing shutterError",
				walk(ShutterState.elements()));
		assertEquals(5, ShutterState.size());
		assertSame(ShutterState.shutterOpen, ShutterState.first());
		assertSame(ShutterState.shutterError, ShutterState.last());
		assertSame(ShutterState.shutterOpening, ShutterState.shutterClosed.next());
		assertSame(ShutterState.shutterClosing, ShutterState.last().prev());
		// The chain ends in null at both ends rather than wrapping round, so a loop over next()
		// stops after the last member.
		assertNull(ShutterState.first().prev());
		assertNull(ShutterState.last().next());
	}

	@Test
	public void telescopeAxesAreFoundByCodeAndWalkedInOrder() throws JascomException {
		assertSame(TelescopeAxes.axisSecondary, TelescopeAxes.getTelescopeAxes(1));
		assertEquals("axisPrimary axisSecondary axisTertiary", walk(TelescopeAxes.elements()));
		assertEquals(3, TelescopeAxes.size());
		assertSame(TelescopeAxes.axisPrimary, TelescopeAxes.axisSecondary.prev());
		assertSame(TelescopeAxes.axisTertiary, TelescopeAxes.first().next().next());
		assertNull(TelescopeAxes.last().next());
	}

	@Test
	public void unknownCodesThrowWithTheirErrorCode() {
		// Each class reports its own error code for an unknown value. Shutter states and axes get
		// numbers that differ by one, and a negative code is rejected as well as one past the end.
		assertEquals(-2147216122, assertThrows(JascomException.class, () -> ShutterState.getShutterState(5)).getCode());
		assertEquals(-2147216121, assertThrows(JascomException.class, () -> TelescopeAxes.getTelescopeAxes(-1)).getCode());
	}
}
