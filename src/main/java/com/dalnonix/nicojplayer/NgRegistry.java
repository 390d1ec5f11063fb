/*
 * Reads the entries from the file once, when the object is built, into an in-memory list. Changes
 * stay in memory until save writes the whole list back. importFile and exportFile read or write
 * another path in the same format: UTF-8, one entry a line. The subclasses only choose the file
 * name and keep one instance.
 */
package com.dalnonix.nicojplayer;

import android.content.Context;
import android.text.TextUtils;

import com.dalnonix.nicojplayer.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of NG entries kept in a file of the app's files folder, one entry a line. The loaders
 * read it on their threads while the screens change it, so every access is synchronized and
 * getList hands out a copy.
 */
public abstract class NgRegistry {

	/** The application the list belongs to. */
	final Context mContext;

	private final File mFile;

	private final ArrayList<String> mList = new ArrayList<String>();

	protected NgRegistry(Context context, String fileName) {
		mContext = context;
		mFile = new File(context.getFilesDir(), fileName);
		// A missing file, as on first use, or an unreadable one leaves the list empty.
		if (mFile.exists()) {
			try {
				mList.addAll(readLines(mFile));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized ArrayList<String> getList() {
		return new ArrayList<String>(mList);
	}

	public synchronized int getSize() {
		return mList.size();
	}

	/**
	 * Adds the entry without a duplicate check; checkDuplicateData is the separate test for that.
	 */
	public synchronized void addData(String data) {
		mList.add(data);
	}

	/**
	 * index must lie between 0 and getSize() minus 1, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized void setData(String data, int index) {
		mList.set(index, data);
	}

	/**
	 * The same index range applies here, and the later entries shift down by one.
	 */
	public synchronized void removeData(int index) {
		mList.remove(index);
	}

	public synchronized void clearData() {
		mList.clear();
	}

	/**
	 * True when data is already in the list.
	 */
	public synchronized boolean checkDuplicateData(String data) {
		return mList.contains(data);
	}

	/**
	 * A write error is only printed; the in-memory list stays as it was.
	 */
	public synchronized void save() {
		try {
			writeLines(mFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the list with the file's entries, skipping empty lines and repeats, and saves it.
	 * False when the file cannot be read; the list is then unchanged.
	 */
	public synchronized boolean importFile(String path) {
		List<String> lines;
		try {
			lines = readLines(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The list is cleared only after the whole file has been read, so a read failure keeps the
		// old entries.
		mList.clear();
		for (String line : lines) {
			// For example, the lines "a", "", "b", "a" give the list a, b.
			if (!TextUtils.isEmpty(line) && !mList.contains(line)) {
				mList.add(line);
			}
		}
		save();
		return true;
	}

	/**
	 * Writes the list to path, one entry a line. False when the file cannot be written.
	 */
	public synchronized boolean exportFile(String path) {
		try {
			writeLines(new File(path));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static List<String> readLines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		// readLine drops the line ends, so a trailing newline adds no empty entry. Empty lines in
		// the middle are kept here; only importFile skips them.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			FileUtil.closeIgnoreException(reader);
		}
		return lines;
	}

	private void writeLines(File file) throws IOException {
		// FileOutputStream truncates the file, so afterwards it holds exactly the current list.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			// Every entry ends with \n, so an empty list writes an empty file.
			for (String data : mList) {
				writer.write(data);
				writer.write("\n");
			}
		} finally {
			writer.close();
		}
	}
}
