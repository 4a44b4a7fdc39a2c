/*
 * Reads the zip entry by entry, creating folders for directory entries and writing each file entry
 * under location by its stored relative name. Any IOException is logged and gives false.
 */
package com.valdaza.droidx.overclock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder.
 */
public class Decompress {
	private static final String TAG = "Decompress - ";
	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	/**
	 * @return true when the zip held at least one file and every file was written
	 */
	public boolean unzip() {
		int written = 0;
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
			byte[] data = new byte[2048];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(location, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made here too, because a zip may hold files without separate
				// directory entries.
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				int count;
				// read returns -1 at the end of the current entry, not of the whole zip, so each
				// file gets only its own bytes.
				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}
				out.close();
				in.closeEntry();
				written++;
			}
			in.close();
		} catch (IOException e) {
			Log.e(TAG + "could not unzip " + zipFile + ": " + e);
			return false;
		}
		// A zip holding only folders, or no entries at all, leaves written at 0 and so returns
		// false.
		return written > 0;
	}
}
