/*
 * Plays looping background music chosen by trigger strings of the form "BGMcheck{MUSIC_n_START}".
 * getResourceKey records the chosen track in playingResourceId, and makePlayer builds from that
 * field rather than from its key. Playback resumes from savedPosition, which is captured when a
 * playing track is released. MediaPlayer.release itself runs on a ThreadPoolManager pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class BGMPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playBGM";

    /**
     * Resource id of the selected track; 0 or below means none, and makePlayer then returns null.
     * It starts at the resource for key "1".
     */
    private int playingResourceId;
    /**
     * Captured only by release(true) while playing; applied through seekTo in applyBeforePlaying.
     */
    private int savedPosition;

    /**
     * The digits are captured as group 1. For example, "BGMcheck{MUSIC_3_START}" yields "3".
     */
    private final String TRIGGER_BASE = "BGMcheck\\{MUSIC_(\\d{0,10})_START\\}";
    /**
     * Example: key "3" formats to "bgm_03".
     */
    private final String TRIGGER_FORMAT = "bgm_%02d";

    public BGMPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs, "BGM", PREF_KEY);
        playingResourceId = this.getResourceId("1");
    }

    @Override
    protected boolean isMatchedTrigger(String triggerString) {
        return Pattern.compile(TRIGGER_BASE).matcher(triggerString).find();
    }

    @Override
    protected String getResourceKey(String triggerString) {
        Matcher m = Pattern.compile(TRIGGER_BASE).matcher(triggerString);
        if (!m.find()) return null;

        // Parsing drops leading zeros, so "MUSIC_03" becomes key "3".
        int indexValue = Integer.parseInt(m.group(1));
        int resourceId = getResourceId(String.valueOf(indexValue));
        if (resourceId == 0) return null;

        // 前回再生したBGMと同じ場合は再生挙動をしない
        if (playingResourceId == resourceId) {
            // Returns "" instead of null, leaving playingResourceId unchanged.
            return "";
        }
        playingResourceId = resourceId;

        return String.valueOf(indexValue);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_BGM;
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        // 再生するBGMが設定されていなければ、無音
        if (playingResourceId <= 0) return null;

        // Only a current player is released, and with includePlaying false savedPosition becomes
        // 0, so a switched track starts from the beginning. When there is no player, as in resume,
        // savedPosition is kept.
        release(false);
        return MediaPlayer.create(this.getContext(), playingResourceId);
    }

    @Override
    public void release() {
        release(true);
    }

    private void release(boolean includePlaying) {
        MediaPlayer mp = this.getPlayer();
        if (mp == null) return;

        // Example: if release() runs at 42000 ms into a playing track, savedPosition becomes 42000
        // and the next created player seeks there.
        if (mp.isPlaying() && includePlaying) {
            savedPosition = mp.getCurrentPosition();
            mp.stop();
        } else {
            savedPosition = 0;
        }
        this.setPlayer(null);

        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release,
                mp::release,null);
    }

    public void resume() {
        MediaPlayer mp = this.getPlayer();
        // Already playing: nothing to do. A paused player has a non-null mp and is started again
        // below.
        if (playingResourceId > 0 && mp != null && mp.isPlaying()) return;
        // A paused player goes on from where it was paused.
        if (mp != null) {
            mp.start();
            return;
        }

        // There is no player, so one is rebuilt through makeAndPlay and starts at savedPosition.
        String idKey = this.getResourceName(playingResourceId);
        if (idKey != null) {
            makeAndPlay(idKey);
        }
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        mp.setLooping(true);
        mp.seekTo(savedPosition);
    }
    
    public void updateAfter()
    {
        if (this.canPlay()) {
            // The reset only affects a newly created player. An existing paused player simply
            // continues.
            savedPosition = 0;
            this.resume();
        } else {
            this.release();
        }
    }

    public void pause() {
        MediaPlayer mp = this.getPlayer();
        if (mp == null) {
            return;
        }
        mp.pause();
    }
    
    public void stop(boolean resetPlayingId) {
        if (resetPlayingId) {
            // With true, makePlayer returns null until a trigger or setInitBgm selects a track
            // again.
            playingResourceId = 0;
        }
    	release(false);
    }
    

    public void clear() {
        playingResourceId = 0;
    }

    @Override
    public String formatResourceKey(String resourceKey) {
        return String.format(TRIGGER_FORMAT, Integer.parseInt(resourceKey));
    }

    public void setInitBgm() {
        playingResourceId = this.getResourceId("1");
    }
}
