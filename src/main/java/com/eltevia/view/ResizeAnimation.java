/*
 * Animates a ViewAnimator's view from its current size and position to a target size and offset.
 * MATRIX mode scales and translates the transformation matrix, and LAYOUT mode rewrites margin
 * layout params on each frame. The constructor snapshots all start and end geometry from the owner
 * once, reading the view's laid-out size and position, so the owner's settings must be final
 * before it is built. Only LinearLayout, RelativeLayout and FrameLayout parents are handled.
 * ViewAnimator calls applyFinalState at the end to commit the end size and margins, because a
 * matrix transformation alone leaves the layout unchanged.
 */
package com.eltevia.view;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class ResizeAnimation extends Animation {

    final ViewAnimator owner;
    private final int viewWidth;
    private final int viewHeight;
    private final int targetWidth;
    private final int targetHeight;
    private final int startLeft;
    private final int startTop;
    private final int endLeft;
    private final int endTop;
    private final int deltaLeft;
    private final int deltaTop;
    private final int deltaWidth;
    private final int deltaHeight;
    /**
     * Raw layout-param width and height, which may be MATCH_PARENT or WRAP_CONTENT. A LinearLayout
     * child gets them back for any dimension that did not change.
     */
    private final int originalWidth;
    private final int originalHeight;

    ResizeAnimation(ViewAnimator owner) {
        this.owner = owner;

        ViewGroup parent = (ViewGroup) owner.view.getParent();
        ViewGroup.MarginLayoutParams lpImpl = (ViewGroup.MarginLayoutParams) owner.view
                .getLayoutParams();
        originalWidth = lpImpl.width;
        originalHeight = lpImpl.height;

        /**
         * Calculate the original location information of the view
         */
        // Width & Height
        viewWidth = owner.view.getWidth();
        viewHeight = owner.view.getHeight();
        // A non-positive owner target keeps the current size. For a 200px-wide view, target 300
        // gives deltaWidth 100 and target 0 gives 0.
        if (owner.targetWidth > 0) {
            targetWidth = owner.targetWidth;
        } else {
            targetWidth = viewWidth;
        }
        if (owner.targetHeight > 0) {
            targetHeight = owner.targetHeight;
        } else {
            targetHeight = viewHeight;
        }
        deltaWidth = targetWidth - viewWidth;
        deltaHeight = targetHeight - viewHeight;

        // Left & Top
        if (parent instanceof LinearLayout) {
            startLeft = lpImpl.leftMargin;
            startTop = lpImpl.topMargin;
            if (owner.offsetX > Integer.MIN_VALUE
                    && owner.gravityX == Gravity.ORIGIN) {
                endLeft = startLeft + owner.offsetX;
            } else {
                endLeft = startLeft;
            }
            if (owner.offsetY > Integer.MIN_VALUE
                    && owner.gravityY == Gravity.ORIGIN) {
                endTop = startTop + owner.offsetY;
            } else {
                endTop = startTop;
            }
        } else if (parent instanceof RelativeLayout
                || parent instanceof FrameLayout) {
            // The start position is measured inside the parent's padding, the same frame that
            // margins are applied in.
            startLeft = owner.view.getLeft() - parent.getPaddingLeft();
            startTop = owner.view.getTop() - parent.getPaddingTop();

            endLeft =  computeOffset(startLeft, owner.offsetX, viewWidth, targetWidth,owner.offsetXType, owner.gravityX);
            endTop =  computeOffset(startTop,owner.offsetY, viewHeight, targetHeight,owner.offsetYType, owner.gravityY);
        } else {
            throw new IllegalStateException("HSIMAnimation cannot support child view of LinearLayout or RelativeLayout");
        }
        deltaLeft = endLeft - startLeft;
        deltaTop = endTop - startTop;

        /**
         * Initialize the animation attribute
         * metrix mode do not need set layout parameters
         */
        if (owner.mode == AnimationMode.LAYOUT) {
            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        lpImpl.width, lpImpl.height);
                owner.view.setLayoutParams(params);
            }
            applyLayoutFrame(0);
        }
    }

    /**
     * Integer.MIN_VALUE means no offset. RELATIVE adds the offset to refer and ABSOLUTE replaces
     * refer. CENTER then subtracts half the target size, so the chosen point becomes the new
     * center. Example with refer 10, self 100, target 200 and CENTER: no offset gives 10 + 50 -
     * 100 = -40, growing about the old center; a RELATIVE offset of 20 gives 10 + 20 - 100 = -70.
     */
    private int computeOffset(int refer, int offset, int self, int target, OffsetType offsetType, Gravity base) {
        int result = refer;
        if (offset > Integer.MIN_VALUE) {
            if (offsetType == OffsetType.RELATIVE) {
                result += offset;
            } else {
                result = offset;
            }
        } else if (base == Gravity.CENTER) {
            result += self / 2;
        }

        if (base == Gravity.CENTER) {
            result -= target / 2;
        }
        return result;
    }

    final void applyFinalState() {
        ViewGroup parent = (ViewGroup) owner.view.getParent();
        ViewGroup.MarginLayoutParams lpImpl;
        // For MATRIX mode in a RelativeLayout, new params without rules replace the old ones, and
        // their width and height are overwritten below.
        if (parent instanceof RelativeLayout
                && owner.mode == AnimationMode.MATRIX) {
            lpImpl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lpImpl = (ViewGroup.MarginLayoutParams) owner.view.getLayoutParams();
        }
        // A LinearLayout child keeps its original size spec for a dimension that did not change,
        // so WRAP_CONTENT stays instead of becoming a fixed pixel count.
        if (parent instanceof LinearLayout) {
            lpImpl.width = deltaWidth == 0 ? originalWidth : targetWidth;
            lpImpl.height = deltaHeight == 0 ? originalHeight : targetHeight;
        } else {
            lpImpl.width = targetWidth;
            lpImpl.height = targetHeight;
        }
        lpImpl.leftMargin = endLeft;
        lpImpl.topMargin = endTop;

        owner.view.setLayoutParams(lpImpl);

        // Scale the paddings to the new size of a moved view in matrix mode.
        if (owner.mode == AnimationMode.MATRIX && (deltaLeft != 0 || deltaTop != 0)) {
            int paddingLeft = viewWidth == 0 ? 0 : owner.view.getPaddingLeft()
                    * targetWidth / viewWidth;
            int paddingRight = viewWidth == 0 ? 0 : owner.view
                    .getPaddingRight() * targetWidth / viewWidth;
            int paddingTop = viewHeight == 0 ? 0 : owner.view
                    .getPaddingTop() * targetHeight / viewHeight;
            int paddingBottom = viewHeight == 0 ? 0 : owner.view
                    .getPaddingBottom() * targetHeight / viewHeight;

            owner.view.setPadding(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);
        }
    }

    /**
     * Size and margins are interpolated linearly; a width going from 100 to 200 rounds to 125 at
     * time 0.25.
     */
    private void applyLayoutFrame(float interpolatedTime) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) owner.view
                .getLayoutParams();
        params.width = Math.round(viewWidth + deltaWidth * interpolatedTime);
        params.height = Math.round(viewHeight + deltaHeight * interpolatedTime);
        params.leftMargin = Math.round(startLeft
                + deltaLeft * interpolatedTime);
        params.topMargin = Math
                .round(startTop + deltaTop * interpolatedTime);
        owner.view.setLayoutParams(params);
    }

    private void applyMatrix(float interpolatedTime, Transformation t) {
        // Scale grows linearly toward the target ratio. Going from 100 to 200 wide gives a ratio
        // of 1, so the scale is 1.5 at time 0.5.
        float widthRatio = (float) targetWidth / viewWidth
                - 1;
        float heightRatio = (float) targetHeight
                / viewHeight - 1;

        float scaleX = 1 + interpolatedTime
                * widthRatio;
        float scaleY = 1 + interpolatedTime
                * heightRatio;
        float pivotX = owner.gravityX == Gravity.CENTER ? viewWidth / 2 : 0;
        float pivotY = owner.gravityY == Gravity.CENTER ? viewHeight / 2 : 0;

        t.getMatrix().setScale(scaleX, scaleY, pivotX, pivotY);

        // With a CENTER pivot, scaling alone moves the left edge by minus half the growth, and
        // adding half the growth cancels that. So under either gravity the left edge moves by time
        // times deltaLeft and ends at endLeft, where applyFinalState places the view.
        float transX = deltaLeft;
        float transY = deltaTop;
        if (owner.gravityX == Gravity.CENTER) {
            transX += (targetWidth - viewWidth) / 2;
        }
        if (owner.gravityY == Gravity.CENTER) {
            transY += (targetHeight - viewHeight) / 2;
        }

        transX *= interpolatedTime;
        transY *= interpolatedTime;
        t.getMatrix().postTranslate(transX, transY);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (owner.mode == AnimationMode.LAYOUT) {
            applyLayoutFrame(interpolatedTime);
        } else {
            applyMatrix(interpolatedTime, t);
        }
    }

    /**
     * Tells the framework that the animated view's bounds change, since both modes resize it.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
