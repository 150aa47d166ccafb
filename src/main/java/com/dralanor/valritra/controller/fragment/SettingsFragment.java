/*
 * Builds the settings tab, which offers help, clearing favorites, support email, a web page and
 * two social-account toggles. onCreate takes the current user, API and event bus from the
 * application object, and onCreateView wires every button. The help, support and web-page buttons
 * disable themselves when tapped, and onResume enables them again. While the fragment is resumed
 * it stays registered on the event bus, so social login results posted there refresh the toggles.
 * Each toggle's state and label are always rebuilt from the user model, never left as the user
 * tapped them.
 */
package com.dralanor.valritra.controller.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ca.valritra.vmobile.R;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HelpActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.controller.event.FacebookRegistrationFailedEvent;
import com.dralanor.valritra.controller.event.FacebookRegistrationSuccessEvent;
import com.dralanor.valritra.model.PushTypes;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.technical.animation.ActivityTransitions;
import com.dralanor.valritra.technical.helper.Browser;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.technical.helper.Dialogs;
import com.dralanor.valritra.technical.helper.FacebookHelper;
import com.dralanor.valritra.technical.helper.Fonts;
import com.dralanor.valritra.technical.helper.Messaging;
import com.dralanor.valritra.technical.helper.TwitterHelper;
import com.dralanor.valritra.technical.network.VApi;

import java.io.IOException;
import java.util.Map;

public class SettingsFragment extends Fragment
              implements VTabHolder {
	
	/**
	 * Log tag, used when a social logout fails.
	 */
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * The help, web-page and support buttons are disabled on click and enabled again in onResume,
	 * so a second tap cannot launch the screen twice before returning here.
	 */
	private View helpButton;
	
	private View dralanorButton;

	private View supportButton;

	/**
	 * The checked state of both toggles is overwritten by updateAccountButtonsAndLabels from the
	 * user's registrations.
	 */
	private ToggleButton facebookButton;
	
	private ToggleButton twitterButton;

	private VApi api;
	
	private EventBus eventBus;

	/**
	 * Read once in onCreate, and every label and toggle below reads from this object.
	 */
	private User user;
	private TextView usernameTextView;
	private TextView connectToParticipateTextView;
	private PushTypes pushTypes;

	public SettingsFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onCreate runs before onCreateView, so user and eventBus are set before any click handler
		// or onResume uses them.
		user = VApplication.getApplication().getCurrentUser();
		pushTypes = user.getPushTypes();
		api = VApplication.getApplication().getApi();
		eventBus = VApplication.getApplication().getEventBus();
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings, container, false);
		
		connectToParticipateTextView = (TextView) layout.findViewById(R.id.settings_connect_to_participate);
		usernameTextView  = (TextView) layout.findViewById(R.id.settings_username);

		helpButton = layout.findViewById(R.id.settings_help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HelpActivity.class);
				startActivity(intent);
				
				VApplication.activityIsStarting = true;
				Map<String,String> attributes = Maps.newHashMap();
				// The device form picks both the transition and the analytics attribute: a phone
				// gets slideUpAndFade with From=phone, and a tablet gets fadeInAndOut with
				// From=tablet.
				if (Device.isPhone(getActivity())) {
					// Overriding the pending transition only works right after startActivity,
					// which is why this follows it.
					ActivityTransitions.slideUpAndFade(getActivity()).overridePendingTransition();
					attributes.put("From", "phone");
				} else {
					ActivityTransitions.fadeInAndOut(getActivity()).overridePendingTransition();
					attributes.put("From", "tablet");
				}
				VApplication.getApplication().getLocalytics().tagEvent("HelpDisplayed", attributes);
				helpButton.setEnabled(false);
			}
			
		});
		
		// Only opens a confirmation dialog; the favorites are cleared in the dialog's positive
		// callback.
		layout.findViewById(R.id.settings_clear_favorites).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearFavorites();
			}
		});
		
		supportButton = layout.findViewById(R.id.settings_support);
		supportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Messaging.openEmail(getActivity(), getString(R.string.v_support_email));
				supportButton.setEnabled(false);
			}
		});

		dralanorButton = layout.findViewById(R.id.settings_dralanor);
		dralanorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Browser.openUrl(getActivity(), getString(R.string.dralanor_url));
				dralanorButton.setEnabled(false);
			}
		});

		facebookButton = (ToggleButton) layout.findViewById(R.id.facebook);
		facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, isChecked already holds the toggled state, so checked
                // means the user asked to connect and unchecked means disconnect.
                if (facebookButton.isChecked()) {
                    FacebookHelper.loginFacebook(getActivity());
                } else {
                    try {
                        FacebookHelper.logout(getActivity());
                    } catch (IOException e) {
                        // A failed logout is only logged; the refresh below still resets the
                        // toggle from whatever the user model says.
                        Log.e(TAG, "IO exception", e);
                    }
                }
                // Resets the toggle to the model right away, so a login that has not finished
                // shows as unchecked until a registration event refreshes it.
                updateAccountButtonsAndLabels();
            }
        });
		
		twitterButton = (ToggleButton) layout.findViewById(R.id.twitter);
		twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twitterButton.isChecked()) {
                    TwitterHelper.loginTwitter(getActivity());
                } else {
                    TwitterHelper.logout(getActivity());
                }
                updateAccountButtonsAndLabels();
            }
        });
		
		((TextView)layout.findViewById(R.id.settings_version)).setText("Version: "+VApplication.getApplication().getVersion());
		
		// Runs after all views are set up and applies typefaces to the layout's children according
		// to their tags.
		Fonts.applyTypefaceToChildrenFromTag(layout);
		return layout;
	}
	
	/**
	 * The negative button uses a listener that does nothing. Only the positive button clears the
	 * user's favorites, tags the event and shows a confirmation toast.
	 */
	private void clearFavorites() {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.settings_clear_favorite_message)
		.setCancelable(true)
		.setNegativeButton(R.string.settings_clear_favorite_cancel,Dialogs.NULL_ONCLICK_LISTENER)
		.setPositiveButton(R.string.settings_clear_favorite_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				user.getFavoriteHelper().clearFavorites();
				VApplication.getApplication().getLocalytics().tagEvent("FavoritesCleared");
				Toast.makeText(getActivity(), "Vos favoris ont été supprimés avec succès.", Toast.LENGTH_SHORT).show();
			}
		}).show();
	}
	@Override
	public void onResume() {
		super.onResume();
		VApplication.getApplication().getLocalytics().tagScreen("Settings");

		// Paired with unregister in onPause, so the @Subscribe methods only run while this
		// fragment is resumed.
		eventBus.register(this);
		
		// Catches up with registration changes made while the fragment was paused, when events
		// were not delivered here.
		updateAccountButtonsAndLabels();
		
		helpButton.setEnabled(true);
		supportButton.setEnabled(true);
		dralanorButton.setEnabled(true);
	}
	
	@Override
	public void onPause() {
		eventBus.unregister(this);
		super.onPause();
	}
	
	/**
	 * A ToggleButton shows textOn when checked, so textOn is set before setChecked. A registered
	 * account shows its name and checked state; an unregistered one gets the connect string and is
	 * unchecked.
	 */
	private void updateAccountButtonsAndLabels() {
	    if (user.getFacebookRegistration().isRegistered()) {
            facebookButton.setTextOn(user.getFacebookRegistration().getName());
            facebookButton.setChecked(true);
		} else {
		    facebookButton.setTextOn(getString(R.string.settings_connect_account));
		    facebookButton.setChecked(false);
		}

		if (user.getTwitterRegistration().isRegistered()) {
		    twitterButton.setTextOn(user.getTwitterRegistration().getName());
	        twitterButton.setChecked(true);
		} else {
		    twitterButton.setTextOn(getString(R.string.settings_connect_account));
		    twitterButton.setChecked(false);
		}
		

		// The username appears only when the user has some social registration; nullToEmpty keeps
		// toUpperCase from failing on a missing name.
		if (user.isRegisteredToASocialNetwork()) {
		    connectToParticipateTextView.setVisibility(TextView.INVISIBLE);
		    usernameTextView.setText(Strings.nullToEmpty(user.getUserName()).toUpperCase());
		    usernameTextView.setVisibility(TextView.VISIBLE);
		} else {
            connectToParticipateTextView.setVisibility(TextView.VISIBLE);
            usernameTextView.setVisibility(TextView.INVISIBLE);
		}
	}
	
	/**
	 * Called when a Facebook login fails, and resets the toggle to the model, which normally
	 * brings it back to unchecked.
	 */
	@Subscribe
	public void updateFacebookButtonOnFailure(FacebookRegistrationFailedEvent event) {
	    updateAccountButtonsAndLabels();
	}
	
	@Subscribe
	public void updateFacebookButtonOnSuccess(FacebookRegistrationSuccessEvent event) {
	    updateAccountButtonsAndLabels();
	    // Overrides the label from the event's registration, in case the user model does not yet
	    // carry the new name; setChecked shows the new label.
	    facebookButton.setTextOn(event.getRegistration().getName());
	    facebookButton.setChecked(true);
	}
	
	private boolean isTwitterRegistered() {
		return user.getTwitterRegistration().isRegistered(); 
	}

	@Override
	public VTab getVTab() {
		return VTab.SETTINGS;
	}

	@Override
	public boolean isRootTab() {
		return true;
	}
}
