/*
 * Checks the recording widget by its pixels: the test creates a ButtonWidgetLight widget with the
 * dark theme, taps its image, and compares one pixel of the bitmap shown with the same pixel of a
 * drawable decoded from resources. NATIVE graphics mode makes both bitmaps hold real pixels. The
 * stop image appears while idle and the start image while recording.
 */
package com.cysavik.fastrecord;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget starts and stops recording, and its image follows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTest {

	private static int colour(Bitmap bitmap) {
		// The pixel 8 from the left edge at mid-height tells the two images apart here; equal
		// colours are taken as the same drawable.
		return bitmap.getPixel(8, bitmap.getHeight() / 2);
	}

	private int colourOf(int drawable) {
		return colour(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	private static int colourShown(View widget) {
		ImageView image = (ImageView) widget.findViewById(R.id.widgetStart);
		return colour(((BitmapDrawable) image.getDrawable()).getBitmap());
	}

	@Test
	public void tapsStartAndStopRecordingAndTheImageFollows() {
		prefs.edit().putString("widget_themes_id", "dark").commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(ButtonWidgetLight.class, R.layout.layout_widget);
		assertEquals(colourOf(R.drawable.widget_dark_stop), colourShown(widgets.getViewFor(id)));

		widgets.getViewFor(id).findViewById(R.id.widgetStart).performClick();
		idle();
		// The tap only asks for the services to start; they run when the test starts them, and
		// only then does the image change.
		ServiceController<MainService> main = runStarted(MainService.class);
		ServiceController<RecordService> record = runStarted(RecordService.class);
		assertEquals(colourOf(R.drawable.widget_dark_start), colourShown(widgets.getViewFor(id)));

		widgets.getViewFor(id).findViewById(R.id.widgetStart).performClick();
		idle();
		// The second tap stops MainService; destroying both services is what brings back the stop
		// image.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		main.destroy();
		record.destroy();
		assertEquals(colourOf(R.drawable.widget_dark_stop), colourShown(widgets.getViewFor(id)));
	}
}
