package com.zenvidex.jascom.wrap;

import com.zenvidex.jascom.exceptions.JascomException;

import java.util.Enumeration;

/**
 * This is an implementation of the TelescopeAxes
 * enumeration from the ASCOM Telescope interface
 * 
 * <p>This class is final
 * <p>This class is immutable
 * <p>This class is not thread safe
 */
public final class TelescopeAxes {
	/**
	 * These three fields must stay declared above the constants. Static initializers run in text
	 * order, so moving them below would reset size, first and last after the constructors had set
	 * them.
	 */
	private static int size = 0;
	private static TelescopeAxes first = null;
	private static TelescopeAxes last = null;
	public final int enumb;
	private String mode;
	private TelescopeAxes prev;
	private TelescopeAxes next;

	/*
	 * Private constructor
	 */
	private TelescopeAxes(String axes) {
		mode = axes;
		// Ordinals follow declaration order, from axisPrimary as 0 to axisTertiary as 2, matching
		// the codes in getTelescopeAxes.
		enumb = size++;
		if (first == null)
			first = this;
		// Appends each new instance after the previous one, building a doubly linked list in
		// declaration order. first.prev and last.next stay null.
		if (last != null) {
			prev = last;
			last.next = this;
		}
		last = this;
	}

	public final static TelescopeAxes axisPrimary = new TelescopeAxes(
			"axisPrimary");
	public final static TelescopeAxes axisSecondary = new TelescopeAxes(
			"axisSecondary");
	public final static TelescopeAxes axisTertiary = new TelescopeAxes(
			"axisTertiary");

	/**
	 * Retrieves an instance of TelescopeAxes given the integer
	 * which represents the desired axis
	 * 
	 * @param telescopeAxes
	 * @return TelescopeAxes object representing the desired axis
	 * @throws JascomException
	 */
	public static TelescopeAxes getTelescopeAxes(int telescopeAxes)
			throws JascomException {
		TelescopeAxes mode = null;

		// Only codes 0 to 2 are accepted; any other value throws.
		switch (telescopeAxes) {
		case 0:
			mode = axisPrimary;
			break;
		case 1:
			mode = axisSecondary;
			break;
		case 2:
			mode = axisTertiary;
			break;
		default:
			throw new JascomException(-2147216121,
					"Telescope axis not supported.");
		}
		return mode;
	}

	/**
	 * Returns the first element in the linked list
	 * 
	 * @return TelescopeAxes object representing the first element in the linked
	 *         list
	 */
	public static TelescopeAxes first() {
		return first;
	}

	/**
	 * Returns the last element in the linked list
	 * 
	 * @return TelescopeAxes object representing the last element in the linked
	 *         list
	 */
	public static TelescopeAxes last() {
		return last;
	}

	/**
	 * Returns the element prior to this element in the linked list
	 * 
	 * @return TelescopeAxes object representing the prior element in the linked
	 *         list
	 */
	public TelescopeAxes prev() {
		return prev;
	}

	/**
	 * Returns the element following this element in the linked list
	 * 
	 * @return TelescopeAxes object representing the next element in the linked
	 *         list
	 */
	public TelescopeAxes next() {
		return next;
	}

	/**
	 * Return the size of the linked list
	 * 
	 * @return int value equal to the number of elements in the linked list
	 */
	public static int size() {
		return size;
	}

	/**
	 * Return the String representation of this TelescopeAxes object
	 * 
	 * @return String representation of this TelescopeAxes object
	 */
	@Override
	public String toString() {
		return mode;
	}

	/**
	 * Objects of this type allow easy navigation of the linked list of
	 * objects of type TelescopeAxes.<br>
	 * This allows us to implement iteration.
	 * 
	 * @see java.util.Enumeration
	 */
	private static class Iter implements Enumeration {
		/**
		 * Set when the Iter is created, so each call to elements() starts again from axisPrimary.
		 */
		private TelescopeAxes curr = TelescopeAxes.first;

		public boolean hasMoreElements() {
			if (curr != null)
				return true;
			else
				return false;
		}

		/**
		 * Call only while hasMoreElements() is true, because curr is null once the last element
		 * has been returned.
		 */
		public Object nextElement() {
			TelescopeAxes n = curr;
			curr = curr.next();
			return n;
		}
	}

	/**
	 * Return the iterator
	 * 
	 * @return the <code>Enumeration</code> object of type <code>TelescopeAxes</code>
	 */
	public static Enumeration elements() {
		return new Iter();
	}
}
