/*
 * Creates one OSHI SystemInfo and its hardware, OS, processor, memory and file system handles at
 * class load, and all callers share them. The fields depend on one another in declaration order.
 * format divides by 1024 with truncation, so 1536 becomes 1.
 */
package resource.monitor.oshi;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.FileSystem;
import oshi.software.os.OperatingSystem;

public class OShiCommandBase
{
    protected static SystemInfo systeminfo = new SystemInfo();
    protected static HardwareAbstractionLayer hal = systeminfo.getHardware();
    protected static OperatingSystem os = systeminfo.getOperatingSystem();
    protected static CentralProcessor processor = hal.getProcessor();
    protected static GlobalMemory memory = hal.getMemory();
    protected static FileSystem fileSystem = os.getFileSystem();
    
    public static CentralProcessor getCentralProcessor() 
    {
        return processor;
    }

    public static OperatingSystem getOperatingSystem() 
    {
        return os;
    }

    public static HardwareAbstractionLayer getHardwareAbstractionLayer()
    {
        return hal;
    }
    public static FileSystem getFileSystem()
    {
        return fileSystem;
    }
    public static GlobalMemory getGlobalMemory()
    {
        return memory;
    }
    
    public static Long format(long value)
	{
		return value / 1024;
	}
}
