package unnamed;

import java.util.Vector;

public final class MemoryUtil
{
	/** cachedFreeMemory - used as a cache for estimateAvailableMemory */
	public static long cachedFreeMemory = 0;
	
	/**
	 * Measures the memory available in the heap using the Runtime.freeMemory
	 *  method.  System.gc is called before the call to Runtime.freeMemory
	 *  so that freed objects are counted as available.<br>
	 *  After the garbage collector is invoked, the current thread yields
	 *  execution to the garbage collector.
	 * @return an estimate of the available memory in the heap
	 */
	public static long measureFreeMemory()
	{
		System.gc();
		MiscUtils.yieldThread();
		return Runtime.getRuntime().freeMemory();
	}
	
	/**
	 * Estimates the memory available to the running application.<br>
	 *  If the free memory is below 2 MB, the estimate is instead the heap
	 *  space that could be obtained by allocating arrays until allocation
	 *  fails.  The result is cached after the first call.
	 * @return the estimated memory available
	 */
	public static long estimateAvailableMemory()
	{
		long freeMem;
		// 0 means not measured yet. A measured result of 0 is therefore measured again on the next
		// call.
		if((freeMem = MemoryUtil.cachedFreeMemory) == 0)
		{
			// Start with an estimate of the unallocated heap available
			freeMem = measureFreeMemory();
			if(freeMem < 2097152)
			{
				// Free memory is limited - request as much heap space as
				//  possible to maximize the amount of free space available
				System.gc();
				MiscUtils.yieldThread();
				
				Vector unusedArrays = new Vector(0, 1);
				// The arrays take the free memory measured above, so it is not counted twice.
				freeMem = 0;
				
				// Start with the max chunk size
				int unusedArrayLen = (int)Runtime.getRuntime().freeMemory() / 2;
				
				System.gc();
				MiscUtils.yieldThread();
				
				do
				{
					try
					{
						// Try to allocate an array of the current chunk size
						byte[] temp = new byte[unusedArrayLen];
						
						// Wrap the array in an object and add it to the vector
						//  to make sure it is not garbage collected
						unusedArrays.addElement(new Object(){public byte[] data = temp;});
						
						// The array was created so use its length to update the
						//  memory estimate
						freeMem += temp.length + 12;
					}
					catch(OutOfMemoryError oome)
					{
						// Memory is full at current chunk size
						// Reduce the chunk size for the next try
						unusedArrayLen /= 2;
					}
				}
				while(unusedArrayLen > 1024);
				
				// Deallocate the resources
				unusedArrays.removeAllElements();
				System.gc();
				MiscUtils.yieldThread();
			}
			
			// Store the estimated free memory as a cache for later calls
			MemoryUtil.cachedFreeMemory = freeMem;
		}
		return freeMem;
	}
	
	/**
	 * Always returns 0.
	 */
	public static long getMemoryReserve()
	{
		long reserveSize = 0;
		return reserveSize;
	}
}
