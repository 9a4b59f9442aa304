// Replaces FlycoTabLayout's OnTabSelectListener (library not served) for this project.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** A tap on a tab other than the current one (which it becomes). */
    void onTabSelect(int position);

    /** A tap on the current tab. */
    void onTabReselect(int position);
}
