package org.zennero.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void freshHub() throws Exception {
        Field f = PeerHub.class.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null);
    }

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView t && v.getVisibility() == View.VISIBLE && t.getText().length() > 0) out.add(t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        return out;
    }

    @Test public void startsToEnrollment() {
        Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        List<String> shown = texts(main.getWindow().getDecorView(), new ArrayList<>());
        System.out.println(shown);
        assertEquals("Create your account", main.current);
        assertTrue(shown.contains("Create account and join"));
    }
}
