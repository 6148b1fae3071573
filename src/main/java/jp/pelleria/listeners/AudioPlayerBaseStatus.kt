/*
 * The statuses an audio player reports through AudioPlayerBaseListener.
 */
package jp.pelleria.listeners

enum class AudioPlayerBaseStatus {
    Failure,
    Incapable,
    Finish
}
