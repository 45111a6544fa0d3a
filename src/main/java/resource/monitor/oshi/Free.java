/*
 * Reports physical memory through the JVM's com.sun.management OperatingSystemMXBean as
 * "total///used///free///percent:::timestamp", sizes in KiB. Used is total minus free, and each
 * call of getMem builds a new buffer.
 */
package resource.monitor.oshi;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Calendar;

public class Free {

	OperatingSystemMXBean systemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
	private static Free free;
	public static Free getInstance()
	{
		if(free==null)
		{
			free = new Free();
		}
		return free;
	}
	
	private Long format(long value) {
		return value / 1024;
	}

	public void output(StringBuffer returnMemStringBf){
			Long total = format(systemMXBean.getTotalPhysicalMemorySize());
		    // Total and free are read separately here, so they may come from slightly different
		    // moments.
		    Long used = format(systemMXBean.getTotalPhysicalMemorySize() - systemMXBean.getFreePhysicalMemorySize());
		    Long free = format(systemMXBean.getFreePhysicalMemorySize());
		    // With total 8000000 and used 6000000 this gives 75. It rounds, unlike the truncation
		    // in Df.
		    Long usedP = Math.round(used / total.doubleValue() * 100);
		    returnMemStringBf.append(total + "///" + used + "///" + free + "///" + usedP);
		    returnMemStringBf.append(":::");
	}
	private void memResource(StringBuffer returnMemStringBf){
		output(returnMemStringBf);
		returnMemStringBf.append(Calendar.getInstance().getTimeInMillis());
		}
	
	public String getMem() {
		StringBuffer returnMemStringBf = new StringBuffer();
		memResource(returnMemStringBf);
		return returnMemStringBf.toString();

	}
	public static void main(String [] args)
	{
		System.out.println(new Free().getMem());
	}
}
