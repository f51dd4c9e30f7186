package com.qq.reader.stub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.qq.reader.activity.NewMainAcitivity;
import com.qq.reader.activity.ReaderPageActivity;
import com.qq.reader.appconfig.ContentUrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the app's host here. It starts the book server replacement on
 * 127.0.0.1 over stubs/books, launches the launcher, then ReaderPageActivity on a book file (-Dbook=path,
 * default stubs/books/1001/1.txt) through a VIEW intent, and saves each screen as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        BookServer server = BookServer.start(new File("stubs/books"), 0);
        ContentUrlBuilder.setServerUrl(RuntimeEnvironment.getApplication(), server.getUrl());
        NewMainAcitivity main = Robolectric.buildActivity(NewMainAcitivity.class).setup().get();
        settle();
        shot(main.getWindow().getDecorView(), "target/screen-launcher.png");
        File book = new File(System.getProperty("book", "stubs/books/1001/1.txt")).getAbsoluteFile();
        ReaderPageActivity reader = Robolectric.buildActivity(ReaderPageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        reader.onWindowFocusChanged(true);
        settle();
        shot(reader.getWindow().getDecorView(), "target/screen-reader.png");
        server.stop();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void shot(View v, String path) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        FileOutputStream out = new FileOutputStream(path);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen saved: " + path);
    }
}
