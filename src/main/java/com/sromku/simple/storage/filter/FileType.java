/*
 * Serves as a FileFilter for File.listFiles: FILE keeps only regular files, DIRECTORY keeps only
 * directories, and ANY keeps every entry.
 */
package com.sromku.simple.storage.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Which entries of a directory a listing returns.
 */
public enum FileType implements FileFilter {
	FILE {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	},
	DIRECTORY {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	},
	ANY {
		@Override
		public boolean accept(File file) {
			return true;
		}
	}
}
