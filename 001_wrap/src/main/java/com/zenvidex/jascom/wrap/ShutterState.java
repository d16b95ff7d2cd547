package com.zenvidex.jascom.wrap;

import com.zenvidex.jascom.exceptions.JascomException;

import java.util.Enumeration;

/**
 * This is an implementation of the ShutterState
 * enumeration from ASCOM
 * 
 * <p>This class is final
 * <p>This class is immutable
 * <p>This class is not thread safe
 */
public final class ShutterState {
	/**
	 * These three fields must stay declared above the constants. Static initializers run in text
	 * order, so moving them below would reset size, first and last after the constructors had set
	 * them.
	 */
	private static int size = 0;
	private static ShutterState first = null;
	private static ShutterState last = null;
	public final int enumb;
	private String mode;
	private ShutterState prev;
	private ShutterState next;

	/*
	 * Private constructor
	 */
	private ShutterState(String shutter) {
		mode = shutter;
		// Ordinals follow declaration order, from shutterOpen as 0 to shutterError as 4, matching
		// the codes in getShutterState. Reordering the constants changes enumb and the list order.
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

	public final static ShutterState shutterOpen = new ShutterState(
			"shutterOpen");
	public final static ShutterState shutterClosed = new ShutterState(
			"shutterClosed");
	public final static ShutterState shutterOpening = new ShutterState(
			"shutterOpening");
	public final static ShutterState shutterClosing = new ShutterState(
			"shutterClosing");
	public final static ShutterState shutterError = new ShutterState(
			"shutterError");

	/**
	 * Retrieves an instance of ShutterState given the integer representing the
	 * desired state
	 * 
	 * @param shutter
	 * @return ShutterState object representing the shutter state
	 * @throws JascomException
	 */
	public static ShutterState getShutterState(int shutter)
			throws JascomException {
		ShutterState mode = null;

		// Only codes 0 to 4 are accepted; any other value throws.
		switch (shutter) {
		case 0:
			mode = shutterOpen;
			break;
		case 1:
			mode = shutterClosed;
			break;
		case 2:
			mode = shutterOpening;
			break;
		case 3:
			mode = shutterClosing;
			break;
		case 4:
			mode = shutterError;
			break;
		default:
			throw new JascomException(-2147216122,
					"Shutter state not supported.");
		}
		return mode;
	}

	/**
	 * Returns the first element in the linked list
	 * 
	 * @return ShutterState object representing the first element in the linked
	 *         list
	 */
	public static ShutterState first() {
		return first;
	}

	/**
	 * Returns the last element in the linked list
	 * 
	 * @return ShutterState object representing the last element in the linked
	 *         list
	 */
	public static ShutterState last() {
		return last;
	}

	/**
	 * Returns the element prior to this element in the linked list
	 * 
	 * @return ShutterState object representing the prior element in the linked
	 *         list
	 */
	public ShutterState prev() {
		return prev;
	}

	/**
	 * Returns the element following this element in the linked list
	 * 
	 * @return ShutterState object representing the next element in the linked
	 *         list
	 */
	public ShutterState next() {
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
	 * Return the String representation of this ShutterState object
	 * 
	 * @return String representation of this ShutterState object
	 */
	@Override
	public String toString() {
		return mode;
	}

	/**
	 * Objects of this type allow easy navigation of the linked list of
	 * objects of type ShutterState.<br>  This allows us to implement iteration.
	 * 
	 * @see java.util.Enumeration
	 */
	private static class Iter implements Enumeration {
		/**
		 * Set when the Iter is created, so each call to elements() walks the list again from the
		 * first constant.
		 */
		private ShutterState curr = ShutterState.first;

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
			ShutterState n = curr;
			curr = curr.next();
			return n;
		}
	}

	/**
	 * Return the iterator
	 * 
	 * @return the <code>Enumeration</code> object of type <code>ShutterState</code>
	 */
	public static Enumeration elements() {
		return new Iter();
	}
}
