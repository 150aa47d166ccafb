/*
 * Shows help screens: on phones a swipeable pager of themed help images that slides up and fades
 * on exit, on tablets a single help view that closes when tapped and fades out.
 */
package com.dralanor.valritra.controller.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.valritra.vmobile.R;

import com.google.common.collect.Lists;
import com.dralanor.valritra.VTheme;
import com.dralanor.valritra.technical.animation.ActivityTransitions;

import java.util.List;

public class HelpActivity extends BaseActivity {
    private ActivityTransitions.ActivityTransition exitActivityTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        // The exit transition is set in both branches, so onBackPressed and the tablet click
        // listener can always reverse it.
        if (isPhone()) {
            onCreatePhone();
        } else {
            onCreateTablet();
        }
    }

    private void onCreatePhone() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.help_pager);
        viewPager.setAdapter(new HelpAdapter());
        exitActivityTransition = ActivityTransitions.slideUpAndFade(this);
    }

    private void onCreateTablet() {
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Calling it right after finish replaces the default close animation with the
                // reverse of the fade.
                exitActivityTransition.overridePendingTransitionReverse();
            }
        });
        exitActivityTransition = ActivityTransitions.fadeInAndOut(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivityTransition.overridePendingTransitionReverse();
    }

    public class HelpAdapter extends PagerAdapter {
        private List<String> resourceNames;

        public HelpAdapter() {
            // Two pages; each name is resolved through VTheme.getThemedDrawableIdFromRootName into
            // a drawable id, so adding a page means adding a name here.
            this.resourceNames = Lists.newArrayList("help_01", "help_02");
        }

        @Override
        public int getCount() {
            return resourceNames.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(HelpActivity.this);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageResource(VTheme.getThemedDrawableIdFromRootName(resourceNames.get(position), HelpActivity.this));
            // The view itself is the key returned to the pager, which is why isViewFromObject
            // compares with equals and destroyItem casts the key back to a View.
            container.addView(view, 0, new ViewPager.LayoutParams());
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
}
