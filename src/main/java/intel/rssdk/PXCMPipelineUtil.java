/*
 * Passes a long reference and boolean flag straight to PXCMBase, adding two constants.
 */
package intel.rssdk;

public class PXCMPipelineUtil extends PXCMBase
{	
	// #defines
	public static final int CUID = -661306591;	
	/**
	 * As an int, this hex value equals -1.
	 */
	public static final int TIMEOUT_INFINITE = 0xFFFFFFFF;
	
	PXCMPipelineUtil(long ref, boolean owner)
	{
		super(ref, owner);
	}
}
