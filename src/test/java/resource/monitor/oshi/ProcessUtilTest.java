/*
 * Tests ProcessUtil's registry of tracked processes with real sh scripts whose sleeping
 * descendants outlive the checks. start waits until the expected descendants exist. end stops them
 * in an order that lets every shell exit. The registry lives in ResourceContext's static maps, so
 * the tests share ProcessUtil.getInstance() and clear the maps after each test.
 */
package resource.monitor.oshi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcessUtilTest {

	/** A shell with two sleeping children. */
	static final String TWO_CHILDREN = "sleep 60 & sleep 60; wait";
	/** A shell with a child shell (with a sleeping child of its own) and a sleeping child. */
	static final String NESTED = "sh -c 'sleep 60; true' & sleep 60; wait";

	/** Starts sh -c script and waits until its descendants have started. */
	static Process start(String script, int descendants) throws Exception
	{
		Process process = new ProcessBuilder("sh", "-c", script).start();
		// Polls at most 100 times at 50 ms, about five seconds, before the assertion below fails
		// the test.
		for (int i = 0; i < 100 && process.descendants().count() < descendants; i++)
			Thread.sleep(50);
		assertEquals(descendants, process.descendants().count());
		return process;
	}

	/** Ends the leaves first, so that each shell reaps its children and exits. */
	static void end(Process process) throws Exception
	{
		// Only childless processes are killed. A shell whose children die returns from wait and
		// exits by itself, and the fallback below covers one that does not.
		Stream.concat(process.descendants(), Stream.of(process.toHandle()))
				.filter(p -> p.children().findAny().isEmpty()).forEach(ProcessHandle::destroyForcibly);
		if (!process.waitFor(10, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}

	@AfterEach
	void forget()
	{
		ResourceContext.ProcessMap.clear();
		ResourceContext.childProcessMap.clear();
	}

	@Test
	void addProcessRecordsItWithItsChildren() throws Exception
	{
		Process process = start(TWO_CHILDREN, 2);
		try
		{
			ProcessUtil.getInstance().addProcess(process.pid(), "job", "step1");
			String report = ProcessUtil.getInstance().getProcess();
			assertTrue(report.matches("[^:]+:::\\d+"), report);
			// The report has seven '///' fields: the pid first, memory third, then the name, the
			// registering JVM's pid and the step in the last three.
			String[] f = report.split(":::")[0].split("///");
			assertEquals(7, f.length);
			assertEquals(String.valueOf(process.pid()), f[0]);
			assertEquals("job", f[4]);
			assertEquals(String.valueOf(ProcessHandle.current().pid()), f[5]);
			assertEquals("step1", f[6]);
			long own = OShiCommandBase.getOperatingSystem().getProcess((int) process.pid()).getResidentSetSize();
			// The memory field sums the children as well, so it exceeds the shell's own resident
			// size.
			assertTrue(Long.parseLong(f[2]) > own, "memory counts the children");
		}
		finally
		{
			end(process);
		}
	}

	@Test
	void findChildProcessListsLeavesFirst() throws Exception
	{
		Process process = start(NESTED, 3);
		try
		{
			List<Long> found = ProcessUtil.getInstance().findChildProcess(process.pid());
			assertEquals(process.descendants().map(ProcessHandle::pid).collect(Collectors.toSet()), Set.copyOf(found));
			// Each pid's children must come earlier in the list, so killing in list order always
			// starts at the leaves.
			for (int i = 0; i < found.size(); i++)
			{
				List<Long> before = found.subList(0, i);
				ProcessHandle.of(found.get(i)).get().children().forEach(c -> assertTrue(before.contains(c.pid())));
			}
		}
		finally
		{
			end(process);
		}
	}

	@Test
	void monitorProcessDropsEndedProcess() throws Exception
	{
		Process process = start(TWO_CHILDREN, 2);
		ProcessUtil util = ProcessUtil.getInstance();
		util.addProcess(process.pid(), "job", "step1");
		util.monitorProcess();
		assertTrue(util.getProcess().startsWith(process.pid() + "///"));
		// Once the shell has ended, the next monitorProcess removes it, and getProcess then gives
		// an empty string with no timestamp.
		end(process);
		util.monitorProcess();
		assertEquals("", util.getProcess());
	}
}
