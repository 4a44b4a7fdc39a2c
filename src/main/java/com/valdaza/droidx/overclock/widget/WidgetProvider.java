/*
 * Provider for the small widget that hands all refresh work to MainService. Each refresh is a
 * service start with the UPDATE action and size 0. onReceive requests one for every broadcast,
 * then either launches the main activity on a widget tap or passes other actions to the base
 * class, which calls onUpdate and the removal callbacks. Removing widgets stops MainService unless
 * its profile flag is set.
 */
package com.valdaza.droidx.overclock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valdaza.droidx.overclock.service.MainService;

public class WidgetProvider extends AppWidgetProvider {

	public WidgetProvider() {
	}

	public static void updateWidget(Context ctx) {

		Intent updateIntent = new Intent(ctx, MainService.class);
		updateIntent
				.setAction("com.valdaza.droidx.overclock.service.intent.action.UPDATE");
		// Size 0 marks the small widget; the large provider sends 1.
		updateIntent.putExtra("size", 0);
		ctx.startService(updateIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The service keeps running while MainService.mProfileEnabled is true.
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

	public void onEnable(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Sends one service start and one update request per id, so three ids give three of each.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			context.startService(new Intent(context, MainService.class));
			updateWidget(context);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// This runs before the action check, so a standard update broadcast sends this request and
		// then one more per id in onUpdate.
		updateWidget(context);
		if (intent.getAction().equals(WidgetStore.WIDGET_RECEIVER)) {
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

		} else {
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			updateWidget(context);
		}
	}
}
