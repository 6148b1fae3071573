/*
 * Plays voice files stored in the app's private "sounds" file directory, named by the argument of
 * a "CVEXcheck" trigger. At most one player is held: applyBeforePlaying releases the previous one.
 * The same key twice in a row is skipped. Players are released when they finish, with
 * MediaPlayer.release queued on a ThreadPoolManager pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class CVEXPlayer extends AudioPlayerBase {
    /**
     * Same preference key string as CVPlayer, so one setting covers both voice players.
     */
    public static final String PREF_KEY = "playCV";

    private final String TRIGGER = "CVEXcheck";

    public CVEXPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs, null, PREF_KEY);
    }

    @Override
    protected String getStatusChangeCategory() {
        return "CVEX";
    }

    @Override
    protected String getResourceKey(String triggerString) {
        return Str.getCustomSchemeArgument(TRIGGER, triggerString);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CVEX;
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        // The enum name is used as the file name, giving the file-stream path "sounds".
        File path = getContext().getFileStreamPath(ResourceManager.Type.sounds.name());
        File f = new File(path.getAbsolutePath(), key);
        // A missing file returns null before the repeat check, so the remembered key is left
        // unchanged.
        if (! f.exists()) return null;
        Uri u = Uri.fromFile(f);

        // 1つ前と同じファイルの場合、無音。
        if (key.equals(getJustBeforePlayedKey())) {
            return null;
        }
        setJustBeforePlayedKey(key);

        return MediaPlayer.create(this.getContext(), u);
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        // 一個しか持たない
        if (mp != this.getPlayer()) {
            release();
        }
    }

    @Override
    public void onFinishPlaying(MediaPlayer mp) {
        super.onFinishPlaying(mp);
        // Releases the finished player, and clears the held reference only if that player is the
        // current one.
        release(mp);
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

        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release,
                mp::release,null);
    }

    public void pause() {
        MediaPlayer mp = this.getPlayer();
        if (mp == null) {
            return;
        }
        mp.pause();
    }

    @Override
    public String formatResourceKey(String key) {
        // このクラスでは使わない。
        return null;
    }
}
