/*
 * Turns raw touch events into tap, drag and two-finger scale callbacks, keeping a separate state
 * machine per view. Registered as a View.OnTouchListener, onTouch finds or creates the view's
 * GestureState, keyed by the view's hash code, and feeds it each event; the listener setters fill
 * in the same per-view record. A press becomes a drag after moving more than 10 px, a second
 * pointer starts scaling, and a release starts a 300 ms Timer whose expiry reports the accumulated
 * tap count on the Timer's thread. destroy cancels pending timers and drops every record.
 */
package com.dallalix.kdvrmc;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

//--------------------------------------------------------------------------------
//
// VidGestureDetector
//
//--------------------------------------------------------------------------------
/** 记录着点按、触摸、拖动等状态，内部使用定时器判断手势的状态。这个类非多线程安全
 */
public final class VidGestureDetector implements View.OnTouchListener
{
    private static final String TAG = "kdvrmc:VGestD";
    /**
     * Transitions: IDLE goes to PRESS on a down; PRESS goes to WAIT on an up, DRAG on a long
     * enough move, SCALE on a second pointer; WAIT goes back to PRESS on another down; an
     * unexpected action in any state returns to IDLE.
     */
    private static final int STATE_IDLE  = 0;
    private static final int STATE_WAIT  = 1;
    private static final int STATE_PRESS = 2;
    private static final int STATE_DRAG  = 3;
    private static final int STATE_SCALE = 4;

    /**
     * Milliseconds after a release during which another press still counts toward the same
     * multi-tap.
     */
    private static final long  WAIT_TIMEOUT = 300;
    /**
     * Distance in pixels a pressed pointer must move from the press point before a drag begins;
     * exactly 10 still counts as a press.
     */
    private static final float MIN_DISPLACEMENT = 10.0f;

    public interface OnTapListener {
        /**
         * tapCount is the number of releases in one sequence, e.g. 2 for a double tap; point and
         * time are those of the last release.
         */
        void onTap(int tapCount, PointF point, long time);
    }

    public interface OnDragListener {
        /**
         * 拖动开始
         * @param point 指针当前初始位置
         */
        void onDragBegin(PointF point, long time);

        /**
         * 拖动过程
         * @param point 指针当前的位置
         */
        void onDrag(PointF point, long time);
        
        /**
         * 拖动结束
         * @param point 指针结束的位置
         */
        void onDragEnd(PointF point, long time);
    }

    public interface OnScaleListener {
        void onScaleBegin(PointF p1, PointF p2, long time);
        void onScale(PointF p1, PointF p2, long time);
        void onScaleEnd(PointF p1, PointF p2, long time);
    }

    /**
     * State machine for one view. The outer setters write its listener fields directly, and
     * setReference overwrites the reference points and time on nearly every event.
     */
    private class GestureState
    {
        private int     m_nState = STATE_IDLE;
        private int     m_nTapCount = 0;
        /**
         * Scheduled on a release in PRESS; cancelled by the next event in WAIT, by another
         * release, or by destroy.
         */
        private Timer   m_tWaiting = null;
        private PointF  m_pReferencePoint = new PointF();
        /**
         * Position of the second pointer, or (0, 0) when only one pointer is down.
         */
        private PointF  m_pReferencePoint1 = new PointF();
        private long    m_lReferenceTime = 0;
        private OnTapListener   m_onTap = null;        
        private OnDragListener m_onDrag = null;
        private OnScaleListener m_onScale = null;

        /* ------------------------------------------------------------------------------
        * 记录状态，每次改变状态时都将当前事件记录为参考
        * ------------------------------------------------------------------------------
        */
        public void setReference(MotionEvent event)
        {
            // The time is always recorded; getX() and getY() with no index read the first pointer.
            m_lReferenceTime = event.getEventTime();
            try
            {
                if (event.getPointerCount() > 0)
                {
                    m_pReferencePoint.set(event.getX(), event.getY());
                    if (event.getPointerCount() > 1)
                    {
                        m_pReferencePoint1.set(event.getX(1), event.getY(1));
                    }
                    else
                        m_pReferencePoint1.set(0, 0);
                }
                else
                {
                    m_pReferencePoint.set(0, 0);
                    m_pReferencePoint1.set(0, 0);
                }
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Advances the state machine by one event and always returns true, so the view keeps
         * receiving the rest of the gesture after the first down.
         */
        public boolean onTouch(MotionEvent event)
        {
            int nAction = event.getAction();
            // Masking with ACTION_MASK drops the pointer index bits, so POINTER_DOWN and
            // POINTER_UP match whichever finger caused them.
            int nActionMask = nAction & MotionEvent.ACTION_MASK;

            Log.v(TAG, getStateName(m_nState) + ", " + getActionName(nActionMask));

            // 状态和触屏消息
            switch (m_nState)
            {
            case STATE_PRESS:
                switch (nActionMask)
                {
                case MotionEvent.ACTION_UP:
                    // 进入等待双击和多击状态，同时计数+1，启动定时器，如果有一个=2的消息，则计数+1，且重启计时器
                    m_nState = STATE_WAIT;
                    // The count carries across WAIT, PRESS and the next release, so three quick
                    // taps report 3.
                    ++m_nTapCount;
                    if (null != m_tWaiting)
                    {
                        m_tWaiting.cancel();
                        m_tWaiting = null;
                    }
                    m_tWaiting = new Timer();
                    // The task reads m_nTapCount and the reference point when it fires, not when
                    // it is scheduled, and sets the state from the Timer's thread.
                    m_tWaiting.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            Log.v(TAG, getStateName(m_nState) + ", timeout");
                            m_nState = STATE_IDLE;
                            if (m_onTap != null)
                            {
                                PointF point = new PointF();
                                point.set(m_pReferencePoint);
                                m_onTap.onTap(m_nTapCount, point, m_lReferenceTime);
                            }
                        }
                    }, WAIT_TIMEOUT);

                    // Recorded well before the 300 ms expiry, so the reported tap uses this
                    // release's point and time.
                    setReference(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 计算是否进入拖动状态，如果是，则给出一个拖动开始消息
                    try
                    {
                        // Measured from the press point, which stays fixed during a press because
                        // small moves do not call setReference; a move of (6, 8) is exactly 10 px
                        // and stays a press, while (6, 9) is about 10.8 px and starts a drag.
                        float fOffsetX = event.getX() - m_pReferencePoint.x;
                        float fOffsetY = event.getY() - m_pReferencePoint.y;
                        float fDisplacement = (float)Math.sqrt(fOffsetX * fOffsetX + fOffsetY * fOffsetY);
                        if (fDisplacement > MIN_DISPLACEMENT)
                        {
                            m_nState = STATE_DRAG;
                            if (m_onDrag != null)
                            {
                                PointF point = new PointF(event.getX(), event.getY());
                                m_onDrag.onDragBegin(point, event.getEventTime());
                            }
                            setReference(event);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // 进入缩放状态，只针对前两个指针
                    m_nState = STATE_SCALE;
                    if (m_onScale != null)
                    {
                        try
                        {
                            // ACTION_POINTER_DOWN means at least two pointers are down, so index 1
                            // exists here.
                            PointF p0 = new PointF(event.getX(0), event.getY(0));
                            PointF p1 = new PointF(event.getX(1), event.getY(1));
                            m_onScale.onScaleBegin(p0, p1, event.getEventTime());
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    setReference(event);
                    break;

                default:
                    // 状态不对，回到 STATE_IDLE
                    m_nState = STATE_IDLE;
                    setReference(event);
                    Log.w(TAG, getStateName(m_nState) + ", cancel by:" + getActionName(nActionMask));
                    break;
                }
                break;

            case STATE_WAIT:
                // Timer已启动，关闭之
                if (null != m_tWaiting)
                {
                    m_tWaiting.cancel();
                    m_tWaiting = null;
                }

                switch (nActionMask)
                {
                case MotionEvent.ACTION_DOWN:
                    // 第二次按下，进入 STATE_PRESS
                    m_nState = STATE_PRESS;
                    setReference(event);
                    break;

                default:
                    // 状态不对，回到 STATE_IDLE
                    m_nState = STATE_IDLE;
                    setReference(event);
                    Log.w(TAG, getStateName(m_nState) + ", cancel by:" + getActionName(nActionMask));
                    break;
                }
                break;

            case STATE_DRAG:
                switch (nActionMask)
                {
                case MotionEvent.ACTION_MOVE:
                    // 产生一个拖动的move事件
                    if (m_onDrag != null)
                    {
                        try
                        {
                            PointF point = new PointF(event.getX(), event.getY());
                            m_onDrag.onDrag(point, event.getEventTime());
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    setReference(event);
                    break;
                    
                // A lifting second pointer ends the drag at pointer 0's current position; a plain
                // ACTION_UP falls to the default branch and ends it at the last recorded move.
                case MotionEvent.ACTION_POINTER_UP:
                    // 进入IDLE状态，产生一个end drag消息
                    m_nState = STATE_IDLE;
                    if (m_onDrag != null)
                    {
                        try
                        {
                            PointF point = new PointF(event.getX(), event.getY());
                            m_onDrag.onDragEnd(point, event.getEventTime());
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    setReference(event);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // 进入缩放状态，只针对前两个指针
                    // 先向拖动状态发送一个END拖动消息，然后启动一个缩放事件
                    m_nState = STATE_SCALE;
                    // The drag end reports the last recorded move's point and time, not this
                    // event's.
                    if (m_onDrag != null)
                    {
                        PointF point = new PointF();
                        point.set(m_pReferencePoint);
                        m_onDrag.onDragEnd(point, m_lReferenceTime);
                    }

                    if (m_onScale != null)
                    {
                        try
                        {
                            PointF p0 = new PointF(event.getX(0), event.getY(0));
                            PointF p1 = new PointF(event.getX(1), event.getY(1));
                            m_onScale.onScaleBegin(p0, p1, event.getEventTime());
                        }
                        catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    setReference(event);
                    break;

                default:
                    // 状态不对，回到 STATE_IDLE，产生一个END拖动消息
                    m_nState = STATE_IDLE;
                    
                    if (m_onDrag != null)
                    {
                        PointF point = new PointF();
                        point.set(m_pReferencePoint);
                        m_onDrag.onDragEnd(point, m_lReferenceTime);
                    }
                    
                    setReference(event);
                    Log.w(TAG, getStateName(m_nState) + ", end by:" + getActionName(nActionMask));
                    break;
                }
                break;

            case STATE_SCALE:
                switch (nActionMask)
                {
                case MotionEvent.ACTION_MOVE:
                    // 产生一个缩放的move事件
                    setReference(event);
                    if (m_onScale != null)
                        m_onScale.onScale(m_pReferencePoint, m_pReferencePoint1, m_lReferenceTime);
                    break;

                default:
                    // 状态不对，回到 STATE_IDLE，产生一个 END-SCALE 消息
                    m_nState = STATE_IDLE;
                    // onScaleEnd gets the points of the last recorded move, since setReference for
                    // the ending event runs after it.
                    if (m_onScale != null)
                        m_onScale.onScaleEnd(m_pReferencePoint, m_pReferencePoint1, m_lReferenceTime);
                    setReference(event);
                    Log.w(TAG, getStateName(m_nState) + ", end by:" + getActionName(nActionMask));
                    break;
                }
                break;

            default:
                // 状态不对，回到 STATE_IDLE
                m_nState = STATE_IDLE;

                switch (nActionMask)
                {
                case MotionEvent.ACTION_DOWN:
                    // 进入 PRESS 状态
                    m_nState = STATE_PRESS;
                    // A down from IDLE starts a new tap sequence, so the count restarts at 0.
                    m_nTapCount = 0;
                    setReference(event);
                    break;

                default:
                    setReference(event);
                    Log.w(TAG, getStateName(m_nState) + ", ignore:" + getActionName(nActionMask));
                    break;
                }
                break;
            }
            return true;
        }

        /* ------------------------------------
        * 资源回收
        */
        public void destroy()
        {
            // Cancels a tap report that has not yet fired.
            Log.v(TAG, "a GestureState is destroyed.");
            
            if (null != m_tWaiting)
            {
                m_tWaiting.cancel();
                m_tWaiting = null;
            }
        }
    }

    /**
     * Views are matched by hash code, not by identity, and a record stays until destroy.
     */
    private HashMap<Integer, GestureState> m_mapState
        = new HashMap<Integer, GestureState>();

    /* ------------------------------------
    * public methods
    */
    public void setOnTapListener(View view, OnTapListener onTap)
    {
        // Creates the view's record when absent, so listeners may be set before or after the first
        // touch; passing null clears that listener. The drag and scale setters follow the same
        // pattern.
        Integer key = Integer.valueOf(view.hashCode());
        GestureState gs = null;
        if (m_mapState.containsKey(key))
            gs = m_mapState.get(key);
        else
        {
            gs = new GestureState();
            m_mapState.put(key, gs);
        }
        gs.m_onTap = onTap;
    }
    
    public void setOnDragListener(View view, OnDragListener onDrag)
    {
        Integer key = Integer.valueOf(view.hashCode());
        GestureState gs = null;
        if (m_mapState.containsKey(key))
            gs = m_mapState.get(key);
        else
        {
            gs = new GestureState();
            m_mapState.put(key, gs);
        }
        gs.m_onDrag = onDrag;
    }

    public void setOnScaleListener(View view, OnScaleListener onScale)
    {
        Integer key = Integer.valueOf(view.hashCode());
        GestureState gs = null;
        if (m_mapState.containsKey(key))
            gs = m_mapState.get(key);
        else
        {
            gs = new GestureState();
            m_mapState.put(key, gs);
        }
        gs.m_onScale = onScale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Same lookup as the setters, so a view with no listeners still gets a state machine and
        // its events are consumed.
        Integer key = Integer.valueOf(v.hashCode());
        final GestureState gs;
        if (m_mapState.containsKey(key))
            gs = m_mapState.get(key);
        else
        {
            gs = new GestureState();
            m_mapState.put(key, gs);
        }
        Log.v(TAG, "view:" + key);
        return gs.onTouch(event);
    }

    /**
     * Cancels pending tap timers and forgets every view, so listeners must be set again
     * afterwards.
     */
    public void destroy()
    {
        for (GestureState gs: m_mapState.values())
        {
             gs.destroy();
        }
        m_mapState.clear();
    }

    public static final String getStateName(int nState)
    {
        switch (nState)
        {
        case STATE_IDLE:    return "STATE_IDLE";
        case STATE_WAIT:    return "STATE_WAIT";
        case STATE_PRESS:   return "STATE_PRESS";
        case STATE_DRAG:    return "STATE_DRAG";
        case STATE_SCALE:   return "STATE_SCALE";
        }
        return "state_unknown";
    }

    /**
     * Expects a masked action, as onTouch passes it; an unmasked pointer-down for pointer 1 does
     * not match any case and gives action_unknown.
     */
    public static final String getActionName(int nMotionAction)
    {
        switch (nMotionAction)
        {
        case MotionEvent.ACTION_DOWN:           return "ACTION_DOWN";
        case MotionEvent.ACTION_MOVE:           return  "ACTION_MOVE";
        case MotionEvent.ACTION_UP:             return  "ACTION_UP";
        case MotionEvent.ACTION_CANCEL:         return "ACTION_CANCEL";
        case MotionEvent.ACTION_OUTSIDE:        return "ACTION_OUTSIDE";
        case MotionEvent.ACTION_POINTER_UP:     return "ACTION_POINTER_UP";
        case MotionEvent.ACTION_POINTER_DOWN:   return "ACTION_POINTER_DOWN";
        case MotionEvent.ACTION_HOVER_MOVE:     return "ACTION_HOVER_MOVE";
        case MotionEvent.ACTION_SCROLL:         return "ACTION_SCROLL";
        case MotionEvent.ACTION_HOVER_ENTER:    return "ACTION_HOVER_ENTER";
        case MotionEvent.ACTION_HOVER_EXIT:     return "ACTION_HOVER_EXIT";
        }
        return "action_unknown";
    }

    /**
     * Tests in the parent's coordinates, since getHitRect gives the view's bounds in its parent.
     * The point is rounded to the nearest pixel, e.g. (10.6, 3.4) tests (11, 3); a view that is
     * not VISIBLE never hits.
     */
    public final boolean isHit(View view, PointF pt)
    {
        if (view.getVisibility() == View.VISIBLE)
        {
            Rect r = new Rect();
            view.getHitRect(r);
            return r.contains((int)(pt.x + 0.5f), (int)(pt.y + 0.5f));
        }
        return false;
    }
}
