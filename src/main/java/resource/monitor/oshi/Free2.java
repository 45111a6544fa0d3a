/*
 * Reports memory in the same "total///used///free///percent:::timestamp" form as Free, but reads
 * OSHI GlobalMemory. Available memory serves as free, and used is total minus available, all in
 * KiB.
 */
package resource.monitor.oshi;

import java.util.Calendar;

import oshi.hardware.GlobalMemory;

public class Free2 {
	private static Free2 free;
	public static Free2 getInstance()
	{
		if(free==null)
		{
			free = new Free2();
		}
		return free;
	}
	public String getMemoryResource() {
		GlobalMemory memory = OShiCommandBase.getGlobalMemory();
		Long total = OShiCommandBase.format(memory.getTotal());
		Long used = OShiCommandBase.format(memory.getTotal() - memory.getAvailable());
		Long free = OShiCommandBase.format(memory.getAvailable());
		Long usedP = Math.round(used / total.doubleValue() * 100);
		return total + "///" + used + "///" + free + "///" + usedP;
	}
	
    public String getMem() {
		return getMemoryResource()+":::"+Calendar.getInstance().getTimeInMillis();

	}
    
    public static void main(String [] args)
    {
    	Free2 free = new Free2();
    	System.out.println(free.getMem());
    }
}
