/*
 * Models the spotlight feed as a map from index strings to Item entries, with one "ads" entry
 * holding the banner. getItems turns the indexed entries into an ordered list on its first call
 * and caches it, and getAds reads the banner from the ads entry. Spotlight, Item and Banner all
 * define value equality, so two feeds with equal map contents compare equal whatever their cached
 * lists hold.
 */
package com.dralanor.valritra.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Spotlight {
    private static final String ADS = "ads";

    @SerializedName("data")
    private final Map<String, Item> items;
    /**
     * Cached ordered list built by getItems; it is left out of equals and hashCode.
     */
    private List<Item> itemList;

    public Spotlight(Map<String, Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        if (itemList == null) {
            itemList = new ArrayList<Item>();
            // Walks index keys from "0" to size minus 2, one fewer than the map holds: with 3
            // entries, it reads "0" and "1". A key missing from that range puts null into the
            // list.
            for (int i = 0; i < items.size() - 1; i++) {
                itemList.add(items.get(String.valueOf(i)));
            }
        }
        return itemList;
    }

    public Banner getAds() {
        return items.get(ADS).getBanner();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Spotlight spotlight = (Spotlight) o;

        // Equality depends only on the items map, whose equals compares each Item through
        // Item.equals.
        if (items != null ? !items.equals(spotlight.items) : spotlight.items != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }

    /**
     * One spotlight card; url has no constructor parameter, so getUrl returns absent for any item
     * built through the constructor.
     */
    public static class Item {
        @SerializedName("titre")
        private String title;

        @SerializedName("sousTitre")
        private String subtitle;

        @SerializedName("showId")
        private int showId;

        @SerializedName("image")
        private String imageUrl;

        @SerializedName("banner")
        private Banner banner;

        @SerializedName("url")
        private String url;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getShowId() {
            return showId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public Banner getBanner() {
            return banner;
        }

        public Optional<String> getUrl() {
            return Optional.fromNullable(url);
        }

        public Item(String title, String subtitle, int showId, String imageUrl, Banner banner) {
            this.title = title;
            this.subtitle = subtitle;
            this.showId = showId;
            this.imageUrl = imageUrl;
            this.banner = banner;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            // These comparisons cover the same fields that hashCode hashes; url is in neither, so
            // items differing only in url are equal and hash alike.
            if (showId != item.showId) return false;
            if (imageUrl != null ? !imageUrl.equals(item.imageUrl) : item.imageUrl != null) return false;
            if (subtitle != null ? !subtitle.equals(item.subtitle) : item.subtitle != null) return false;
            if (title != null ? !title.equals(item.title) : item.title != null) return false;
            if (banner != null ? !banner.equals(item.banner) : item.banner != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
            // Builds the hash with a 31 multiplier: start from title's hash (0 if null), then for
            // each further field multiply by 31 and add that field's hash.
            result = 31 * result + showId;
            result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
            result = 31 * result + (banner != null ? banner.hashCode() : 0);
            return result;
        }
    }

    /**
     * Banner value holding one url; two banners are equal when their urls are equal or both null.
     */
    public static class Banner {
        @SerializedName("url")
        private String url;

        public Banner(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Banner banner = (Banner) o;

            if (url != null ? !url.equals(banner.url) : banner.url != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return url != null ? url.hashCode() : 0;
        }
    }
}
