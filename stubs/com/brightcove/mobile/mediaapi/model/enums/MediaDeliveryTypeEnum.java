// Stand-in for Brightcove's media API enum com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum (only what VideoPlayerActivity uses).
package com.brightcove.mobile.mediaapi.model.enums;

/**
 * How renditions are delivered; the stand-in data has HTTP renditions only.
 */
public enum MediaDeliveryTypeEnum {
    HTTP
}
