package com.qq.reader.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.qq.reader.readengine.kernel.PageIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

    @Test
    public void opensTxtFromViewIntent() throws Exception {
        File f = File.createTempFile("book", ".txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("Hello reader. This is the first line of the book.\nSecond line.\n".getBytes("UTF-8"));
        out.close();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        ActivityController<ReaderPageActivity> c = Robolectric.buildActivity(ReaderPageActivity.class, i).setup();
        ReaderPageActivity a = c.get();
        a.onWindowFocusChanged(true);
        for (int n = 0; n < 50; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> lines = a.pageSwitcher.getBookCore().getPageLines(PageIndex.current);
        assertTrue(String.valueOf(lines), lines != null && lines.get(0).startsWith("Hello reader."));
    }
}
