/*
 * Plays short sound effects named by "SEcheck{name}" triggers, allowing overlap by keeping every
 * started player in playerList. The tap sound is throttled to one play per 500 ms. setSilentMove
 * mutes the move sound only when it is played through playMoveSE. Players are released when they
 * finish, or all together by releaseAll, with MediaPlayer.release queued on a ThreadPoolManager
 * pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class SEPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playSE";

    /**
     * The group is greedy: "SEcheck{a}{b}" yields "a}{b".
     */
    private final String TRIGGER_BASE = "SEcheck\\{(.+)\\}";
    /**
     * Example: "others_00001" becomes "se_others_00001".
     */
    private final String TRIGGER_FORMAT = "se_";
    
    public static final String TAP_SOUND_KEY = "others_00001";
    private static final long IGNORE_INTERVAL_MS = 500L;

    /**
     * Only playMoveSE checks this flag; SEcheck triggers for the same key still play.
     */
    private boolean isSilent = false;

    // Moveの音は一定間隔でしか鳴らさない
    private Long lastPlayTimeForTapSound = null;

    /**
     * Holds each player handed to applyBeforePlaying until its release or releaseAll.
     */
    private ArrayList<MediaPlayer> playerList = new ArrayList<>();

    public SEPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs, "SE", PREF_KEY);
    }

    @Override
    protected String getResourceKey(String triggerString) {
        Matcher m = Pattern.compile(TRIGGER_BASE).matcher(triggerString);
        if (! m.find()) return null;

        return m.group(1);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_SE;
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        // タップ音だけ再生間隔を制限
        if (key.equals(TAP_SOUND_KEY)) {
            // 前回再生から一定時間以上開いてなかったら無視
            if (! canPlayMoveSoundInterval()) return null;
        }

        int resourceId = getResourceId(key);
        if (resourceId > 0) {
            return MediaPlayer.create(this.getContext(), resourceId);
        }
        return null;
    }

    public void setSilentMove(boolean b) {
        isSilent = b;
    }

    public void playMoveSE() {
        if (isSilent) return;

        Log.d("SE", "play move se");
        makeAndPlay(TAP_SOUND_KEY);
    }

    public void releaseAll() {
        // Clears the current reference, then queues a release for every tracked player.
        this.setPlayer(null);

        for (MediaPlayer mp: playerList) {
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release,
                    mp::release,null);
        }
        playerList.clear();
    }

    @Override
    public void release() {
        release(this.getPlayer());
    }

    private void release(MediaPlayer mp) {
        if (mp == null) return;

        if (mp == this.getPlayer()) {
            this.setPlayer(null);
        }

        // Also drops players that are not the current one, so the list only holds live players.
        playerList.remove(mp);

        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release,
                mp::release,null);
    }

    @Override
    public String formatResourceKey(String resourceName) {
        return TRIGGER_FORMAT + resourceName;
    }

    public boolean canPlayMoveSoundInterval() {
        long currentTime = new Date().getTime();
        // 前回再生から間隔が空いていない
        if ((lastPlayTimeForTapSound != null) && (lastPlayTimeForTapSound + IGNORE_INTERVAL_MS) > currentTime)
            return false;

        // 再生可能
        lastPlayTimeForTapSound = currentTime;
        return true;
    }

    public void pause() {
        MediaPlayer mp = this.getPlayer();
        if (mp == null) {
            return;
        }
        mp.pause();
    }

    @Override
    public void onFinishPlaying(MediaPlayer mp) {
        super.onFinishPlaying(mp);
        release(mp);
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        playerList.add(mp);
    }
}
