/*
 * Provides typefaces loaded from the app's assets and applies them to TextViews. Seven fixed fonts
 * each sit in a static lazy holder. The holder builds the Typeface from its asset path on the
 * first request and keeps it for as long as the class is loaded. getTypeface maps an integer id to
 * one of these holders. A second path reads a String tag from a TextView, treats it as an asset
 * path, and loads the font through a shared cache keyed by that path. The tree-wide variant walks
 * a view hierarchy and applies the tag-based font to each TextView it finds.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Fonts {

	private static String TAG = Fonts.class.getSimpleName();

	/**
	 * Ids accepted by getTypeface run from 0 to 6. Any other value makes it throw.
	 */
	private static final int AVANT_GARDE_BOLD = 0;
	private static final int AVANT_GARDE_DEMI = 1;
	private static final int OPEN_SANS_BOLD = 2;
	private static final int GRAPHIK_BOLD = 3;
	private static final int GRAPHIK_MEDIUM = 4;
	private static final int GRAPHIK_REGULAR = 5;
	private static final int GRAPHIK_SEMIBOLD = 6;

	private static LazyLoadedTypeFace avantGardeBold = new LazyLoadedTypeFace(
			"fonts/AvantGarde-Bold.otf");
	private static LazyLoadedTypeFace avantGardeDemi = new LazyLoadedTypeFace(
			"fonts/AvantGarde-Demi.otf");

	private static LazyLoadedTypeFace openSansBold = new LazyLoadedTypeFace(
			"fonts/OpenSans-Bold.otf");

	private static LazyLoadedTypeFace graphikBold = new LazyLoadedTypeFace(
			"fonts/Graphik-Bold.otf");
	private static LazyLoadedTypeFace graphikMedium = new LazyLoadedTypeFace(
			"fonts/Graphik-Medium.otf");
	private static LazyLoadedTypeFace graphikRegular = new LazyLoadedTypeFace(
			"fonts/Graphik-Regular.otf");
	private static LazyLoadedTypeFace graphikSemibold = new LazyLoadedTypeFace(
			"fonts/Graphik-Semibold.otf");

	/**
	 * Serves only the tag-driven path. The seven fixed fonts are held separately by their lazy
	 * holders.
	 */
	private static Cache<String, Typeface> cache = Caches.getFontCache();

	/**
	 * For example, id 3 returns Graphik Bold and id 7 throws. The context is only used the first
	 * time that particular font is loaded.
	 */
	public static Typeface getTypeface(final int id, final Context context) {
		Typeface typeface;
		switch (id) {
		case Fonts.AVANT_GARDE_BOLD:
			typeface = Fonts.getAvantGardeBold(context);
			break;

		case Fonts.AVANT_GARDE_DEMI:
			typeface = Fonts.getAvantGardeDemi(context);
			break;

		case Fonts.OPEN_SANS_BOLD:
			typeface = Fonts.getOpenSansBold(context);
			break;

		case Fonts.GRAPHIK_BOLD:
			typeface = Fonts.getGraphikBold(context);
			break;

		case Fonts.GRAPHIK_MEDIUM:
			typeface = Fonts.getGraphikMedium(context);
			break;

		case Fonts.GRAPHIK_REGULAR:
			typeface = Fonts.getGraphikRegular(context);
			break;

		case Fonts.GRAPHIK_SEMIBOLD:
			typeface = Fonts.getGraphikSemibold(context);
			break;

		default:
			throw new RuntimeException("Unsupported type face id :" + id);
		}
		return typeface;
	}

	/**
	 * Holds the computed value after the first call, so later calls ignore the context they are
	 * given. A null result is not kept, so compute runs again on the next call.
	 */
	private static abstract class LazyLoad<T> {

		private T value;

		public final T get(final Context context) {
			if (value == null) {
				value = compute(context);
			}
			return value;
		}

		protected abstract T compute(final Context context);
	}

	public static Typeface getAvantGardeDemi(final Context context) {
		return avantGardeDemi.get(context);
	}

	public static void applyAvantGardeDemi(final TextView textView) {
		applyTypeFace(textView, getAvantGardeDemi(textView.getContext()));
	}

	public static Typeface getAvantGardeBold(final Context context) {
		return avantGardeBold.get(context);
	}

	public static Typeface getGraphikBold(final Context context) {
		return graphikBold.get(context);
	}

	public static Typeface getGraphikMedium(final Context context) {
		return graphikMedium.get(context);
	}

	public static Typeface getGraphikRegular(final Context context) {
		return graphikRegular.get(context);
	}

	public static Typeface getGraphikSemibold(final Context context) {
		return graphikSemibold.get(context);
	}

	public static void applyGraphikBold(final TextView textView) {
		applyTypeFace(textView, getGraphikBold(textView.getContext()));
	}

	public static void applyGraphikMedium(final TextView textView) {
		applyTypeFace(textView, getGraphikMedium(textView.getContext()));
	}

	public static void applyGraphikRegular(final TextView textView) {
		applyTypeFace(textView, getGraphikRegular(textView.getContext()));
	}

	public static void applyGraphikSemibold(final TextView textView) {
		applyTypeFace(textView, getGraphikSemibold(textView.getContext()));
	}

	public static void applyAvantGardeBold(final TextView textView) {
		applyTypeFace(textView, getAvantGardeBold(textView.getContext()));
	}

	public static Typeface getOpenSansBold(final Context context) {
		return openSansBold.get(context);
	}

	public static void applyOpenSansBold(final TextView textView) {
		applyTypeFace(textView, getOpenSansBold(textView.getContext()));
	}

	/**
	 * Skipped when the view reports edit mode, so the layout editor keeps the view's default font.
	 */
	private static void applyTypeFace(final TextView textView,
			final Typeface typeface) {
		if (!textView.isInEditMode()) {
			textView.setTypeface(typeface);
		}
	}

	/**
	 * A null or empty path does nothing. Loader failures are wrapped by the cache in
	 * ExecutionException, or an unchecked exception for runtime ones; both are logged, so a bad
	 * tag never crashes layout.
	 */
	private static void applyTypeFace(final TextView textView,
			final String typefacePath) {
		if (!Strings.isNullOrEmpty(typefacePath)) {
			try {
				// The callable runs only when this path has no cached entry. It reads the asset
				// through the view's own context.
				Typeface typeface = cache.get(typefacePath,
						new Callable<Typeface>() {

							@Override
							public Typeface call() throws Exception {
								return Typeface.createFromAsset(
										textView.getContext().getAssets(),
										typefacePath);
							}
						});
				applyTypeFace(textView, typeface);
			} catch (ExecutionException e) {
				Log.e(TAG, "could not apply typeface", e);
			} catch (final RuntimeException e) {
				Log.e(TAG, "could not apply typeface", e);
			}
		}
	}

	/**
	 * A missing tag, or one that is not a String, leaves the view unchanged.
	 */
	public static void applyTypefaceFromTag(final TextView textView) {
		Object tag = textView.getTag();
		if (tag != null && tag instanceof String) {
			applyTypeFace(textView, (String) textView.getTag());
		}
	}

	/**
	 * The root itself is included if it is a TextView. Views are visited in depth-first order.
	 */
	public static void applyTypefaceToChildrenFromTag(final View view) {
		for (TextView tv : ViewIterables.getTextViewIterable(view)) {
			applyTypefaceFromTag(tv);
		}
	}

	/**
	 * The asset path is fixed at construction and is read only on the first successful load.
	 */
	private static class LazyLoadedTypeFace extends LazyLoad<Typeface> {

		private String typefacePath;

		private LazyLoadedTypeFace(final String typefacePath) {
			this.typefacePath = typefacePath;
		}

		@Override
		protected Typeface compute(final Context context) {
			return Typeface.createFromAsset(context.getAssets(), typefacePath);
		}
	}

}
