// Stand-in for Brightcove's media read API com.brightcove.mobile.mediaapi.ReadAPI: finds videos in the back-end stand-in's data (standin/backend.json) instead of Brightcove's service.
package com.brightcove.mobile.mediaapi;

import com.brightcove.mobile.mediaapi.model.Rendition;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.brightcove.mobile.mediaapi.model.enums.RegionEnum;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import standin.BackendServer;

/**
 * Looks videos up by Brightcove id among the playlist segments of the back end's videos: the
 * running BackendServer's data, or backend.json when none runs in this JVM. Rendition paths are
 * resolved against the running back end's URL.
 */
public class ReadAPI {
    private Logger logger;

    /**
     * The read token is ignored here, while Brightcove's ReadAPI sends it with every request.
     */
    public ReadAPI(String readToken) {
    }

    /**
     * The data holds HTTP renditions only.
     */
    public void setMediaDeliveryType(MediaDeliveryTypeEnum mediaDeliveryType) {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * The data holds one region only.
     */
    public void setRegion(RegionEnum region) {
    }

    /**
     * Returns the video with all its renditions whatever fields are asked, or null for an
     * unknown id.
     */
    public Video findVideoById(Long videoId, EnumSet<VideoFieldEnum> videoFields, Set<String> customFields) {
        BackendServer backend = BackendServer.getRunning();
        JsonObject data = backend != null ? backend.getData() : BackendServer.loadData();
        for (JsonElement video : data.getAsJsonArray("videos")) {
            for (JsonElement segment : video.getAsJsonObject().getAsJsonArray("playlist")) {
                if (segment.getAsJsonObject().get("idBC").getAsLong() == videoId) {
                    List<Rendition> renditions = new ArrayList<Rendition>();
                    for (JsonElement rendition : segment.getAsJsonObject().getAsJsonArray("renditions")) {
                        JsonObject fields = rendition.getAsJsonObject();
                        renditions.add(new Rendition(fields.get("encodingRate").getAsInt(), BackendServer.resolveUrl(fields.get("url").getAsString())));
                    }
                    return new Video(renditions);
                }
            }
        }
        if (logger != null) {
            logger.info("no video with id " + videoId);
        }
        return null;
    }
}
