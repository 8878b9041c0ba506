/*
 * Launches FastRecord once in the test host and reports what it shows: the current tab and its
 * activity, every visible non-empty text, and a PNG drawn from the window's decor view. NATIVE
 * graphics mode is what lets the canvas draw real pixels into the bitmap.
 */
package com.cysavik.fastrecord;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: launches FastRecord, prints the shown tab's texts and writes a PNG
 * of the screen to target/screen.png. Run with: mvn -B test -Dtest=StartApp (CURRENT_TAB=1 opens on the recordings tab)
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// The tab number is stored as a preference before launch, because that is what the app
		// reads to pick its starting tab.
		if (System.getenv("CURRENT_TAB") != null)
			prefs.edit().putInt("currentTab", Integer.parseInt(System.getenv("CURRENT_TAB"))).commit();
		FastRecord fastRecord = launch().get();
		Activity shown = fastRecord.getLocalActivityManager().getCurrentActivity();
		System.out.println("FastRecord shows tab " + fastRecord.getTabHost().getCurrentTab() + ": "
				+ shown.getClass().getSimpleName());
		printTexts(fastRecord.getWindow().getDecorView(), "  ");

		View screen = fastRecord.getWindow().getDecorView();
		// The bitmap takes the decor view's size after launch has laid it out.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view, String indent) {
		// An invisible view is skipped together with all its children; every line uses the same
		// indent, whatever its depth.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
