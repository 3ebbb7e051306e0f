package com.alvafen.domain;

import java.util.Comparator;

public class SceneMemberComparator implements Comparator<SceneMember> {
	@Override
	public int compare(SceneMember lhs, SceneMember rhs) {
		// Ascending by the operable item's aviId, compared as long values.
		int comparator = Long.compare(lhs.getOperableItem().getAviId(), rhs.getOperableItem().getAviId());
		return comparator; // negative if lhs < rhs || 0 if lhs == rhs || positive if lhs > rhs
	}
}
