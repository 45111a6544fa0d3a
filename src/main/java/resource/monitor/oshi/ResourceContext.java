/*
 * Shared process-tracking state as interface constants, used by KillProcess and ProcessUtil: pid
 * to record, a scratch descendant list, and pid to descendant pids. The synchronized wrappers make
 * single calls atomic, not multi-step sequences.
 */
package resource.monitor.oshi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ResourceContext {
	Map<Long, String> ProcessMap = Collections.synchronizedMap(new HashMap<Long, String>());
	List<Long> childProcessTempList = Collections.synchronizedList(new ArrayList<Long>());
	Map<Long, List<Long>> childProcessMap = Collections.synchronizedMap(new HashMap<Long, List<Long>>());
}
