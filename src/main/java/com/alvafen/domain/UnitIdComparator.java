package com.alvafen.domain;

import java.util.Comparator;

public class UnitIdComparator implements Comparator<Item> {
	@Override
	public int compare(Item lhs, Item rhs) {
		// Descending by aviId: operands swapped, compared as long.
		int comparator = Long.compare(rhs.getAviId(), lhs.getAviId());
		return comparator; // descending order: negative if lhs > rhs || 0 if lhs == rhs || positive if lhs < rhs
	}
}
