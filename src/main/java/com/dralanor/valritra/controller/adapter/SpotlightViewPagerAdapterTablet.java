package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.view.NetworkImageView;

import java.util.List;

/**
 * Tablet spotlight, two items per page, so there are ceil(items / 2) pages. The pages repeat
 * PAGE_REPEAT times so the pager can flip on from its middle position; page index is position %
 * page count, as the page indicator counts them.
 */
public class SpotlightViewPagerAdapterTablet extends PagerAdapter {
    private static final int ITEMS_PER_PAGE = 2;
    private static final int PAGE_REPEAT = 10000;

    public interface OnSpotlightItemClickListener {
        void onItemClick(Spotlight.Item item);
    }

    private final Context context;
    private final List<Spotlight.Item> items;
    private final FavoriteHelper fh;
    private final OnSpotlightItemClickListener listener;
    private final int pageCount;

    public SpotlightViewPagerAdapterTablet(Context context, Spotlight spotlight, FavoriteHelper fh, OnSpotlightItemClickListener listener) {
        this.context = context;
        this.items = spotlight.getItems();
        this.fh = fh;
        this.listener = listener;
        // This rounds up: 5 items give (5 + 1) / 2 = 3 pages, the last with one item.
        this.pageCount = (items.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE;
    }

    @Override
    public int getCount() {
        // With no items the count is 0 and the pager shows no page.
        return pageCount * PAGE_REPEAT;
    }

    /**
     * A position showing the first page, half way through the repeats.
     */
    public int getMiddlePosition() {
        // pageCount * PAGE_REPEAT / 2 is pageCount * 5000, a multiple of pageCount, so it lands on
        // page 0. For example, 3 pages give 15000, and 15000 % 3 = 0.
        return pageCount * PAGE_REPEAT / 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(context, R.layout.spotlight_viewpager_view, null);

        // Page 2 starts at item 4 and ends with item 5.
        int first = (position % pageCount) * ITEMS_PER_PAGE;
        bindItem(view.findViewById(R.id.spotlight_left_item), first);
        bindItem(view.findViewById(R.id.spotlight_right_item), first + 1);

        // The pager expects the view in the container. The returned view is the key that
        // isViewFromObject compares.
        container.addView(view);
        return view;
    }

    /**
     * The right half of the last page stays empty when the item count is odd.
     */
    private void bindItem(View itemView, int index) {
        if (index >= items.size()) {
            // INVISIBLE keeps the slot's space in the layout, unlike GONE.
            itemView.setVisibility(View.INVISIBLE);
            return;
        }

        final Spotlight.Item item = items.get(index);

        ((TextView) itemView.findViewById(R.id.title)).setText(item.getTitle().toUpperCase());
        ((TextView) itemView.findViewById(R.id.subtitle)).setText(item.getSubtitle().toUpperCase());
        ((NetworkImageView) itemView.findViewById(R.id.image)).setImageSource(item.getImageUrl());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });

        // White like button, as it sits over the picture.
        final String showId = Integer.toString(item.getShowId());
        // Favourites are keyed by the show id as a string.
        ImageButton favoriteButton = (ImageButton) itemView.findViewById(R.id.home_fav_button);
        fh.setBackground(favoriteButton, showId, true);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fh.performSwitch((ImageButton) v, showId, true);
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
