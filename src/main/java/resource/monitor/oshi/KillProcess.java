/*
 * Kills a process and its recorded descendants by running an external jcskill.jar helper for each
 * pid. It refuses blacklisted pids. Construction snapshots process names once and resolves the
 * blacklist names to pids at that moment: wininit plus each line of cfg/KillProcessBlackList.conf.
 * A process started later under a blacklisted name is therefore not blocked. kill reads
 * childProcessMap, which ProcessUtil fills, and handles the recorded descendants before the pid
 * itself. Each helper run is awaited for up to about 60 seconds, and its output is logged.
 */
package resource.monitor.oshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public class KillProcess implements ResourceContext {

	private String blackFileName = "KillProcessBlackList.conf";
	// Black process set is based on pid
	private String black_wininit = "wininit";
	/**
	 * Holds pids resolved at construction; doKillProcess checks pids against this set, not against
	 * names.
	 */
	private Set<Long> blackPidList = new HashSet<Long>();
	private List<String> blackProcessList = new ArrayList<String>();
	private Map<Long, String> procMap;
	private String osname = System.getProperty("os.name").toLowerCase();

	public KillProcess() {
		init();
		KillProcessLogWriter.write("Black process : " + blackProcessList);
	}

	private void init() {
		initAllProcessNameMap();
		// Adding black process 
		blackPidList.addAll(getPid(black_wininit));
		blackProcessList.add(black_wininit);
		// Read under the agent home, which ProcessUtil's constructor can set. A missing file
		// leaves only wininit blacklisted.
		File cfg = new File(KillProcessLogWriter.jcsagent_Home, "cfg" + File.separator + blackFileName);
		if (!cfg.exists())
			return;
		BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(cfg));
            String name = "";
            // Every line counts, including blank ones, and each is trimmed before the name lookup.
            while ((name = br.readLine()) != null) {
            	blackPidList.addAll(getPid(name.trim()));
            	blackProcessList.add(name.trim());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	private void initAllProcessNameMap()
    {
		OperatingSystem os = OShiCommandBase.getOperatingSystem();
		procMap = new HashMap<Long, String>();
		// At most 1000 processes are listed, by ascending pid, so names beyond that limit cannot
		// be resolved to pids.
		List<OSProcess> procs = os.getProcesses(OperatingSystem.ProcessFiltering.ALL_PROCESSES, OperatingSystem.ProcessSorting.PID_ASC, 1000);
		if(procs != null && procs.size() > 0)
		{
			for(OSProcess ps : procs)
			{
				procMap.put((long)ps.getProcessID(),ps.getName());	
			}
		}
    }
	
	private Set<Long> getPid(String processName) {
		Set<Long> retSet = new HashSet<Long>();
    	for(Map.Entry<Long, String> entry : procMap.entrySet())
    	{	
    		// The name must match as a whole, ignoring case, and several pids may share it.
    		if(processName.equalsIgnoreCase(entry.getValue()))
    		{
    			retSet.add(entry.getKey());
    		}
    	}
        return retSet;
    }
	
	public String kill(String pid) {
		String returnStr = "Success";
		try {
			// The recorded list is depth-first, children before their own descendants; reversing
			// it turns [A, A1, B] into B, A1, A. Each entry is passed the requested pid as
			// expected parent, so only entries whose current parent is that pid pass the check.
			if (childProcessMap.get(Long.parseLong(pid)) != null) {
				List<Long> list = new ArrayList<Long>(childProcessMap.get(Long.parseLong(pid)));
				for (int i = list.size() - 1; i >= 0; i--) {
					Long lpid = list.get(i);
					doKillProcess(lpid, Long.parseLong(pid));
				}
			}
			// Called with no parent, so the requested pid itself skips the parent check.
			doKillProcess(Long.parseLong(pid));
		} catch (Exception e) {
			KillProcessLogWriter.write("[Error] " + getExceptionStack(e));
			returnStr = "Failed";
		}
		// "Failed" when the pid is not a number or killing throws. Other failures only reach the log.
		return returnStr;
	}

	/*
	 * Get Exception Details
	 */
	public String getExceptionStack(Throwable exc) {
		StringWriter sw = new StringWriter();
		exc.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private void doKillProcess(Long pid) {
		doKillProcess(pid, null);
	}

	/**
	 * The steps run in order: parent check, command lookup, blacklist check, then the helper
	 * launch. A vanished process (null command) returns silently, while an empty command is
	 * logged.
	 */
	private void doKillProcess(Long pid, Long ppid) {

		// check parent pid
		if (!checkProcessParentPID(pid, ppid))
			return;

		// get child pid command
		String command = getProcessCommand(pid);

		if (command == null) {
			return;
		}
		// validate get command;
		if (command.isEmpty()) {
			KillProcessLogWriter.write(
					"Kill process failed, can not get this process command infomation [" + pid + "]");
			return;
		}
		
		// validate black process
		if (blackPidList.contains(pid)) {
			KillProcessLogWriter.write("Kill process failed, this process is black process [" + pid + "]");
			return;
		}
		KillProcessLogWriter.write(
				"Kill process [pid : " + pid + ", command line : " + command + "]");

		List<String> argList = new LinkedList<String>();

		// On Windows the launch goes through cmd.exe /c so the shell resolves "java".
		if (osname.contains("windows")) {
			argList.add("cmd.exe");
			argList.add("/c");
		}

		argList.add("java");
		argList.add("-jar");
		argList.add(new File(KillProcessLogWriter.jcsagent_Home, "bin/jcskill.jar").getAbsolutePath());
		argList.add("-pid");
		argList.add(String.valueOf(pid));
		
		// Extra helper options come from JCS_KILL_OPTION, split on whitespace.
		String killOption = getProperty("JCS_KILL_OPTION");
		if(killOption!=null && !killOption.isEmpty())
		{
			for (StringTokenizer stk = new StringTokenizer(killOption); stk.hasMoreTokens();) 
			{
				argList.add(stk.nextToken());
			}
		}
		StringBuffer logm = new StringBuffer();
		for (int i = 0; i < argList.size(); i++) {
			if (i > 0)
				logm.append(" ");
			logm.append(argList.get(i));
		}
		KillProcessLogWriter.write("Kill process Command " + logm.toString());
		StringBuffer outbuf = new StringBuffer();

		ProcessBuilder pb = new ProcessBuilder(argList);
		pb.redirectErrorStream(true);
		// Stays -100 when the helper has not exited within the wait or the sleep is interrupted.
		int exitval = -100;
		try {
			Process proc = pb.start();
			InputStreamReader isr = new InputStreamReader(proc.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			try {
				int i = 0;
				// Polls once a second, up to 60 times. exitValue throws
				// IllegalThreadStateException while the helper still runs, and that is how a
				// still-running helper is detected.
				while (i < 60) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						break;
					}
					try {
						exitval = proc.exitValue();
						break;
					} catch (IllegalThreadStateException e) {
					}
					i++;
				}
				KillProcessLogWriter.write("Kill process return code = '" + exitval + "'");
				String line = null;
				try {
					// Output is read only after the wait, with stderr already merged into it.
					while ((line = br.readLine()) != null)
						outbuf.append(line).append("\n");
				} catch (Throwable tt) {
				}
				KillProcessLogWriter.write("Kill process returned <" + outbuf.toString() + ">.");
			} finally {
				try {
					proc.getInputStream().close();
					proc.getOutputStream().close();
					proc.getErrorStream().close();
				} catch (IOException ie) {
				}
			}

		} catch (IOException e) {
			KillProcessLogWriter.write("Kill process pid:"+pid+" ,Error:"+e.getMessage());
		}
	}
	
	/**
	 * Re-reads cfg/jcsagent.conf on each call. A missing file or key yields "", never null.
	 */
	public String getProperty(String key)
	{
		Properties prop = new Properties();
		try (FileInputStream in = new FileInputStream(new File(KillProcessLogWriter.jcsagent_Home,"cfg/jcsagent.conf")))
		{
			prop.load(in);
		}catch (IOException e)
		{
	
		}
		String value = prop.getProperty(key);
		if(value==null)
		{
			return "";
		}
		return value;
	  }

	/**
	 * The process must still exist and report ppid as its direct parent; a vanished process gives
	 * false.
	 */
	private boolean checkProcessParentPID(Long pid, Long ppid) {
		if (ppid == null)
			return true;

		OperatingSystem os = OShiCommandBase.getOperatingSystem();
		OSProcess p = os.getProcess(pid.intValue());
		if (p == null)
			return false;
		return p.getParentProcessID() == ppid.intValue();

	}

	/**
	 * Returns null once the process is gone. doKillProcess treats an empty command line as
	 * unreadable.
	 */
	private String getProcessCommand(Long pid) {
		OperatingSystem os = OShiCommandBase.getOperatingSystem();
		OSProcess ps = os.getProcess(pid.intValue());
		if (ps == null)
			return null;
		return ps.getCommandLine();
	}
}
