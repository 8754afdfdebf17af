/*
 * Carries a download's file info together with a 416 flag that starts at 0, error text that starts
 * empty, and an error type that starts at -1.
 */
package com.zenlanor.takedownload;

public class DownloadMessageInfo {
    DownloadFileInfo fileInfo;
    int is416 = 0;//用来判断网络传输中是否出现416错误状态;默认为0
    
    String errorTips = "";//错误提示
    int 	errorType = -1;//错误类型
}
