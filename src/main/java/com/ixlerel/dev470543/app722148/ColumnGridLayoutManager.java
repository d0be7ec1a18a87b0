package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose column count is adjusted to the RecyclerView's measured width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The span count, to be used to calculate the new span count.
	 */
	protected int spanCount;

	/**
	 * A weak reference to the attached RecyclerView.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef
			= new WeakReference<RecyclerView>(null);

	/**
	 * Creates a new ColumnGridLayoutManager object.
	 *
	 * @param context The current context, required for the super constructor.
	 * @param spanCount The number of columns desired, used as a starting point.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Computes the span count, based on the desired span count, the available space, and the
	 * desired column size.
	 *
	 * @param desiredSpanCount The desired span count, which will be used as a starting point.
	 * @return The computed span count.
	 */
	protected final int computeSpanCount(int desiredSpanCount) {
		RecyclerView rv = recyclerViewRef.get();
		if (rv == null) {
			return desiredSpanCount;
		}

		// A width of 0 means the view is not measured yet, so the computation is repeated after
		// the next layout pass.
		if (rv.getWidth() == 0) {
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(rv));
			return desiredSpanCount;
		}

		Context context = rv.getContext();
		if (DisplayUtils.usesAdaptiveColumns(context)) {
			int width = rv.getWidth();
			int bestSpanCount = desiredSpanCount;

			// desiredSpanCount must be positive. Example: base width 1080 and 3 columns give a 360
			// target. For width 1600, 3 columns give 533 (delta 173), 4 give 400 (40), 5 give 320
			// (40), and 6 give 266 (94, rising), so the result is 4.
			int desiredColumnWidth = DisplayUtils.getBaseWidth(context) / desiredSpanCount;
			int minDelta = Integer.MAX_VALUE;
			int prevDelta = Integer.MAX_VALUE;

			// Tries desiredSpanCount through desiredSpanCount + 8 and never returns fewer columns
			// than desired. It stops once the delta starts rising.
			for (int i = 0; i < 9; i++) {
				int currentSpanCount = desiredSpanCount + i;
				int currentDelta = Math.abs((width / currentSpanCount) - desiredColumnWidth);
				if (currentDelta < minDelta) {
					bestSpanCount = currentSpanCount;
					minDelta = currentDelta;
				} else if (currentDelta > prevDelta) {
					break;
				}

				prevDelta = currentDelta;
			}

			return bestSpanCount;
		}

		return desiredSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<RecyclerView>(view);
		// The computed count is applied through super, so the spanCount field keeps the desired
		// count and each recompute starts from it.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// While detached, computeSpanCount returns its argument unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * A custom implementation of OnGlobalLayoutListener, used to defer sizing calculations until the
	 * view has been measured for the first time.
	 */
	protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * The RecyclerView this listener is registered on.
		 */
		private RecyclerView recyclerView;

		@SuppressWarnings("WeakerAccess")
		public LayoutSpanUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		/**
		 * This method is called after the view has been measured, and is ready for the layout manager
		 * to calculate the new span count.
		 */
		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// Removes itself first so it runs only once per registration. The old removal method
			// is needed before Jelly Bean.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
