/*
 * Pairs an activity with the enter and exit animations to play after it starts or finishes, one
 * pair for going forward and one for going back. The static factories build the two variants
 * callers use. Each ActivityTransition hands its chosen pair to
 * Activity.overridePendingTransition, which the platform applies only when called right after
 * startActivity or finish.
 */
package com.dralanor.valritra.technical.animation;

import android.app.Activity;

import ca.valritra.vmobile.R;

public class ActivityTransitions
{    
    public static ActivityTransition slideUpAndFade(Activity activity)
    {
        // Forward: the incoming activity slides up while the current one fades out. Reverse: the
        // returning one fades in while the leaving one slides down.
        return new ActivityTransition(activity, R.anim.slide_up, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_down);
    }
    
    public static ActivityTransition fadeInAndOut(Activity activity)
    {
        return new ActivityTransition(activity, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static class ActivityTransition
    {
        private int enterAnim;
        private int exitAnim;
        private final int reverseEnterAnim;
        private final int reverseExitAnim;
        private final Activity activity;
        
        public ActivityTransition(Activity activity, int enterAnim, int exitAnim, int reverseEnterAnim, int reverseExitAnim)
        {
            this.activity = activity;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.reverseEnterAnim = reverseEnterAnim;
            this.reverseExitAnim = reverseExitAnim;
        }
        
        public ActivityTransition(Activity activity, int enterAnim, int exitAnim)
        {
            // The reverse pair repeats the forward pair, so both directions animate the same way.
            this(activity, enterAnim, exitAnim, enterAnim, exitAnim);
        }
        
        public void overridePendingTransition()
        {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }

        public void overridePendingTransitionReverse()
        {
            activity.overridePendingTransition(reverseEnterAnim, reverseExitAnim);
        }
    }
}
