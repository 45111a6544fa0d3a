/*
 * Starts a shell with one background sleep, registers it with ProcessUtil and prints the report
 * and its children. It then kills the shell through KillProcess and monitors again after waitFor,
 * so the ended shell is dropped and the last line prints an empty quoted report.
 */
import resource.monitor.oshi.KillProcess;
import resource.monitor.oshi.ProcessUtil;

/**
 * Tracks a shell with a child, reports it, kills it through bin/jcskill.jar and reports again.
 * Agent home: target/jcsagent, as the build lays it out.
 */
public class TrackAndKill
{
	public static void main(String[] args) throws Exception
	{
		ProcessUtil util = new ProcessUtil("target/jcsagent");
		Process shell = new ProcessBuilder("sh", "-c", "sleep 60 & sleep 60; wait").start();
		// Gives the shell time to fork its child; otherwise findChildProcess may list nothing.
		Thread.sleep(500);
		util.addProcess(shell.pid(), "example", "step1");
		System.out.println("tracked: " + util.getProcess());
		System.out.println("children: " + util.findChildProcess(shell.pid()));
		util.monitorProcess();
		System.out.println("kill: " + new KillProcess().kill(String.valueOf(shell.pid())));
		shell.waitFor();
		util.monitorProcess();
		System.out.println("tracked: \"" + util.getProcess() + "\"");
	}
}
