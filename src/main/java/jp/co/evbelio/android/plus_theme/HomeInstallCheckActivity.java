/*
 * Launches the +HOME app when it is installed, passing this package's name under theme_package,
 * and otherwise shows a dialog offering to open +HOME's store page. Every path ends in finish(),
 * so the activity never stays on screen behind +HOME, the store or a dismissed dialog.
 */
package jp.co.evbelio.android.plus_theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * テーマの起動画面
 * +HOME があればこのテーマのパッケージ名を渡して +HOME を開き、
 * なければ +HOME のインストールを促す。
 */
public class HomeInstallCheckActivity extends Activity {

    /** +HOME のパッケージ名 */
    public static final String PLUS_HOME_PACKAGE = "jp.co.evbelio.android.plushome";

    /** +HOME に渡すテーマのパッケージ名のキー */
    public static final String EXTRA_THEME_PACKAGE = "theme_package";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when the package is missing or has no launcher entry, and that null is what
        // selects the dialog branch below.
        Intent home = getPackageManager().getLaunchIntentForPackage(PLUS_HOME_PACKAGE);
        if (home != null) {
            home.putExtra(EXTRA_THEME_PACKAGE, getPackageName());
            startActivity(home);
            finish();
            // Returning here keeps the dialog from being built while the activity is already
            // finishing.
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.plus_theme_need_home)
                .setPositiveButton(R.string.plus_theme_install,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=" + PLUS_HOME_PACKAGE)));
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back press cancels the dialog without calling either button listener,
                        // so without this the activity would stay open with nothing shown.
                        finish();
                    }
                })
                .show();
    }
}
