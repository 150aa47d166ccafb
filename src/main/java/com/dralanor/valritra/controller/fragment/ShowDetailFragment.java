/*
 * Shows the details of one show, whose uid is stored in the arguments by newInstance.
 * onActivityCreated starts three requests, for the show, its most recent videos and its seasons.
 * Each callback stores its result in a field and calls handleNetworkRequestsCompletion, which
 * builds the UI only once all three fields are non-null. After that, season choices made in the
 * header either load that season's videos or restore the cached recent videos. Either way the list
 * gets a new adapter.
 */
package com.dralanor.valritra.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.controller.adapter.ShowDetailListAdapter;
import com.dralanor.valritra.model.SeasonList;
import com.dralanor.valritra.model.Show;
import com.dralanor.valritra.model.VideoList;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.ShowDetailHeader;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

public class ShowDetailFragment extends BaseFragment implements ShowDetailHeader.SeasonSelectedListener, VTabHolder {

    public static final String BUNDLE_UID="UID";
    public static final String TAG = ShowDetailFragment.class.getSimpleName(); 
    
    public static final int PREVIOUS_SHOW_INDEX = 0;
    /**
     * The video list shown right now. Season selections replace it, while mostRecentVideos keeps
     * the first batch so switching back needs no request.
     */
    private VideoList videos = null;
    private Show show = null;
    private SeasonList seasonList = null;
    
    private VideoList mostRecentVideos;

    private ShowDetailHeader header;

    private ListView showList;
    private FavoriteHelper fh;

    private VApi api;

    public ShowDetailFragment() {}
    
    /**
     * getShowUid reads the uid back from these arguments, so the fragment needs to be created
     * through this factory.
     */
    public static ShowDetailFragment newInstance(int uid) {
            ShowDetailFragment f = new ShowDetailFragment();
            Bundle args = new Bundle();
            args.putInt(BUNDLE_UID, uid);
            f.setArguments(args);

            return f;
    }
      
   public void configHeader(ViewFlipper headerContainer) {
       super.configHeader(headerContainer);
       headerContainer.setDisplayedChild(1);
   }
   
    @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // Clears the results when the view is recreated, so the completion check waits for fresh
       // responses instead of using stale ones.
       show = null;
       videos = null;
       seasonList = null;
       
       View view = inflater.inflate(R.layout.show_detail, container, false);
       showList = (ListView) view.findViewById(R.id.show_list);
        if (isPhone()) {
               showList.setVerticalFadingEdgeEnabled(true);
               showList.setCacheColorHint(getResources().getColor(R.color.translucent_10percent_black));
       }
       return view;
       }
    
   @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        api = VApplication.getApplication().getApi();
        
        // The dialog is reset, then shown once per request, and every success and failure callback
        // hides it once.
        resetProgressDialog();
        showProgressDialog();
        
        api.getShow(getShowUid(), new SafeNetworkCallback<Show>(this) {

              public void onSuccess(Show result, Object owner) {
                   show = result;
                   handleNetworkRequestsCompletion();
                   hideProgressDialog();
              }

            public void onException(Exception e, Object owner) {
               handleNetworkError(e);
                   hideProgressDialog();
            }
        });
        
        showProgressDialog();
        
        api.getMostRecentVideosForShow(getShowUid(), new SafeNetworkCallback<VideoList>(this) {

            public void onSuccess(VideoList result, Object owner) {
                videos = result;
                // Stores the same list twice: videos can later change with season selections,
                // while mostRecentVideos keeps this batch for onMostRecentVideosSelected.
                mostRecentVideos = result;
                handleNetworkRequestsCompletion();
                hideProgressDialog();
            }

            public void onException(Exception e, Object owner) {
                handleNetworkError(e);
                    hideProgressDialog();
            }
        });
        
        showProgressDialog();
          
          api.getSeasons(getShowUid(), new SafeNetworkCallback<SeasonList>(this) {

              public void onSuccess(SeasonList result, Object owner) {
                  seasonList = result;
                  handleNetworkRequestsCompletion();
                    hideProgressDialog();
              }

            public void onException(Exception e, Object owner) {
               handleNetworkError(e);
                   hideProgressDialog();
            }
        });
    }

   @Override
     public void onResume() {
          super.onResume();
          getLocalytics().tagScreen("Show details");
     }
   
   public int getShowUid() {
       return getArguments().getInt(BUNDLE_UID);
   }
   
   /**
    * Returns early until the last of the three responses arrives. For example, if the seasons
    * arrive first, show is still null and the method returns; the final callback then builds the
    * UI. If a request fails, its field stays null and the UI is never built. The method is
    * synchronized, so two completions cannot run the build together.
    */
   private synchronized void handleNetworkRequestsCompletion() {
       if (show == null || videos == null || seasonList == null) {
           // not all networks requests completed
           return;
       }
       
       // all network requests are completed, update the UI
       hideProgressDialog();
       
       header = new ShowDetailHeader(getActivity(), show, seasonList, this, videos);
       // The header is added as a non-selectable row before updateList sets the first adapter, an
       // order older ListView versions require.
       showList.addHeaderView(header, null, false);
       showMostRecentVideos();
       
        // The host's title label shows the show name in uppercase, but only on phones.
        if (isPhone()) {
            TextView headerLabel = (SkinnableTextView) getHostActivity().findViewById(R.id.header_label);
            headerLabel.setText(show.getName().toUpperCase());
        }
        
        // The host layout may not have a favorite button, so it is only wired when found. Its icon
        // comes from the current favorite state, and each click toggles that state for this show.
        ImageButton favoriteButton = (ImageButton) this.getHostActivity().findViewById(R.id.showdetail_like_button);
        if (favoriteButton != null) {
            fh = VApplication.getApplication().getCurrentUser().getFavoriteHelper();
            fh.setBackground(favoriteButton, show.getUid());
            favoriteButton.setOnClickListener( new View.OnClickListener() {
                @Override 
                public void onClick(View v) {
                    fh.performSwitch((ImageButton)v.findViewById(R.id.showdetail_like_button), show.getUid());
                }} );
        }
   }
   
   /**
    * Restores the cached list and titles the header with the previous-shows string, without any
    * network call.
    */
   private void showMostRecentVideos() {
       videos = mostRecentVideos;
       updateList(getString(R.string.previous_shows));
   }

   /**
    * Updates the header title and video set together, then replaces the adapter, so the header and
    * rows always show the same list.
    */
   private void updateList(String seasonTitle) {
       header.updateHeaderContent(seasonTitle, videos);
          ShowDetailListAdapter adapter = new ShowDetailListAdapter(getActivity(), videos.getVideos());
          showList.setAdapter(adapter);
   }

   @Override
   public void onMostRecentVideosSelected() {
       showMostRecentVideos();
   }
   
   /**
    * Requests the chosen season's videos. On success they replace videos and the season name
    * becomes the header title, while mostRecentVideos is left untouched.
    */
   @Override
    public void onSeasonSelected(final SeasonList.Season season) {
        showProgressDialog();

        api.getVideosForSeason(getShowUid(),
                season.getUid(), new SafeNetworkCallback<VideoList>(this) {

                    @Override
                    public void onSuccess(VideoList result, Object owner) {
                        videos = result;
                        updateList(season.getName());
                        hideProgressDialog();
                    }

                    @Override
                    public void onException(Exception e, Object owner) {
                        handleNetworkError(e);
                        hideProgressDialog();
                    }
                });
    }

   @Override
   public VTab getVTab() {
      return VTab.SHOWS;
   }
   
   @Override
   public boolean isRootTab() {
      // Not a root tab, since this detail screen is opened from the show list.
      return false;
   }
}
