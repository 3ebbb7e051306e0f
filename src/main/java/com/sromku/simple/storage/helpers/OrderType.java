/*
 * Supplies an ascending comparator for each order to sort listings. NAME compares names with
 * String.compareTo, so uppercase sorts before lowercase. DATE and SIZE compare the last-modified
 * time and the length as longs.
 */
package com.sromku.simple.storage.helpers;

import java.io.File;
import java.util.Comparator;

/**
 * Orders of a directory listing.
 */
public enum OrderType {
	NAME {
		@Override
		public Comparator<File> getComparator() {
			return new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return lhs.getName().compareTo(rhs.getName());
				}
			};
		}
	},
	DATE {
		@Override
		public Comparator<File> getComparator() {
			return new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Long.compare keeps the sign right even where a subtraction cast to int would
					// overflow.
					return Long.compare(lhs.lastModified(), rhs.lastModified());
				}
			};
		}
	},
	SIZE {
		@Override
		public Comparator<File> getComparator() {
			return new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return Long.compare(lhs.length(), rhs.length());
				}
			};
		}
	};

	public abstract Comparator<File> getComparator();
}
