/*
 * Shows the live show's social comments in a list that refreshes every 30 seconds, with a header
 * for the show's picture, hashtag, favorite toggle and an optional participation button.
 * onCreateView finds the views, builds the helpers and a Timer, then calls getLiveCommentsData.
 * That method sends two requests: the comment-list callback installs a new CommentAdapter and
 * schedules the next load on the timer, and the live-show callback fills in the header. The nested
 * CommentAdapter binds each row, toggles likes through UserCommentLikes and the API, and keeps
 * reported comment uids in shared preferences in a capped list. The comments field is shared
 * between the refresh callback and the tablet buttons, which hand a copy of it to the activity
 * they start.
 */
package com.dralanor.valritra.controller.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.localytics.android.LocalyticsSession;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.CommentActivity;
import com.dralanor.valritra.controller.activity.LiveCommentsFullscreenActivity;
import com.dralanor.valritra.controller.activity.PlayWIthUsActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.CommentList;
import com.dralanor.valritra.model.LiveShow;
import com.dralanor.valritra.model.PlayWithUs;
import com.dralanor.valritra.technical.helper.FavoriteHelper;
import com.dralanor.valritra.technical.helper.UserCommentLikes;
import com.dralanor.valritra.technical.helper.ViewScaler;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.NetworkImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment for the live tab; as a VTabHolder it reports VTab.LIVE and declares itself a root tab.
 */
public class LiveCommentsFragment extends BaseFragment implements VTabHolder {

	/**
	 * Each successful load assigns a new list to this field instead of changing the old one, and
	 * that same list object is handed to the new adapter.
	 */
	public List<Comment> comments = new ArrayList<Comment>();
	
	private ListView listView = null;
	private FavoriteHelper favoriteHelper;
	private ImageButton playWithUsButton;
	/**
	 * Stays null until the live-show response arrives; after that it holds either a present or an
	 * absent value.
	 */
	private Optional<PlayWithUs.PlayWithUsData> playWithUs;
	/**
	 * Null until the live-show response arrives, so the compose buttons pass null if they are
	 * clicked before then.
	 */
	private String twitterHashtag;
	private UserCommentLikes commentLikes;
	private Timer refreshTimer;
	
	/**
	 * Labels the header's extra button with the participate string and shows the flipper's third
	 * child, index 2.
	 */
	protected void configHeader(ViewFlipper headerContainer) {
		super.configHeader(headerContainer);
		TextView textView = (TextView) getHostActivity().findViewById(R.id.header_extrabutton_label);
        textView.setText(R.string.participate);
		headerContainer.setDisplayedChild(2);
	}
	
	/**
	 * Only phones get this listener. The button is looked up in the host activity, not in the
	 * fragment's own view, so it can be wired during onCreateView before the view is returned.
	 */
	public void addListener()
	{
		if (isPhone()) {
			ImageButton ib = (ImageButton)this.getActivity().findViewById(R.id.header_left_button);
			
			ib.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					Intent intent = new Intent(getHostActivity(), CommentActivity.class);
			    	intent.putExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG, twitterHashtag);
			    	
			    	startActivity(intent);
					VApplication.activityIsStarting = true;
					
					getHostActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
			    }
			});
		}
	}

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    public void onResume() {
    	super.onResume();
    	
    	// Clears the play-with-us badge flag on every resume of this tab.
    	VApplication.getApplication().getPlayWithUsHelper().setShouldDisplayBadge(false);
    	
    	getLocalytics().tagScreen("Live");
    }
    
    /**
     * Sends two independent requests whose callbacks may run in either order. Each one touches a
     * different part of the screen.
     */
    private void getLiveCommentsData() {
    	VApi api = VApplication.getApplication().getApi();
    	Log.i("Fragment", "Before CommentList query");
    	api.getLiveComments(new SafeNetworkCallback<CommentList>(this) {
    		@Override
			public void onSuccess(CommentList commentList, Object owner) {
			    Log.i("Fragment", "received the comment list"); 
				// This replaces the list reference that the fullscreen and write-comment buttons
				// copy when they are clicked. It is empty until the first load succeeds.
				comments = commentList.getData().comments;
				// A new adapter is built on every load. Like state survives refreshes because it
				// comes from the shared commentLikes store, not from the old adapter.
				CommentAdapter adapter = new CommentAdapter(getActivity(), comments, getLocalytics(), commentLikes);
				listView.setAdapter(adapter);
				
				// Refresh the live comments again in 30 seconds
				TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						getLiveCommentsData();
					}
				};
				// The view's timer runs the chain; onDestroyView cancels it.
				refreshTimer.schedule(timerTask, 30*1000);
				
				getView().invalidate();
			}

			@Override
			public void onException(Exception e, Object owner) {
				Log.i("Fragment", "an error occured while loading the live comment list", e);
				Toast.makeText(getActivity(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
				// A failed load is tried again in 30 seconds, as a refresh is.
				refreshTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						getLiveCommentsData();
					}
				}, 30*1000);
			}
    	});
    	api.getLiveShow(new SafeNetworkCallback<LiveShow>(this) {

			@Override
			public void onException(Exception e, Object owner) {
				Log.i("Fragment", "Error getting live show");
			}

			@Override
			public void onSuccess(LiveShow result, Object owner) {
				NetworkImageView image = (NetworkImageView)getView().findViewById(R.id.comment_header_show_picture);
				// The image URL comes straight from the response.
				image.setImageSource(result.getImage());
				
				if(isPhone()) {
					// The picture and its container are scaled with the same arguments so they
					// keep the same height.
					ViewScaler.scaleViewHeight(getActivity().getWindowManager(), image, 0, 4.63768);
					View view = getView().findViewById(R.id.comment_list_header_container);
					ViewScaler.scaleViewHeight(getActivity().getWindowManager(), view, 0, 4.63768);
				}
				twitterHashtag = result.getTwHashTag();
				
				playWithUs = result.getPlayWithUs();
				// INVISIBLE keeps the button's layout space. A click listener is attached only
				// when play-with-us data is present.
				setPlayWithUsButtonVisibility(playWithUs.isPresent());
				if (playWithUs.isPresent()) {
					playWithUsButton.setOnClickListener(new PlayWIthUsActivity.StartPlayWithUsOnClickListener(getActivity(), playWithUs.get().getUrl(), "Live"));
				}
					
				// The favorite helper is keyed by the show uid as a string. The value is final so
				// the click listener below can capture it.
				final String showUid = String.valueOf(result.getUid());
				final ImageButton button = (ImageButton) getView().findViewById(R.id.favorite_button);
			    // The layout may lack a favorite button, so the favorite state and toggle are only
			    // set up when one exists.
			    if(button != null) {
			    	favoriteHelper.setBackground(button, showUid, true);
			    	button.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							favoriteHelper.performSwitch(button, showUid, true);
						}
					});
			    }
			}
    	});
	}
    
    /**
     * The timer must exist before getLiveCommentsData runs, because both of its comment callbacks
     * schedule on refreshTimer.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.live_comments_list, container, false);
    	listView = (ListView)view.findViewById(R.id.comment_list);
    	
    	if(isPhone()) {
			listView.setVerticalFadingEdgeEnabled(true);
			listView.setCacheColorHint(getResources().getColor(R.color.translucent_10percent_black));
    	}
    	
    	favoriteHelper = VApplication.getApplication().getCurrentUser().getFavoriteHelper();
		playWithUsButton = (ImageButton)view.findViewById(R.id.comment_btn_play_with_us);
		commentLikes = new UserCommentLikes(getActivity());
		
    	addListener();
    	
    	if(isTablet()) {
    		ImageButton fullscreenButton = ((ImageButton)view.findViewById(R.id.comment_fullscreen_enable));
    		fullscreenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
			        Intent intent = new Intent(getHostActivity(), LiveCommentsFullscreenActivity.class);
			        // The comments list is copied when the button is clicked, so the fullscreen
			        // screen gets whatever was loaded at that moment.
			        intent.putExtra(LiveCommentsFullscreenFragment.BUNDLE_COMMENTS, Lists.newArrayList(comments));
			        startActivity(intent);
					VApplication.activityIsStarting = true;	
					
					getHostActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
			});
    		
    		ImageButton writeCommentButton = (ImageButton)view.findViewById(R.id.write_comment_tablet);
    		writeCommentButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getHostActivity(), CommentActivity.class);
			    	// Like the fullscreen button, this passes a copy of the current comments along
			    	// with the hashtag.
			    	intent.putExtra(CommentFragment.BUNDLE_COMMENTS, Lists.newArrayList(comments));
			    	intent.putExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG, twitterHashtag);
			    	
			    	startActivity(intent);
					VApplication.activityIsStarting = true;
					
					getHostActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
			});
    	}

    	refreshTimer = new Timer();
    	getLiveCommentsData();
    	
    	return view;
    }
    
    public void onPause() {
    	super.onPause();
    	
    }
    
    public void onDestroyView() {
    	super.onDestroyView();
    	// Cancelling here drops any pending refresh, which ends the 30-second reload chain once
    	// the view is destroyed.
    	refreshTimer.cancel();
    }
    
    private void setPlayWithUsButtonVisibility(boolean visible) {
        playWithUsButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
	
	/**
	 * A static class, so it holds no reference to the fragment; the context, analytics session and
	 * like store are passed in.
	 */
	private static class CommentAdapter extends BaseAdapter
	{
		private final Context context;
		private final List<Comment> comments;
		private final LocalyticsSession localytics;
		private final UserCommentLikes userCommentLikes;
		
		public CommentAdapter(Context context, List<Comment> comments, LocalyticsSession localytics, UserCommentLikes commentLikes)
		{
			this.context = context;
			this.comments = comments;
			this.localytics = localytics;
			this.userCommentLikes = commentLikes;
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
			// The row position serves as the id, so ids do not follow a comment from one refresh
			// to the next.
			return i;
		}

		/**
		 * The toggle direction is decided by the persisted like store, not by the comment's own
		 * liked flag. For example, an unliked comment with 3 likes becomes 4 with black text;
		 * clicking again brings it back to 3 with grey text.
		 */
		public void onStarClicked(ImageView image, TextView likes, Comment item)
		{
			if(userCommentLikes.isLiked(item.getUid())) {
				image.setBackgroundResource(R.drawable.btn_star_off);
				item.setLike(item.getLike()-1);
				likes.setText(String.valueOf(item.getLike()));
				likes.setTextColor(context.getResources().getColor(R.color.light_grey));
				item.setLiked(false);
				updateLike(item, false);
				tagLikeEvent(false);
			} else {
				image.setBackgroundResource(VTheme.getThemedDrawableIdFromRootName("btn_star_on", context));
				item.setLike(item.getLike()+1);
				likes.setText(String.valueOf(item.getLike()));
				likes.setTextColor(context.getResources().getColor(R.color.black));
				item.setLiked(true);
				tagLikeEvent(true);
				updateLike(item, true);
			}
		}
		
		/**
		 * The local like is saved before the network call. A server failure is only logged, so the
		 * local state is not rolled back.
		 */
		private void updateLike(Comment item, boolean liked) {
			userCommentLikes.updateLike(item.getUid(), liked);
			userCommentLikes.save();
			
			VApplication.getApplication().getApi().postUpdateLike(item.getUid(), liked, new NetworkCallback<Object>() {
				
				@Override
				public void onSuccess(Object result) {
				}
				
				@Override
				public void onException(Exception e) {
					Log.e("Comment", "couldnot update like", e);
				}
			});
		}
		
		private void tagLikeEvent(boolean like) {
			// Both directions record the same event name; the Action attribute tells them apart as
			// Add or Remove.
			Map<String, String> attributes = ImmutableMap.of("Action", like ? "Add" : "Remove");
			localytics.tagEvent("LikedComment", attributes);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			final Comment comment = comments.get(i);
			if(view == null)
			{
				view = View.inflate(context, R.layout.live_comments_list_item, null);
				view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_list_item_background));
			}

			TextView commentText = (TextView)view.findViewById(R.id.comment_text);
			commentText.setText(comment.getText());
			
			TextView commentUser = (TextView)view.findViewById(R.id.comment_username);
			commentUser.setText(comment.getScreen_name());

			NetworkImageView commentPic = (NetworkImageView)view.findViewById(R.id.comment_pic);
			commentPic.setImageSource(comment.getProfile_image_url());
			
			final TextView commentLikes = (TextView)view.findViewById(R.id.comment_favorite_count);
			commentLikes.setText(Integer.toString(comment.getLike()));
			// The colour rule matches onStarClicked: black when there is at least one like, grey
			// at zero.
			if(comment.getLike()>0) {
				commentLikes.setTextColor(context.getResources().getColor(R.color.black));
			} else {
				commentLikes.setTextColor(context.getResources().getColor(R.color.light_grey));
			}
			
			TextView commentTime = (TextView)view.findViewById(R.id.comment_timestamp);
			int time = comment.getMicrotime();
			// The current time is taken in whole seconds, and the comment's microtime is treated
			// as seconds too. For example, 5400 seconds ago is shown as "1 h -".
			int currentTime = Integer.parseInt(String.valueOf(System.currentTimeMillis()/1000L));
			int secondsAgo = currentTime - time;
			commentTime.setText(formatTime(secondsAgo));
			
			final ImageView liked = (ImageView)view.findViewById(R.id.comment_favorite);
			if(userCommentLikes.isLiked(comment.getUid())) {
				liked.setBackgroundResource(R.drawable.btn_star_on);
			} else {
				liked.setBackgroundResource(R.drawable.btn_star_off);
			}
			// The listener is attached again on every bind so it refers to this row's comment and
			// views, not those of the comment the recycled view showed before.
			liked.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onStarClicked(liked, commentLikes, comment);
				}
			});
			
			ImageView icon = (ImageView)view.findViewById(R.id.comment_twitter_or_facebook);
			// Any type other than "twitter" gets the Facebook icon.
			if(comment.getType().equals("twitter")) {
				icon.setBackgroundResource(R.drawable.icon_twitter);
			} else {
				icon.setBackgroundResource(R.drawable.icon_facebook);
			}
			
			final TextView report = (TextView)view.findViewById(R.id.comment_report);
			SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
			// The stored reports are read again for every row. An absent or empty value makes Gson
			// return null, which is replaced by an empty list.
			String reportedComments = prefs.getString("comments", "");
			Gson g = new Gson();
			ArrayList<String> reported = g.fromJson(reportedComments, ArrayList.class);
			if(reported == null) {
				reported = new ArrayList<String>();
			}
			// The uid is compared as a string because the reported list stores strings, not
			// numbers. A comment shown as reported gets no click listener. Views are recycled, so
			// both branches set the label, its colour and the listener.
			if(reported.contains(Integer.toString(comment.getUid()))) {
				report.setText("   Signalé");
				report.setTextColor(context.getResources().getColor(R.color.light_grey));
				report.setOnClickListener(null);
			} else {
				report.setText("   Signaler");
				report.setTextColor(context.getResources().getColor(R.color.black));
				report.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle("")
					    .setMessage("Signaler le commentaire de " + comment.getScreen_name() + "?")
					    .setPositiveButton("Signaler", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
								String reportedComments = prefs.getString("comments", "");
								Gson g = new Gson();
								// The list is read again at confirm time instead of reusing the
								// one from binding, so reports made from other rows since then are
								// kept.
								ArrayList<String> reported = g.fromJson(reportedComments, ArrayList.class);
								if(reported == null) {
									reported = new ArrayList<String>();
								}
								// Keep only the 20 most recently reported comments
								if(reported.size()==20) {
									reported.remove(0);
								}
								reported.add(Integer.toString(comment.getUid()));
								// commit writes synchronously, so the preferences already hold the
								// uid before the request is sent.
								prefs.edit().putString("comments", g.toJson(reported)).commit();
								// The row is marked right away, before the server replies; its
								// click listener is replaced on the next bind.
								report.setText("   Signalé");
								report.setTextColor(context.getResources().getColor(R.color.light_grey));
								VApi api = VApplication.getApplication().getApi();
								
								VApplication.getApplication().getLocalytics().tagEvent("ReportedComment");
								api.reportComment(comment.getUid(), new NetworkCallback<Comment>() {
									
									@Override
									public void onSuccess(Comment result) {
										Log.i("Fragment", "Comment " + comment.getUid() + " reported");
									}
									
									@Override
									public void onException(Exception e) {
										Log.i("Fragment", "error " + e.toString());
										// The report did not reach the server: it is unmarked, so the
										// row offers it again.
										ArrayList<String> reported = g.fromJson(prefs.getString("comments", ""), ArrayList.class);
										reported.remove(Integer.toString(comment.getUid()));
										prefs.edit().putString("comments", g.toJson(reported)).commit();
										// Rebinding the rows rereads the preferences, so the row
										// shows the "Signaler" label and listener again.
										notifyDataSetChanged();
									}
								});
					        }})
					     .setNegativeButton("Annuler", null).show();
					}
				});
			}
			
			return view;
		}
	}
	
	/**
	 * Uses whole minutes under one hour, otherwise whole hours, always rounding down. For example,
	 * 3599 gives "59 min -" and 7300 gives "2 h -".
	 */
	private static String formatTime(int secondsAgo) {
		return (secondsAgo/60 < 60 ? String.valueOf(secondsAgo/60) + " min -" : String.valueOf(secondsAgo/60/60) + " h -");
	}

	@Override
	public VTab getVTab() {
		return VTab.LIVE;
	}

	@Override
	public boolean isRootTab() {
		return true;
	}

}
