/*
 * Lets the user write a hashtagged message and post it through the API to Facebook, Twitter or
 * both, chosen with two toggle buttons backed by the current user's registrations. onCreateView
 * builds the views, while onResume fetches the registrations and the API and attaches the toggle
 * listeners, so posting and toggling rely on onResume having run. Facebook login outcomes arrive
 * as event-bus events that refresh the Facebook toggle. On tablets the screen also lists the
 * comments passed in the hosting activity's intent, through a private adapter whose stars can be
 * toggled.
 */
package com.dralanor.valritra.controller.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ca.valritra.vmobile.R;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.localytics.android.LocalyticsSession;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.event.FacebookRegistrationFailedEvent;
import com.dralanor.valritra.controller.event.FacebookRegistrationSuccessEvent;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.FacebookRegistration;
import com.dralanor.valritra.model.TwitterRegistration;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.helper.Dialogs;
import com.dralanor.valritra.technical.helper.FacebookHelper;
import com.dralanor.valritra.technical.helper.TwitterHelper;
import com.dralanor.valritra.technical.network.DefaultRestClient;
import com.dralanor.valritra.technical.network.RestClientException;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.NetworkImageView;

import java.util.List;
import java.util.Map;

public class CommentFragment extends Fragment {
	
    private static String TAG = CommentFragment.class.getSimpleName();
    public static String BUNDLE_COMMENTS = "COMMENTS";
    public static String BUNDLE_TWITTER_HASHTAG = "TWITTER_HASHTAG";

    private EventBus eventBus;
    private VApi api;
    private String twitterHashtag;

    /**
     * This list is filled only on tablets, from the activity intent, and stays null on phones.
     */
    public List<Comment> comments = null;

    private ListView listView = null;

    public static CommentFragment newInstance(String twitterHashtag) {
        CommentFragment f = new CommentFragment();
        Bundle arguments = new Bundle();
        // The hashtag is stored in the fragment arguments, so onCreateView reads it back and the
        // framework restores it when the fragment is re-created.
        arguments.putString(BUNDLE_TWITTER_HASHTAG, twitterHashtag);
        f.setArguments(arguments);
        return f;
    }

    private EditText messageText;
    private TextView characterCount;
    private ToggleButton facebookButton;
    private ToggleButton twitterButton;

    private FacebookRegistration facebookRegistration;
    private TwitterRegistration twitterRegistration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.comment, container, false);

        messageText = (EditText) view.findViewById(R.id.message);
        characterCount = (TextView) view.findViewById(R.id.charcount);

        // nullToEmpty stops the concatenation below from writing the text null when no hashtag was
        // passed.
        twitterHashtag = Strings.nullToEmpty(getArguments().getString(BUNDLE_TWITTER_HASHTAG));

        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the characters left out of a 140 limit. A 150-character text
                // shows -10 in red, while 140 characters show 0 in black. Nothing here blocks
                // posting a longer text.
                characterCount.setText(Integer.toString(140 - s.length()));
                if (140 - s.length() < 0) {
                    characterCount.setTextColor(getResources().getColor(R.color.red));
                } else {
                    characterCount.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The message is pre-filled with a space and the hashtag. The cursor is placed at the
        // start, so the user types in front of the tag.
        messageText.setText(" #" + this.twitterHashtag);
        messageText.setSelection(0);

        view.findViewById(R.id.closecomment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("Fragment", "Closed the comment interface");
                finishWithAnimation();
            }
        });

        // Only the tablet layout has the comment list, which is filled from the activity intent
        // extras stored under BUNDLE_COMMENTS.
        if (Device.isTablet(getActivity())) {
            comments = (List<Comment>) this.getActivity().getIntent().getExtras().get(BUNDLE_COMMENTS);
            final CommentAdapter adapter = new CommentAdapter(getActivity(), comments);
            listView = (ListView) view.findViewById(R.id.comment_list);
            listView.setAdapter(adapter);
        }
        view.findViewById(R.id.sendcomment).setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                postComment();
            }
        });

        facebookButton = (ToggleButton) view.findViewById(R.id.fbbutton);
        twitterButton = (ToggleButton) view.findViewById(R.id.twitterbutton);

        return view;
    }

    private void finishWithAnimation() {
        getActivity().finish();
        // The transition override follows finish, so the slide animation replaces the default exit
        // animation.
        getActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
    }

    private void postComment() {
        // The analytics event is tagged before the check below, so an attempt with no network
        // selected is still recorded, as None.
        tagPostEvent();
        // Posting goes ahead when at least one network is selected, using the registrations set in
        // onResume. Otherwise a toast says the user is not connected.
        if (facebookRegistration.isPostToFacebook() || twitterRegistration.isPostToTwitter()) {
            // Both callbacks dismiss the dialog, so it is shown only while the request runs.
            final ProgressDialog dialog = Dialogs.showIndeterminateProgressDialog(getActivity());
            api.postComment(messageText.getText().toString(), twitterHashtag, new SafeNetworkCallback<Object>(this) {

                @Override
                public void onSuccess(Object result, Object owner) {
                    dialog.dismiss();
                    // On success the screen closes the same way as with the close button.
                    finishWithAnimation();
                }

                @Override
                public void onException(Exception e, Object owner) {
                    dialog.dismiss();
                    String errorMsg = getResources().getString(R.string.comment_post_failed);
                    // Only a RestClientException carrying an API error whose code equals the
                    // configured Facebook cannot-post code gets the Facebook-specific message.
                    // Every other failure keeps the generic one.
                    if (e instanceof RestClientException) {
                        DefaultRestClient.ApiError apiError = ((RestClientException) e).getApiError();
                        int facebookNotAuthorizedErrorCode = getResources().getInteger(
                                R.integer.config_errorcode_facebook_cannot_post);
                        if (apiError != null && apiError.getError().getCode() == facebookNotAuthorizedErrorCode) {
                            errorMsg = getResources().getString(R.string.comment_facebook_cannot_post);
                        }
                    }
                    Log.e(TAG, "an error occured while posting a comment", e);
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.comment_not_connected),
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void tagPostEvent() {
        // The two flags map to one label: both true gives TwitterAndFacebook, only Facebook gives
        // FacebookOnly, only Twitter gives TwitterOnly, and neither gives None.
        boolean fb = facebookRegistration.isPostToFacebook();
        boolean tw = twitterRegistration.isPostToTwitter();

        String socialNetwork;
        if (fb && tw) {
            socialNetwork = "TwitterAndFacebook";
        } else if (fb) {
            socialNetwork = "FacebookOnly";
        } else if (tw) {
            socialNetwork = "TwitterOnly";
        } else {
            socialNetwork = "None";
        }

        Map<String, String> values = ImmutableMap.of("SocialNetworkUsed", socialNetwork);
        getLocalytics().tagEvent("PostComment", values);
    }

    @Override
    public void onPause() {
        // eventBus is assigned in onResume, which runs before every onPause.
        eventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getLocalytics().tagScreen("Write a comment");
        // The bus, the registrations and the API are read again on each resume, so changes made
        // while the screen was paused are picked up.
        eventBus = VApplication.getApplication().getEventBus();
        eventBus.register(this);

        facebookRegistration = VApplication.getApplication().getCurrentUser().getFacebookRegistration();
        twitterRegistration = VApplication.getApplication().getCurrentUser().getTwitterRegistration();
        api = VApplication.getApplication().getApi();

        // The toggle is set from the stored state: it is checked only when the user is registered
        // and has chosen to post to that network.
        updateFacebookButtonState();
        facebookButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking an unregistered network starts the login flow and stores the
                    // posting choice at once. The refresh below shows the button as checked only
                    // if the registration is already complete. A later login success or failure
                    // event refreshes the button again.
                    if (!facebookRegistration.isRegistered()) {
                        FacebookHelper.loginFacebook(getActivity());
                    }

                    facebookRegistration.setPostToFacebook(true);
                    facebookRegistration.save();
                    updateFacebookButtonState();
                } else {
                    facebookRegistration.setPostToFacebook(false);
                    facebookRegistration.save();
                }
            }
        });

        updateTwitterButtonState();
        twitterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This follows the same flow as the Facebook toggle. No event handler in this
                    // class refreshes the Twitter button after login; it is refreshed on the next
                    // resume.
                    if (!twitterRegistration.isRegistered()) {
                        TwitterHelper.loginTwitter(getActivity());
                    }

                    twitterRegistration.setPostToTwitter(true);
                    twitterRegistration.save();
                    updateTwitterButtonState();
                } else {
                    twitterRegistration.setPostToTwitter(false);
                    twitterRegistration.save();
                }
            }
        });

    }


    private LocalyticsSession getLocalytics() {
        // The session comes from the application directly, because this fragment does not extend
        // BaseFragment.
        return VApplication.getApplication().getLocalytics();
    }

    
    @Subscribe
    public void onFacebookLoginFailed(FacebookRegistrationFailedEvent event) {
        // Both login outcomes only recompute the toggle from the stored registration. These
        // handlers receive events only between onResume and onPause, while the fragment is
        // registered.
        updateFacebookButtonState();
    }

    @Subscribe
    public void onFacebookLoginSuccess(FacebookRegistrationSuccessEvent event) {
        updateFacebookButtonState();
    }

    private void updateFacebookButtonState() {
        boolean checked = facebookRegistration.isRegistered() && facebookRegistration.isPostToFacebook();
        facebookButton.setChecked(checked);
    }

    private void updateTwitterButtonState() {
        boolean checked = twitterRegistration.isRegistered() && twitterRegistration.isPostToTwitter();
        twitterButton.setChecked(checked);
    }

    /**
     * Renders the tablet comment list from the list it was given, so changes to those Comment
     * objects show up on the next redraw.
     */
    private static class CommentAdapter extends BaseAdapter {
        private final Context context;
        private final List<Comment> comments;

        public CommentAdapter(Context context, List<Comment> comments) {
            this.context = context;
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return comments.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is also used as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final Comment comment = comments.get(i);
            // A recycled row keeps the background it got when first inflated, so only newly
            // inflated rows set it.
            if (view == null) {
                view = View.inflate(context, R.layout.live_comments_list_item, null);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_list_item_background));
            }
            // add comments informations
            TextView commentText = (TextView) view.findViewById(R.id.comment_text);
            commentText.setText(comment.getText());
            commentText.setTextSize(18);
            TextView commentUser = (TextView) view.findViewById(R.id.comment_username);
            commentUser.setText(comment.getScreen_name());
            NetworkImageView commentPic = (NetworkImageView) view.findViewById(R.id.comment_pic);
            commentPic.setImageSource(comment.getProfile_image_url());
            final TextView commentLikes = (TextView) view.findViewById(R.id.comment_favorite_count);
            commentLikes.setText(Integer.toString(comment.getLike()));

            if (comment.getLike() > 0) {
                commentLikes.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                commentLikes.setTextColor(context.getResources().getColor(R.color.light_grey));
            }

            TextView commentTime = (TextView) view.findViewById(R.id.comment_timestamp);
            int time = comment.getMicrotime();
            // The current time, in whole seconds since the epoch, is held as an int and compared
            // with the comment's time, which this code treats as seconds too.
            int currentTime = Integer.parseInt(String.valueOf(System.currentTimeMillis() / 1000));
            int diff = (currentTime - time);
            // Ages under an hour show minutes and longer ones whole hours, both rounded down. For
            // example, 3000 s shows 50 min, and 7300 s gives 121 minutes and shows 2 h.
            if (diff / 60 < 60) {
                commentTime.setText("Il y a " + String.valueOf(diff / 60) + " min   -");
            } else {
                commentTime.setText("Il y a " + String.valueOf((diff / 60) / 60) + " h   -");
            }

            final ImageView liked = (ImageView) view.findViewById(R.id.comment_favorite);
            if (comment.isLiked()) {
                liked.setBackgroundResource(R.drawable.btn_star_on);
            } else {
                liked.setBackgroundResource(R.drawable.btn_star_off);
            }

            // A star click flips the liked flag and moves the count by one, on the Comment object
            // and on this row's views only. No request is sent from here.
            liked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (comment.isLiked()) {
                        liked.setBackgroundResource(R.drawable.btn_star_off);
                        comment.setLike(comment.getLike() - 1);
                        commentLikes.setText(String.valueOf(comment.getLike()));
                        commentLikes.setTextColor(context.getResources().getColor(R.color.light_grey));
                        comment.setLiked(false);
                    } else {
                        liked.setBackgroundResource(R.drawable.btn_star_on);
                        comment.setLike(comment.getLike() + 1);
                        commentLikes.setText(String.valueOf(comment.getLike()));
                        commentLikes.setTextColor(context.getResources().getColor(R.color.black));
                        comment.setLiked(true);
                    }
                }
            });

            // Display appropriate icon based on the comment type
            ImageView icon = (ImageView) view.findViewById(R.id.comment_twitter_or_facebook);
            // Any type other than twitter gets the Facebook icon.
            if (comment.getType().equals("twitter")) {
                icon.setBackgroundResource(R.drawable.icon_twitter);
            } else {
                icon.setBackgroundResource(R.drawable.icon_facebook);
            }
            return view;
        }
    }

}
