// Replaces BasePopup's QuickPopupConfig (library not served) for this project: how a QuickPopup
// shows (gravity over the activity's window, show / dismiss animations of its content) and the
// click listeners of its views, each optionally dismissing the popup after it runs.
package razerdp.basepopup;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

import java.util.LinkedHashMap;
import java.util.Map;

public class QuickPopupConfig {
    Animation showAnimation, dismissAnimation;
    int gravity = Gravity.CENTER;
    final Map<Integer, View.OnClickListener> clicks = new LinkedHashMap<>();
    final Map<Integer, Boolean> dismissOnClick = new LinkedHashMap<>();

    public QuickPopupConfig withShowAnimation(Animation animation) {
        showAnimation = animation;
        return this;
    }

    public QuickPopupConfig withDismissAnimation(Animation animation) {
        dismissAnimation = animation;
        return this;
    }

    public QuickPopupConfig gravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public QuickPopupConfig withClick(int viewId, View.OnClickListener listener, boolean dismissWhenClick) {
        clicks.put(viewId, listener);
        dismissOnClick.put(viewId, dismissWhenClick);
        return this;
    }
}
