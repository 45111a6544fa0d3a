/*
 * Tests Df.getDisk. Its report has one entry per path that resolves, joined by ':::' and ending in
 * a numeric timestamp. Each entry has seven '!@=' fields: the mount first and last, then total,
 * used, available and a used percentage.
 */
package resource.monitor.oshi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DfTest {

	@Test
	void rootGivesOneEntryAndTimestamp()
	{
		String[] parts = Df.getInstance().getDisk("/").split(":::");
		assertEquals(2, parts.length);
		String[] f = parts[0].split("!@=");
		assertEquals(7, f.length);
		assertEquals("/", f[0]);
		assertEquals("/", f[6]);
		long total = Long.parseLong(f[1]), used = Long.parseLong(f[2]), avail = Long.parseLong(f[3]);
		assertEquals(total, used + avail);
		// The percentage is truncated, not rounded: used 3 of total 8 gives 37.5, which is
		// reported as 37.
		assertEquals((long) (used * 100.0 / total), Long.parseLong(f[4]));
		assertTrue(parts[1].matches("\\d+"));
	}

	@Test
	void fileIsReportedThroughItsMountAndMissingPathAddsNothing(@TempDir Path dir) throws Exception
	{
		File file = Files.createFile(dir.resolve("data.txt")).toFile();
		String missing = new File(dir.toFile(), "missing").getPath();
		// Three comma-separated inputs yield three parts (the file's entry, the root's entry and
		// the timestamp) because the missing path contributes none.
		String[] parts = Df.getInstance().getDisk(file.getPath() + "," + missing + ",/").split(":::");
		assertEquals(3, parts.length);
		String mount = parts[0].split("!@=")[0];
		// A regular file is reported under the mount that holds it, so its canonical path starts
		// with that mount.
		assertTrue(file.getCanonicalPath().startsWith(mount), mount);
		assertTrue(parts[1].startsWith("/!@="));
	}

	@Test
	void noneGivesNoPathInput()
	{
		assertEquals("No_Path_Input", Df.getInstance().getDisk("none"));
	}
}
