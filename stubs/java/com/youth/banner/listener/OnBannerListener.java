// Replaces youth banner's OnBannerListener (library not served) for this project.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** The page at position was tapped. */
    void OnBannerClick(int position);
}
