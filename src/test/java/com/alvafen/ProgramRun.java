package com.alvafen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The program's start under Robolectric (not part of the test suite; run it by name, see README):
 * the application named in the manifest boots against the server replacement, the launcher
 * activity is launched, and each screen the program shows from there is left as a PNG in
 * maven/app/target/screens, with the texts on it printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = launch(type, intent);
            View root = activity.getWindow().getDecorView();
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("Screen " + screen + ": " + type.getSimpleName()
                    + (activity.isFinishing() ? " (finished at once)" : "") + " -> " + png.getAbsolutePath());
            System.out.println(texts);
            intent = nextActivityOfThisApp(type.getName());
        }
    }

    /** The next screen of this app that another one started (a screen may ask for itself twice). */
    private Intent nextActivityOfThisApp(String current) {
        Intent next;
        while ((next = nextStartedActivity()) != null) {
            if (next.getComponent() != null && app().getPackageName().equals(next.getComponent().getPackageName())
                    && !current.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static void collectTexts(View view, StringBuilder texts) throws IOException {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.append("  ").append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                texts.append("  [").append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
