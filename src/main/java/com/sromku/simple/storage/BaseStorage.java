/*
 * Reads, writes, lists and deletes files under directories that subclasses resolve through
 * getDirectoryPath and getFilePathInDirectory, so each operation first turns a directory name and
 * a file name into a File. Writes, appends and file creation all go through one private helper
 * that creates the directory and then writes UTF-8 bytes, either replacing the file or adding to
 * its end. Reads collect the whole file in chunks of the configured buffer size and decode it as
 * UTF-8. An IOException during a read or write comes out wrapped in a RuntimeException.
 */
package com.sromku.simple.storage;

import com.sromku.simple.storage.filter.FileType;
import com.sromku.simple.storage.helpers.OrderType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * File operations common to the external and the internal storage; the subclasses say where a
 * directory lives. Every method takes the directory first, then the file name.
 */
public abstract class BaseStorage implements Storage {

	protected abstract String getDirectoryPath(String directoryName);

	protected abstract String getFilePathInDirectory(String directoryName, String filename);

	/**
	 * Falls back to 8192 bytes when no configuration is set or its size is zero or negative; for
	 * example, a configured 0 gives 8192 and a configured 4096 gives 4096.
	 */
	protected int getBufferSize() {
		StorageConfiguration configuration = SimpleStorage.getConfiguration();
		return configuration != null && configuration.getBufferSize() > 0 ? configuration.getBufferSize() : 8192;
	}

	@Override
	public boolean createDirectory(String directoryName) {
		File directory = new File(getDirectoryPath(directoryName));
		// Checking isDirectory first makes an existing directory count as success without calling
		// mkdirs, which returns false for a directory that already exists.
		return directory.isDirectory() || directory.mkdirs();
	}

	@Override
	public List<File> getFiles(String directoryName, FileType fileType) {
		File directory = new File(getDirectoryPath(directoryName));
		File[] files = directory.listFiles(fileType != null ? fileType : FileType.ANY);
		// listFiles gives null when the path is not a directory or cannot be read; both cases come
		// back as an empty list, and every result is modifiable, so the sort below can reorder it.
		return files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
	}

	@Override
	public List<File> getFiles(String directoryName, OrderType orderType) {
		List<File> files = getFiles(directoryName, FileType.ANY);
		if (orderType != null) {
			// Sorts ascending in place; with a null order the listing keeps the order the
			// filesystem returned.
			Collections.sort(files, orderType.getComparator());
		}
		return files;
	}

	@Override
	public File getFile(String directoryName, String filename) {
		return new File(getFilePathInDirectory(directoryName, filename));
	}

	@Override
	public void writeToFile(String directoryName, String filename, String content) {
		write(directoryName, filename, content, false);
	}

	@Override
	public void appendFile(String directoryName, String filename, String content) {
		String separator = System.getProperty("line.separator");
		// The separator goes after the content, so each append ends its own line.
		write(directoryName, filename, content + separator, true);
	}

	@Override
	public boolean createFile(String directoryName, String filename, String content) {
		return write(directoryName, filename, content != null ? content : "", false);
	}

	private boolean write(String directoryName, String filename, String content, boolean append) {
		createDirectory(directoryName);
		OutputStream stream = null;
		try {
			// With append false an existing file is truncated; with true the bytes go after its
			// end.
			stream = new FileOutputStream(getFile(directoryName, filename), append);
			stream.write(content.getBytes(StandardCharsets.UTF_8));
			stream.flush();
			// Returns true whenever it returns at all; a failure throws instead.
			return true;
		} catch (IOException e) {
			throw new RuntimeException("Failed to write the file " + filename, e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public boolean isFileExist(String directoryName, String filename) {
		return getFile(directoryName, filename).exists();
	}

	@Override
	public boolean deleteFile(String directoryName, String filename) {
		return getFile(directoryName, filename).delete();
	}

	@Override
	public String readFile(String directoryName, String filename) {
		InputStream stream = null;
		try {
			stream = new FileInputStream(getFile(directoryName, filename));
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[getBufferSize()];
			int read;
			// read returns how many bytes it actually filled, so only that part of the chunk is
			// copied; -1 marks the end of the file.
			while ((read = stream.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Failed to read the file " + filename, e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public boolean isDirectory(String path) {
		return new File(path).isDirectory();
	}

	@Override
	public boolean isDirectoryExists(String directoryName) {
		return new File(getDirectoryPath(directoryName)).isDirectory();
	}
}
