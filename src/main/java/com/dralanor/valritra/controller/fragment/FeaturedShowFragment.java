/*
 * Shows a list of the most recent videos under a header describing the featured show. Two API
 * requests run in parallel once the activity exists. Each success stores its result and calls
 * handleRequestCompletion, which builds the list only when both results are present, so whichever
 * request answers second triggers the build. A failed or invalid response shows the network-error
 * toast and leaves the list empty. As a tab holder it reports itself as the root of the shows tab,
 * and a tapped item opens its show through the host activity.
 */
package com.dralanor.valritra.controller.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.controller.adapter.FeaturedShowMostRecentAdapter;
import com.dralanor.valritra.model.FeaturedShow;
import com.dralanor.valritra.model.VideoList;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.NetworkImageView;

public class FeaturedShowFragment extends BaseFragment implements FeaturedShowMostRecentAdapter.OnItemSelectedListener, VTabHolder {

    private static String TAG = FeaturedShowFragment.class.getSimpleName();

    private ListView listView;
    private VideoList videoList;
    private FeaturedShow featuredShow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.featured_show, container, false);
        listView = (ListView) view.findViewById(R.id.featured_show);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the results makes a re-created view wait for the fresh requests issued in
        // onActivityCreated before it builds its list.
        videoList = null;
        featuredShow = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VApi api = VApplication.getApplication().getApi();

        api.getMostRecentVideos(new SafeNetworkCallback<VideoList>(this) {
            @Override
            public void onSuccess(VideoList result, Object owner) {
                videoList = result;
                handleRequestCompletion();
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });

        api.getFeaturedShow(new SafeNetworkCallback<FeaturedShow>(this) {
            @Override
            public void onSuccess(FeaturedShow result, Object owner) {
                // An invalid response is treated like a network error. A valid one without an
                // image is kept too, and its header shows no image.
                if (result.isValid()) {
                    featuredShow = result;
                    if (!result.getImage().isPresent()) {
                        Log.e(TAG, "Featured show image was not returned by the api");
                    }
                    handleRequestCompletion();
                } else {
                    handleNetworkError();
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getLocalytics().tagScreen("Featured Shows");
    }

    /**
     * The method is synchronized so that each completion call runs the both-present check and the
     * list build as one step.
     */
    private synchronized void handleRequestCompletion() {
        // Both requests must have completed before proceeding further.  If they haven't then return.
        if (!requestsHaveBothCompleted()) { return; }

        setupListView();
    }

    private boolean requestsHaveBothCompleted() {
        return videoList!=null && featuredShow!=null;
    }

    private void setupListView() {
        // The header is added before the adapter is set, which older Android releases require. It
        // is marked not selectable, so taps on it are not item clicks.
        listView.addHeaderView(buildHeader(), null, false);
        listView.setAdapter(new FeaturedShowMostRecentAdapter(getActivity(), videoList.getVideos(), this));
    }

    private View buildHeader() {
        View view = View.inflate(getActivity(), R.layout.featured_show_list_header, null);

        NetworkImageView featuredShowImage = (NetworkImageView) view.findViewById(R.id.featured_show);
        TextView showName = (TextView) view.findViewById(R.id.name);
        TextView showDescription = (TextView) view.findViewById(R.id.description);

        // A missing image becomes null for the image view. The upper-casing of the name and
        // description uses the default locale.
        featuredShowImage.setImageSource(featuredShow.getImage().orNull());
        showDescription.setText(featuredShow.getDescription().toUpperCase());
        showName.setText(featuredShow.getName().toUpperCase());

        return view;
    }

    @Override
    public void onItemClicked(int showId) {
        getHostActivity().openShow(showId);
    }

    @Override
    public VTab getVTab() {
        return VTab.SHOWS;
    }

    @Override
    public boolean isRootTab() {
        // This marks the screen as the top-level screen of its tab.
        return true;
    }
}
