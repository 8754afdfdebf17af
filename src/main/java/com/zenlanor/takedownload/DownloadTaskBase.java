/*
 * Base type that the download service stores, ticks, pauses and clears; every method here is an
 * empty no-op and the constructor ignores its arguments, so task behaviour comes from subclasses.
 */
package com.zenlanor.takedownload;

public class DownloadTaskBase {

    public DownloadTaskBase() {

    }

    public DownloadTaskBase(DownloadFileInfo fileInfo, int maxBandwidth) {

    }

    public synchronized void pause(){}
    public synchronized void sleep(long sleepTime){}
    public synchronized void clear() {}
    public synchronized void checkAllFinished() {}
    public synchronized void processError(String errorMsg) {}
    public void download(){}
    public void tick(){}
}
