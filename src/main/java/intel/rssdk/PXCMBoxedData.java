/*
 * Mutable holder that native calls write results into; the shown callers read only longValue, as a
 * native handle.
 */
package intel.rssdk;

public class PXCMBoxedData {
	long longValue;
	float floatValue;
	int intValue;
}
