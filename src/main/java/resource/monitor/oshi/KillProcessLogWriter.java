/*
 * Appends one line per call to the kill log, prefixed with the local time to the millisecond. The
 * method is synchronized, so concurrent callers in this JVM never interleave within a line. A
 * failed write only prints a stack trace and never reaches the caller.
 */
package resource.monitor.oshi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Kill log, one timestamped line a message, in log/KillProcess.log under the agent home.
 * jcsagent_Home is the agent home that KillProcess also reads cfg/ and bin/ from. Unset, every
 * path is relative to the working directory.
 */
public class KillProcessLogWriter {
	public static String jcsagent_Home;

	public static synchronized void write(String message)
	{
		File log = new File(jcsagent_Home, "log" + File.separator + "KillProcess.log");
		// Creates log/ on the first write. Its result is ignored, so a directory that cannot be
		// made shows up as the IOException below.
		log.getParentFile().mkdirs();
		// The log is opened in append mode and closed after each message, so every line is on disk
		// once write returns.
		try (PrintWriter pw = new PrintWriter(new FileWriter(log, true)))
		{
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
