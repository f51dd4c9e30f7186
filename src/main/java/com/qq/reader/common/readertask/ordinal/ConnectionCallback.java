/*
 * Receives the outcome of a ReaderProtocolTask: either the response text with the elapsed
 * milliseconds, or the exception.
 */
package com.qq.reader.common.readertask.ordinal;

public interface ConnectionCallback {

    void onConnectionRecieveData(ReaderProtocolTask task, String data, long time);

    void onConnectionError(ReaderProtocolTask task, Exception e);
}
