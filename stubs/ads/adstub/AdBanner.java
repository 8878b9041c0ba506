/*
 * Stand-in for the ad network's banner view. Ad services are not rebuilt here: this is a plain
 * view with the word "Ad" on it that only remembers which ad net it stands for, so that the app's
 * own code (FastRecord's ad area, the click report) can run.
 */
package adstub;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {

	private final String adNet;

	public AdBanner(Context context, String adNet) {
		super(context);
		this.adNet = adNet;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setPadding(0, 12, 0, 12);
	}

	public String getAdNet() {
		return adNet;
	}
}
