/*
 * Compile-time settings for the app: push mode, the payment API path and product prefix, a table
 * of purchasable prices, audio volumes and file formats, switches for Firebase, Unity and tracking
 * SDKs, and sizes for the tap effect and a button. Every member is static, and no code here reads
 * any of them. The primitive and String fields are static final with constant initializers, so
 * Java inlines them into the classes that use them, and changing one means recompiling those
 * classes. The list and the map are mutable collections held by final references.
 */
package jp.pelleria.support;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All fields are static, so callers refer to them as constant.NAME without creating an instance.
 */
public class constant {
    /**
     * Push Notification の受信 送信形式を決定する
     */
    public static final String PUSH_TYPE = "3";

    /**
     * FirebaseStorageのStorageURL
     */
    public static final String FIREBASE_STORAGE_URL = "";

    /**
     * 電子マネーID(AppStoreID/PlayStoreID)にPriceを使用するか
     * 通常はPaymentIDを使用、PriceをIDとする場合にはtrue
     */
    public static final boolean PAYMENT_ID_USE_PRICE = false;

    /**
     * 決済APIのURLを決定(デフォルトは"api/payment/google")
     */
    public static final String PAYMENT_PAGE =
            "api/payment/google";

    /**
     * 決済APIのProductIDのPrefix部分を決定(デフォルトは"jp.co.ex.ragnarok.doj_product")
     */
    public static final String PAYMENT_PREFIX =
            "jp.co.ex.ragnarok.doj_product";

    /**
     * 購入可能な金額を記述。
     * PaymentID専用の処理のため、PaymentIDとPriceを紐づける場合には無意味
     */
    public static final Integer[] PAYMENT_PRICE_LIST = {
            160, 320, 480, 800, 1200, 3200, 4900, 10000, 11800, 15000, 15800, 20000,
            0, 0, 0, 0, 0, 0, 0, 0,
            160,    // 1
            320,    // 2
            480,    // 3
            650,    // 4
            800,    // 5
            1000,   // 6
            1100,   // 7
            1200,   // 8
            1500,   // 9
            1600,   // 10
            1800,   // 11
            1900,   // 12
            2000,   // 13
            2200,   // 14
            2400,   // 15
            2600,   // 16
            2800,   // 17
            2900,   // 18
            3000,   // 19
            3200,   // 20
            3400,   // 21
            3600,   // 22
            3800,   // 23
            3900,   // 24
            4000,   // 25
            4100,   // 26
            4200,   // 27
            4400,   // 28
            4600,   // 29
            4800,   // 30
            4900,   // 31
            5000,   // 32
            5200,   // 33
            5400,   // 34
            5600,   // 35
            5800,   // 36
            5900,   // 37
            6000,   // 38
            6200,   // 39
            6400,   // 40
            6600,   // 41
            6800,   // 42
            6900,   // 43
            7000,   // 44
            7200,   // 45
            7400,   // 46
            7600,   // 47
            7800,   // 48
            7900,   // 49
            8000,   // 50
            8800,   // 51
            9800,   // 52
            10000,  // 53
            10800,  // 54
            11800,  // 55
            12800,  // 56
            13800,  // 57
            14800,  // 58
            15000,  // 59
            15800,  // 60
            17800,  // 61
            18800,  // 62
            19800,  // 63
            20000,  // 64
            21800,  // 65
            23800,  // 66
            24800,  // 67
            26800,  // 68
    };

    /**
     * Volume values for the voice, effect, music and extra-voice channels. All four are 1.0f.
     */
    public static final float AUDIO_VOLUME_CV = 1.0f;
    public static final float AUDIO_VOLUME_SE = 1.0f;
    public static final float AUDIO_VOLUME_BGM = 1.0f;
    public static final float AUDIO_VOLUME_CVEX = 1.0f;

    /**
     * デフォルトボリュームなどの場合にリソースから音声を再生する場合の拡張子を記述する
     */
    public static final ArrayList<String> AUDIO_USING_EXTENSION_LIST = new ArrayList<String>() {{
        // The double-brace initializer creates an anonymous ArrayList subclass. Final fixes only
        // the reference, so code elsewhere can still add or remove entries at runtime.
        add("mp3");
    }};

    /**
     * 音声再生時に 特定の音声再生率を変更する場合
     * 通常Mapは空
     */
    public static final HashMap<String, Integer> AUDIO_CV_RATE_MAP = new HashMap<String, Integer>() {{
    }};

    /**
     * Constant boolean switches like this one are inlined into the classes that check them.
     */
    public static final boolean USE_FIREBASE_DOWNLOAD = false;

    /**
     * 音声ファイルを再生時に重複して(同じ音声を同時に)再生するか
     */
    public static final boolean ENABLE_PLAY_SE_CONCURRENTLY = true;

    public static final boolean ENABLE_MOVE_SE = false;

    /**
     * パーティートラックAPPIDを指定
     * この値が0のままの場合は利用しない
     */
    public static final int PARTYTRACK_APPID = 0;

    /**
     * パーティートラックAPPKEYを指定(文字列型)
     * PARTYTRACK_APPIDで設定したIDと同じゲームのキーを指定すること
     * このキーが空の場合は利用しない
     */
    public static final String PARTYTRACK_APPKEY = "";

    public static final boolean RENEW_UNITY = true;

    // adjust
    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
    /**
     * The signature fields are int constants, unlike the String app token above.
     */
    public static final int ADJUST_SIGNATURE_SECRET = 1;
    public static final int ADJUST_SIGNATURE_INFO_1 = 0;
    public static final int ADJUST_SIGNATURE_INFO_2 = 0;
    public static final int ADJUST_SIGNATURE_INFO_3 = 0;
    public static final int ADJUST_SIGNATURE_INFO_4 = 0;

    /**
     * These Adjust fields have no modifier, so they are package-private and visible only inside
     * jp.pelleria.support.
     */
    static final String ADJUST_EVENT_TOKEN_UNIQUE = "j5w6i9"; // ユニークを1度のみ
    static final String ADJUST_EVENT_TOKEN_OVERALL = "vte239"; // 累計を上書き
    /**
     * Package-private int, inlined wherever it is compared.
     */
    static final int ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER = 730;
    static final String ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE = "jf1rep";

    /**
     * USE_UNITY : unityを使用するか、しないか。
     * 使う場合は1
     */
    public static final int USE_UNITY = 1;

    public static final boolean USE_FIREBASE_ANALYTICS = true;

    /**
     * Package-private like the other RENEW_BUTTON fields below.
     */
    static final boolean RENEW_BUTTON_ICON_RIGHT = false;

    /**
     * Width and height are kept separate so the tap effect image can be made non-square.
     */
    public static final int TAP_EFFECT_IMAGE_SIZE_WIDTH = 100;
    public static final int TAP_EFFECT_IMAGE_SIZE_HEIGHT = 100;

    static final int RENEW_BUTTON_ICON_WIDTH_BASE = 30;
    static final int RENEW_BUTTON_PADDING_TOP = 15;
    static final int RENEW_BUTTON_PADDING_HORIZONTAL = 4;
    /**
     * Double, not int, so the aspect ratio can be fractional.
     */
    static final double RENEW_BUTTON_FIX_HEIGHT_ASPECT = 1.0;
}
