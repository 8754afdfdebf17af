package com.zenlanor.takedownload;

import java.util.ArrayList;

/**
 * 内存数据池：下载线程借用的读缓冲区，用完归还，避免每个线程都重新分配
 */
public class MemoryDataPool {

	public static class MemoryData {
		public byte[] _readBuf;

		public MemoryData(int size) {
			_readBuf = new byte[size];
		}
	}

	private ArrayList<MemoryData> _freeDatas = new ArrayList<MemoryData>();

	/**
	 * Hands out a free buffer, or a new one of GetHttpReadBufferSize() bytes when none is free.
	 */
	public synchronized MemoryData FetchData() {
		if (!_freeDatas.isEmpty()) {
			return _freeDatas.remove(_freeDatas.size() - 1);
		}
		return new MemoryData(TakeDownloadEngine.GetInstance().GetHttpReadBufferSize());
	}

	/**
	 * null is ignored. A buffer already in the pool is not added again: some task exit paths
	 * return the same buffer twice, and two threads must never share one buffer.
	 */
	public synchronized void RecycleData(MemoryData data) {
		if (data == null) return;
		if (_freeDatas.contains(data)) return;
		_freeDatas.add(data);
	}

	public synchronized void clear() {
		_freeDatas.clear();
	}
}
