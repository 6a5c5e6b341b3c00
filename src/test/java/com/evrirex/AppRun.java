package com.evrirex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command runs it to start the app (MainActivity) under Robolectric
 * and print what its screen offers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void start() {
		MainActivity main = AppDriver.start();
		StringBuilder screen = new StringBuilder(main.getTitle());
		appendButtons(main.findViewById(android.R.id.content), screen);
		System.out.println(screen);
	}

	private static void appendButtons(View view, StringBuilder screen) {
		if (view instanceof Button) {
			screen.append(" | ").append(((Button) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) view).getChildCount(); ++k) {
				appendButtons(((ViewGroup) view).getChildAt(k), screen);
			}
		}
	}
}
