package jp.co.evbelio.android.plushome.lib.v3.util;

import java.util.Locale;

/**
 * 端末の地域と言語
 */
public final class Localizer {

    private Localizer() {
    }

    /**
     * 国コードの取得
     * @return 既定のロケールの国コード (例: JP)
     */
    public static String getCountryCode() {
        // This is an empty string when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * 国コード付きの言語コードの取得
     * @return 既定のロケールの言語と国を _ で繋いだもの (例: ja_JP)
     */
    public static String getLanguageCodeWithCountry() {
        Locale locale = Locale.getDefault();
        // With no country set, the result ends in a bare underscore, such as "ja_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
