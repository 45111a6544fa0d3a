/*
 * Tests KillProcess against a temporary agent home. Each test rebuilds that home with the
 * jcskill.jar copied from the build and an empty cfg/. Outcomes are judged by the returned string,
 * by whether processes survive, and by the lines written to log/KillProcess.log. ResourceContext's
 * maps are static, so they are cleared after each test to keep registrations from reaching the
 * next one.
 */
package resource.monitor.oshi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KillProcessTest {

	@TempDir
	Path home;

	@BeforeEach
	void agentHome() throws Exception
	{
		Files.createDirectories(home.resolve("bin"));
		Files.createDirectories(home.resolve("cfg"));
		Files.copy(Path.of("target/jcsagent/bin/jcskill.jar"), home.resolve("bin/jcskill.jar"));
		// Called only for its side effect. The tests rely on it making this directory the agent
		// home, since log() reads the kill log from here.
		new ProcessUtil(home.toString());
	}

	@AfterEach
	void forget()
	{
		ResourceContext.ProcessMap.clear();
		ResourceContext.childProcessMap.clear();
	}

	private String log() throws Exception
	{
		return Files.readString(home.resolve("log/KillProcess.log"));
	}

	@Test
	void killEndsRegisteredProcessAndChildrenWithConfiguredOptions() throws Exception
	{
		// Runs of spaces between options collapse: the logged command ends in " -force -quiet".
		Files.writeString(home.resolve("cfg/jcsagent.conf"), "JCS_KILL_OPTION=-force   -quiet\n");
		Process process = ProcessUtilTest.start(ProcessUtilTest.TWO_CHILDREN, 2);
		// Children are listed before the kill, because afterwards they are no longer this shell's
		// children.
		List<ProcessHandle> children = process.children().toList();
		try
		{
			ProcessUtil.getInstance().addProcess(process.pid(), "job", "step1");
			assertEquals("Success", new KillProcess().kill(process.pid() + ""));
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Ends any survivors even when an assertion above failed.
			ProcessUtilTest.end(process);
		}
		String jar = new File(home.toFile(), "bin/jcskill.jar").getAbsolutePath();
		for (ProcessHandle child : children)
		{
			assertFalse(child.isAlive());
			// One logged command per child, using the jar's absolute path, shows that the
			// registered process's children are each killed separately with the configured
			// options.
			assertTrue(log().contains("Kill process Command java -jar " + jar + " -pid " + child.pid() + " -force -quiet\n"), log());
		}
		assertTrue(log().contains("Kill process return code = '0'"), log());
	}

	@Test
	void blacklistedProcessIsRefused() throws Exception
	{
		// The configured blacklist is appended after the built-in wininit entry, as the logged
		// list shows.
		Files.writeString(home.resolve("cfg/KillProcessBlackList.conf"), "sleep\n");
		Process process = new ProcessBuilder("sleep", "60").start();
		try
		{
			// A refused kill still reports Success.
			assertEquals("Success", new KillProcess().kill(process.pid() + ""));
			assertFalse(process.waitFor(1, TimeUnit.SECONDS));
		}
		finally
		{
			process.destroyForcibly().waitFor();
		}
		assertTrue(log().contains("Black process : [wininit, sleep]"), log());
		assertTrue(log().contains("this process is black process [" + process.pid() + "]"), log());
		assertFalse(log().contains("Kill process Command"), log());
	}

	@Test
	void killOfEndedProcessKillsNothingAndBadPidFails() throws Exception
	{
		// The process has already exited, so kill runs no command and logs none, yet reports
		// Success. A pid that is not a number gives Failed.
		Process process = new ProcessBuilder("true").start();
		process.waitFor();
		assertEquals("Success", new KillProcess().kill(process.pid() + ""));
		assertFalse(log().contains("Kill process"), log());
		assertEquals("Failed", new KillProcess().kill("abc"));
	}

	@Test
	void destroyAllChildProcessEndsEveryDescendant() throws Exception
	{
		Process process = ProcessUtilTest.start(ProcessUtilTest.NESTED, 3);
		// Descendants are captured first, because destroyAllChildProcess must end grandchildren
		// too. Only then does the shell's wait return.
		List<ProcessHandle> descendants = process.descendants().toList();
		try
		{
			ProcessUtil.getInstance().destroyAllChildProcess(process.pid());
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		}
		finally
		{
			ProcessUtilTest.end(process);
		}
		for (ProcessHandle descendant : descendants)
			assertFalse(descendant.isAlive());
	}
}
