/*
 * Tests ProcUtil's command-line helpers: splitting a command string, naming a java command's main
 * class, and describing a live process obtained through OShiCommandBase.
 */
package resource.monitor.oshi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcUtilTest {

	@Test
	void splitsQuotesAndEscapes()
	{
		// Double and single quotes group words and are removed, a backslash takes the next
		// character literally, and runs of spaces make no empty tokens.
		assertEquals(List.of("java", "-cp", "a b", "c d", "q\"r", "x\\y", "it's"),
				ProcUtil.getProgramCmdList("java  -cp \"a b\" 'c d' \"q\\\"r\" x\\\\y it\\'s"));
	}

	@Test
	void namesTheMainClass(@TempDir File dir) throws Exception
	{
		assertEquals("com.example.Main", ProcUtil.getJavaMainClass(List.of("java", "-cp", "/opt/app/lib", "com.example.Main", "arg1")));

		File jar = new File(dir, "app.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.example.App");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		// With -jar, the main class is read from the jar's manifest.
		assertEquals("com.example.App", ProcUtil.getJavaMainClass(List.of("java", "-jar", jar.getPath())));

		String missing = new File(dir, "missing.jar").getPath();
		// A jar that cannot be read yields its own path, and a JVM option such as -Xmx64m before
		// -jar is skipped.
		assertEquals(missing, ProcUtil.getJavaMainClass(List.of("java", "-Xmx64m", "-jar", missing)));
	}

	@Test
	void describesOnlyJavaProcesses() throws Exception
	{
		Process sleep = new ProcessBuilder("sleep", "60").start();
		try
		{
			// A process that is not java gets an empty description, while the test JVM itself
			// gives "java:" followed by one non-blank token.
			assertEquals("", ProcUtil.getDescription(OShiCommandBase.getOperatingSystem().getProcess((int) sleep.pid())));
		}
		finally
		{
			sleep.destroyForcibly().waitFor();
		}
		String self = ProcUtil.getDescription(OShiCommandBase.getOperatingSystem().getCurrentProcess());
		assertTrue(self.matches("java:\\S+"), self);
	}
}
