/*
 * Shows a drawable and, for an AnimationDrawable, a background thread posts its start to the main
 * thread, sleeps for the summed frame durations, then invokes onAnimationCompleteListener.
 */
package jp.pelleria.activities

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

class AnimationImageView(
    context: Context,
    animation: Drawable
) : ImageView(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val animator = Thread {
        if (animation !is AnimationDrawable) {
            return@Thread
        }
        mainHandler.post{ animation.start() }
        // 全フレームの表示時間の合計だけ待ってから完了を通知
        Thread.sleep((0 until animation.numberOfFrames).sumOf { animation.getDuration(it).toLong() })
        // Called on the animator thread, and only for an AnimationDrawable; for other drawables it
        // is never called.
        onAnimationCompleteListener()
    }

    var onAnimationCompleteListener: () -> Unit = {}

    fun startAnimation() {
        animator.start()
    }
}
