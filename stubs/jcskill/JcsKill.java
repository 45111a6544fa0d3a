/*
 * Stand-in for bin/jcskill.jar, the agent's own kill tool, which this repository does not hold.
 * "java -jar jcskill.jar -pid N [options]" ends process N; the option tokens that JCS_KILL_OPTION
 * adds after the pid are accepted and ignored. Exits 0 when it ended the process, 1 when there is
 * no process N.
 */
public class JcsKill
{
	public static void main(String[] args)
	{
		long pid = -1;
		for (int i = 0; i < args.length - 1; i++)
		{
			if (args[i].equals("-pid"))
				pid = Long.parseLong(args[i + 1]);
		}
		ProcessHandle process = ProcessHandle.of(pid).orElse(null);
		if (process == null || !process.destroyForcibly())
		{
			System.out.println("No process " + pid + " to end");
			System.exit(1);
		}
		System.out.println("Ended process " + pid);
	}
}
