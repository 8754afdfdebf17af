package com.zenlanor.takedownload;

import java.util.ArrayList;

/**
 * 一个tag下还没有结束（成功或最终失败）的文件
 */
public class TagForNeedDownloadFile {
	public String _tag;

	/** Files are kept by url: RemoveOne is handed copies, and a url is queued only once per run. */
	private ArrayList<String> _urls = new ArrayList<String>();

	public TagForNeedDownloadFile(String tag) {
		_tag = tag;
	}

	public void AddOne(DownloadFileInfo info) {
		_urls.add(info._url);
	}

	public void RemoveOne(DownloadFileInfo info) {
		_urls.remove(info._url);
	}

	/**
	 * @return true when no file of this tag is left
	 */
	public boolean IsFinished() {
		return _urls.isEmpty();
	}
}
