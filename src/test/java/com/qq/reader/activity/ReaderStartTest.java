/*
 * Quick check that a .txt file opened through TestSupport reaches ReaderPageActivity with its
 * first text line at the top of the current page.
 */
package com.qq.reader.activity;

import static org.junit.Assert.assertTrue;

import com.qq.reader.TestSupport;
import com.qq.reader.readengine.kernel.PageIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

    @Test
    public void opensTxtFromViewIntent() throws Exception {
        ReaderPageActivity a = TestSupport.openFile(TestSupport.writeFile("start.txt",
                "Hello reader. This is the first line of the book.\nSecond line.\n".getBytes("UTF-8"))).get();
        List<String> lines = a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
        // String.valueOf keeps the failure message readable when lines is null.
        assertTrue(String.valueOf(lines), lines != null && lines.get(0).startsWith("Hello reader."));
    }
}
