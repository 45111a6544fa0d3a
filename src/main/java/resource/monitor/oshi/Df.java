/*
 * Reports disk usage for comma-separated paths as one delimited string built from OSHI file
 * stores. getDisk resets the instance's shared buffer and splits the input. Each path is resolved
 * to the store mounted at it or at its nearest ancestor. Each store that is found adds
 * "mount!@=total!@=used!@=avail!@=pct!@=type!@=mount:::" with sizes in KiB. A millisecond
 * timestamp ends the batch. The buffer is one field shared by every call on the instance.
 */
package resource.monitor.oshi;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import oshi.software.os.OSFileStore;

public class Df 
{
	private static Df df;
	private Map<String, OSFileStore> mountsMap;
	private StringBuffer returnDiskStringBf = new StringBuffer();
	public static Df getInstance()
	{
		if(df==null)
		{
			df = new Df();
		}
		return df;
	}
	
	public void output(String [] args)
	{
		if(args.length > 0)
		{
			for(int i = 0 ; i < args.length ; i++)
			{
				output(new File(args[i]).getAbsolutePath());
			}
		}
	}
	
	public void output(String path) 
	{
		if(path == null || path.isEmpty()) 
		{
			// Adds a marker and no record, so the caller sees the path was skipped.
			returnDiskStringBf.append("No_Such_Path"+":::");
			return;
		}
		OSFileStore fs = getMountPoint(path);
		if(fs!=null)
		{	
			long total = fs.getTotalSpace()/1024;
			long avail = fs.getUsableSpace()/1024;
			long used = total - avail;
			// With total 100000 and avail 25000, used is 75000 and pct is 75, truncated. A total
			// of 0 gives NaN, which the long cast turns into 0.
			long pct = (long) (((double) used / total) * 100);
			String deviceName = fs.getMount();
			// Windows mounts such as C:\ become C:/ in the record.
			deviceName = deviceName.replace('\\', '/');
			String type = fs.getType();
			returnDiskStringBf.append(deviceName+"!@="+total+"!@="+used+"!@="+avail+"!@="+pct+"!@="+type.trim()+"!@="+deviceName);
			returnDiskStringBf.append(":::");
		}
	}
	
	private void diskResource(String [] args)
	{
		if(args.length > 0)
		{
			output(args);
			returnDiskStringBf.append(Calendar.getInstance().getTimeInMillis());
		}
		else
		{
			// Reached only when the split leaves no elements, for example input "," because
			// trailing empty pieces are dropped.
			returnDiskStringBf.append("No_Path_Input");
		}
	}
	
	public String getDisk(String args) 
	{
		// A null argument throws here; "none" returns without touching the buffer.
		if(args.equals("none"))
		{
			return "No_Path_Input";
		}
		returnDiskStringBf.setLength(0);
		diskResource(args.split(","));
		return returnDiskStringBf.toString();
	}




    /**
     * Returns the file store mounted at a specific path or at its nearest parent.
     * 
     * @param name
     *            The path name to search 
     * @return The file store of the specified file name, or null if none is found
     * 
     */
    public OSFileStore getMountPoint(String name)
    {
        // An exact mount match is tried first, so a mount point given as-is needs no file system
        // access.
        OSFileStore fs = getFileSystem(name);
        if (fs != null)
            return fs;
        File dir = new File(name);
        if (!dir.exists())
            return null;

        try
        {
            // Canonical form resolves ".." and symbolic links, so the walk climbs real parents.
            dir = dir.getCanonicalFile();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
        
        if (!dir.isDirectory())
        {
            // A file is looked up through its directory, since only directories are mount points.
            dir = dir.getParentFile();
        }
        
        // For /home/u/f.txt this tries /home/u, then /home, then /, returning the first exact
        // mount match.
        do
        {
            fs = getFileSystem(dir.toString());
            if (fs != null)
                return fs;
            dir = dir.getParentFile();
        }
        while (dir != null);
        
        return null;
    }
        

    private OSFileStore getFileSystem(String path) {
		// The store list is fetched again on every call, including once per ancestor level in
		// getMountPoint.
		List<OSFileStore> fileStores = OShiCommandBase.getFileSystem().getFileStores();
		for (OSFileStore fs : fileStores) {
			if (path.equals(fs.getMount())) {
				return fs;
			}
		}
		return null;
	}






	public static void main(String [] args) throws Exception
	{
		Df df = new Df();
		while(true)
		{
			System.out.println(df.getDisk("D:/"));
			Thread.sleep(5000);
		}
	}
}
