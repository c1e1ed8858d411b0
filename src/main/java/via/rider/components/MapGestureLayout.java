package via.rider.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import via.rider.listeners.TouchListener;
import via.rider.util.ViaLogger;

/**
 * Container view that wraps map, so gestures can be intercepted by it.
 * <p>
 */
public class MapGestureLayout extends FrameLayout {

    private static final ViaLogger LOG = ViaLogger.forClass(MapGestureLayout.class);


    /**
     * Interface used to implement gestures on map.
     */
    public interface GestureListener {
        /**
         * Function that is called when double tap is detected on map.
         *
         */
        void onDoubleTap();

        /**
         * Function that is called when single touch is detected on map, normally when panning.
         *
         * @param distanceX distance scrolled along the x axis.
         * @param distanceY distance scrolled along the y axis.
         */
        void onPan(float distanceX, float distanceY);

        /**
         * Function that is called when user touches map with two or more fingers.
         */
        void onPanMultiTouch();


        /**
         * Function that is called after each scroll event on the map.
         */
        void onScrollEnd();

        /**
         * Function that is called when two touch is detected on map, normally when zooming.
         *
         * @param factor scale factor, provide factor for zoom in/out.
         */
        void onZoom(double factor);

        /**
         * Function that is called when the touch is released. The provided boolean represents if
         * a scale gesture was started.
         *
         * @param wasZoomed <code>true</code> when the gesture is considered as a zoom,
         *                  <code>false</code> otherwise.
         */
        void onScaleEnded(boolean wasZoomed);


        /**
         * Function that is called when the map is disabled and user touches the map.
         *
         * @param event motion event that gets ignored because map is disabled.
         */
        void onDisabledTouch(MotionEvent event);


        /**
         * Function that is called when a touch on the map begins.
         *
         * @param x the x coordinate of the point when the user has touched.
         * @param y the y coordinate of the point when the user has touched.
         */
        void onTouchDown(float x, float y);
    }


    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureListener listener;
    private TouchListener mapInteractionListener;

    private boolean scaled = false;
    /**
     * Starts off. Until setGesturesEnabled(true) is called, pan, zoom and scale-end callbacks are
     * not sent, while double tap, scroll end and touch down still fire.
     */
    private boolean gesturesEnabled = false;

    /**
     * The listener is set only when the context implements GestureListener; otherwise every
     * listener callback is skipped.
     */
    public MapGestureLayout(Context context) {
        super(context);
        if (context instanceof GestureListener) {
            listener = (GestureListener) context;
        }

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // With long press enabled, GestureDetector stops reporting scrolls after a long press
        // fires. Turning it off keeps pans working after the finger rests.
        gestureDetector.setIsLongpressEnabled(false);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }


    /**
     * Method that enables or disables gestures on map.
     *
     * @param gesturesEnabled state of gestures on map.
     */
    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    /**
     * The detectors see every event on its way to the map child without consuming it. The stream
     * is only taken from the child while the view is disabled.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true intercepts the gesture, so the map child receives nothing while disabled.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onDisabledTouch(ev);
            }
            return true;
        }

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        if(null != mapInteractionListener){
            mapInteractionListener.onTouch(ev);
        }

        // The scale detector is fed only while gestures are enabled, so scaled can only become
        // true in that state.
        if (gesturesEnabled) {
            if (scaleDetector != null) {
                scaleDetector.onTouchEvent(ev);
            }

            // ACTION_UP arrives only when the last finger lifts (ACTION_POINTER_UP is a different
            // action). onScaleEnded therefore fires once per gesture, and scaled is reset for the
            // next one.
            if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
                if (scaled) {
                    LOG.debug("Up true");
                    listener.onScaleEnded(true);
                } else {
                    LOG.debug("Up false");
                listener.onScaleEnded(false);
                }
                scaled = false;
            }
        }

        if(ev.getAction() == MotionEvent.ACTION_DOWN && listener != null){
            listener.onTouchDown(ev.getX(), ev.getY());
        }

        // If the framework throws IllegalStateException, it is logged and the event is not
        // intercepted, so it still reaches the map.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalStateException exc) {
            LOG.error(exc.getMessage());
        }
        return false;
    }

    /**
     *  Listener of the gesture recognition
     *
     *  @param mapInteractionListener listener interface to react on map interaction
     */
    public void setMapInteractionListener(@NonNull TouchListener mapInteractionListener) {
        this.mapInteractionListener = mapInteractionListener;
    }

    /**
     * Simple gestures listener used for single touch gesture.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // A double tap is two down-up events in close vicinity.
        // The two taps should come close together in time and space.

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null) {
                listener.onDoubleTap();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (listener != null) {
                if (gesturesEnabled && e1 != null && e2 != null) {
                    // A pan needs exactly one pointer in both events and no scale yet in this
                    // gesture. Once a pinch has begun, the remaining scrolls are reported as
                    // multi-touch until the finger lifts.
                    if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1 && !scaled) {
                        LOG.info("On pan 1");
                        listener.onPan(distanceX, distanceY);
                    } else  {
                        // scaling/pinching in progress
                        LOG.info("On pan");
                        listener.onPanMultiTouch();
                    }


                }
                // Called after every scroll event whenever a listener exists, even when gestures
                // are disabled or an event is null.
                listener.onScrollEnd();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LOG.info("On long");
            super.onLongPress(e);
        }
    };

    /**
     * Simple scale gesture listener used to react on two touch gesture.
     * <p>
     */
    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        float lastSpan;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastSpan = detector.getCurrentSpan();

            if (listener != null) {
                if (gesturesEnabled) {
                    // Marks the gesture as a zoom so that ACTION_UP reports onScaleEnded(true) and
                    // onScroll stops reporting single-finger pans.
                    scaled=true;
                }
            }

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Base-2 log of the per-event scale, so zoom in and out are symmetric: 2.0 gives 1,
            // 0.5 gives -1, 1.0 gives 0. Factors from successive events add up to the total
            // change.
            double factor = Math.log(detector.getScaleFactor()) / Math.log(2);
            if (listener != null) {
                if (gesturesEnabled) {
                    listener.onZoom(factor);
                }
            }
            return true;
        }
    };
}
