package jp.co.evbelio.android.plushome.lib.v3.util;

/**
 * ログ出力
 */
public final class Log {

    private Log() {
    }

    /**
     * 例外をエラーとして出力する
     * @param tag タグ
     * @param e 例外
     */
    public static void e(String tag, Throwable e) {
        // The throwable is passed as well, so its stack trace is logged.
        android.util.Log.e(tag, e.getMessage(), e);
    }
}
