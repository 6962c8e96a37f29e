/*
 * Declares a subclass of the shared theme's wallpaper service with no added members.
 */
package jp.co.evbelio.android.plus_hanabitaikai;

public class HomeWallpaperService
        extends jp.co.evbelio.android.plus_theme.HomeWallpaperService {
    
}
