/*
 * Counts opens of the mid-file database. requireConnection adds one before each open, and
 * releaseHelper subtracts one, closing the helper and returning true once the count is zero or
 * below.
 */
package com.zenlanor.takedownload;

public class OpenSQLUtils_MidFile {

    private static int instanceCount = 0;

    private static boolean isClosed = false;

    public synchronized static boolean releaseHelper(MySQLiteOpenHelper_MidFile helper) {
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
