/*
 * Runs the startup push registration flow against the backend and reports its end on the event
 * bus. An unregistered user with Google Play services gets a GCM registration. Otherwise, a user
 * linked to a social network refreshes push settings and favorites from the server, and any other
 * user checks the server record and registers the token if it is missing. Outcomes are reported
 * through postSuccess or postFailure, which set the completion flag and post a success or failure
 * event. The constructor registers the controller on the bus.
 */
package com.dralanor.valritra.controller.activity.internal;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.eventbus.EventBus;
import com.dralanor.valritra.controller.activity.BaseActivity;
import com.dralanor.valritra.controller.event.UserManagementFailedEvent;
import com.dralanor.valritra.controller.event.UserManagementSuccessEvent;
import com.dralanor.valritra.model.PushTypes;
import com.dralanor.valritra.model.User;
import com.dralanor.valritra.model.UserPush;
import com.dralanor.valritra.technical.helper.GCMUtils;
import com.dralanor.valritra.technical.helper.RegisterForGCMTask;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

public class UserManagementController {

    private static String TAG = "VALRITRA";

    private final BaseActivity context;
    private final VApi api;
    private final User user;
    private final EventBus eventBus;

    /**
     * Set by both postSuccess and postFailure, so it marks that the process ended, not that it
     * succeeded.
     */
    private boolean userManagementProcessCompleted;

    public UserManagementController(BaseActivity context, VApi api, User user, EventBus eventBus) {
        this.context = context;
        this.api = api;
        this.user = user;
        this.eventBus = eventBus;
        this.eventBus.register(this);
    }

    /**
     * The Play services check only gates registration. An unregistered user without Play services
     * falls through to the social network check and then to createOrUpdateUserPush.
     */
    public void startUserManagementProcess() {
        if (isFirstStart() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            Log.i(TAG, "User not registered (or not GCM compliant), triggering registration");
            registerGCM();
        } else if (user.isRegisteredToASocialNetwork()) {
            Log.i(TAG, "User is registered, and registered to a social network, updating favorites");
            // For social network users the server's push types are merged into the local ones, and
            // favorites are replaced from the server before success is posted.
            api.getUserPushExists(user.getRegistrationId(), new NetworkCallback<UserPush>() {
                @Override
                public void onSuccess(UserPush result) {
                    Log.i(TAG, "getUserPushExists onSuccess");
                    updateUserPush(result);
                    user.getFavoriteHelper().replaceFavoritesFromServer();
                    postSuccess();
                }

                @Override
                public void onException(Exception e) {
                    Log.i(TAG, "getUserPushExists onException");
                    postFailure();
                }
            });
        } else {
            Log.i(TAG, "User is registered, but not registered to a social network, updating token if required.");
            createOrUpdateUserPush();
        }
    }

    /**
     * True while the user has no registration; this is what makes startUserManagementProcess try
     * GCM registration.
     */
    public boolean isFirstStart() {
        return !user.isRegistered();
    }

    /**
     * If GCMUtils already holds a registration id, success is posted at once without contacting
     * the server. Otherwise a RegisterForGCMTask obtains an id asynchronously, and onRegistered
     * continues the flow.
     */
    private void registerGCM() {
        final String regid = GCMUtils.getRegistrationId(context);

        if (regid.isEmpty()) {
            RegisterForGCMTask registerTask = new RegisterForGCMTask(context, new RegisterForGCMTask.RegisterForGCMListener() {
                @Override
                public void onRegistered(final String id) {
                    Log.i(TAG, "Successful registration with id = " + id);
                    // A null id from the task ends the process as a failure.
                    if (id != null) {
                        // If the user already had a token, the server is asked to swap the old
                        // token for the new one along with the current push types. The new id is
                        // saved locally only after the server accepts the swap, and then favorites
                        // are pulled.
                        if (user.getRegistrationId() != null) {
                            final String oldToken = user.getRegistrationId();

                            Log.i(TAG, "Updating push token, old token = " + oldToken + ", new token = " + id);
                            api.updatePushToken(oldToken, id, user.getPushTypes().toJoinedString(), new SafeNetworkCallback<Object>(context) {
                                @Override
                                public void onSuccess(Object result, Object owner) {
                                    Log.i(TAG, "User successfully updated to GCM, retrieving favorites");
                                    user.setRegistrationId(id);
                                    user.save();
                                    user.getFavoriteHelper().replaceFavoritesFromServer();
                                    postSuccess();
                                }

                                @Override
                                public void onException(Exception e, Object owner) {
                                    Log.i(TAG, "updatePushToken onException");
                                    postFailure(e);
                                }
                            });

                        } else {
                            Log.i(TAG, "createOrUpdateUserPush");
                            // With no previous token, the new id is saved first because
                            // createOrUpdateUserPush reads it back from user.
                            user.setRegistrationId(id);
                            user.save();
                            createOrUpdateUserPush();
                        }
                    } else {
                        postFailure();
                    }
                }
            });
            registerTask.execute();
        } else {
            postSuccess();
        }
    }

    /**
     * Asks the server whether a record exists for the stored registration id. An existing record
     * has its push types merged and favorites pulled from the server; a missing one leads to
     * sendTokenToServer.
     */
    private void createOrUpdateUserPush() {
        api.getUserPushExists(user.getRegistrationId(), new SafeNetworkCallback<UserPush>(context) {
            @Override
            public void onSuccess(UserPush userPush, Object owner) {
                if (userPush.isRegistered()) {
                    Log.i(TAG, "User is already registered, replacing favorites from server");
                    updateUserPush(userPush);
                    user.getFavoriteHelper().replaceFavoritesFromServer();
                    postSuccess();
                } else {
                    Log.i(TAG, "User not registered yet, sending token");
                    sendTokenToServer();
                }
            }

            @Override
            public void onException(Exception e, Object owner) {
                postFailure(e);
            }
        });
    }

    /**
     * Registers the token with the joined push types. On success the local favorites are pushed to
     * the server, whereas the paths for an existing record pull favorites down.
     */
    private void sendTokenToServer() {
        api.postGCMRegistration(user.getRegistrationId(), user.getPushTypes().toJoinedString(), new SafeNetworkCallback<Object>(context) {
            @Override
            public void onSuccess(Object o, Object owner) {
                Log.i(TAG, "User successfully registered, pushing favorites");
                user.getFavoriteHelper().pushFavoritesToServer();
                postSuccess();
            }

            @Override
            public void onException(Exception e, Object owner) {
                postFailure(e);
            }
        });
    }

    /**
     * Merges only when the response's optional push types are present, then saves the merged local
     * settings.
     */
    private void updateUserPush(UserPush result) {
        if (result.getPushTypes().isPresent()) {
            PushTypes pushTypes = user.getPushTypes();
            pushTypes.updateWith(result.getPushTypes().get());
            pushTypes.save();
        }
    }

    private void postSuccess() {
        userManagementProcessCompleted = true;
        eventBus.post(new UserManagementSuccessEvent());
    }

    private void postFailure() {
        postFailure(null);
    }

    /**
     * Logs the exception when there is one. The no-argument overload passes null for failures that
     * have no exception, such as a null GCM id.
     */
    private void postFailure(Exception e) {
        if (e != null) {
            Log.e(TAG, "User Management Exception", e);
        }
        userManagementProcessCompleted = true;
        eventBus.post(new UserManagementFailedEvent());
    }
}
