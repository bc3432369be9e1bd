package ui;

import android.view.Window;

/** Window protection from API 31: other apps' overlay windows are hidden over this one. */
public final class WindowStyle {
    public static void protectWindow(Window window) {
        window.setHideOverlayWindows(true);
    }
}
