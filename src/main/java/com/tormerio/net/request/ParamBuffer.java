package com.tormerio.net.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a capacity and two lists set up at construction; no method reads or changes them.
 */
public class ParamBuffer {
	private int capacity;
	private List entries;
	private List extras;

	public ParamBuffer(int size) {
		capacity = size;
		entries = new ArrayList(size);
		extras = new ArrayList();
	}
}
