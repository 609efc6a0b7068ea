package com.mivorio.dev27966.app207444;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev27966.app207444.stubs.AudioHostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README), not part of the test run: with the stand-in audio host on its
 * fixed port, launches each launcher activity the way Android does, lets it load its playlist,
 * prints its title and list rows, and writes a screenshot to target/start-<activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AudioHostServer host = AudioHostServer.start(AudioHostServer.DEFAULT_PORT, new File("stubs/media"),
                AudioHostServer.DEFAULT_LIVE_PATH, "live.wav", 1, 1, 3, 100, 2, 128, "Stand-in Artist - Stand-in Song");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
                String name = info.activityInfo.name;
                Intent launch = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                @SuppressWarnings("unchecked")
                ActivityController<Activity> screen = Robolectric.buildActivity((Class<Activity>) Class.forName(name), launch).setup();
                Activity activity = screen.get();
                ServiceHost.await(() -> false, 3000);
                System.out.println("== " + activity.getTitle() + " (" + name + ")");
                printRows(activity.getWindow().getDecorView());
                View root = activity.getWindow().getDecorView().getRootView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream("target/start-" + name.substring(name.lastIndexOf('.') + 1) + ".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                screen.pause().stop().destroy();
            }
        } finally {
            host.stop();
        }
    }

    private static void printRows(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder("  ");
                appendTexts(list.getChildAt(i), row);
                System.out.println(row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void appendTexts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            row.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
