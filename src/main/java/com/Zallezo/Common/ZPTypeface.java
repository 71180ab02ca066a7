/*
 * Loads fonts from assets by name and caches each Typeface after first use. It then walks a view
 * tree and sets the font on every TextView, optionally skipping given view ids.
 */
package com.Zallezo.Common;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ZPTypeface {

	private static HashMap<String, Typeface> sCache = new HashMap<>();

	public static final String DEFAULT = "Roboto-Light";
	public static final String REGULAR = "Roboto-Regular";
	public static final String ITALIC = "Roboto-Italic";
	public static final String CONDENSED = "RobotoCondensed-Regular";

	public static Typeface get(String name) {
		Typeface tf = sCache.get(name);

		if (tf == null) {
			// For DEFAULT the asset path is "Roboto-Light.ttf". A missing file makes
			// createFromAsset throw, and nothing is cached for that name.
			String path = String.format("%s.ttf", name);
			tf = Typeface.createFromAsset(ZPApplication.getContext().getAssets(), path);
			sCache.put(name, tf);
		}



		return tf;
	}

	public static void apply(Typeface tf, View view) {
		try {
			// Groups are checked first and descended into. Any TextView subclass, such as a
			// Button, also gets the font. A null view matches neither branch and is ignored.
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = viewGroup.getChildAt(i);
					apply(tf, childView);
				}
			}
			else if (view instanceof TextView) {
				TextView textView = (TextView)view;
				textView.setTypeface(tf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void apply(Typeface tf, View view, ArrayList<Integer> excludedViewIds) {
		try {
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View childView = viewGroup.getChildAt(i);
					apply(tf, childView, excludedViewIds);
				}
			}
			else if (view instanceof TextView) {
				TextView textView = (TextView)view;

				// Ids are compared by Integer equality through autoboxing. Views without an id
				// report View.NO_ID and are skipped only if that value is listed.
				if (!excludedViewIds.contains(view.getId())) {
					textView.setTypeface(tf);
				}



			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public static void apply(String name, View view) {
		apply(get(name), view);
	}

	public static void apply(String name, View view, ArrayList<Integer> excludedViewIds) {
		apply(get(name), view, excludedViewIds);
	}

	// Shorthand entry point
	public static void applyDefault(Activity activity) {
		// android.R.id.content is the frame holding the activity's layout, so window decor outside
		// it is left unchanged.
		View decorView = activity.findViewById(android.R.id.content);
		apply(get(DEFAULT), decorView);
	}

}
