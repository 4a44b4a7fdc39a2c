/*
 * Configuration screen shown when a widget is placed, letting the user pick a shortcut index
 * stored as the shortcut preference. onCreate marks the result cancelled, reads the widget id from
 * the launching intent and opens dialog 0. onCreateDialog builds that dialog around the spinner
 * from WidgetConfigureView, whose listener records the selected position. Save writes the
 * position, asks WidgetProvider to refresh, and returns RESULT_OK with the widget id.
 */
package com.valdaza.droidx.overclock.widget;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.droidx.overclock.R;
import com.valdaza.droidx.overclock.views.PopupDialog;

public class AppWidgetConfigure extends Activity {
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	static final String TAG = "Android Overclock Widget";
	/**
	 * Set in onCreate and read by the save listener.
	 */
	static SharedPreferences preferences;
	/**
	 * Spinner position to save. It starts from the stored shortcut value.
	 */
	private int whichShortcut;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		whichShortcut = preferences.getInt("shortcut", 0);
		// Setting RESULT_CANCELED first means leaving by back, by cancel or by the missing-id path
		// reports no configuration, and the widget host then drops the new widget.
		setResult(RESULT_CANCELED);
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a valid widget id there is nothing to configure, so the screen closes at once.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		} else
			showDialog(0);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case 0:
			PopupDialog.Builder builder = new PopupDialog.Builder(this)
					.setIcon(R.drawable.ad_shortcut)
					.setContentView(WidgetConfigureView())
					.setTitle(getString(R.string.dt_widget_config))
					.setPositiveButton(getString(R.string.db_save), false,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									final SharedPreferences.Editor editor = preferences
											.edit();
									editor.putInt("shortcut", whichShortcut);
									editor.commit();
									// commit is synchronous, so the new value is stored before the
									// update request is sent.
									WidgetProvider.updateWidget(AppWidgetConfigure.this);
									Intent resultValue = new Intent();
									resultValue.putExtra(
											AppWidgetManager.EXTRA_APPWIDGET_ID,
											mAppWidgetId);
									// RESULT_OK with the same widget id confirms the placement to
									// the widget host.
									setResult(RESULT_OK, resultValue);
									finish();
									removeDialog(0);
								}
							})
					.setNegativeButton(getString(R.string.db_cancel), false,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel closes the screen. The result stays
									// RESULT_CANCELED from onCreate.
									finish();
									removeDialog(0);
								}
							});
			dialog = builder.create();
			return dialog;
		}
		// Any other dialog id yields no dialog.
		return null;
	}

	public View WidgetConfigureView() {
		View v = View.inflate(this, R.layout.ad_widget, null);
		final Spinner WidgetConfigure = (Spinner) v
				.findViewById(R.id.Shortcut);
		WidgetConfigure
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					// parent.getChildAt(0) is the shown item view and is cast to TextView, so the
					// item layout must be a TextView. It is recolored white on each selection.
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
						whichShortcut = position;
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		return v;
	}
}
