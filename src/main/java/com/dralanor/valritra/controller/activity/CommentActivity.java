package com.dralanor.valritra.controller.activity;

import android.os.Bundle;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.fragment.CommentFragment;

/**
 * Hosts the comment writer for the Twitter hashtag given in the intent. On a tablet the fragment
 * also reads the comments to list from this activity's intent.
 */
public class CommentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the view with id fragment_container that the fragment is added
        // to.
        setContentView(R.layout.fragment_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // A missing extra gives a null hashtag, which goes to the fragment unchanged.
            String twitterHashtag = getIntent().getStringExtra(CommentFragment.BUNDLE_TWITTER_HASHTAG);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, CommentFragment.newInstance(twitterHashtag))
                    .commit();
        }
    }
}
