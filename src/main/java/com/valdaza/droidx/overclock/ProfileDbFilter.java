/*
 * Matches by suffix alone and case-sensitively: profiles.dx2db passes, while profiles.DX2DB and
 * profiles.db do not.
 */
package com.valdaza.droidx.overclock;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Profile databases on the SD card: *.dx2db and *.setcpudb exports.
 */
public class ProfileDbFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.endsWith(".dx2db") || name.endsWith(".setcpudb");
	}
}
