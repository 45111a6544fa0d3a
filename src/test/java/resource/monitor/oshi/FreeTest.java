/*
 * Runs the reports of Free and Free2 through one shared parser, so both must keep the same shape.
 * It also checks that Free2's total and available equal OShiCommandBase's global memory after
 * format.
 */
package resource.monitor.oshi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FreeTest {

	/** Checks "total///used///free///percent:::timestamp" and returns total, used, free, percent. */
	static long[] parse(String report)
	{
		assertTrue(report.matches("\\d+///\\d+///\\d+///\\d+:::\\d+"), report);
		String[] f = report.split(":::")[0].split("///");
		long[] v = { Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]) };
		// The percentage is rounded, unlike Df's truncation: used 3 of total 8 gives 37.5, which
		// is reported as 38.
		assertEquals(Math.round(v[1] * 100.0 / v[0]), v[3], report);
		// free is read twice, so allow for memory that changed between the reads
		assertEquals(v[0], v[1] + v[2], v[0] / 100.0, report);
		return v;
	}

	@Test
	void freeReportsMemory()
	{
		parse(Free.getInstance().getMem());
	}

	@Test
	void free2ReportsMemoryFromOshi()
	{
		long[] v = parse(Free2.getInstance().getMem());
		assertEquals(OShiCommandBase.format(OShiCommandBase.getGlobalMemory().getTotal()), v[0]);
		// Available memory is read again here after the report, so it is compared within one
		// percent of the total.
		assertEquals(OShiCommandBase.format(OShiCommandBase.getGlobalMemory().getAvailable()), v[2], v[0] / 100.0);
	}
}
