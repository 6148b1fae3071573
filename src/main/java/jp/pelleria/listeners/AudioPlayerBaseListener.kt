/*
 * Has a single method, so Java callers can implement it with a lambda.
 */
package jp.pelleria.listeners

/**
 * Told of each status change of an audio player: its trigger category, the value it was asked to
 * play and what happened.
 */
interface AudioPlayerBaseListener {
    fun onStatusChanged(triggerBase: String, valueBase: String, status: AudioPlayerBaseStatus)
}
