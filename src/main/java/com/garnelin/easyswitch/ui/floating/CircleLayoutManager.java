/*
 * Places a RecyclerView's children on a circular arc centred on a corner or side midpoint of the
 * view, chosen by the anchor. Each adapter position keeps its angle in degrees in angleByPosition.
 * onLayoutChildren scraps every child and lays positions out from position 0, or from a requested
 * target, at falling angles until the arc reaches the far edge. Scrolling turns a pixel delta into
 * degrees, adds it to the angle of every attached child, moves those children to their new points
 * and then calls layoutChildren. layoutChildren reuses those children, fills in positions on
 * either side and recycles the rest. endReached and notMeasuring gate the canScroll methods.
 */
package com.garnelin.easyswitch.ui.floating;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.RotateAnimation;

/**
 * A customized {@link android.support.v7.widget.RecyclerView.LayoutManager} implementation, which
 * arranges the items in a circle.
 */
class CircleLayoutManager extends RecyclerView.LayoutManager {

	/**
	 * Selects the circle's centre and the mirroring applied when children are placed and scrolled.
	 */
	private PanelPosition anchor = PanelPosition.RIGHT_TOP;

	/**
	 * While false, both canScroll methods return false and both scroll methods consume nothing.
	 */
	private boolean enabled = false;

	/**
	 * Cleared only while a child is being measured, so the canScroll methods return false during
	 * measurement.
	 */
	private boolean notMeasuring = true;
	/**
	 * Null means not yet known. False means the first forward fill ran out of items before the arc
	 * reached its far edge, which turns scrolling off. True means the arc was filled or a scroll
	 * has happened.
	 */
	private Boolean endReached;
	/**
	 * Scratch map from adapter position to detached child, rebuilt on each layoutChildren call;
	 * entries still here after both fills are recycled.
	 */
	private SparseArray<View> viewsByPosition = new SparseArray<View>();
	/**
	 * Angle in degrees for each adapter position, with screen y pointing down; it is kept across
	 * layouts and shifted by scrolls.
	 */
	private SparseArray<Double> angleByPosition;
	/**
	 * Angle between neighbouring items in degrees. The value -1 means it must be recomputed, which
	 * fillForward does from the first child it newly measures; onLayoutChildren resets it to -1.
	 */
	private double angleStep = -1;
	// The radius of the arc, measured in pixels
	private int radius = 10;
	private double angleGap;
	/**
	 * Overshoot allowed past the edge at either end of the list in clampScrollOffset; it is half
	 * the extra 0.54 of an item's height, so a height of 100 gives 27.
	 */
	private int arcPadding = 0;
	/**
	 * Position to start filling from after scrollToPosition; -1 means none.
	 */
	private int targetPosition = -1;
	/**
	 * Any value below -999 means no custom start angle, so the first item is centred half a step
	 * below the initial angle.
	 */
	private double startAngle = -1000;

	/**
	 * Constructs a layout manager anchored at the given panel position.
	 */
	public CircleLayoutManager(Context context, PanelPosition pos) {
		anchor = pos;
		angleByPosition = new SparseArray<Double>();
	}

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private int getRadius() {
		return radius;
	}

	private void setRadius(int radiusPx) {
		radius = radiusPx;
	}

	void setAnchor(PanelPosition pos) {
		anchor = pos;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean canScrollHorizontally() {
		// Returns false while a child is being measured, while disabled, or once the first fill
		// found that all items fit on the arc.
		return notMeasuring && enabled && (endReached == null || endReached);
	}

	@Override
	public boolean canScrollVertically() {
		return notMeasuring && enabled && (endReached == null || endReached);
	}

	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Any scroll drops a target position set through scrollToPosition.
		targetPosition = -1;
		// dx passes unchanged for RIGHT_TOP and LEFT_BOTTOM and is negated for the other anchors;
		// scrollByAngle then applies its own sign for bottom anchors.
		return enabled
				? scrollByAngle(anchor == PanelPosition.RIGHT_TOP || anchor == PanelPosition.LEFT_BOTTOM
				? dx : -dx, recycler) : 0;
	}

	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		targetPosition = -1;
		// dy passes unchanged here; scrollByAngle flips it for bottom anchors.
		return enabled ? scrollByAngle(dy, recycler) : 0;
	}

	/**
	 *
	 * @param distance scroll delta in pixels
	 */
	private int scrollByAngle(int distance, RecyclerView.Recycler recycler) {
		int childCount = getChildCount();
		if (childCount == 0) {
			return 0;
		}
		// After any scroll, the end state no longer blocks the canScroll methods.
		endReached = true;

		// clampScrollOffset limits the delta at the ends of the list and returns it negated; for
		// bottom anchors the distance is negated before it goes in.
		int delta = clampScrollOffset(anchor.isBottom() ? -distance : distance);

		// update the angle of every attached child
		int measuredRadius = getRadius();
		// Converts arc length to degrees: with radius 520 and delta 10, rotateAngle = 3600 /
		// (2π·520) ≈ 1.10°.
		double rotateAngle = (360.0 * delta) / (2.0 * Math.PI * getRadius());
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			final int pos = getPosition(child);
			angleByPosition.put(pos, angleByPosition.get(pos) + rotateAngle);

			// Current centre of the child. The new centre is computed on the circle, and the child
			// is offset by the rounded difference, so its size does not change.
			double cx = child.getRight() - (child.getWidth() / 2.0);
			double cy = child.getTop() + (child.getHeight() / 2.0);
			double newX = measuredRadius * Math.cos((angleByPosition.get(pos) * Math.PI) / 180.0);
			double newY = measuredRadius * Math.sin((angleByPosition.get(pos) * Math.PI) / 180.0);

			// Angles are taken around (0,0) for LEFT_TOP; RIGHT_* mirror x against getWidth(), *_CENTER
			// shift y by getHeight()/2, *_BOTTOM mirror y against getHeight().
			if (anchor == PanelPosition.RIGHT_TOP) {
				newX = getWidth() - newX;
			} else if (anchor == PanelPosition.LEFT_CENTER) {
				newY += getHeight() / 2;
			} else if (anchor == PanelPosition.RIGHT_CENTER) {
				newX = getWidth() - newX;
				newY += getHeight() / 2;
			} else if (anchor == PanelPosition.LEFT_BOTTOM) {
				newY = getHeight() - newY;
			} else if (anchor == PanelPosition.RIGHT_BOTTOM) {
				newX = getWidth() - newX;
				newY = getHeight() - newY;
			}

			int horizontalMovement = (int) Math.round(newX - cx);
			int verticalMovement = (int) Math.round(newY - cy);
			child.offsetTopAndBottom(verticalMovement);
			child.offsetLeftAndRight(horizontalMovement);
		}
		// Re-laying out reuses these moved children, adds positions newly exposed at either end
		// and recycles the rest.
		layoutChildren(recycler);
		// Net effect: the clamped distance in the caller's own sign.
		return anchor.isBottom() ? delta : -delta;
	}

	/**
	 * A negative delta reveals later positions and a positive one earlier positions. A limit
	 * applies only when the last or first adapter position is attached, and it lets that item stop
	 * arcPadding past the edge. Example for a left anchor: the first item's left is -30,
	 * arcPadding is 27 and delta is 80, so min(0 + 30 + 27, 80) = 57, returned as -57.
	 */
	private int clampScrollOffset(int delta) {
		int childCount = getChildCount();
		final int itemCount = getItemCount();
		if (childCount == 0) {
			return 0;
		}
		final View firstChild = getChildAt(0);
		final View lastChild = getChildAt(childCount - 1);

		// check if next items reached the end position of the list
		boolean appendNext = delta < 0;
		if (appendNext) {
			if (getPosition(lastChild) >= itemCount - 1) {
				if (anchor.isBottom()) {
					int bottom = getDecoratedBottom(lastChild);
					int allowedDelta = getHeight() - arcPadding - bottom;
					delta = Math.max(allowedDelta, delta);
				} else if (anchor.isCenter()) {
					if (anchor.isLeft()) {
						int left = getDecoratedLeft(lastChild);
						delta = Math.max(left - arcPadding - 0, delta);
					} else {
						int right = getDecoratedRight(lastChild);
						int allowedDelta = (getWidth() - right) - arcPadding;
						delta = Math.max(allowedDelta, delta);
					}
				} else {
					// we need to prevent any gap from showing
					int top = getDecoratedTop(lastChild);
					delta = Math.max(top - arcPadding, delta);
				}
			}
		} else if (delta > 0) {
			// check if prepend previous items reached the initial position
			if (getPosition(firstChild) <= 0) {
				if (anchor.isLeft()) {
					int left = getDecoratedLeft(firstChild);
					delta = Math.min(0 - left + arcPadding, delta);
				} else {
					int right = getDecoratedRight(firstChild);
					delta = Math.min(right + arcPadding - getWidth(), delta);
				}
			}
		}
		return -delta;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Makes fillForward recompute the radius and step from the first child it measures.
		angleStep = -1;
		// Always detach and scrap attached views so that we can safely
		// call fill backward and fill forward later
		detachAndScrapAttachedViews(recycler);

		// Layout is skipped, with all views left scrapped, when getWidth() or getHeight() is not positive or is
		// 10000 or more.
		if (getWidth() <= 0
				|| getHeight() <= 0
				|| (getWidth() >= 10000)
				|| (getHeight() >= 10000)) {
			return;
		}

		// With every child scrapped there is no anchor view, so filling starts at position 0 (or
		// targetPosition) at 90°.
		layoutChildren(recycler);
	}

	/**
	 * Detaches the attached children keyed by position, then fills backward and then forward
	 * around the anchor view. A detached view whose position is reached is reattached at its
	 * current bounds without being rebound, and the views left over are recycled. onLayoutChildren
	 * and scrollByAngle call it.
	 */
	public void layoutChildren(RecyclerView.Recycler recycler) {

		// Found before the detachView() loop below so it sees the children as they stand.
		View anchorView = findAnchorView();

		viewsByPosition.clear();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			final int pos = getPosition(child);
			viewsByPosition.put(pos, child);
		}
		for (int i = 0; i < viewsByPosition.size(); i++) {
			detachView(viewsByPosition.valueAt(i));
		}

		// layout pass
		fillBackward(anchorView, recycler);
		fillForward(anchorView, recycler);

		// Only views that were not reattached remain here, because both fills remove the views
		// they reuse.
		for (int i = 0; i < viewsByPosition.size(); i++) {
			recycler.recycleView(viewsByPosition.valueAt(i));
		}
	}

	/**
	 * Adds the positions before the anchor view, each one angleStep degrees further along than the
	 * previous, until an item touches the anchor's side edge or position 0 is placed. Example:
	 * with the anchor at 81.5° and a step of 17°, position anchor−1 goes at 98.5° and anchor−2 at
	 * 115.5°.
	 */
	private void fillBackward(View anchorView, RecyclerView.Recycler recycler) {

		if (anchorView != null) {
			int anchorPos = getPosition(anchorView);
			int pos = targetPosition != -1 ? targetPosition : anchorPos;
			pos--;
			int measuredRadius = getRadius();
			double angle = angleByPosition.get(anchorPos) + angleStep;
			int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(),
					View.MeasureSpec.AT_MOST);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeight(),
					View.MeasureSpec.AT_MOST);
			// check if we need to fill backward
			boolean filled = anchor.isLeft() ? anchorView.getLeft() <= 0 : anchorView.getRight() >= getWidth();
			// Stops once a placed item reaches the edge (left <= 0 or right >= getWidth()) or position 0
			// is done.
			while (!filled && pos >= 0) {
				View next = viewsByPosition.get(pos);
				int left, right;
				if (next == null) {
					angleByPosition.put(pos, angle);
					next = recycler.getViewForPosition(pos);
					addView(next, 0);
					measureChildWithMargins(next, widthSpec, heightSpec);
					int width = getDecoratedMeasuredWidth(next);
					int height = getDecoratedMeasuredHeight(next);
					int cx = (int) (measuredRadius * Math.cos((angle * Math.PI) / 180.0));
					int cy = (int) (measuredRadius * Math.sin((angle * Math.PI) / 180.0));
					left = cx - width / 2;
					right = cx + width / 2;
					int top = cy - height / 2;
					int bottom = cy + height / 2;

					// Same mirroring as in scrollByAngle; LEFT_TOP keeps the raw coordinates.
					if (anchor == PanelPosition.RIGHT_TOP) {
						left = getWidth() - cx - width / 2;
						right = getWidth() - cx + width / 2;
					} else if (anchor == PanelPosition.LEFT_CENTER) {
						top += getHeight() / 2;
						bottom += getHeight() / 2;
					} else if (anchor == PanelPosition.RIGHT_CENTER) {
						top += getHeight() / 2;
						bottom += getHeight() / 2;
						left = getWidth() - cx - width / 2;
						right = getWidth() - cx + width / 2;
					} else if (anchor == PanelPosition.LEFT_BOTTOM) {
						top = getHeight() - cy - height / 2;
						bottom = getHeight() - cy + height / 2;
					} else if (anchor == PanelPosition.RIGHT_BOTTOM) {
						left = getWidth() - cx - width / 2;
						right = getWidth() - cx + width / 2;
						top = getHeight() - cy - height / 2;
						bottom = getHeight() - cy + height / 2;
					}

					layoutDecorated(next, left, top, right, bottom);
				} else {
					attachView(next);
					viewsByPosition.remove(pos);
					left = next.getLeft();
					right = next.getRight();
				}
				pos--;
				// Anchors that are neither left nor right keep the previous value.
				filled = anchor.isLeft() ? left <= 0 : anchor.isRight() ? right >= getWidth() : filled;
				angle = angle + angleStep;
			}
		}
	}

	/**
	 * Places the anchor position (or targetPosition, or 0 when there is no anchor view) and each
	 * later position at a falling angle, until the arc reaches its far edge or the items run out.
	 */
	private void fillForward(View anchorView, RecyclerView.Recycler recycler) {
		int pos = anchorView != null ? getPosition(anchorView) : 0;
		pos = targetPosition != -1 ? targetPosition : pos;

		// indicate whether the child fills the view
		boolean filled = false;
		// check if we need to fill forward
		final int itemCount = getItemCount();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(),
				View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeight(),
				View.MeasureSpec.AT_MOST);
		// Without an anchor view the arc starts at 90°, which puts the first point directly below
		// the centre before any mirroring.
		double angle = anchorView != null ? angleByPosition.get(pos) : 90.0;

		while (!filled && pos < itemCount) {
			View next = viewsByPosition.get(pos);
			int top, bottom, left, right;
			if (next == null) {
				next = recycler.getViewForPosition(pos);
				addView(next);
				measureChildWithMargins(next, widthSpec, heightSpec);
				int width = getDecoratedMeasuredWidth(next);
				int height = getDecoratedMeasuredHeight(next);
				// The first new child after a reset sets the geometry. Example: a 1080×600 view
				// with items 100 high gives radius 600 − 80 = 520, a base step of ≈11.02°, a real
				// step of ≈16.97°, arcPadding 27, and a start angle of 90 − 8.48 ≈ 81.5°.
				if (angleStep < 0) {
					int shortSide = getWidth() > getHeight() ? getHeight() : getWidth();
					setRadius(shortSide - 4 * height / 5);
					angleStep = (360.0 * height) / (2.0 * Math.PI * getRadius());
					double realAngleStep = 1.54 * angleStep;
					angleGap = (realAngleStep - angleStep) / 2.0;
					arcPadding = (int) ((1.54 * height - height) / 2.0);
					if (startAngle < -999) {
						angle = angle - realAngleStep / 2.0;
					} else {
						angle = angle - startAngle; // take the custom start angle into account
					}
					angleStep = realAngleStep;
				}
				angleByPosition.put(pos, angle);
				int cx = (int) (getRadius() * Math.cos((angle * Math.PI) / 180.0));
				int cy = (int) (getRadius() * Math.sin((angle * Math.PI) / 180.0));
				left = cx - width / 2;
				right = cx + width / 2;
				top = cy - height / 2;
				bottom = cy + height / 2;

				if (anchor == PanelPosition.RIGHT_TOP) {
					left = getWidth() - cx - width / 2;
					right = getWidth() - cx + width / 2;
				} else if (anchor == PanelPosition.LEFT_CENTER) {
					top += getHeight() / 2;
					bottom += getHeight() / 2;
				} else if (anchor == PanelPosition.RIGHT_CENTER) {
					top += getHeight() / 2;
					bottom += getHeight() / 2;
					left = getWidth() - cx - width / 2;
					right = getWidth() - cx + width / 2;
				} else if (anchor == PanelPosition.LEFT_BOTTOM) {
					top = getHeight() - cy - height / 2;
					bottom = getHeight() - cy + height / 2;
				} else if (anchor == PanelPosition.RIGHT_BOTTOM) {
					left = getWidth() - cx - width / 2;
					right = getWidth() - cx + width / 2;
					top = getHeight() - cy - height / 2;
					bottom = getHeight() - cy + height / 2;
				}

				layoutDecorated(next, left, top, right, bottom);
			} else {
				attachView(next);
				viewsByPosition.remove(pos);
				top = next.getTop();
				bottom = next.getBottom();
				left = next.getLeft();
				right = next.getRight();
			}
			// Top anchors stop once an item reaches the top edge and bottom anchors once one
			// reaches the bottom edge. Centre anchors stop once an item lies above the middle and
			// touches its side edge.
			if (anchor.isTop()) {
				filled = top <= 0;
			} else if (anchor.isCenter()) {
				if (anchor.isRight()) {
					filled = bottom <= getHeight()/2 && right >= getWidth();
				} else {
					filled = bottom <= getHeight()/2 && left <= 0;
				}
			} else {
				filled = bottom >= getHeight();
			}
			pos++;
			// endReached is set only while it is still null; false here means every item fit on
			// the arc.
			if ((pos == itemCount || filled) && endReached == null) {
				endReached = filled;
			}
			angle = angle - angleStep;
		}
	}

	/**
	 * Returns the first child, in child order, that is at least partly inside the view
	 * horizontally on the anchor's side; returns null when there are no children.
	 */
	private View findAnchorView() {
		int childCount = getChildCount();
		if (childCount == 0) {
			return null;
		}
		int i = 0;
		if (anchor.isLeft()) {
			for (; i < childCount; i++) {
				View child = getChildAt(i);
				if (child.getRight() >= 0) {
					break;
				}
			}
		} else {
			for (; i < childCount; i++) {
				View child = getChildAt(i);
				if (child.getLeft() <= getWidth()) {
					break;
				}
			}
		}
		if (i == childCount) {
			return getChildAt(childCount - 1); // fall back to the last child when none is visible
		}
		return getChildAt(i);
	}

	@Override
	public void measureChildWithMargins(View child, int widthSpec, int heightSpec) {
		// Restored after measuring, so the canScroll methods see false only during child.measure.
		notMeasuring = false;
		Rect decorRect = new Rect();
		// Decoration insets are added to the margins, so the child measures inside the space left
		// after both.
		calculateItemDecorationsForChild(child, decorRect);
		RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
		widthSpec = adjustMeasureSpec(widthSpec, lp.leftMargin + decorRect.left,
				lp.rightMargin + decorRect.right);
		heightSpec = adjustMeasureSpec(heightSpec, lp.topMargin + decorRect.top,
				lp.bottomMargin + decorRect.bottom);
		child.measure(widthSpec, heightSpec);
		notMeasuring = true;
	}

	/**
	 * Shrinks AT_MOST and EXACTLY sizes by both paddings and passes UNSPECIFIED through unchanged.
	 * Example: AT_MOST 600 with paddings 8 and 12 gives AT_MOST 580.
	 */
	private int adjustMeasureSpec(int spec, int startPadding, int endPadding) {
		if (startPadding != 0 || endPadding != 0) { // shortcut
			int mode = View.MeasureSpec.getMode(spec);
			if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
				spec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(spec) - startPadding - endPadding, mode);
			}
		}
		return spec;
	}

	int getFirstPosition() {
		// Returns -1 when nothing is attached, otherwise the adapter position of child 0.
		return getChildCount() > 0 ? getPosition(getChildAt(0)) : -1;
	}

	public void resetEndState() {
		// Makes the next forward fill decide endReached again; until then the canScroll methods
		// allow scrolling.
		endReached = null;
	}

	public boolean hasMoreItems() {
		return endReached == null || endReached;
	}

	/**
	 * Rotates each child back to rest around the anchor point and fades it in, staggered by index.
	 * The callback runs when the fade of the last child ends, or at once if no child is attached.
	 */
	void playEntranceAnimation(final AnimationFinishCallback callback) {
		int count = getChildCount();
		if (count == 0) {
			callback.onFinished();
		} else {
			final AccelerateInterpolator interpolator = new AccelerateInterpolator(0.1f);
			// Stagger example: 5 children give a base of 30 ms, so child i starts after 30·i/2 ms
			// in integer math, which is 45 ms for i = 3.
			int startOffsetBase = 150 / count;
			final int lastItemIndex = count - 1;
			// the rotation measured in degree
			int rotation = 10;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				float cx, cy;
				if (anchor == PanelPosition.LEFT_TOP) {
					// The pivot is given in the child's own coordinates, so subtracting its left
					// and top puts the pivot on the anchor point of the parent.
					cx = -child.getLeft();
					cy = -child.getTop();
					rotation = -10;
				} else if (anchor == PanelPosition.RIGHT_TOP) {
					cx = getWidth() - child.getLeft();
					cy = -child.getTop();
				} else if (anchor == PanelPosition.LEFT_CENTER){
					cx = -child.getLeft();
					cy = getHeight()/2 - child.getTop();
					rotation = -10;
				} else if (anchor == PanelPosition.RIGHT_CENTER) {
					cx = getWidth() - child.getLeft();
					cy = getHeight()/2 - child.getTop();
				} else if (anchor == PanelPosition.LEFT_BOTTOM) {
					cx = -child.getLeft();
					cy = getHeight() - child.getTop();
				} else if (anchor == PanelPosition.RIGHT_BOTTOM) {
					cx = getWidth() - child.getLeft();
					cy = getHeight() - child.getTop();
					rotation = -10;
				} else {
					cx = cy = 0;
				}
				// The start angle grows with the index (10°, 20°, 30° for the first three
				// children), and its sign comes from the anchor branch.
				RotateAnimation animation = new RotateAnimation(rotation * (i + 1), 0,
						RotateAnimation.ABSOLUTE, cx, RotateAnimation.ABSOLUTE, cy);
				final int startOffset = startOffsetBase * i / 2;
				animation.setDuration(150);
				animation.setStartOffset(startOffset);
				animation.setFillBefore(true);
				animation.setInterpolator(interpolator);
				child.startAnimation(animation);
				// Alpha 0 hides the child until its fade begins, which uses the same delay as its
				// rotation.
				child.setAlpha(0f);
				final int position = i;
				child.animate().alpha(1f).setDuration(150)
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animator) {}

							@Override
							public void onAnimationEnd(Animator animator) {
								// Only the child with the highest index, which also has the
								// longest delay, reports completion.
								if (position == lastItemIndex) {
									callback.onFinished();
								}
							}

							@Override
							public void onAnimationCancel(Animator animator) {}

							@Override
							public void onAnimationRepeat(Animator animator) {}
						})
						.setInterpolator(interpolator).setStartDelay(startOffset).start();
			}
		}
	}

	@Override
	public void scrollToPosition(int position) {
		// The next layout starts filling from this position; any scroll clears it.
		targetPosition = position;
		requestLayout();
	}

	interface AnimationFinishCallback {
		void onFinished();
	}
}
