package app.dict;

/**
 * One test-history record: when the test ended (epoch ms), how long it took (ms), how many items
 * it had, and how many were answered right and wrong.
 */
public class DownloadSegment {
	private final long totalLength;
	private final int chunkSize;
	private final int count;
	private final int limit;
	private final int offset;

	public DownloadSegment(long totalLength, int chunkSize, int count, int limit, int offset) {
		this.totalLength = totalLength;
		this.chunkSize = chunkSize;
		this.count = count;
		this.limit = limit;
		this.offset = offset;
	}

	public long getTotalLength() { return totalLength; }
	public int getChunkSize() { return chunkSize; }
	public int getCount() { return count; }
	public int computeLimit() { return limit; }
	public int getOffset() { return offset; }
}
