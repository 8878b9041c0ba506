/*
 * Home-screen widget with one button that toggles recording by starting or stopping MainService. A
 * tap arrives as an ACTION_WIDGET_RECEIVER broadcast. onReceive toggles the service, then polls
 * its running flag every 100 ms through startRec or stopRec until the state changes or a retry
 * limit is hit, and toasts the outcome. setImageButtonDrawabble rebuilds the view for every widget
 * instance, re-attaches the click intent and picks a start or stop image from the theme
 * preference. The static fields hold the widget manager, views and intents last built there.
 */
package com.cysavik.fastrecord;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ButtonWidgetLight extends AppWidgetProvider {	

	static int [] appWidgetIds;	
	static PendingIntent actionPendingIntent;
	static Intent active;

	static RemoteViews remoteViews;   
	static AppWidgetManager appWidgetManager; 
	static ComponentName thisAppWidget;

	// action, expressed as a string, that will be received by this AppWidgetProvider
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";

	public static boolean boolWidgetActivity = false;

	private static SharedPreferences preferences ;	
	
	
	/**
	 * Poll counters for startRec and stopRec; they only grow, and jumping one to 9999 ends its
	 * polling.
	 */
	int iStart = 0;
	int iStop = 0;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {	
		// Builds a fresh view with the click broadcast attached, then lets setImageButtonDrawabble
		// redraw every instance with the image for the current service state.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

		// Register an onClickListener
		Intent active = new Intent(context, ButtonWidgetLight.class);
		active.setAction(ACTION_WIDGET_RECEIVER);

		// Same component, action, request code 0 and flags 0 as in setImageButtonDrawabble, so
		// both places produce a matching PendingIntent.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		remoteViews.setOnClickPendingIntent(R.id.widgetStart, actionPendingIntent);

		// Push update for this widget to the home screen
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

		boolWidgetActivity = true;
		setImageButtonDrawabble(3, context);
	}

	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// A tap toggles according to the service's running flag. If stopService reports nothing to
		// stop, extStopService is set instead, and in both branches polling starts to confirm the
		// change.
		if(action.equals(ACTION_WIDGET_RECEIVER)){									
			if(MainService.getBoolServiceRecStart()){
				if(!context.stopService(new Intent(context, MainService.class))){
					MainService.extStopService = true;
				}				

				stopRec(context);
			}else{
				context.startService(new Intent(context, MainService.class));				

				startRec(context);
			}
		}
		boolWidgetActivity = true;
		super.onReceive(context, intent);   
	}

	/**
	 * Reposts itself every 100 ms through a Handler on the calling thread's looper. Calls 1 to 99
	 * check whether the service is running; the first hit sets iStart to 9999 and toasts, and the
	 * one extra call already scheduled then does nothing. If the 100th call comes without a hit,
	 * an error toast appears about 10 seconds after the tap.
	 */
	private void startRec(Context context){

		iStart++;
		if(iStart<100){
			if(MainService.getBoolServiceRecStart()){
				iStart=9999;				
				myToast(context, "Record start");
			}
			final Context fContext = context;
			final Handler handler = new Handler();
			final Runnable runnabler = new Runnable() {
				@Override
				public void run() {
					startRec(fContext);
				}
			};
			handler.postDelayed(runnabler, 100);

		}else if(iStart==100) myToast(context, "Record error");
	}

	/**
	 * Same polling as startRec with a lower limit: calls 1 to 49 check whether the service has
	 * stopped. On the 20th check while it still runs, extStopService is raised again. The 50th
	 * call toasts a stop error, about 5 seconds after the tap.
	 */
	private void stopRec(Context context){
		iStop++;
		if(iStop<50){
			if(!MainService.getBoolServiceRecStart()){
				iStop=9999;				
				myToast(context, "Record stop");				
			}else if(iStop==20) MainService.extStopService = true;
			final Context fContext = context;
			final Handler handler = new Handler();
			final Runnable runnabler = new Runnable() {
				@Override
				public void run() {
					stopRec(fContext);
				}
			};
			handler.postDelayed(runnabler, 100);
		}else if(iStop==50) myToast(context, "Record error stop");

	}

	/**
	 * tmplActive 1 forces the start image and 2 the stop image. 3 picks by whether the service is
	 * recording, showing the start image while it is. Any other value falls back to the stop
	 * image.
	 */
	public static void setImageButtonDrawabble(int tmplActive, Context context) {
		try{
		// The inner catch swallows any exception. The outer one catches OutOfMemoryError, which is
		// not an Exception, and only requests garbage collection, leaving the widget image
		// unchanged.
		try{
			appWidgetManager = AppWidgetManager.getInstance(context);
			thisAppWidget = new ComponentName(context.getPackageName(), (context.getPackageName()+".ButtonWidgetLight"));
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

			active = new Intent(context, ButtonWidgetLight.class);
			active.setAction(ACTION_WIDGET_RECEIVER);

			actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
			remoteViews.setOnClickPendingIntent(R.id.widgetStart, actionPendingIntent);
			
			preferences = PreferenceManager.getDefaultSharedPreferences(context);			
	         
			// The theme defaults to light, and an unknown theme name keeps the light images
			// decoded just below.
			String useWidgetThemes = preferences.getString("widget_themes_id", "light");
			Bitmap bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_light_start);
			Bitmap bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_light_stop);
			if(useWidgetThemes.equalsIgnoreCase("light")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_light_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_light_stop);
			}else if(useWidgetThemes.equalsIgnoreCase("dark")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_dark_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_dark_stop);
			}else if(useWidgetThemes.equalsIgnoreCase("key")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_key_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_key_stop);				
			}else if(useWidgetThemes.equalsIgnoreCase("mic1")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic1_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic1_stop);				
			}else if(useWidgetThemes.equalsIgnoreCase("mic2")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic2_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic2_stop);				
			}else if(useWidgetThemes.equalsIgnoreCase("mic3")){
				bmpButtonStart = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic3_start);
				bmpButtonStop = BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_mic3_stop);
			}

			Bitmap bmpWidgetStart = bmpButtonStop;
			if(tmplActive==1) bmpWidgetStart = bmpButtonStart;
			else	if(tmplActive==2) bmpWidgetStart = bmpButtonStop;
			else if(tmplActive==3){
				if(MainService.getBoolServiceRecStart()) bmpWidgetStart = bmpButtonStart;
				else bmpWidgetStart = bmpButtonStop;				
			}

			// Copied to a mutable ARGB_8888 bitmap before being handed to the widget views.
			bmpWidgetStart = bmpWidgetStart.copy(Bitmap.Config.ARGB_8888, true);
			remoteViews.setImageViewBitmap(R.id.widgetStart, bmpWidgetStart);	
			// Updates every instance of this widget found for the package, not only the one that
			// was tapped.
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);        
		}
		catch (Exception e){}    	
		}
		catch (OutOfMemoryError e) {
			//try to free memory
			System.gc();
		}		
	}	

	/**
	 * Toasts only when prefShowToast is true; it defaults to false.
	 */
	void myToast(Context context, String txt){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);		
		if(preferences.getBoolean("prefShowToast", false))
			Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
	}
}
