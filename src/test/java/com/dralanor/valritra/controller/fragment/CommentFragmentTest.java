/*
 * Drives the comment writer end to end under Robolectric. Each test opens it the way a user does,
 * through openWriter, which launches HostActivity, waits for the live list and taps the header
 * button. The test then types, toggles a network and sends, and checks the live list or the
 * BackendServer's recorded state. Sign-ins are faked by filling and saving the current user's
 * Twitter or Facebook registration, except in the Facebook toggle test, which lets the writer sign
 * in itself. The server's refusal of Facebook posts is reset after every test.
 */
package com.dralanor.valritra.controller.fragment;

import static com.dralanor.valritra.HostTabs.row;
import static com.dralanor.valritra.HostTabs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.HostTabs;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.CommentActivity;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.model.FacebookRegistration;
import com.dralanor.valritra.model.TwitterRegistration;
import com.facebook.android.Facebook;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    /**
     * Taken from AppRun.backend() before each test; its state JSON is where the sent comments and
     * registered users are read back.
     */
    private BackendServer backend;
    /**
     * Set only by openWriter, so every test must call it before message() or send().
     */
    private HostActivity host;
    private CommentActivity writer;

    @Before
    public void startBackend() throws Exception {
        backend = AppRun.backend();
    }

    @After
    public void acceptFacebookPosts() {
        // startBackend does not stop a running server, so the same server may serve the next test;
        // clearing the flag keeps failedSendsGiveTheirMessage's refusal from leaking.
        backend.setRefuseFacebookPosts(false);
    }

    @Test
    public void commentWrittenAsTwitterUserAppearsAfterSending() throws Exception {
        // As TwitterLoginActivity leaves it after a sign-in.
        TwitterRegistration twitter = VApplication.getApplication().getCurrentUser().getTwitterRegistration();
        twitter.setId(2400000200L);
        twitter.setAccessToken("token");
        twitter.setAccessTokenSecret("secret");
        twitter.setName("camille_t");
        twitter.setProfilePictureUrl(backend.getBaseUrl() + "images/profil_camille.png");
        // Saved before openWriter builds the writer, so the writer starts with a signed-in Twitter
        // user.
        twitter.save();

        openWriter();
        // The writer prefills a space and the show's hashtag, so the text is inserted at 0 to keep
        // the hashtag last.
        assertEquals(" #LeGrandDirect", message().getText().toString());
        message().getText().insert(0, "Quelle belle émission");
        // The counter shows 140 minus the current length, for example 36 characters for "Quelle
        // belle émission #LeGrandDirect" leaves 104.
        assertEquals(String.valueOf(140 - message().length()), text(writer.getWindow().getDecorView(), R.id.charcount));
        writer.findViewById(R.id.twitterbutton).performClick();
        writer.findViewById(R.id.sendcomment).performClick();
        // A successful send finishes the writer; waitFor polls this for up to 5000 ms.
        assertTrue(AppRun.waitFor(writer::isFinishing, 5000));

        // Reopening the live tab reloads the list and waits until a row by camille_t is present.
        ListView list = HostTabs.openLive(host, "camille_t");
        assertEquals("Quelle belle émission #LeGrandDirect", text(row(list, "camille_t"), R.id.comment_text));
        // The row's network badge must have been created from the Twitter icon resource.
        assertEquals(R.drawable.icon_twitter, shadowOf(row(list, "camille_t").findViewById(R.id.comment_twitter_or_facebook).getBackground()).getCreatedFromResId());
    }

    @Test
    public void facebookToggleSignsInAndCommentIsPostedToFacebook() throws Exception {
        openWriter();
        final ToggleButton facebook = (ToggleButton) writer.findViewById(R.id.fbbutton);
        facebook.performClick();
        // Right after the tap the toggle is still off; it comes on only once the asynchronous
        // Facebook sign-in completes.
        assertFalse(facebook.isChecked());
        // Signed in and known to the server, the toggle comes on.
        assertTrue(AppRun.waitFor(facebook::isChecked, 5000));
        assertTrue(backend.getState().getAsJsonObject("users").has("fb:" + Facebook.USER_ID));

        message().getText().insert(0, "Salut de Facebook");
        writer.findViewById(R.id.sendcomment).performClick();
        assertTrue(AppRun.waitFor(writer::isFinishing, 5000));
        // The test reads only element 0, so it expects the new comment to be first in the server's
        // comments array.
        JsonObject posted = backend.getState().getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("Salut de Facebook #LeGrandDirect", posted.get("text").getAsString());
        assertEquals(Facebook.USER_NAME, posted.get("screen_name").getAsString());
        assertEquals("facebook", posted.get("type").getAsString());
    }

    @Test
    public void failedSendsGiveTheirMessage() throws Exception {
        openWriter();
        // With no registration at all, sending stops at the not-connected message.
        writer.findViewById(R.id.sendcomment).performClick();
        assertEquals(writer.getString(R.string.comment_not_connected), ShadowToast.getTextOfLatestToast());

        // As FacebookHelper leaves it after a sign-in, with posting chosen.
        FacebookRegistration registration = VApplication.getApplication().getCurrentUser().getFacebookRegistration();
        registration.setFacebookId(Facebook.USER_ID);
        registration.setAccessToken("token");
        registration.setFacebookName(Facebook.USER_NAME);
        registration.setPostToFacebook(true);
        registration.save();

        message().setText("");
        // With a signed-in Facebook user but an empty message, the send ends in the post-failed
        // message.
        send(R.string.comment_post_failed);

        backend.setRefuseFacebookPosts(true);
        message().setText("Refusé #LeGrandDirect");
        send(R.string.comment_facebook_cannot_post);
        // A refused post leaves the writer open so the text is not lost.
        assertFalse(writer.isFinishing());
    }

    /**
     * Opens the writer from the live tab's header button, as a user does.
     */
    private void openWriter() throws Exception {
        // Waits up to 20 s for the host, then for the live list to show gab_bouchard's row, a sign
        // that the comments have loaded.
        host = AppRun.launchUntil(HostActivity.class, 20000);
        HostTabs.openLive(host, "gab_bouchard");
        host.findViewById(R.id.header_left_button).performClick();
        // Robolectric records the started intent instead of starting the activity, so the writer
        // is built from that intent with setup(), which runs it up to resumed.
        Intent intent = AppRun.nextStarted(host, 5000);
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        writer = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
    }

    private void send(final int message) throws Exception {
        writer.findViewById(R.id.sendcomment).performClick();
        // The toast can appear only after an asynchronous request, so the latest toast is polled
        // and compared with the resource's text.
        assertTrue(AppRun.waitFor(() -> writer.getString(message).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private EditText message() {
        return (EditText) writer.findViewById(R.id.message);
    }
}
