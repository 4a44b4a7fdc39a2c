/*
 * Provider for the large widget, sending refresh requests to MainService with size 1. onReceive
 * handles three actions. A widget tap refreshes and opens the main activity, an update broadcast
 * first shows the progress bar in every large widget and then requests a refresh, and the battery
 * action opens the system power usage screen. Other actions go to the base class, and removing
 * widgets stops MainService unless its profile flag is set.
 */
package com.valdaza.droidx.overclock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.valdaza.droidx.overclock.R;
import com.valdaza.droidx.overclock.service.MainService;

public class WidgetProviderLarge extends AppWidgetProvider {
	public WidgetProviderLarge() {
	}

	public static void updateWidget(Context ctx) {

		Intent updateIntent = new Intent(ctx, MainService.class);
		updateIntent
				.setAction("com.valdaza.droidx.overclock.service.intent.action.UPDATE");
		updateIntent.putExtra("size", 1);
		ctx.startService(updateIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (!MainService.mProfileEnabled) {
			context.stopService(new Intent(context, MainService.class));
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		if (!MainService.mProfileEnabled) {
			context.stopService(new Intent(context, MainService.class));
		}
	}

	/**
	 * Starts the service and sends one update request, however many ids are passed.
	 */
	public void onEnable(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		context.startService(new Intent(context, MainService.class));
		updateWidget(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WidgetStore.WIDGET_RECEIVER)) {
			// Widget tap -> Launch OC
			updateWidget(context);
			final Intent intent2 = new Intent(Intent.ACTION_MAIN, null);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			intent2.setAction(WidgetStore.ACTION_WIDGET);
			final ComponentName cn = new ComponentName(
					"com.valdaza.droidx.overclock",
					"com.valdaza.droidx.overclock.Overclock");
			intent2.setComponent(cn);
			// Launch OC from widget
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent2);
		} else if (intent.getAction().equals(
				AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// Widget loading bar
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_large);
			// updateAppWidget replaces each large widget's views with a fresh widget_large layout
			// in which only the progress bar visibility is set. The service update requested right
			// after follows it.
			updateViews.setViewVisibility(R.id.widget_pbar, View.VISIBLE);
			AppWidgetManager.getInstance(context).updateAppWidget(
					new ComponentName(context, WidgetProviderLarge.class),
					updateViews);
			// The base class is not called for this action, so onUpdate does not run for these
			// broadcasts.
			updateWidget(context);
		} else if (intent.getAction().equals(WidgetStore.BATTERY_WIDGET)) {
			// Battery icon -> start power usage activity
			try {
				Intent p = new Intent(Intent.ACTION_MAIN, null);
				p.addCategory(Intent.CATEGORY_LAUNCHER);
				final ComponentName cn2 = new ComponentName(
						"com.android.settings",
						"com.android.settings.fuelgauge.PowerUsageSummary");
				p.setComponent(cn2);
				p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// ActivityNotFoundException is caught and ignored, so where this settings screen
				// is absent the tap does nothing.
				context.startActivity(p);
			} catch (ActivityNotFoundException e) {

			}
		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// One request covers all large widgets, whatever the number of ids.
		updateWidget(context);
	}
}
