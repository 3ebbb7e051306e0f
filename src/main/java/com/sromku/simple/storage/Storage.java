package com.sromku.simple.storage;

import com.sromku.simple.storage.filter.FileType;
import com.sromku.simple.storage.helpers.OrderType;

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

	public List<File> getFiles(String directoryName, OrderType orderType);

	/**
	 * Get the created file
	 */
	public File getFile(String directoryName, String filename);

	/**
	 * Write to file.
	 */
	void writeToFile(String directoryName, String filename, String content);

	public void appendFile(String directoryName, String filename, String content);

	public boolean createDirectory(String directoryName);

	/**
	 * Create the file and put there some content
	 * 
	 * @return true if the file was created
	 */
	public boolean createFile(String directoryName, String filename, String content);

	/**
	 * Check if the file is already exist in storage
	 */
	public boolean isFileExist(String directoryName, String filename);

	/**
	 * Delete the file
	 */
	public boolean deleteFile(String directoryName, String filename);

	/**
	 * Get the content of the file.
	 * 
	 * @return content of the file
	 */
	public String readFile(String directoryName, String filename);

	/**
	 * Checking if specific path is a directory and not a file
	 */
	public boolean isDirectory(String path);

	/**
	 * Check if the directory exists
	 */
	public boolean isDirectoryExists(String path);
}
