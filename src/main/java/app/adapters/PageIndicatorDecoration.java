/*
 * Draws a row of page dots over the bottom of a RecyclerView laid out by a FlexboxLayoutManager.
 * There is one translucent dot per adapter item, plus a white dot that slides toward the next dot
 * as the first visible page scrolls. getItemOffsets reserves the strip under each item, and
 * onDrawOver centres the dots horizontally in that strip. All sizes are scaled by the system
 * display density, which is read once when the class loads.
 */
package app.adapters;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {
    public final int bottomOffset;
    public static final float displayDensity;
    public final float dotDiameter;
    public final float dotSpacing;
    public final float dotStrokeWidth;
    public final Interpolator interpolator;
    public final Paint paint;

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        rect.set(0, 0, 0, 0);
        rect.bottom = this.bottomOffset;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        float dotsWidth = this.dotDiameter * itemCount;
        // Spacing is counted only between dots, and Math.max keeps an empty adapter at zero width.
        // With density 2, three items give 3*8 + 2*16 = 56 pixels, which startX centres.
        float totalWidth = dotsWidth + (this.dotSpacing * (Math.max(0, itemCount - 1)));
        float startX = (parent.getWidth() - totalWidth) / 2.0f;
        float centerY = parent.getHeight() - (this.bottomOffset / 2.0f);
        // inactive dots in translucent white
        this.paint.setColor(1728053247);
        float dotX = startX;
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(dotX, centerY, this.dotDiameter / 2.0f, this.paint);
            dotX += this.dotSpacing + this.dotDiameter;
        }
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) parent.getLayoutManager();
        // A value of -1 means nothing is visible, so only the inactive dots stay drawn.
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == -1) {
            return;
        }
        View activeChild = layoutManager.findViewByPosition(activePosition);
        // The interpolator is fed -left / childWidth. A page scrolled half its width, left -540 of
        // 1080, feeds 0.5, which the accelerate-decelerate curve keeps at 0.5, so with density 2
        // the white dot sits 12 pixels past its rest position.
        int left = activeChild.getLeft();
        int childWidth = activeChild.getWidth();
        // scroll progress of the active page, used to slide the highlighted dot
        float interpolation = this.interpolator.getInterpolation((float) (left * (-1)) / childWidth);
        this.paint.setColor(Color.WHITE);
        // Each dot slot is diameter plus spacing wide, so with density 2 page 2 rests at startX +
        // 48.
        float activeX = (activePosition * (this.dotDiameter + this.dotSpacing)) + startX;
        if (interpolation == 0.0f) {
            c.drawCircle(activeX, centerY, this.dotDiameter / 2.0f, this.paint);
        } else {
            c.drawCircle(((interpolation * this.dotDiameter) + activeX) + (interpolation * this.dotSpacing), centerY, this.dotDiameter / 2.0f, this.paint);
        }
    }

    public PageIndicatorDecoration() {
        float density = displayDensity;
        this.bottomOffset = (int) (16.0f * density);
        this.dotStrokeWidth = 4.0f * density;
        this.dotDiameter = 4.0f * density;
        this.dotSpacing = 8.0f * density;
        this.interpolator = new AccelerateDecelerateInterpolator();
        this.paint = new Paint();
        // With STROKE style and a stroke as wide as the diameter, each ring covers its own centre,
        // so the dots render solid.
        this.paint.setStrokeWidth(this.dotStrokeWidth);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
    }

    static {
        Resources system = Resources.getSystem();
        android.util.DisplayMetrics dm = system.getDisplayMetrics();
        displayDensity = dm.density;
    }
}
