/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks.
 * onInterceptTouchEvent finds the child view under each event and stores it, with the
 * RecyclerView, in shared fields. It then feeds the event to a GestureDetector. A completed tap is
 * reported as a click straight from that method, while a long press is reported later from the
 * detector's callback using the stored view. The listener never consumes events, so the
 * RecyclerView and its children still receive them.
 */
package app.assets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    public ClickListener listener;
    public GestureDetector gestureDetector;
    /**
     * Child under the latest intercepted event, or null when no child is hit; it is reset on every
     * event and read by the long-press callback.
     */
    public View touchedView;
    public RecyclerView recyclerView;

    public RecyclerTouchListener(Context context, ClickListener l){
        listener = l;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Its true result is what gestureDetector.onTouchEvent returns for the up event of
                // a tap, which makes onInterceptTouchEvent report a click when a tap ends.
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (touchedView != null && listener != null) {
                    // The position is -1 when the touched view has no view holder.
                    listener.onItemLongClick(touchedView, recyclerView.getChildViewHolder(touchedView) != null ?
                            recyclerView.getChildViewHolder(touchedView).getAdapterPosition() : -1);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e){
        float x = e.getX(), y = e.getY();
        // Cleared first so that a touch outside every child leaves no earlier view behind for the
        // long-press callback to report.
        touchedView = null;

        //Выполняем итерации в обратном порядке, чтобы более поздние виды имели приоритет.
        for(int i = rv.getChildCount() - 1; i >= 0; --i){
            View v = rv.getChildAt(i);
            float tx = v.getTranslationX(), ty = v.getTranslationY();
            // Bounds are shifted by each child's translation, so a child that is being moved or
            // animated is hit where it is drawn rather than where it is laid out.
            if (x >= v.getLeft() + tx && x <= v.getRight() + tx &&
                    y >= v.getTop() + ty && y <= v.getBottom() + ty){
                touchedView = v;
                break;
            }
        }
        recyclerView = rv;
        if (touchedView != null && listener != null && gestureDetector.onTouchEvent(e)){
            listener.onItemClick(touchedView, rv.getChildViewHolder(touchedView) != null ?
                        rv.getChildViewHolder(touchedView).getAdapterPosition() : -1);

        }

        // Returning false leaves the touch with the RecyclerView, so scrolling and child views
        // keep working.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e){
    }
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean deny){}
    public static interface ClickListener {
        public void onItemClick(View v, int position);
        public void onItemLongClick(View v, int position);
    }
}
