/*
 * Base for audio players driven by URL triggers. A URL containing the category plus "check"
 * selects a resource key through the subclass, and a MediaPlayer built by the subclass is started
 * only if the preference trigger reports it on. Outcomes (Failure, Incapable, Finish) go to one
 * shared static listener, tagged with the category and the last trigger value. Subclasses supply
 * the key lookup, player creation, volume, key formatting and release, and the started player is
 * kept in player.
 */
package jp.pelleria.audio

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.media.MediaPlayer
import jp.pelleria.components.PreferenceTrigger
import jp.pelleria.listeners.AudioPlayerBaseListener
import jp.pelleria.listeners.AudioPlayerBaseStatus
import jp.pelleria.support.Str
import kotlin.jvm.JvmStatic

abstract class AudioPlayerBase(
    protected val context: Context,
    sp: SharedPreferences,
    private val triggerBase: String?,
    prefKey: String
) {
    /**
     * Static, so every player instance reports to the same listener.
     */
    companion object {
        @JvmStatic
        var statusListener: AudioPlayerBaseListener? = null
    }

    private val prefTrigger: PreferenceTrigger

    /**
     * Defaults to triggerBase, or "" when it is null; the trigger key is this plus "check", so
     * "bgm" gives "bgmcheck".
     */
    protected open val statusChangeCategory: String = triggerBase ?: ""

    var player: MediaPlayer? = null

    init {
        prefTrigger = PreferenceTrigger(sp, prefKey, triggerBase ?: "")
    }

    private fun getTriggerKey(): String {
        return statusChangeCategory + "check"
    }

    protected var justBeforePlayedKey: String? = null

    fun resetJustBeforePlayedKey() {
        justBeforePlayedKey = null
    }

    protected open fun isMatchedTrigger(url: String): Boolean {
        return url.contains(getTriggerKey())
    }

    fun isMatched(url: String): Boolean {
        return isMatchedTrigger(url)
    }

    fun getTriggerHashByUrl(url: String): String? {
        // Wraps the scheme argument in braces after the key, so key "bgmcheck" with argument "3"
        // gives "bgmcheck{3}"; returns null when the argument is missing.
        return Str.getCustomSchemeArgument(key = getTriggerKey(), url = url)?.let { "${getTriggerKey()}{$it}" }
    }

    fun playMatched(url: String): Boolean {
        if (!isMatchedTrigger(url = url)) {
            return false
        }

        // トリガー値を取得
        Str.getCustomSchemeArgument(key = getTriggerKey(), url = url)?.let { triggerValue = it }

        // キーを取得
        val key = getResourceKey(url = url)
        // A null key reports Failure, while an empty key returns false without any report;
        // triggerValue keeps its previous value if the URL has no argument.
        if (key == null) {
            Companion.statusListener?.onStatusChanged(
                triggerBase = statusChangeCategory,
                valueBase = triggerValue,
                status = AudioPlayerBaseStatus.Failure
            )

            return false
        } else if (key.isEmpty()) {
            return false
        }

        return makeAndPlayInternal(key = key)
    }

    // 音声ファイルのキーを取得
    protected abstract fun getResourceKey(url: String): String?
    protected open fun applyBeforePlaying(player: MediaPlayer) { }

    /**
     * The last trigger value or resource key, sent as valueBase in every status report.
     */
    private var triggerValue: String = ""

    protected fun makeAndPlay(resourceKey: String): Boolean {
        triggerValue = resourceKey

        return makeAndPlayInternal(resourceKey)
    }

    private fun makeAndPlayInternal(key: String): Boolean {
        // canPlay is checked only after makePlayer returns a player, which is released when it may
        // not play. Either failing reports Incapable.
        val player = makePlayer(key)?.let { if (canPlay()) it else { it.release(); null } }

        // プレイヤー作成に失敗した場合、または再生できない場合
        if (player == null) {
            Companion.statusListener?.onStatusChanged(
                triggerBase = statusChangeCategory,
                valueBase = triggerValue,
                status = AudioPlayerBaseStatus.Incapable
            )

            return false
        }

        // Runs before the player is stored, the completion listener is set and the volume is
        // applied.
        applyBeforePlaying(player)

        // プレイヤーを保持
        this.player = player

        // 再生・再生終了リスナー登録
        player.setOnCompletionListener {
            onFinishPlaying(it)
        }

        // 音量設定
        player.setVolume(getVolume(), getVolume())

        player.start()
        return true
    }

    // 音声ファイルに関する音量
    protected abstract fun getVolume(): Float
    protected abstract fun makePlayer(resourceKey: String): MediaPlayer?
    fun updatePref(url: String): Boolean {
        // Without a triggerBase there is no preference to update.
        triggerBase ?: return false

        return prefTrigger.updatePrefBase(url)
    }

    open fun onFinishPlaying(player: MediaPlayer) {
        Companion.statusListener?.onStatusChanged(
            triggerBase = statusChangeCategory,
            valueBase = triggerValue,
            status = AudioPlayerBaseStatus.Finish
        )
    }

    fun canPlay(): Boolean {
        return prefTrigger.isPrefValueOn(value = true)
    }


    /**
     * Returns 0 when formatResourceKey gives null or no raw resource has that name, as
     * getIdentifier does.
     */
    fun getResourceId(resourceKey: String): Int {
        val rawName = formatResourceKey(resourceKey) ?: return 0
        return context.resources.getIdentifier(rawName, "raw", context.packageName)
    }
    /**
     * Returns null for an unknown id instead of throwing.
     */
    fun getResourceName(resourceId: Int): String? {
        return try {
            context.resources.getResourceName(resourceId)
        } catch (_: Resources.NotFoundException) {
            null
        }
    }

    abstract fun release()

    abstract fun formatResourceKey(resourceKey: String): String?
    fun getTriggeredConfigByUrl(url: String): String? {
        return prefTrigger.getTriggeredConfigByUrl(url = url)
    }
}
