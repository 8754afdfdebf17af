/*
 * Counts open requests to the per-thread database so the shared helper closes only on the last
 * release. For example, two opens make the count 2; the first release leaves 1 and returns false,
 * and the second reaches 0, closes the helper and returns true.
 */
package com.zenlanor.takedownload;

/**
 * 打开数据库连接控制类
 */
public class OpenSQLUtils_BigFile {

    private static int instanceCount = 0;

    private static boolean isClosed = false;

    public synchronized static boolean releaseHelper(MySQLiteOpenHelper_BigFile helper) {
        instanceCount--;
        if (instanceCount <= 0 && helper != null) {
        	helper.close();
            isClosed = true;
            return true;
        }
        return false;
    }

    public synchronized static void requireConnection() {
        isClosed = false;
        instanceCount++;
    }

    public static boolean isClosed() {
        return isClosed;
    }
}
