/*
 * Shows a looping 25-frame loading animation inside a linear layout. startLoading makes the bar
 * visible and starts a background thread that sends an empty message to a handler every 70 ms. The
 * handler advances a frame counter stored as a string in the image's tag and shows the matching
 * ani_NN drawable. dismiss and dismissAni reset the counter, set the flag that ends the thread,
 * and hide the bar. onAnimationEnd dismisses when exitAni is true.
 */
package com.valdaza.droidx.overclock.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdaza.droidx.overclock.R;

import java.util.ArrayList;

public class LoadingBar extends LinearLayout implements Runnable {
	private final Context context;
	/**
	 * Loop flag read by run on the animation thread. It is true until startLoading and again after
	 * a dismiss.
	 */
	private boolean stopped = true;
	/**
	 * When true, the end of a view animation on this bar dismisses it. startLoading resets it to
	 * false.
	 */
	public Boolean exitAni;
	private ImageView loadingImage;
	/**
	 * Milliseconds between frames, so one loop of 25 frames takes 25 * 70 = 1750 ms.
	 */
	private static final int loadtime = 70;
	private Thread animationThread;
	private ArrayList<String> images;

	public LoadingBar(Context context) {
		super(context);
		this.context = context;
		prepareLayout();
	}

	public LoadingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prepareLayout();
	}

	public void dismiss() {
		// Tag "1" restarts the cycle, so the next tick shows ani_01.
		loadingImage.setTag("1");
		stopped = true;
		setVisibility(View.GONE);
	}

	public void dismissAni(Animation a) {
		loadingImage.setTag("1");
		stopped = true;
		setVisibility(View.GONE);
	}

	@Override
	public void onAnimationEnd() {
		super.onAnimationEnd();
		if (exitAni) {
			dismiss();
		}
	}

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the view. The
	 * animation thread only sends messages, and every ImageView change happens here on that
	 * thread.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int next = 1;
			int index = Integer.parseInt(loadingImage.getTag().toString());
			// The tag holds 1 to 25. For example "7" becomes 8 and shows images.get(7), ani_07,
			// while "25" wraps to 1 and shows ani_00.
			if (index < 25) {
				next = index + 1;
			} else {
				next = 1;
			}
			loadingImage.setTag("" + next);
			// Looks the frame up by name among the package's drawables, so the name list must stay
			// in frame order.
			loadingImage.setImageResource(getResources().getIdentifier(
					images.get(next - 1), "drawable",
					"com.valdaza.droidx.overclock"));
			super.handleMessage(msg);
		}
	};

	private void prepareLayout() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.loadingbar, null);
		addView(view);
		loadingImage = (ImageView) view.findViewById(R.id.loading);
		images = new ArrayList<String>();
		images.add("ani_00");
		images.add("ani_01");
		images.add("ani_02");
		images.add("ani_03");
		images.add("ani_04");
		images.add("ani_05");
		images.add("ani_06");
		images.add("ani_07");
		images.add("ani_08");
		images.add("ani_09");
		images.add("ani_10");
		images.add("ani_11");
		images.add("ani_12");
		images.add("ani_13");
		images.add("ani_14");
		images.add("ani_15");
		images.add("ani_16");
		images.add("ani_17");
		images.add("ani_18");
		images.add("ani_19");
		images.add("ani_20");
		images.add("ani_21");
		images.add("ani_22");
		images.add("ani_23");
		images.add("ani_24");
	}

	public void run() {
		// stopped is checked only after each sleep, so one more frame can be posted after dismiss.
		// A thread that a later startLoading replaced ends there too. Interrupts are logged and
		// the loop keeps going.
		while (!stopped && Thread.currentThread() == animationThread) {
			try {
				Thread.sleep(LoadingBar.loadtime);
				handler.sendEmptyMessage(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call starts a new thread, and the one started before ends at its next tick.
	 */
	public void startLoading(Animation aniIN) {
		exitAni = false;
		stopped = false;
		this.setVisibility(View.VISIBLE);
		animationThread = new Thread(this, "Progress");
		animationThread.start();
		super.startAnimation(aniIN);
	}
}
