/*
 * Tracks registered processes in the shared ResourceContext maps. addProcess stores each pid's
 * descendant pids and a "///"-separated record: pid, start time, memory, state, name, parent pid,
 * step id. monitorProcess rebuilds each record and drops pids whose process is gone. getProcess
 * joins the records with ":::" and appends a timestamp. Descendants are gathered depth-first into
 * the shared childProcessTempList, then copied and cleared. That collect-copy-clear sequence
 * assumes nothing else uses the list meanwhile.
 */
package resource.monitor.oshi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public class ProcessUtil implements ResourceContext{
	
	private static ProcessUtil processUtil;
	public static ProcessUtil getInstance()
	{
		if(processUtil == null)
		{
			processUtil = new ProcessUtil();
		}
		return processUtil;
	}
	public ProcessUtil()
	{
		
	}
	
	public ProcessUtil(String agentHome)
	{
		// Sets the static agent home that KillProcess uses for its config files and helper jar.
		KillProcessLogWriter.jcsagent_Home = agentHome;
	}
	
	/**
	 * Given a process ID and process name, record the information of running process.
	 * @param pid Process ID
	 * @param processName Process Name
	 */
	public void addProcess(Long pid, String processName, String stepID) {
		// The list must be empty beforehand; otherwise pids from an earlier collection leak into
		// this pid's entry.
		addChildProcessTempList(pid);
		List<Long> tempList = new ArrayList<Long>();
		// copy
		tempList.addAll(childProcessTempList);
		childProcessTempList.clear();
		childProcessMap.put(pid, tempList);
		// Runs after the childProcessMap update, so getInfo's memory total counts the new
		// descendant list.
		ProcessMap.put(pid, getInfo(pid,processName, stepID));
	}

	public void addChildProcessTempList(Long pid)
	{
		OperatingSystem os = OShiCommandBase.getOperatingSystem();
		// Each level lists at most 1000 children.
		List<OSProcess> psList = os.getChildProcesses(pid.intValue(),OperatingSystem.ProcessFiltering.ALL_PROCESSES, OperatingSystem.ProcessSorting.PID_ASC, 1000);
		if(psList != null && psList.size() > 0)
		{
			for(OSProcess ps : psList)
			{
				Long childId = (long) ps.getProcessID();
				childProcessTempList.add(childId);
				// Depth-first: for pid 10 with child 11 (child 12) and child 13, the list becomes
				// [11, 12, 13].
				addChildProcessTempList(childId);
			}
		}
	}
	
    public long getChildProcessMem(int pid)
	{
	    OperatingSystem os = OShiCommandBase.getOperatingSystem();
	    long totalMem = 0;
        List<Long> list = childProcessMap.get((long)pid);
        if(list != null && list.size() > 0)
        {
            for(Long childID : list)
            {
                OSProcess ps = os.getProcess(childID.intValue());
                // a child may have ended since it was recorded
                if(ps != null)
                {
                    // Resident set sizes in bytes; descendants that have exited add nothing.
                    totalMem += ps.getResidentSetSize();
                }
            }
        }
		return totalMem;
	}
	
	/**
	 * Monitor all running processes.
	 */
	public void monitorProcess()
	{
		// Iterates a copy of the keys so entries can be removed during the loop.
		Set<Long> set = new HashSet<Long>(ProcessMap.keySet());
		for (Iterator<Long> it = set.iterator();it.hasNext();)
		{
			try
			{
				Long pid = it.next();
				String[] fields = ProcessMap.get(pid).split("///");
				// Counting from the end, index length-3 is the name field. "job:java:app.Main"
				// gives "job:", and "job" alone also gives "job:", which becomes the processName
				// prefix again.
				String[] nameParts = fields[fields.length-3].split(":");
				String info = getInfo(pid,nameParts[0]+":",fields[fields.length-1]);
				// getInfo's placeholder record for a vanished process carries this marker.
				if(info.contains("This Process has been destroyed, only Process ID can offer."))
				{
					childProcessMap.remove(pid);
					ProcessMap.remove(pid);
					continue;
				}
				addChildProcessTempList(pid);
				List<Long> tempList = new ArrayList<Long>();
				// copy
				tempList.addAll(childProcessTempList);
				childProcessTempList.clear();
				childProcessMap.put(pid, tempList);
				ProcessMap.put(pid, info);
			}catch(Exception e)
			{
				// skip entries that cannot be refreshed
			}
		}
	}
	
	/**
	 * Get all currently existed process information.
	 * @return Process information
	 */
	public String getProcess() {
		// With no tracked processes the result is "", with no timestamp.
		StringBuffer info = new StringBuffer();
		Set<Long> set = new HashSet<Long>(ProcessMap.keySet());
		for (Iterator<Long> it = set.iterator(); it.hasNext();){
			long pid = it.next();
			info.append(ProcessMap.get(pid) + ":::");
		}
		if(set.size() > 0 && !info.toString().equals(""))
		{
			info.append(Calendar.getInstance().getTimeInMillis());
		}
		return info.toString();
	}
		
	
	/**
	 * Get information of running process.
	 * @param pid Process ID
	 * @return Process information 
	 */
	private String getInfo(Long pid,String processName, String stepID) {		
		OperatingSystem os = OShiCommandBase.getOperatingSystem();
        OSProcess ps = os.getProcess(pid.intValue());
        StringBuffer bf = new StringBuffer();
        // A vanished process gets a placeholder with the same seven fields, so parsers keep their
        // field positions.
        if(ps == null)
        {
            bf.append(pid+"///");
            bf.append("none"+"///");
            bf.append("none"+"///");
            bf.append("Destroy"+"///");
            bf.append(processName+"This Process has been destroyed, only Process ID can offer."+"///");
            bf.append("none"+"///");
            bf.append(stepID);
            return bf.toString();
        }
        String name = ProcUtil.getDescription(ps);
        bf.append(ps.getProcessID()+"///");
        bf.append(ps.getStartTime()+"///");
        // Memory is the process's resident set size plus its recorded descendants', in bytes.
        bf.append((getChildProcessMem(ps.getProcessID())+ps.getResidentSetSize())+"///");
        bf.append(String.valueOf(ps.getState())+"///");
        bf.append(processName+name+"///");
        bf.append(ps.getParentProcessID()+"///");
        bf.append(stepID);
		return bf.toString();
	}

	/**
	 * Find all child processes by given pid.
	 * @param parent process ID for looking for child processes
	 * @return List of child Processes pid.
	 */
	public List<Long> findChildProcess(Long parent) {
        // Inserts at the front so descendants precede their ancestors. For 10 with children 11
        // (child 12) and 13, the order is [13, 12, 11], so deeper pids are killed first.
        List<Long> list = new ArrayList<Long>();
        OperatingSystem os = OShiCommandBase.getOperatingSystem();
        List<OSProcess> psList = os.getChildProcesses(parent.intValue(),OperatingSystem.ProcessFiltering.ALL_PROCESSES, OperatingSystem.ProcessSorting.PID_ASC, 1000);
    	if(psList != null && psList.size() > 0)
    	{
            for(OSProcess ps : psList)
            {
                Long pid = (long) ps.getProcessID();
                list.add(0, pid);
                list.addAll(0, findChildProcess(pid));
            }			
    	}
        return list;
	}

	/**
	 * Destroy all child processes by process ID
	 * @param parent process ID
	 */
	public void destroyAllChildProcess(Long parent) {
		try {
			List<Long> childList = findChildProcess(parent);
			// A new KillProcess re-snapshots processes and the blacklist on every call.
			KillProcess killProcess = new KillProcess();
			for (Long pid : childList) {
				killProcess.kill(pid + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
