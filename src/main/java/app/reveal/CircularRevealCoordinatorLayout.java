/*
 * Makes a CoordinatorLayout usable as a Material circular-reveal target, so its content can be
 * clipped to an animated circle. Every CircularRevealWidget method is forwarded to one
 * CircularRevealHelper created in the constructor, and that helper keeps the reveal info, scrim
 * colour and overlay drawable. draw and isOpaque are routed through the helper, and the helper
 * reaches the plain superclass behaviour through actualDraw and actualIsOpaque.
 */
package app.reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class CircularRevealCoordinatorLayout extends CoordinatorLayout implements CircularRevealWidget {

    @NonNull
    private final CircularRevealHelper revealHelper;

    public CircularRevealCoordinatorLayout(@NonNull Context context) {
        this(context, null);
    }

    public CircularRevealCoordinatorLayout(@NonNull Context context, AttributeSet attr) {
        super(context, attr);
        revealHelper = new CircularRevealHelper(this);
    }

    @Override
    public void setRevealInfo(@Nullable RevealInfo revealInfo) {
        revealHelper.setRevealInfo(revealInfo);
    }

    @Override
    @Nullable
    public RevealInfo getRevealInfo() {
        return revealHelper.getRevealInfo();
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        revealHelper.setCircularRevealScrimColor(color);
    }

    @Override
    public int getCircularRevealScrimColor() {
        return revealHelper.getCircularRevealScrimColor();
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        revealHelper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        return revealHelper.getCircularRevealOverlayDrawable();
    }

    @Override
    public void buildCircularRevealCache() {
        revealHelper.buildCircularRevealCache();
    }

    @Override
    public void destroyCircularRevealCache() {
        revealHelper.destroyCircularRevealCache();
    }

    @Override
    public boolean actualIsOpaque() {
        // Goes to the superclass directly because isOpaque is overridden to ask the helper;
        // calling the override here would loop.
        return super.isOpaque();
    }

    // The helper is not yet assigned while the superclass constructor runs
    @Override
    public void draw(Canvas canvas) {
        // Once assigned, the helper paints the frame using the current reveal state instead of the
        // plain draw.
        if (revealHelper != null) {
            revealHelper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean isOpaque() {
        if (revealHelper != null) {
            return revealHelper.isOpaque();
        } else {
            return super.isOpaque();
        }
    }

    @Override
    public void actualDraw(Canvas canvas) {
        // Calls the superclass draw, not the overridden one, so the helper can paint the children
        // without recursing into itself.
        super.draw(canvas);
    }
}
