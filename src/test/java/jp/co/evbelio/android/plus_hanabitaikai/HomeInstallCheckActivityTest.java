/*
 * Robolectric tests for the theme's launch screen, covering its three outcomes. When +HOME is
 * present it is opened with the theme package; otherwise the install button opens the store page,
 * and cancel or back just finish. Each test starts the activity through launch() and reads the
 * intents the application recorded as started.
 */
package jp.co.evbelio.android.plus_hanabitaikai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeInstallCheckActivityTest {

    private static final String PLUS_HOME = "jp.co.evbelio.android.plushome";

    private final Application mApplication = RuntimeEnvironment.getApplication();

    /** ランチャーと同じく、マニフェストの起動画面を開く */
    private Activity launch() throws ClassNotFoundException {
        Intent intent = mApplication.getPackageManager()
                .getLaunchIntentForPackage(mApplication.getPackageName());
        // The class comes from the manifest's launcher intent rather than being named here, so the
        // test runs against whatever activity this package declares as its entry point.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** ダイアログのボタンを押す (-1: インストール, -2: キャンセル, 0: 戻る) */
    private static void press(int button) {
        // Only the most recently shown dialog is pressed, so this must follow the matching
        // launch().
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive and negative button ids are -1 and -2, so 0 cannot clash with them and
        // stands for the back key.
        if (button == 0) {
            dialog.onBackPressed();
        } else {
            dialog.getButton(button).performClick();
        }
        // Runs the work that the click or cancel posted to the main looper, so finish() has
        // already happened when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensPlusHomeWithThemePackageWhenInstalled() throws Exception {
        ComponentName home = new ComponentName(PLUS_HOME, PLUS_HOME + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding a component with a MAIN/LAUNCHER filter is what makes getLaunchIntentForPackage
        // return an intent for +HOME.
        shadowOf(mApplication.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(mApplication.getPackageManager()).addIntentFilterForActivity(home, filter);

        Activity activity = launch();

        Intent started = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(home, started.getComponent());
        assertEquals(mApplication.getPackageName(), started.getStringExtra("theme_package"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installButtonOpensStorePageWhenMissing() throws Exception {
        Activity activity = launch();
        press(AlertDialog.BUTTON_POSITIVE);

        Intent started = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + PLUS_HOME, started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndBackFinishWithNothingStarted() throws Exception {
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, 0}) {
            Activity activity = launch();
            press(button);
            assertTrue(activity.isFinishing());
        }
        // Checked once after both rounds, so a queued intent from either the cancel round or the
        // back round would still be found here.
        assertNull(shadowOf(mApplication).getNextStartedActivity());
    }
}
