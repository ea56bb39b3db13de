package au.alrevo.webview;

import android.graphics.Rect;
import android.view.View;

/**
 * Tells, on each layout of the window, how high the soft keyboard stands over it.
 */
public class EMKeyboardHeightProvider
{
    public interface EMIKeyboardHeightListener
    {
        /**
         * @param keyboardHeight the keyboard's height in px, 0 when hidden
         * @param screenHeight   the window's height in px
         */
        void OnKeyboardHeightChanged(float keyboardHeight, float screenHeight);
    }

    public EMKeyboardHeightProvider(View decorView, EMIKeyboardHeightListener listener)
    {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            decorView.getWindowVisibleDisplayFrame(visible);
            int screen = decorView.getRootView().getHeight();
            listener.OnKeyboardHeightChanged(Math.max(0, screen - visible.bottom), screen);
        });
    }
}
