/*
 * Callback interface that receives the banner whose button was tapped.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.Banner;

public interface BannerListener {
    void onBannerClicked(Banner banner);
}
