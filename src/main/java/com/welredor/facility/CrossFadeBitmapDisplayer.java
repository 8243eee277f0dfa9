/*
 * Shows a loaded bitmap either at once or by cross-fading from whatever the ImageView shows now,
 * depending on where the image loader got the bitmap. The three flags pick which sources animate.
 * For those, display builds a two-layer TransitionDrawable from the current drawable and the new
 * bitmap, then starts it for durationMillis.
 */
package com.welredor.facility;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Like FadeInBitmapDisplayer, but cross-fades from the image the view shows now to the loaded one.
 */
public class CrossFadeBitmapDisplayer implements BitmapDisplayer {
	/**
	 * Length of the fade in milliseconds, passed to startTransition.
	 */
	private final int durationMillis;
	private final boolean animateFromNetwork;
	private final boolean animateFromDisc;
	private final boolean animateFromMemory;

	public CrossFadeBitmapDisplayer(int durationMillis, boolean animateFromNetwork, boolean animateFromDisc,
			boolean animateFromMemory) {
		this.durationMillis = durationMillis;
		this.animateFromNetwork = animateFromNetwork;
		this.animateFromDisc = animateFromDisc;
		this.animateFromMemory = animateFromMemory;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		View view = imageAware.getWrappedView();
		// With flags (true, false, false) and a bitmap from DISC_CACHE, animate is false and the
		// bitmap is set with no fade.
		boolean animate = (animateFromNetwork && loadedFrom == LoadedFrom.NETWORK)
				|| (animateFromDisc && loadedFrom == LoadedFrom.DISC_CACHE)
				|| (animateFromMemory && loadedFrom == LoadedFrom.MEMORY_CACHE);
		// Only an ImageView exposes its current drawable, so any other wrapped view gets the
		// bitmap directly.
		if (animate && view instanceof ImageView) {
			Drawable current = ((ImageView) view).getDrawable();
			if (current instanceof TransitionDrawable) {
				// fade from the end of an earlier cross-fade rather than nesting it
				current = ((TransitionDrawable) current).getDrawable(1);
			}
			// An empty view fades in from transparent, so the first layer is never null.
			if (current == null) {
				current = new ColorDrawable(Color.TRANSPARENT);
			}
			TransitionDrawable transition = new TransitionDrawable(new Drawable[] { current,
					new BitmapDrawable(view.getResources(), bitmap) });
			// Cross-fade makes the first layer fade out while the second fades in.
			transition.setCrossFadeEnabled(true);
			imageAware.setImageDrawable(transition);
			// The transition is started only after it has been set on the view.
			transition.startTransition(durationMillis);
		} else {
			imageAware.setImageBitmap(bitmap);
		}
	}
}
