/*
 * A list preference whose row shows a temperature icon chosen by the temp_icon setting. The
 * constructor loads the icon through mIcon, and onBindView draws it into the row's icon view and
 * keeps that row. onDialogClosed then rereads the setting and redraws the kept row, so the icon
 * follows the chosen list entry.
 */
package com.valdaza.droidx.overclock.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdaza.droidx.overclock.Overclock;
import com.valdaza.droidx.overclock.R;

public class IconPreferenceScreen extends ListPreference {
	/**
	 * Kept so drawables can be loaded again after construction.
	 */
	Context aContext;
	private Drawable mIconI;
	/**
	 * Row from the last onBindView. onDialogClosed reads it, so a bind must happen before the
	 * dialog closes.
	 */
	private View mView;

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_icon);
		aContext = context;
		mIconI = aContext.getResources().getDrawable(mIcon());
	}

	@Override
	public Drawable getIcon() {
		return mIconI;
	}

	/**
	 * Maps temp_icon from the static Overclock.preferences to a drawable. "0" to "6" give
	 * stat_temp1 to stat_temp7, and the default "3" gives stat_temp4. Any other number keeps
	 * stat_temp1, and a non-number throws NumberFormatException.
	 */
	public int mIcon() {
		int i = R.drawable.stat_temp1;
		switch (Integer.parseInt(Overclock.preferences.getString("temp_icon",
				"3"))) {
		case 0:
			i = R.drawable.stat_temp1;
			break;
		case 1:
			i = R.drawable.stat_temp2;
			break;
		case 2:
			i = R.drawable.stat_temp3;
			break;
		case 3:
			i = R.drawable.stat_temp4;
			break;
		case 4:
			i = R.drawable.stat_temp5;
			break;
		case 5:
			i = R.drawable.stat_temp6;
			break;
		case 6:
			i = R.drawable.stat_temp7;
			break;
		}
		return i;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		mView = view;
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		if (imageView != null && mIconI != null) {
			imageView.setImageDrawable(mIconI);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		ImageView imageView = (ImageView) mView.findViewById(R.id.icon);
		mIconI = aContext.getResources().getDrawable(mIcon());
		if (imageView != null && mIconI != null) {
			imageView.setImageDrawable(mIconI);
		}
		// Asks the list to rebind this row with the new icon.
		notifyChanged();
	}

	@Override
	public void setIcon(Drawable icon) {
		// Notifies only when the icon really changes, so setting the same drawable again causes no
		// rebind.
		if (((icon == null) && (mIconI != null))
				|| ((icon != null) && (!icon.equals(mIconI)))) {
			mIconI = icon;
			notifyChanged();
		}
	}
}
