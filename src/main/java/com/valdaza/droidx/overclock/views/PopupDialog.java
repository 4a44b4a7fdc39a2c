/*
 * Builder only records settings. create inflates R.layout.dialog and shows or hides each part
 * depending on whether its setting was given. It wires the list items, checkbox and buttons to the
 * stored listeners, passing the built dialog as their DialogInterface. When a listener is given,
 * buttons and items do not close the dialog themselves, so callers dismiss or remove it inside
 * their listener. The checkbox state lives in the static isChecked and is reset by every create,
 * so a caller must read it after the user acts and before another dialog is built.
 */
package com.valdaza.droidx.overclock.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.droidx.overclock.R;

/**
 * The app's own dialog (R.layout.dialog): icon and title, a message, a list of items, any
 * content view, an optional checkbox and up to two buttons.
 */
public class PopupDialog extends Dialog {

	/** The state of the last built dialog's checkbox. */
	public static boolean isChecked;

	public PopupDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		private final Context context;
		private int icon;
		private String title, message, checkbox, positiveText, negativeText;
		/**
		 * cancelable starts true, so a dialog can be cancelled unless setCancelable(false) is
		 * called.
		 */
		private boolean cancelable = true, positiveWarning, negativeWarning;
		private String[] items;
		private View content;
		private DialogInterface.OnClickListener itemsListener, positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setItems(String[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			return this;
		}

		/** warning shows the button's text in red, for an action that cannot be undone. */
		public Builder setPositiveButton(String text, boolean warning, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveWarning = warning;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, boolean warning, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeWarning = warning;
			this.negativeListener = listener;
			return this;
		}

		public Builder setContentView(View content) {
			this.content = content;
			return this;
		}

		public Builder setCheckbox(String text) {
			this.checkbox = text;
			return this;
		}

		public PopupDialog create() {
			final PopupDialog dialog = new PopupDialog(context);
			// FEATURE_NO_TITLE must be requested before setContentView; the layout draws its own
			// title row instead.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			dialog.setCancelable(cancelable);

			ImageView iconView = (ImageView) layout.findViewById(R.id.icon);
			// An icon of 0 means none was set, and the image is hidden.
			if (icon != 0) {
				iconView.setImageResource(icon);
			} else {
				iconView.setVisibility(View.GONE);
			}
			if (title != null) {
				((TextView) layout.findViewById(R.id.title)).setText(title);
			} else {
				// With no title the whole layout_title row is hidden, not just the text.
				layout.findViewById(R.id.layout_title).setVisibility(View.GONE);
			}
			TextView messageView = (TextView) layout.findViewById(R.id.message);
			if (message != null) {
				messageView.setText(message);
			} else {
				messageView.setVisibility(View.GONE);
			}

			ListView list = (ListView) layout.findViewById(R.id.ListItems);
			if (items != null) {
				// Each item is shown in the listText view of R.layout.list_dialog.
				list.setAdapter(new ArrayAdapter<String>(context, R.layout.list_dialog, R.id.listText, items));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The item's position is passed as which, matching its index in items. The
						// click does not dismiss the dialog.
						itemsListener.onClick(dialog, position);
					}
				});
			} else {
				list.setVisibility(View.GONE);
			}

			LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.content);
			if (content != null) {
				// The content view is stretched to the dialog's width and keeps its own height.
				contentLayout.addView(content, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				contentLayout.setVisibility(View.GONE);
			}

			// Reset on every create, even without a checkbox, so a value left from an earlier
			// dialog is never read as this one's.
			isChecked = false;
			if (checkbox != null) {
				((TextView) layout.findViewById(R.id.checkboxMsg)).setText(checkbox);
				((CheckBox) layout.findViewById(R.id.checkbox))
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton button, boolean checked) {
								isChecked = checked;
							}
						});
			} else {
				layout.findViewById(R.id.checkboxLayout).setVisibility(View.GONE);
			}

			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText,
					positiveWarning, positiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText,
					negativeWarning, negativeListener, DialogInterface.BUTTON_NEGATIVE);

			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * A null text hides the button. With no listener the button only dismisses the dialog.
		 * With a listener, it is called with the button constant as which and must close the
		 * dialog itself, as Overclock's buttons do through removeDialog.
		 */
		private void setButton(final PopupDialog dialog, Button button, String text, boolean warning,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			if (warning) {
				// warning colours the text with R.color.red; otherwise the layout's colour stays.
				button.setTextColor(context.getResources().getColor(R.color.red));
			}
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
