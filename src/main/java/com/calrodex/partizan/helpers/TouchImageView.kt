/*
 * Lets a pinch zoom the image. A ScaleGestureDetector gets every touch, multiplies a running zoom
 * that is clamped to 1x–4x, and applies it as the view's scale around the fingers' focus point.
 */
package com.calrodex.partizan.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * The gallery's image view: a pinch zooms the image around the fingers, between 1x and 4x.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    /**
     * The current zoom factor. It can be read from outside but is changed only by pinching.
     */
    var zoom = 1f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Each gesture step multiplies the zoom. For example, 3.5 × 1.2 = 4.2 is clamped to 4,
            // and 1 × 0.8 is clamped to 1.
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, 4f)
            // The pivot is moved to the gesture focus, so the image grows around the fingers and
            // not around its center.
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = zoom
            scaleY = zoom
            return true
        }
    })

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Returning true keeps receiving the rest of the gesture, including second-finger events.
        return true
    }
}
