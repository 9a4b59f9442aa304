// Replaces FlycoTabLayout's CustomTabEntity (library not served) for this project: one bottom tab's
// title and its selected / unselected icon resources.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
