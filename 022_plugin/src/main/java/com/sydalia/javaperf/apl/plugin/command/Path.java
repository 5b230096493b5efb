/*
 * Keeps an ordered list of path entries and joins them with FileHandle.pathSeparator in toPath and
 * toString. A String argument is split by toList at each FileHandle.pathSeparatorChar, so one
 * string can add several entries. A FileHandle always adds exactly one entry, its absolute path,
 * unsplit.
 */
package com.sydalia.javaperf.apl.plugin.command;

import com.sydalia.javaperf.lib.io.FileHandle;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Path {
	public Path() {
	}

	public Path(String path) {
		elements.addAll(toList(path));
	}

	public Path(Path path) {
		elements.addAll(path.elements);
	}

	public int size() {
		return elements.size();
	}

	public Iterator iterator() {
		return elements.iterator();
	}

	/**
	 * A null or empty string splits into no entries, and containsAll of nothing is true, so this
	 * returns true in that case.
	 */
	public boolean contains(String path) {
		return contains(new Path(path));
	}

	public boolean contains(Path path) {
		if (path == null) {
			return false;
		}

		// Checks each entry on its own, ignoring order and adjacency, so entries a, b contain b,
		// a.
		return elements.containsAll(path.elements);
	}

	public String get(int index) {
		return elements.get(index);
	}

	public void set(int index, String element) {
		elements.set(index, element);
	}

	public void set(int index, FileHandle element) {
		elements.set(index, element.getAbsolutePath());
	}

	public void remove(int index) {
		elements.remove(index);
	}

	public void clear() {
		elements.clear();
	}

	public void add(String path) {
		elements.addAll(toList(path));
	}

	public void add(FileHandle path) {
		elements.add(path.getAbsolutePath());
	}

	public void add(Path path) {
		elements.addAll(path.elements);
	}

	public void add(int index, String path) {
		elements.addAll(index, toList(path));
	}

	public void add(int index, FileHandle path) {
		elements.add(index, path.getAbsolutePath());
	}

	public void add(int index, Path path) {
		elements.addAll(index, path.elements);
	}

	public String toPath() {
		StringBuffer buffer = new StringBuffer();
		String separator = "";

		// The separator starts empty so it only goes between entries; an empty Path gives an empty
		// string.
		for (Iterator pathIterator = elements.iterator(); pathIterator.hasNext();) {
			buffer.append(separator);
			separator = FileHandle.pathSeparator;
			buffer.append(pathIterator.next());
		}

		return buffer.toString();
	}

	private static List toList(String path) {
		List elements = new LinkedList();
		int length = (path != null) ? path.length() : 0;

		for (int start = 0; start < length; start++) {
			int end;

			for (end = start; (end < length) && (path.charAt(end) != FileHandle.pathSeparatorChar); end++) {
				;
			}

			elements.add(path.substring(start, end));
			// Setting start to end lets the loop's start++ step past the separator. Writing ; for
			// the separator, "a;;b" yields "a", "", "b", while ";a" yields "", "a". "a;" yields
			// only "a", so toPath does not restore a trailing separator.
			start = end;
		}

		return elements;
	}

	public String toString() {
		return toPath();
	}

	private final List<String> elements = new LinkedList<String>();
}
