/*
 * Model records are lists whose slot i holds field i. A subclass fills slots by ordinal and uses
 * slotOf to decide between replacing a slot and appending one.
 */
package com.dalvivik.viewpoint.cdp.model;

import java.util.ArrayList;

/**
 * Base of the CDP model objects. Each object is a list whose slots are its fields in the order of
 * the subclass's FIELDS, so it serves directly as a record (one column per slot) of a report
 * data set.
 */
public class CDPBaseObject extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param elementCount number of fields, used as the initial capacity
	 */
	public CDPBaseObject(int elementCount) {
		super(elementCount);
	}

	/**
	 * Index of the field's slot when it is already filled, else -1 (the setter then adds it).
	 */
	protected int slotOf(int ordinal) {
		// Example: with 3 slots filled, ordinal 2 gives 2 (replace) and ordinal 3 gives -1
		// (append).
		return ordinal < size() ? ordinal : -1;
	}
}
