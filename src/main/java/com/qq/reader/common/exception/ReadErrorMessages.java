/*
 * Maps a reader error code to the user-facing message for it; codes without an entry give null.
 */
package com.qq.reader.common.exception;

/**
 * The message shown for a read error code (the errorCode of the reader); null = use the generic message.
 */
public class ReadErrorMessages {

    public static String getMessage(int readErrorType) {
        switch (readErrorType) {
            case 1001:
                return "章节文件不存在，请稍后重试";
            case 1002:
                return "无法定位到上次阅读的位置";
            case 1003:
                return "文件不存在或已被删除";
            case 1005:
                return "打开书籍时发生异常";
            case 1006:
                return "网络不可用，请检查网络后重试";
            case 1008:
                return "没有找到这本书的在线信息";
            case 1009:
                return "打开书籍的参数错误";
            case 1010:
                return "读取书籍内容失败";
            // Unlisted codes such as 1004 and 1007 fall here and get the generic message.
            default:
                return null;
        }
    }
}
