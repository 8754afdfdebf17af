/*
 * Reads a file's size and deletes files or whole directory trees by path. delete() checks whether
 * the path is a file or a directory, calls deleteFile or the recursive deleteDir, and drops their
 * boolean results.
 */
package com.zenlanor.takedownload;

import java.io.File;

public class FileUtils {
	//获得文件的大小
	public static long getFileSize(String path){
		// A missing path gives 0; for a directory, File.length() does not give the total size of
		// its contents.
		long sum = 0;
		File file = new File(path);
		if(file.exists()){
			sum = file.length();
		}
		return sum;
	}
	
	//删除文件夹或文件
	public static void delete(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        } else {
            if (file.isFile()) {
                deleteFile(fileName);
            } else {
                deleteDir(fileName);
            }
        }
    }
    
    private static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    private static boolean deleteDir(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // Children go depth-first; the first failed delete stops the walk and leaves the remaining
        // entries and this directory in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                flag = deleteDir(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // The directory itself goes last because File.delete() only removes a directory that is
        // empty.
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }
    
}
