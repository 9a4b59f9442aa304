// Replaces BasePopup's QuickPopup (library not served) for this project: an android PopupWindow
// of one layout, full width, shown at the config's gravity over the activity's window. The views
// named by withClick run their listener, then dismiss it when asked. A dismiss with a dismiss
// animation plays it on the content and closes the window once it has run (a main-looper post
// after the animation's duration).
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Map;

public class QuickPopup extends PopupWindow {
    private final Context context;
    private final QuickPopupConfig config;
    private boolean dismissing;

    QuickPopup(Context context, int layoutId, QuickPopupConfig config) {
        super(LayoutInflater.from(context).inflate(layoutId, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.config = config;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        for (Map.Entry<Integer, View.OnClickListener> click : config.clicks.entrySet()) {
            final boolean dismiss = config.dismissOnClick.get(click.getKey());
            final View.OnClickListener listener = click.getValue();
            getContentView().findViewById(click.getKey()).setOnClickListener(v -> {
                if (listener != null) listener.onClick(v);
                if (dismiss) dismiss();
            });
        }
    }

    void showPopupWindow() {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        showAtLocation(((Activity) c).getWindow().getDecorView(), config.gravity, 0, 0);
        if (config.showAnimation != null) getContentView().startAnimation(config.showAnimation);
    }

    @Override
    public void dismiss() {
        if (config.dismissAnimation == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (dismissing) return;
        dismissing = true;
        getContentView().startAnimation(config.dismissAnimation);
        new Handler(Looper.getMainLooper()).postDelayed(super::dismiss, config.dismissAnimation.getDuration());
    }
}
