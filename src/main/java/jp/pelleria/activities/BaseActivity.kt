package jp.pelleria.activities

import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlin.math.roundToInt

//
// アクティビティ共通の処理を定義する
//
abstract class BaseActivity : Crz7UnityPlayerActivity() {
    private var hitView: View? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private fun getTapEffectAnimationId(): Int {
        // getIdentifier returns 0 when no "effect" drawable exists; canUseEffect relies on this.
        return resources.getIdentifier("effect", "drawable", this.packageName)
    }

    private fun canUseEffect(): Boolean {
        return getTapEffectAnimationId() > 0
    }

    abstract fun onTouchLayoutClickListener(event: MotionEvent)

    private var tapLayout: RelativeLayout? = null
    /**
     * Does nothing when the layout has no "tap_layout" view.
     */
    fun setTapLayout() {
        tapLayout = this.findViewById(getTapLayoutId())
            ?: return
        this.setTapLayout(tapLayout)
    }

    private val imageRectBase = RectF()

    fun setTapLayout(viewGroup: ViewGroup?) {
        if (!canUseEffect()) {
            return
        }

        val magnification = this.resources.displayMetrics.density
        // Example: density 2 gives a 200 px effect and an offset of -100 on both axes.
        val magnificationSize = 100f * magnification

        val magHalf = -(magnificationSize / 2)
        // imageRectBase is an empty rect placed at (magHalf, magHalf), however often this runs. Each
        // effect copies it and moves it by the tap point, so translationX = tap x - 100 at density 2.
        imageRectBase.offsetTo(magHalf, magHalf)

        // Returning true consumes every event. onTouchLayoutClickListener sees all actions, but an
        // effect is created only on ACTION_DOWN.
        viewGroup?.setOnTouchListener { _, event: MotionEvent ->
            // タップイベント処理
            onTouchLayoutClickListener(event)

            if (isEffectCreationIgnored(event)) {
                return@setOnTouchListener true
            }

            // エフェクトを作成・実行
            val view = createEffectView(event)
            viewGroup.addView(view)
            viewGroup.bringChildToFront(view)
            true
        }
        viewGroup?.bringToFront()
    }

    private fun getTapLayoutId(): Int {
        return this.resources.getIdentifier("tap_layout", "id", this.packageName)
    }

    private fun isEffectCreationIgnored(event: MotionEvent): Boolean {
        return event.action != MotionEvent.ACTION_DOWN
    }

    private fun createEffectView(event: MotionEvent): ImageView {
        // With no drawable, a plain ImageView with no animation is returned and still added.
        val drawable = createAnimation() ?: return ImageView(applicationContext)

        // タップ座標に合わせて位置を調整
        val imageRect = RectF(imageRectBase)
        imageRect.offset(event.x, event.y)

        // 作成
        val view = AnimationImageView(applicationContext, drawable)
        view.setImageDrawable(drawable)
        view.translationX = imageRect.centerX()
        view.translationY = imageRect.centerY()
        view.scaleType = ImageView.ScaleType.FIT_XY
        view.isClickable = false
        // Completion is reported on the animator thread, so removal is posted to the main thread.
        // The view leaves the group it was added to, which need not be tapLayout.
        view.onAnimationCompleteListener = {
            mainHandler.post{
                (view.parent as? ViewGroup)?.removeView(view)
            }
        }
        view.startAnimation()
        return view
    }

    private fun createAnimation(): Drawable? {
        val id = getTapEffectAnimationId()
        // リソースから画像を読み込み
        return resources.getDrawable(id, null)
    }

    /**
     * Tracks one view per gesture in hitView. ACTION_DOWN claims a hit view, and leaving it during
     * ACTION_MOVE releases it, and so does ACTION_CANCEL, which ends the gesture. Returns true only
     * on ACTION_UP inside the claimed view; other actions leave hitView unchanged.
     */
    protected fun isTouchView(view: View, event: MotionEvent): Boolean {
        if (view.visibility != View.VISIBLE) {
            return false
        }
        val rect = Rect()
        view.getHitRect(rect)
        val result = rect.contains(event.x.roundToInt(), event.y.roundToInt())

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 別のviewが拾っていたら何もしない
                if (hitView != null) {
                    return false
                }
                // タッチ判定
                if (result) {
                    hitView = view
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // viewが異なる場合は何もしない
                if (hitView != view) {
                    return false
                }
                if (!result) {
                    // タッチが外れた場合
                    hitView = null
                    return false
                }
            }
            MotionEvent.ACTION_UP -> {
                // viewが異なる場合は何もしない
                if (hitView != view) {
                    return false
                }
                // クリック開放したview
                hitView = null
                return result
            }
            MotionEvent.ACTION_CANCEL -> {
                hitView = null
            }
        }

        return false
    }
}
