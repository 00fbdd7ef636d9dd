package in.nortatec.safedriveapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/* RelativeLayout that tells its listener when it shrinks a lot (the soft keyboard is shown) or grows back. */
public class RelativeLayoutThatDetectsSoftKeyboard extends RelativeLayout {

    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
    }

    private Listener listener;
    private int fullHeight;
    private boolean keyboardShown;

    public RelativeLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        fullHeight = Math.max(fullHeight, height);
        // A keyboard takes well over a quarter of the screen
        boolean shown = fullHeight - height > fullHeight / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (listener != null) {
                listener.onSoftKeyboardShown(shown);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
