package com.melvanex.Quran;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.melvanex.Quran.fragment.CommentFragment;
import com.melvanex.Quran.view.ChapterTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class ScratchShots {
    static void save(View decor, String name) throws Exception {
        Nav.idle();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File("/tmp/scratch", name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void comment() throws Exception {
        ChapterActivity chapter = ChapterTest.open("chapters/114");
        ChapterTextView noted = (ChapterTextView) ChapterTest.verses(chapter).getChildAt(1);
        noted.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Nav.idle();
        for (android.support.v4.app.Fragment f : chapter.getSupportFragmentManager().getFragments())
            if (f instanceof CommentFragment)
                save(((CommentFragment) f).getDialog().getWindow().getDecorView(), "comment.png");
    }
}
