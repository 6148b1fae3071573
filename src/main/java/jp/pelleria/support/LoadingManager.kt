/*
 * Drives a loading overlay in the given activity. It finds the overlay layout and its animated
 * image, starts the frame animation on construction, and shows or hides the layout on request.
 * Both views are nullable, so each method does nothing for a view missing from the activity's
 * layout.
 */
package jp.pelleria.support

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import jp.pelleria.R

class LoadingManager(activity: Activity) {

    private val animationLayout: RelativeLayout? = activity.findViewById(R.id.loadingLayout)
    private val animationView: ImageView? = activity.findViewById(R.id.loadingAnimation)

    init {
        startAnimation()
    }

    private fun startAnimation() {
        val background = animationView?.background
        if (background is AnimationDrawable) {
            // Set to loop, so the animation keeps running while the overlay stays visible.
            background.isOneShot = false
            background.start()
        }
    }

    val isShowLoadingView: Boolean
        get() {
            return animationLayout != null && animationLayout.visibility == View.VISIBLE
        }

    fun showLoadingView() {
        val background = animationView?.background
        // An animation with no frames leaves the overlay hidden.
        if (background is AnimationDrawable && background.numberOfFrames <= 0) {
            return
        }

        animationLayout?.let {
            // Raises the overlay above its sibling views before making it visible.
            it.bringToFront()
            it.visibility = View.VISIBLE
        }
        startAnimation()
    }

    fun hideLoadingView() {
        if (animationLayout != null) {
            animationLayout.visibility = View.GONE
        }
    }

}
