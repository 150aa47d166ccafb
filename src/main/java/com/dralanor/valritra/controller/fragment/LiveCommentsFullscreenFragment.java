/*
 * Shows a fullscreen list of live comments and refreshes it from the server while the fragment
 * lives. The list starts from the comments passed in the launching intent. onCreate then starts a
 * loop: each successful or failed comment fetch schedules the next fetch 30 seconds later on
 * refreshTimer, and every fetch also reloads the live show's name, caption and hashtag. The write
 * button passes the current comments and hashtag on to CommentActivity. CommentAdapter renders
 * each row, toggles likes locally, and records reported comment IDs in shared preferences so the
 * "reported" state survives later rows and refreshes.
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

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.controller.activity.CommentActivity;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.model.CommentList;
import com.dralanor.valritra.model.LiveShow;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.NetworkImageView;
import com.dralanor.valritra.view.skinnable.SkinnableImageButton;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveCommentsFullscreenFragment extends BaseFragment {
	
	/**
	 * Intent extra key that onCreateView reads to get the initial comment list.
	 */
	public static String BUNDLE_COMMENTS = "COMMENTS";

	//comments
	public List<Comment> comments = null;

    //list view
    private ListView listView = null;
    
    
    /**
     * Set from the live show on each successful show fetch and passed to CommentActivity; it stays
     * null until the first show response arrives.
     */
    private String twitterHashtag;
    /**
     * Every polling task is scheduled here, so cancelling this one timer stops the whole refresh
     * loop.
     */
    private Timer refreshTimer;
    @Override
    protected void configHeader(ViewFlipper headerContainer) {
        super.configHeader(headerContainer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer has to exist before the first fetch, because both comment callbacks schedule
        // their follow-up call on it.
        refreshTimer = new Timer();
        getLiveCommentsData();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling discards any refresh that is still pending, so no further fetch is started
        // after destruction.
        refreshTimer.cancel();
    }
    
    /**
     * Get the comments and the live show, then refresh the comments again in 30 seconds
     */
    private void getLiveCommentsData() {
    	VApi api = VApplication.getApplication().getApi();
    	Log.i("Fragment", "Before CommentList query");
    	
    	// On success this replaces the adapter; success or failure schedules another call of this
    	// method 30 seconds later. Only the comment fetch re-arms the loop, on the fragment's
    	// timer, which onDestroy cancels.
    	api.getLiveComments(new SafeNetworkCallback<CommentList> (this) {

			@Override
			public void onSuccess(CommentList result, Object owner) {
				Log.i("Fragment", "received the comment list");
				// The field is replaced rather than merged, so the write button always forwards
				// the latest server list.
				comments = result.getData().comments;
				// A new adapter is built because the adapter keeps a reference to the list it was
				// given, and the old list object is no longer the current one.
				CommentAdapter adapter = new CommentAdapter(getActivity(), comments);
                listView.setAdapter(adapter);  
                                
                TimerTask timerTask = new TimerTask() {
        		    @Override public void run() {
        		    	getLiveCommentsData();
        		    }
        		};
        		// The TimerTask runs getLiveCommentsData off the main thread, so the next request
        		// starts from that thread.
        		refreshTimer.schedule(timerTask, 30*1000);
                getView().invalidate();

			}
    		
			@Override
			public void onException(Exception exception, Object owner) {
				Log.i("Fragment", "an error occured while loading the live comment list", exception);
				// The toast is shown on every failed attempt, so with the server unreachable it
				// reappears about every 30 seconds.
				Toast.makeText(getActivity(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT).show();
				refreshTimer.schedule(new TimerTask() {
					@Override public void run() {
						getLiveCommentsData();
					}
				}, 30*1000);
			}
			
    	
    	});
    	
    	// This runs on every refresh cycle as well, so the name, caption and hashtag follow
    	// whatever show is currently live.
    	api.getLiveShow(new SafeNetworkCallback<LiveShow>(this) {

			@Override
			public void onSuccess(LiveShow result, Object owner) {

		        TextView show_name = (TextView) getView().findViewById(R.id.comment_full_showname);
		        SkinnableTextView show_caption = (SkinnableTextView) getView().findViewById(R.id.comment_full_caption);
		        twitterHashtag = result.getTwHashTag();
        		// The show name is displayed upper-cased, while the caption is shown as received.
        		show_name.setText(result.getNom().toUpperCase());
        		show_caption.setText(result.getSousTitre());
				
			}

			@Override
			public void onException(Exception exception, Object owner) {
				// On failure the previous labels and hashtag are kept; the next comment refresh
				// will try again.
				Log.i("Fragment", "Error getting live show");
			}
		});
    	
		
	}
    
    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.live_comments_list_fullscreen, container, false);
       
        
        listView = (ListView) view.findViewById(R.id.comment_list);
       
        // The reduce button closes the host activity with no enter animation and a slide_down exit
        // animation.
        ImageButton ib = (ImageButton) view.findViewById(R.id.comment_fullscreen_reduce);
        ib.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getActivity().finish();
				getActivity().overridePendingTransition(0,
                        R.anim.slide_down);
				
			}
		});
        
        SkinnableImageButton writeCommentButton = (SkinnableImageButton) view.findViewById(R.id.comment_fullscreen_write);
        writeCommentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CommentActivity.class);
                // The comments are copied into an ArrayList so they can travel as a Serializable
                // intent extra.
                intent.putExtra(CommentFragment.BUNDLE_COMMENTS, Lists.newArrayList(comments));
                intent.putExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG, twitterHashtag);
                startActivity(intent);
                VApplication.activityIsStarting = true;
                getActivity().overridePendingTransition(R.anim.slide_up,
                        R.anim.slide_down);
            }
        });
        
        // Start with the comments handed over by the launching activity
        comments = (List<Comment>) getActivity().getIntent().getExtras().get(BUNDLE_COMMENTS);
     
        // This initial adapter shows the intent's comments until the first successful fetch
        // replaces it.
        CommentAdapter adapter = new CommentAdapter(getActivity(), comments);
        listView.setAdapter(adapter);  
        	
        return view;
    }

    /**
     * Binds each Comment in the given list to a row, keeping a reference to that list rather than
     * a copy, so changes to a Comment's like count persist across rebinds.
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
            // The position doubles as the id, so ids are not stable across a refresh that reorders
            // comments.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
        	final Comment comment = comments.get(i);

            // Only new rows get inflated and receive the background. Recycled rows skip this,
            // which is why every field below is set again on each bind.
            if (view == null) {
                view = View.inflate(context, R.layout.live_comments_list_item, null);
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_list_item_fullscreen_background));
            }
            
            
            final TextView commentText = (TextView) view.findViewById(R.id.comment_text);
            commentText.setText(comment.getText());
            commentText.setTextSize(18);

            TextView commentUser = (TextView) view.findViewById(R.id.comment_username);
            commentUser.setText(comment.getScreen_name());

            NetworkImageView commentPic = (NetworkImageView) view.findViewById(R.id.comment_pic);
            commentPic.setImageSource(comment.getProfile_image_url());

            final TextView commentLikes = (TextView) view.findViewById(R.id.comment_favorite_count);
            commentLikes.setText(Integer.toString(comment.getLike()));
            // The count turns black once at least one like exists; at zero it is grey.
            if (comment.getLike() > 0) {
                commentLikes.setTextColor(context.getResources().getColor(R.color.black));
            } else {
                commentLikes.setTextColor(context.getResources().getColor(R.color.light_grey));
            }

            TextView commentTime = (TextView) view.findViewById(R.id.comment_timestamp);
            int time = comment.getMicrotime();
            // Current Unix time in seconds, the same unit as getMicrotime. For example, diff 1500
            // gives 1500/60 = 25, so the label reads "Il y a 25 min".
            int currentTime = Integer.parseInt(String.valueOf(System.currentTimeMillis() / 1000));
            int diff = currentTime - time;
            String timeDisplay;
            // Integer division truncates. For example, diff 7300 gives 121 minutes, which is not
            // under 60, so the hour branch shows 121/60 = 2 h.
            if ((diff / 60) < 60) {
                timeDisplay = "Il y a " + String.valueOf(diff / 60) + " min   -";
            } else {
                timeDisplay = "Il y a " + String.valueOf((diff / 60) / 60) + " h   -";
            }
            commentTime.setText(timeDisplay);

            final ImageView liked = (ImageView) view.findViewById(R.id.comment_favorite);
            if (comment.isLiked()) {
                liked.setBackgroundResource(R.drawable.btn_star_on);
            } else {
                liked.setBackgroundResource(R.drawable.btn_star_off);
            }
            // The listener closes over this row's comment and views and is reassigned on every
            // bind, so a recycled row acts on its current comment. The toggle only changes local
            // state: the liked flag, the count by one, and the star and colour.
            liked.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (comment.isLiked() == true) {
                        liked.setBackgroundResource(R.drawable.btn_star_off);
                        comment.setLike(comment.getLike() - 1);
                        commentLikes.setText(String.valueOf(comment.getLike()));
                        commentLikes.setTextColor(context.getResources().getColor(R.color.light_grey));
                        comment.setLiked(false);
                    } else {
                        // The liked star here is resolved through VTheme by its root name.
                        liked.setBackgroundResource(VTheme.getThemedDrawableIdFromRootName("btn_star_on", context));
                        comment.setLike(comment.getLike() + 1);
                        commentLikes.setText(String.valueOf(comment.getLike()));
                        commentLikes.setTextColor(context.getResources().getColor(R.color.black));
                        comment.setLiked(true);
                    }
					
				}
            	
			});  

            ImageView icon = (ImageView) view.findViewById(R.id.comment_twitter_or_facebook);
            // Any type other than "twitter" gets the Facebook icon.
            if (comment.getType().equals("twitter")) {
                icon.setBackgroundResource(R.drawable.icon_twitter);
            } else {
                icon.setBackgroundResource(R.drawable.icon_facebook);
            }
            
            
            
            //reporting
            final SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
            // Reported IDs are stored as a JSON array of strings under "comments" in the
            // "REPORTED" preferences; when nothing has been stored yet, the parse yields null and
            // the empty-list fallback applies.
            String reportedComments = prefs.getString("comments","");
            Gson g= new Gson();
            // IDs are stored as strings, so the uid is converted with Integer.toString before the
            // contains check.
            ArrayList<String> reported = g.fromJson(reportedComments, ArrayList.class);
            if (reported == null) {
            	reported = new ArrayList<String>();
            }
            final TextView report = (TextView) view.findViewById(R.id.comment_report);
            // Rows are recycled, so both branches set the label, its colour and the listener.
            if (reported.contains(Integer.toString(comment.getUid()))) {
            	report.setText("   Signalé");
            	report.setTextColor(context.getResources().getColor(R.color.light_grey));
            	report.setOnClickListener(null);
            }
            else {
            	report.setText("   Signaler");
            	report.setTextColor(context.getResources().getColor(R.color.black));
	            report.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Nothing is stored or sent unless the user confirms with the positive
						// button.
						new AlertDialog.Builder(context)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setTitle("")
					    .setMessage("Signaler le commentaire de " + comment.getScreen_name() + "?")
					    .setPositiveButton("Signaler", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	SharedPreferences prefs = context.getSharedPreferences("REPORTED", Context.MODE_PRIVATE);
					            String reportedComments = prefs.getString("comments","");
					            Gson g= new Gson();
					            ArrayList<String> reported = g.fromJson(reportedComments, ArrayList.class);
					            
					            if (reported == null) {
					            	reported = new ArrayList<String>();
					            }
					            
					            // Keep only the 20 most recent reported comments
					            if (reported.size() == 20) {
					            	reported.remove(0);
					            }
					            
					            reported.add(Integer.toString(comment.getUid()));
					            // The report is marked locally before the server call; a failed
					            // call unmarks it, so the row offers it again.
					            prefs.edit().putString("comments", g.toJson(reported)).commit();
					            
					            report.setText("   Signalé");
					            report.setTextColor(context.getResources().getColor(R.color.light_grey));
					            
					            VApi api = VApplication.getApplication().getApi();
					            api.reportComment(comment.getUid(), new NetworkCallback<Comment>() {
					            	 @Override
										public void onSuccess(Comment result) {
					            		 Log.i("Fragment", "Comment " + comment.getUid() + " reported");		
					            	 }
					                @Override
					                public void onException(Exception exception) {

					                	Log.i("Fragment", "error " + exception.toString());
					                	ArrayList<String> reported = g.fromJson(prefs.getString("comments",""), ArrayList.class);
					                	// remove is given a String, so it removes the matching ID
					                	// value rather than an index.
					                	reported.remove(Integer.toString(comment.getUid()));
					                	prefs.edit().putString("comments", g.toJson(reported)).commit();
					                	// Rebinding the rows re-reads the preferences, which turns
					                	// this row's label back to "Signaler" with its click
					                	// listener.
					                	notifyDataSetChanged();
					                }
					            });

					        }

					    })
					    .setNegativeButton("Annuler", null)
					    .show();
						
					}
				});
            }
            



            return view;
        }
    }

}
