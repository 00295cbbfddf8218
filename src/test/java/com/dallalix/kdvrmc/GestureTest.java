/*
 * Feeds synthetic MotionEvents to one VidGestureDetector and records what its per-view tap, drag
 * and scale listeners report. touch builds an event from x,y pairs, one pointer per pair with ids
 * counting from 0, and recycles it once the detector has seen it. Taps are reported later from the
 * detector's timer thread, so events is a concurrent list and doubleTap polls it. The last test
 * wires GlSurfViewRender in as all three listeners and checks what it logs.
 */
package com.dallalix.kdvrmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(DeviceTestRunner.class)
public class GestureTest {
    static {
        System.loadLibrary("kdvrmc");
    }

    private final View view = new View(RuntimeEnvironment.getApplication());
    private final VidGestureDetector detector = new VidGestureDetector();
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Pairs in xy become pointers in order, so 10,10,30,10 is pointer 0 at (10,10) and pointer 1
     * at (30,10).
     */
    private void touch(View target, int action, long time, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        detector.onTouch(target, event);
        event.recycle();
    }

    private void listen(View target) {
        detector.setOnTapListener(target, (count, p, t) -> events.add("tap " + count));
        detector.setOnDragListener(target, new VidGestureDetector.OnDragListener() {
            @Override public void onDragBegin(PointF p, long t) { events.add("drag begin " + (int) p.x); }
            @Override public void onDrag(PointF p, long t) { events.add("drag " + (int) p.x); }
            @Override public void onDragEnd(PointF p, long t) { events.add("drag end " + (int) p.x); }
        });
        // Scale events log the horizontal span between the two pointers, b.x - a.x.
        detector.setOnScaleListener(target, new VidGestureDetector.OnScaleListener() {
            @Override public void onScaleBegin(PointF a, PointF b, long t) { events.add("scale begin " + (int) (b.x - a.x)); }
            @Override public void onScale(PointF a, PointF b, long t) { events.add("scale " + (int) (b.x - a.x)); }
            @Override public void onScaleEnd(PointF a, PointF b, long t) { events.add("scale end " + (int) (b.x - a.x)); }
        });
    }

    /** Two taps; the count is reported by the detector's timer 300 ms after the last one. */
    private void doubleTap(View target, BooleanSupplier reported) throws InterruptedException {
        touch(target, MotionEvent.ACTION_DOWN, 0, 50, 50);
        touch(target, MotionEvent.ACTION_UP, 50, 50, 50);
        touch(target, MotionEvent.ACTION_DOWN, 100, 50, 50);
        // The second release is 2 px from the press, yet the two presses still count as one double
        // tap.
        touch(target, MotionEvent.ACTION_UP, 150, 52, 50);
        // Waits up to 100 × 20 ms, 2 seconds, for the timer to report.
        for (int i = 0; i < 100 && !reported.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    private void drag(View target) {
        touch(target, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(target, MotionEvent.ACTION_MOVE, 10, 16, 18);
        touch(target, MotionEvent.ACTION_MOVE, 20, 30, 10);
        touch(target, MotionEvent.ACTION_MOVE, 30, 40, 10);
        // The release is at x 45, but the end reports 40, the point of the last move.
        touch(target, MotionEvent.ACTION_UP, 40, 45, 10);
    }

    @Test
    public void tapsDragsAndScalesPerView() throws InterruptedException {
        listen(view);
        doubleTap(view, () -> !events.isEmpty());
        // The extra wait shows that no further tap report follows the first one.
        Thread.sleep(100);
        assertEquals(List.of("tap 2"), events);

        events.clear();
        drag(view);
        // 6,8 from the press is 10 px, not more: the drag starts at the next move
        assertEquals(List.of("drag begin 30", "drag 40", "drag end 40"), events);

        events.clear();
        touch(view, MotionEvent.ACTION_DOWN, 0, 10, 10);
        // ACTION_POINTER_DOWN with index 1 shifted in: the second finger lands 20 px right of the
        // first, so scale begins at span 20.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 10, 30, 10);
        touch(view, MotionEvent.ACTION_MOVE, 20, 10, 10, 60, 10);
        // The lifting finger is at 70, yet the end repeats the last move's span of 50.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 10, 10, 70, 10);
        assertEquals(List.of("scale begin 20", "scale 50", "scale end 50"), events);

        events.clear();
        // A view with no listeners set gets no events, because listeners are kept per view.
        drag(new View(RuntimeEnvironment.getApplication()));
        assertTrue(events.isEmpty());
    }

    @Test
    public void hitsOnlyInsideAVisibleView() {
        view.layout(10, 10, 110, 60);
        // Bounds are 10..110 across and 10..60 down. 10.4 and 59.4 count as inside while 109.6
        // counts as outside, consistent with rounding to the nearest pixel and excluding the right
        // edge.
        assertTrue(detector.isHit(view, new PointF(10.4f, 59.4f)));
        assertFalse(detector.isHit(view, new PointF(109.6f, 30)));
        view.setVisibility(View.INVISIBLE);
        // Invisibility alone makes any point miss.
        assertFalse(detector.isHit(view, new PointF(50, 30)));
    }

    @Test
    public void rendererZoomsOnDoubleTapAndPansOnDrag() throws InterruptedException {
        GlSurfViewRender renderer = new GlSurfViewRender();
        detector.setOnTapListener(view, renderer);
        detector.setOnDragListener(view, renderer);
        detector.setOnScaleListener(view, renderer);
        // The renderer logs the tap with its count and the last release point and time, (52,50) at
        // 150.
        doubleTap(view, () -> logged("on tap: 2(52,50), time:150"));
        drag(view);
        assertTrue(logged("on tap: 2(52,50), time:150"));
        // Drag logs follow the move events, ending with (40,10) at time 30.
        assertTrue(logged("drag:(40,10), time:30"));
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("kdvrmc:JRender").stream().anyMatch(l -> message.equals(l.msg));
    }
}
