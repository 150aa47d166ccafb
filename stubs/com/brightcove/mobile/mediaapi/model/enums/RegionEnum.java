// Stand-in for Brightcove's media API enum com.brightcove.mobile.mediaapi.model.enums.RegionEnum (only what VideoPlayerActivity uses).
package com.brightcove.mobile.mediaapi.model.enums;

/**
 * The region whose media API is asked.
 */
public enum RegionEnum {
    US
}
