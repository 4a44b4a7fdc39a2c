/*
 * Holds the latest widget values as static fields with plain getters and setters, shared across
 * the process. The values are null, or 0 for IMAGE, until a setter runs. getPro and getTemp return
 * "Unknown" and "---" in place of null, and the other getters return the raw field. Access is not
 * synchronized.
 */
package com.valdaza.droidx.overclock.widget;

import java.util.Date;

public class WidgetStore {

	public static final String ACTION_WIDGET = "com.valdaza.droidx.overclock.intent.action.Widget";

	public static final String BATTERY_WIDGET = "com.valdaza.droidx.overclock.intent.action.Battery";

	/**
	 * Action of the widget tap broadcast, which both providers handle by opening the main
	 * activity.
	 */
	public static final String WIDGET_RECEIVER = "com.valdaza.droidx.overclock.widget.ACTION_WIDGET_RECEIVER";

	public static String CUR;

	public static String MAX;

	public static String MIN;

	public static String PRO;

	public static String GOV;

	public static String TEMP;

	public static int IMAGE;

	public static String getGov() {
		return GOV;
	}

	public static int getImage() {
		return IMAGE;
	}

	public static String getMax() {
		return MAX;
	}

	public static String getCur() {
		return CUR;
	}

	public static String getMin() {
		return MIN;
	}

	public static String getPro() {

		return PRO == null ? "Unknown" : PRO;
	}

	public static String getTemp() {

		return TEMP == null ? "---" : TEMP;
	}

	/**
	 * Returns the current time at each call; nothing is stored.
	 */
	public static Date getTime() {
		return new Date();
	}

	public static void setGov(String s) {
		GOV = s;
	}

	public static void setImage(int i) {
		IMAGE = i;
	}

	public static void setMax(String s) {
		MAX = s;
	}

	public static void setCur(String s) {
		CUR = s;
	}

	public static void setMin(String s) {
		MIN = s;
	}

	public static void setPro(String s) {
		PRO = s;
	}

	public static void setTemp(String s) {
		TEMP = s;
	}

}
