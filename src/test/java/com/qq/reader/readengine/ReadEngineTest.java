package com.qq.reader.readengine;

import static org.junit.Assert.assertEquals;

import com.qq.reader.TestSupport;
import com.qq.reader.common.utils.charset.EncodingUtils;
import com.qq.reader.readengine.model.BookTypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadEngineTest {

    private static int format(String name, byte[] data) throws Exception {
        return BookTypeUtils.getBookFormat(TestSupport.writeFile(name, data).getPath());
    }

    /** Encodings the reader page's open does not show: other byte-order marks, no mark, a cut read window. */
    @Test
    public void encodingDetectionRules() throws Exception {
        String zh = new String(new char[30000]).replace('\0', '中');
        assertEquals(EncodingUtils.UTF8, format("a.txt", ("\uFEFF" + "abc").getBytes("UTF-8")));
        assertEquals(EncodingUtils.UTF16BE, format("b.txt", ("\uFEFF" + zh).getBytes("UTF-16BE")));
        assertEquals(EncodingUtils.UTF16LE, format("c.txt", "plain latin text".getBytes("UTF-16LE")));
        assertEquals(EncodingUtils.UTF16BE, format("d.txt", "plain latin text".getBytes("UTF-16BE")));
        // the 64 KB window ends inside a character
        assertEquals(EncodingUtils.UTF8, format("e.txt", ("ab" + zh).getBytes("UTF-8")));
        assertEquals(EncodingUtils.GBK, format("f.txt", ("ab" + zh).getBytes("GBK")));
    }
}
