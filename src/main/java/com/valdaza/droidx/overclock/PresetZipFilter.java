/*
 * Tests only the name, never the folder. presets_dx2_1_11.zip passes, while presets_dx2_1_11.ZIP
 * and backup.zip do not.
 */
package com.valdaza.droidx.overclock;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Preset backups on the SD card, as Advance exports them: presets_dx2_*.zip.
 */
public class PresetZipFilter implements FilenameFilter {
	public boolean accept(File dir, String name) {
		return name.startsWith("presets_dx2_") && name.endsWith(".zip");
	}
}
