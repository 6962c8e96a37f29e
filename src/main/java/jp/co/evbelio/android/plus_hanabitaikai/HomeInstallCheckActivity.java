/*
 * Declares a subclass of the shared theme's install-check activity with no added members.
 */
package jp.co.evbelio.android.plus_hanabitaikai;

public class HomeInstallCheckActivity
        extends jp.co.evbelio.android.plus_theme.HomeInstallCheckActivity {
}
