/*
 * Checks that every resource reference in the main sources resolves at run time to a resource with
 * the same type and name in the app package. Each reference found in the source text is looked up
 * by reflection on the nested R classes, and the app's Resources is asked which name that id
 * carries.
 */
package com.valdaza.droidx.overclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/** Every R field that the code uses is shipped under that name, with R.java's id. */
	@Test
	public void everyResourceTheCodeUsesResolvesToItsName() throws Exception {
		Set<String> used = new TreeSet<String>();
		// The lookbehind skips qualified references such as android.R.id.list, whose ids belong to
		// the platform. Group 1 is the type and group 2 the name.
		Pattern ref = Pattern.compile("(?<![.\\w])R\\.(\\w+)\\.(\\w+)");
		// basedir must be set as a system property; without it Paths.get receives null and the
		// walk fails.
		try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("basedir"), "src/main/java"))) {
			// R.java is skipped because its own declarations would match the pattern.
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java") && !f.endsWith("R.java"))::iterator) {
				Matcher m = ref.matcher(new String(Files.readAllBytes(p)));
				while (m.find()) used.add(m.group(1) + "/" + m.group(2));
			}
		}
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (String r : used) {
			String[] tn = r.split("/");
			// A key such as drawable/stat_temp6 becomes class R$drawable and static field
			// stat_temp6, read with a null receiver.
			int id = R.class.getClassLoader().loadClass(R.class.getName() + "$" + tn[0]).getField(tn[1]).getInt(null);
			assertEquals(r, "com.valdaza.droidx.overclock:" + r, res.getResourceName(id));
		}
		// Guards against a scan that matched almost nothing, which would let the loop pass without
		// checking anything.
		assertTrue(used.size() > 300);
	}
}
