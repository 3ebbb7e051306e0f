/*
 * Keeps a rolling text log file, on external storage when it is writable and on internal storage
 * otherwise, and uploads it to the server on request. log and uploadData share one serial
 * background queue, so appends, crops and uploads run one at a time and share the hasAnyLog flag.
 * log appends one timestamped line, first cutting the file to its last 1500 lines once it holds
 * more than 2000. uploadData sends the whole file, then deletes it and recreates it empty; an HTTP
 * 413 reply also empties it.
 */
package com.alvafen.app.logger;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.alvafen.app.PermissionsManager;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.rest.RadarAPI;
import com.alvafen.util.DateUtils;
import com.alvafen.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;
import com.sromku.simple.storage.helpers.OrderType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@EBean(scope = EBean.Scope.Singleton)
public class FileLoggerExecutor extends RemoteExecutor {

	private static String TAG = "FileLoggerExecutor";
	private static String LOG_DIR = "Avi-on";
	private static String LOG_FILE_NAME = "Avi-on-LOG";
	private static String LOG_FILE_TYPE = ".txt";
	private static String LOG_FILE = LOG_FILE_NAME + LOG_FILE_TYPE;
	/**
	 * Once the file holds more than MAX_FILE_LINES lines it is cut back to the last
	 * CROP_FILE_LINES_TO, which leaves about 500 appends before the next cut.
	 */
	private static int MAX_FILE_LINES = 2000;
	private static int CROP_FILE_LINES_TO = 1500;

	@Bean protected PermissionsManager permissionsManager;

	@RootContext
	protected Context context;

	@RestService
	protected RadarAPI radarRestClient;

	@Override
	protected RestTemplate getRestTemplate() {
		return radarRestClient.getRestTemplate();
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private Storage storage;
	/**
	 * Set after each append and cleared after a successful upload; it lives only in memory, so
	 * lines left from before a restart wait until a new line is logged.
	 */
	private boolean hasAnyLog = false;

	@AfterInject
	protected void initStorage() {
		storage = null;
		if (SimpleStorage.isExternalStorageWritable()) {
			storage = SimpleStorage.getExternalStorage();
		}
		else {
			storage = SimpleStorage.getInternalStorage(context);
		}
		setupStorage();
	}

	@Background(serial = "log-event")
	public void log(int priority, String tag, String message) {

		try {

			// Returns without writing anything when remote logging isn't available.
			if (!permissionsManager.isRemoteLoggingAvailable()) return;

			File currentLogs = storage.getFile(LOG_DIR, LOG_FILE);
			List<String> contents = Files.readLines(currentLogs, StandardCharsets.UTF_8);

			if (contents.size() > MAX_FILE_LINES) {

				//Read last lines
				int startReadAt = contents.size() - CROP_FILE_LINES_TO;
				int endReadAt = contents.size();
				List<String> lastLines = contents.subList(startReadAt, endReadAt);
				StringBuilder newContent = new StringBuilder();
				String separator = System.getProperty("line.separator");
				for (int i = 0; i <lastLines.size(); i++) {
					newContent.append(lastLines.get(i));
					newContent.append(separator);
				}

				//Create new file & save last lines
				try (FileOutputStream fos = new FileOutputStream(currentLogs)) {
					fos.write(newContent.toString().getBytes());
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Line format: "# ", timestamp, one-letter priority, "/", tag, ": ", message.
			storage.appendFile(LOG_DIR, LOG_FILE, "# " + DateUtils.get().now().toString() + " " + logPriorityToString(priority) + "/" + tag + ": " + message);

			hasAnyLog = true;
		} catch (NullPointerException e) {
			Log.d(tag, "Storage not yet initialized");
		} catch (IOException e) {
			Log.d(tag, "Error loading logs file");
		}
	}

	/**
	 * Deletes the log file and recreates it empty through setupStorage.
	 */
	protected void refreshStorage(){
		storage.getFiles(LOG_DIR, OrderType.NAME);
		storage.deleteFile(LOG_DIR, LOG_FILE);
		setupStorage();
	}

	/**
	 * Creates the log directory and an empty log file only when they are missing.
	 */
	protected void setupStorage(){

		if (!storage.isDirectoryExists(LOG_DIR))
			storage.createDirectory(LOG_DIR);

		if (!storage.isFileExist(LOG_DIR, LOG_FILE))
			storage.createFile(LOG_DIR, LOG_FILE, "");
	}

	@Background(serial = "log-event")
	public void uploadData() {
		// Returns at once while the base class lock from an earlier upload is still held.
		if(isLocked()) return;
		try {
			if (hasAnyLog) {
				Log.d(TAG, "Uploading log data to server");
				lock();
				// The device's ANDROID_ID is passed to sendLog with the log text.
				String androidId = Settings.Secure.
						getString(context.getContentResolver(),
								Settings.Secure.ANDROID_ID);


				LogData logData = new LogData(storage.readFile(LOG_DIR, LOG_FILE));
				radarRestClient.sendLog(androidId, Lists.newArrayList(new LogData [] {logData}));
				// Cleared only after sendLog returns, so a failed send keeps the flag and the file
				// for a later upload, except on a 413 reply.
				hasAnyLog = false;
				refreshStorage();
				Log.d(TAG, "Success upload log data to server");
			}
			else
			{
				Log.d(TAG, "No need to upload log data to server");
			}
		}
		catch (Exception e) {
			if(e instanceof HttpClientErrorException) {
				HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;
				HttpStatus statusCode = httpClientErrorException.getStatusCode();
				// A 413 reply empties the file, so later uploads are not sent the same oversized
				// content again; hasAnyLog stays set.
				if(HttpStatus.REQUEST_ENTITY_TOO_LARGE.equals(statusCode)) {
					Log.d(TAG, "Payload too large, deleting content");
					refreshStorage();
				}
			}
			if(!StringUtils.isNullOrEmpty(e.getMessage())) {
				Log.d(TAG, "ERROR uploading log data to server");
				Log.e(TAG, e.getMessage());
			}
		}

		finally {
			// Runs on every path after the lock check, including when nothing was uploaded.
			unlockIfNeeded();
		}
	}

	/**
	 * Maps the android.util.Log priority constants to one letter; any other value becomes "?".
	 */
	private static String logPriorityToString(int priority) {
		switch (priority) {
			case android.util.Log.VERBOSE:
				return "V";
			case android.util.Log.DEBUG:
				return "D";
			case android.util.Log.INFO:
				return "I";
			case android.util.Log.WARN:
				return "W";
			case android.util.Log.ERROR:
				return "E";
			case android.util.Log.ASSERT:
				return "A";
		}
		return "?";
	}
}
