/*
 * Plays bundled voice resources selected by "CVcheck{voice_n}" triggers. Only indexes that resolve
 * to a resource are accepted, and an index repeated immediately is skipped. At most one player is
 * kept, and finished players are released on a ThreadPoolManager pool. playVoiceRandom picks a
 * trigger by weight from constant.AUDIO_CV_RATE_MAP.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

public class CVPlayer extends AudioPlayerBase {
    public static final String PREF_KEY = "playCV";

    /**
     * Example: "CVcheck{voice_12}" captures "12".
     */
    private final String TRIGGER_BASE = "CVcheck\\{voice_(\\d{0,10})\\}";
    /**
     * Example: key "12" formats to "cv_00012".
     */
    private final String TRIGGER_FORMAT = "cv_%05d";

    public CVPlayer(Context context, SharedPreferences prefs) {
        super(context, prefs, "CV", PREF_KEY);
    }

    @Override
    protected boolean isMatchedTrigger(String triggerString) {
        return Pattern.compile(TRIGGER_BASE).matcher(triggerString).find();
    }

    @Override
    protected String getResourceKey(String triggerString) {
        Matcher m = Pattern.compile(TRIGGER_BASE).matcher(triggerString);
        if (! m.find()) return null;

        int indexValue = Integer.parseInt(m.group(1));
        int resourceId = getResourceId(String.valueOf(indexValue));
        // An index without a resource yields null.
        if (resourceId == 0) return null;

        return String.valueOf(indexValue);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CV;
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        // Normalises the key: "007" becomes 7.
        int resourceId = getResourceId(String.valueOf(Integer.parseInt(key)));

        // 1つ前と同じファイルの場合、無音。
        if (key.equals(getJustBeforePlayedKey())) {
            return null;
        }

        if (resourceId > 0) {
            setJustBeforePlayedKey(key);
            return MediaPlayer.create(this.getContext(), resourceId);
        }

        return null;
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        // 一個しか持たない
        if (mp != this.getPlayer()) {
            release();
        }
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

    public boolean hasFile() {
        // Reports whether the index-1 voice resource exists.
        return getResourceId("1") > 0;
    }

    @Override
    public String formatResourceKey(String resourceKey) {
        return String.format(TRIGGER_FORMAT, Integer.parseInt(resourceKey));
    }

    @Override
    public void onFinishPlaying(MediaPlayer mp) {
        super.onFinishPlaying(mp);
        release(mp);
    }

    public void pause() {
        MediaPlayer mp = this.getPlayer();
        if (mp == null) return;
        mp.pause();
    }

    public void playVoiceRandom(){
        if (constant.AUDIO_CV_RATE_MAP.size() <= 0) return;

        int balance = 0;
        // The weights are summed into the range for the draw.
        for (Integer b: constant.AUDIO_CV_RATE_MAP.values()) {
            balance += b;
        }

        // 重みに応じてランダムに選ぶ
        int random = new Random().nextInt(balance);
        // Example: weights voice_1 = 3 and voice_2 = 1 give a balance of 4. Draws 0 to 2 land on
        // the first entry and 3 on the second, in the map's iteration order.
        for (Map.Entry<String, Integer> el: constant.AUDIO_CV_RATE_MAP.entrySet()) {
            random -= el.getValue();
            if (random < 0) {
                // The map keys are wrapped as "CVcheck{key}", so they must look like "voice_n" to
                // match TRIGGER_BASE.
                playMatched("CVcheck{"+ el.getKey() + "}");
                break;
            }
        }
    }
}
