package com.dralanor.valritra.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.model.Spotlight;
import com.dralanor.valritra.view.CarouselView;
import com.dralanor.valritra.view.NetworkImageView;

/**
 * Phone carousel over the spotlight items. Reuses the preview adapter's spotlight_item binding and
 * its endless count, so positions wrap around the items; only the image comes from the network.
 */
public class SpotlightGalleryAdapter extends CarouselView.PreviewerAdapter {

    public SpotlightGalleryAdapter(Context context, Spotlight spotlight) {
        super(context);
        this.spotlight = spotlight;
    }

    @Override
    public Object getItem(int position) {
        // Positions wrap around the items: with 3 items, position 7 gives item 1. An empty item
        // list makes the modulo throw ArithmeticException.
        return spotlight.getItems().get(position % spotlight.getItems().size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // The parent inflates or reuses the view and binds everything but the image.
        View view = super.getView(position, convertView, viewGroup);

        // setImageSource clears the preview's sample image before the real one loads.
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
        image.setImageSource(((Spotlight.Item) getItem(position)).getImageUrl());

        return view;
    }
}
