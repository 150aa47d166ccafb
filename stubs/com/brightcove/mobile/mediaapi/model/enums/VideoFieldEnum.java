// Stand-in for Brightcove's media API enum com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum (only what VideoPlayerActivity uses).
package com.brightcove.mobile.mediaapi.model.enums;

import java.util.EnumSet;

/**
 * The fields a video lookup asks for.
 */
public enum VideoFieldEnum {
    ID, NAME, RENDITIONS, FLVURL, LINKURL;

    public static EnumSet<VideoFieldEnum> createEmptyEnumSet() {
        return EnumSet.noneOf(VideoFieldEnum.class);
    }
}
