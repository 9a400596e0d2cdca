package GeneralFunction.rangeselect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.abilitycorp.Pocket360.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The frame-range bar of the video-making screen: 11 frames over a 520 x 100 container, both pointers
 * dragged through the touch area as a finger would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HorizontalRangeSelectBarTest {
    private RelativeLayout container;
    private final ArrayList<int[]> reported = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        container.layout(0, 0, 520, 100);
        HorizontalRangeSelectBar bar = new HorizontalRangeSelectBar(activity, container, true, 11, 1, 0, 10, true);
        bar.setSelectionListener(new HorizontalRangeSelectBar.RangeSelectListener() {
            @Override
            public void onRangeChanged(int pointerIndex, int value) {
                reported.add(new int[] {pointerIndex, value});
            }
        });
    }

    // Touch x at the centre of a pointer: its left margin plus half its width.
    private float pointerX(int id) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) container.findViewById(id).getLayoutParams();
        return p.leftMargin + p.width / 2;
    }

    private void drag(float fromX, float toX) {
        View touchArea = container.findViewById(R.id.horizontal_scroll_style_touch_area);
        long t = SystemClock.uptimeMillis();
        touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 20, 0));
        touchArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
    }

    @Test
    public void draggingAPointerReportsItsFrameAndNeverCrossesTheOther() {
        float startX = pointerX(R.id.horizontal_scroll_style_start_pointer);
        float endX = pointerX(R.id.horizontal_scroll_style_end_pointer);
        float step = (endX - startX) / 10;

        drag(endX, startX + 6.5f * step);       // end pointer to the middle: snaps down to frame 6
        assertEquals(2, reported.get(0)[0]);
        assertEquals(6, reported.get(0)[1]);

        drag(startX, 519);                       // start pointer past the end: stops one frame before it
        assertEquals(1, reported.get(1)[0]);
        assertEquals(5, reported.get(1)[1]);

        float newStartX = pointerX(R.id.horizontal_scroll_style_start_pointer);
        drag(pointerX(R.id.horizontal_scroll_style_end_pointer), 0);   // end pointer to the left edge
        assertEquals(2, reported.get(2)[0]);
        assertEquals(6, reported.get(2)[1]);
        assertEquals(newStartX, pointerX(R.id.horizontal_scroll_style_start_pointer), 0.5f);
    }
}
