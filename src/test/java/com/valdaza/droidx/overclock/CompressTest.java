/*
 * Round-trips two small XML files through Compress and Decompress, checks that unzip reports false
 * for a corrupt or absent archive, and checks which names the backup file filters accept. Each
 * test builds its own files with write inside the TemporaryFolder rule, which gives every test a
 * fresh root, so no state is shared between tests.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	@Test
	public void unzipGivesBackWhatZipPacked() throws Exception {
		File from = tmp.newFolder("from"), to = tmp.newFolder("to");
		String[] files = { write(from, "custom_cpu1.xml", "<map>1</map>").getPath(),
				write(from, "custom_cpu2.xml", "<map>2</map>").getPath() };
		String zip = new File(tmp.getRoot(), "backup.zip").getPath();
		assertTrue(new Compress(files, zip).zip());
		assertTrue(new Decompress(zip, to.getPath()).unzip());
		assertEquals("<map>2</map>", new String(Files.readAllBytes(new File(to, "custom_cpu2.xml").toPath())));
		// File.list gives no fixed order, so the names are sorted before comparing.
		String[] names = to.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "custom_cpu1.xml", "custom_cpu2.xml" }, names);
	}

	@Test
	public void aBrokenZipIsReportedAsFailure() throws Exception {
		File broken = write(tmp.getRoot(), "presets_dx2_1_1.zip", "not a zip at all");
		assertFalse(new Decompress(broken.getPath(), tmp.newFolder("to").getPath()).unzip());
		// A path that does not exist must also give false rather than throw.
		assertFalse(new Decompress(new File(tmp.getRoot(), "missing.zip").getPath(), tmp.getRoot().getPath()).unzip());
	}

	@Test
	public void filtersPickTheBackupsAndDatabases() throws Exception {
		for (String n : new String[] { "presets_dx2_5_37.zip", "presets_5_37.zip", "profile_Dx2_9_37.dx2db",
				"profile_937.setcpudb", "profiles.db" }) {
			write(tmp.getRoot(), n, "x");
		}
		String[] zips = tmp.getRoot().list(new PresetZipFilter());
		String[] dbs = tmp.getRoot().list(new ProfileDbFilter());
		// Sorting puts profile_937 first because the digit 9 sorts before the capital D;
		// presets_5_37.zip and profiles.db are expected to match neither filter.
		Arrays.sort(dbs);
		assertArrayEquals(new String[] { "presets_dx2_5_37.zip" }, zips);
		assertArrayEquals(new String[] { "profile_937.setcpudb", "profile_Dx2_9_37.dx2db" }, dbs);
	}
}
