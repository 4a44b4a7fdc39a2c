/*
 * Each input path becomes one zip entry named by its last path part. Every file is copied through
 * one shared 2048-byte buffer. Any IOException is logged and turned into a false result instead of
 * being thrown.
 */
package com.valdaza.droidx.overclock;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files, each under its own name, into one zip file.
 */
public class Compress {
	private static final String TAG = "Compress - ";
	private static final int BUFFER = 2048;
	private final String[] files;
	private final String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public boolean zip() {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			byte[] data = new byte[BUFFER];
			for (String name : files) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(name), BUFFER);
				// Only the base name is kept, so /a/x.xml and /b/x.xml both become x.xml. The
				// second putNextEntry then throws a ZipException, which is an IOException, and zip
				// returns false.
				out.putNextEntry(new ZipEntry(new File(name).getName()));
				int count;
				// read may fill less than BUFFER bytes, so only count bytes are written each pass.
				while ((count = in.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				in.close();
			}
			out.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG + "could not write " + zipFile + ": " + e);
			return false;
		}
	}
}
