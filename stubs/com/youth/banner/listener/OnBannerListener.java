/* Stand-in for Banner's OnBannerListener (com.youth.banner.listener), written for this project. */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
