/*
 * ReaderTask subtype that adds no behavior; run does nothing unless overridden.
 */
package com.qq.reader.common.readertask.ordinal;

import com.qq.reader.common.readertask.ReaderTask;

public class ReaderIOTask extends ReaderTask {
}
