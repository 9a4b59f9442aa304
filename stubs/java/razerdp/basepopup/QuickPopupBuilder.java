// Replaces BasePopup's QuickPopupBuilder (library not served) for this project:
// with(context).contentView(layoutId).config(config).show() opens a QuickPopup.
package razerdp.basepopup;

import android.content.Context;

public class QuickPopupBuilder {
    private final Context context;
    private int layoutId;
    private QuickPopupConfig config = new QuickPopupConfig();

    private QuickPopupBuilder(Context context) {
        this.context = context;
    }

    public static QuickPopupBuilder with(Context context) {
        return new QuickPopupBuilder(context);
    }

    public QuickPopupBuilder contentView(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public QuickPopupBuilder config(QuickPopupConfig config) {
        this.config = config;
        return this;
    }

    public QuickPopup show() {
        QuickPopup popup = new QuickPopup(context, layoutId, config);
        popup.showPopupWindow();
        return popup;
    }
}
