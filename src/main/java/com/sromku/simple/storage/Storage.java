package com.sromku.simple.storage;

import com.sromku.simple.storage.filter.FileType;

import java.io.File;
import java.util.List;

/**
 * Storage common actions
 */
public interface Storage {

	/**
	 * Get list of object files
	 * 
	 * @param fileType the type of the file
	 */
	public List<File> getFiles(String directoryName, FileType fileType);

	/**
	 * Get the created file
	 */
	public File getFile(String filename, String directoryName);

	/**
	 * Write to file.
	 */
	void writeToFile(String filename, String directoryName, String content);

	/**
	 * Create the file and put there some content
	 * 
	 * @return true if the file was created
	 */
	public boolean createFile(String filename, String directoryName, String context);

	/**
	 * Check if the file is already exist in storage
	 */
	public boolean isFileExist(String filename, String directoryName);

	/**
	 * Delete the file
	 */
	public boolean deleteFile(String filename, String directoryName);

	/**
	 * Get the content of the file.
	 * 
	 * @return content of the file
	 */
	public String readFile(String filename, String directoryName);

	/**
	 * Checking if specific path is a directory and not a file
	 */
	public boolean isDirectory(String path);

	/**
	 * Check if the directory exists
	 */
	public boolean isDirectoryExists(String path);
}
