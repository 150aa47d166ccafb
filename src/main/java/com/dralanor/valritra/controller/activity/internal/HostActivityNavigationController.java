/*
 * Drives tab navigation for the host activity, using one fragment container under a tab bar on
 * phones and a menu fragment with first and second panes on tablets. Tab taps arrive in
 * onTabChanged, which clears the back stack and then swaps fragments into the panes. A back stack
 * observer turns later pushes and pops into a re-selection of the matching tab, except while
 * isClearingBackstack is set. The current tab is read from the top fragment through casts to
 * VTabHolder, so fragments placed in the panes must implement it. The constructor needs the
 * activity layout to exist already, since it looks up the menu fragment or tab bar and commits the
 * HOME tab at once.
 */
package com.dralanor.valritra.controller.activity.internal;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import ca.valritra.vmobile.R;

import com.google.common.base.Preconditions;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.fragment.MenuFragment;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.view.OnTabChangedListener;
import com.dralanor.valritra.view.TabBar;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class HostActivityNavigationController implements OnTabChangedListener {

    private static String TAG = HostActivityNavigationController.class.getSimpleName();

    /**
     * Fixed at construction from Device.isTablet. It chooses dual-pane or single-pane wiring, and
     * checkIsDualPane uses it to guard the second-pane methods.
     */
    private final boolean isTablet;

    private final HostActivity activity;
    /**
     * Weak references to fragments created elsewhere. replaceFirstPane scans them to reuse an
     * existing instance of the requested class instead of the new one it was given; entries whose
     * referents were collected are skipped.
     */
    private final Collection<WeakReference<Fragment>> fragments;
    private final FragmentManager fragmentManager;

    /**
     * True only during clearBackStack, so that the observer callbacks fired by those pops do not
     * re-select tabs for intermediate fragments.
     */
    private boolean isClearingBackstack;
    /**
     * Set once by the setup method for the current layout; the observer registers itself with the
     * fragment manager when it is built.
     */
    private FragmentBackStackObserver fragmentBackStackObserver;
    /**
     * Receives HostActivity.UPDATE_SPOT messages after pane contents change.
     */
    private Handler bannerHandler;

    public HostActivityNavigationController(HostActivity activity, Collection<WeakReference<Fragment>> fragments, Handler bannerHandler) {

        this.bannerHandler = bannerHandler;
        this.activity = activity;
        this.fragments = fragments;
        this.isTablet = Device.isTablet(activity);

        fragmentManager = activity.getSupportFragmentManager();

        if (isTablet) {
            setupDualPane();
        } else {
            setupSinglePane();
        }

        // The commit in setStartingTab is asynchronous; executePendingTransactions right after it
        // runs it, so the first pane holds HOME before the constructor returns.
        setStartingTab(VTab.HOME);
        fragmentManager.executePendingTransactions();
    }

    /**
     * Shows a startup screen chosen by the caller in the first pane without a back stack entry and
     * marks vtab in the tab bar. Pending transactions run first, so the HOME fragment from the
     * constructor is already added and gets removed instead of competing with the new one. If no
     * tab bar view is found, the selection step is skipped.
     */
    public void replaceStartupFragment(Fragment fragment, VTab vtab) {
        fragmentManager.executePendingTransactions();
        replaceFirstPane(fragment, false);
        if (activity != null) {
            TabBar tabbar = (TabBar) activity.findViewById(R.id.tabbar);
            if (tabbar != null) {
                tabbar.setSelectedTab(vtab.tabIndex);
            }
        }

    }

    /**
     * Tablet wiring: the menu fragment from the layout reports tab taps to this controller. Each
     * back stack push or pop then updates second-pane visibility and checks the menu button for
     * the fragment now on top.
     */
    private void setupDualPane() {
        final MenuFragment menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu_fragment);
        menuFragment.setOnTabChangedListener(this);

        fragmentBackStackObserver = new FragmentBackStackObserver(fragmentManager,  new FragmentBackStackListener() {
            @Override
            public void onPush() {
                if (isClearingBackstack) {
                    return;
                }
                updateTabletTab(getTopFragment());
            }

            @Override
            public void onPop() {
                if (isClearingBackstack) {
                    return;
                }
                updateTabletTab(getTopFragment());
            }
        });

    }

    /**
     * Expects fragment to implement VTabHolder. Menu radio buttons are found by a tag equal to the
     * tab index as text; for example SHOWS has index 1, so the button tagged "1" is checked. A
     * null tab leaves the panes and the menu unchanged.
     */
    private void updateTabletTab(Fragment fragment) {
        VTab newTab = ((VTabHolder) fragment).getVTab();
        final MenuFragment menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu_fragment);
        if (newTab != null) {
            setSecondPaneVisible(newTab.isDualPane());
            ((RadioButton) menuFragment.getView().findViewWithTag(String.valueOf(newTab.tabIndex))).setChecked(true);
        }
    }

    /**
     * Picks the fragment that stands for the current screen. It is the first pane's fragment on
     * phones, when the second pane is hidden, or when the tab has no second pane; otherwise it is
     * the second pane's fragment. Returns null when the first pane is empty. The short-circuit
     * order means isSecondPaneVisible is only reached on tablets.
     */
    private VTabHolder getVTabHolder() {
        VTabHolder firstFragment = (VTabHolder) getFirstPaneFragment();
        if (firstFragment == null) {
            return null;
        }
        VTab tab = firstFragment.getVTab();
        if (!isTablet || !isSecondPaneVisible() || !tab.isDualPane()) {
            return firstFragment;
        } else {
            return (VTabHolder) getSecondPaneFragment();
        }
    }

    private Fragment getTopFragment() {
        return (Fragment) getVTabHolder();
    }

    /**
     * Phone wiring: the tab bar reports taps to this controller, and each back stack push or pop
     * reselects the tab of the first pane's fragment.
     */
    private void setupSinglePane() {
        final TabBar tabbar = (TabBar) activity.findViewById(R.id.tabbar);
        tabbar.setOnTabChangedListener(this);

        fragmentBackStackObserver = new FragmentBackStackObserver(fragmentManager,  new FragmentBackStackListener() {
            @Override
            public void onPush() {
                if (isClearingBackstack) {
                    return;
                }
                tabbar.setSelectedTab(getVTabHolder().getVTab().tabIndex);
            }

            @Override
            public void onPop() {
                if (isClearingBackstack) {
                    return;
                }
                tabbar.setSelectedTab(getVTabHolder().getVTab().tabIndex);
            }
        });
    }

    /**
     * Adds the tab's fragment under the tag named after the constant, such as "HOME".
     */
    private void setStartingTab(VTab tab) {
        Fragment fragment = tab.buildFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.host_fragment, fragment, tab.getTag());
        transaction.commit();
    }

    /**
     * A tap on the tab already shown is ignored when the current fragment is that tab's root
     * screen; from a deeper screen the same tap goes through and resets the tab. The back stack is
     * cleared before the new content goes in, so Back cannot return into the previous tab. On
     * tablets a dual-pane tab fills both panes; otherwise only the first pane changes. The banner
     * update is requested for every tab except SETTINGS.
     */
    @Override
    public void onTabChanged(int newTabIndex) {

        // findByIndex indexes VTab.values() directly, so an index outside 0 to 4 throws.
        VTab newTab = VTab.findByIndex(newTabIndex);
        if (!tabChangedIsAllowed(newTab)) {
            return;
        }

        clearBackStack();

        if (isTablet) {
            setSecondPaneVisible(newTab.isDualPane());
        }

        if (newTab.isDualPane() && isTablet) {
            replaceInBothPanes(newTab.buildFragment(), newTab.buildSecondPaneFragment(), false);
        } else {

            replaceFirstPane(newTab.buildFragment(), false);
        }

        if (VTab.SETTINGS != newTab) {
            bannerHandler.sendEmptyMessage(HostActivity.UPDATE_SPOT);
        }

    }

    /**
     * Tablet only; checkIsDualPane throws IllegalArgumentException on phones. Both replacements
     * share one transaction, so when addToBackStack is true a single Back reverts both. The second
     * pane is made visible right away, before the transaction executes.
     */
    public void replaceInBothPanes(Fragment firstPane, Fragment secondPane, boolean addToBackStack) {
        checkIsDualPane();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.host_fragment, firstPane);
        setSecondPaneVisible(true);
        transaction.replace(R.id.second_pane, secondPane);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();

        fragmentManager.executePendingTransactions();
        bannerHandler.sendEmptyMessage(HostActivity.UPDATE_SPOT);
    }

    /**
     * On tablets the fragment goes into the second pane and on phones into host_fragment, so
     * callers need not check the device type. Any fragment already in the target container is
     * removed in the same transaction. Pending transactions run before returning, so the new
     * fragment is in place afterward.
     */
    public void replaceOrShowInSecondPane(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (isTablet) {
            Fragment previousFragment = getSecondPaneFragment();
            if(previousFragment != null){
                transaction.detach(previousFragment);
                transaction.remove(previousFragment);
            }


            transaction.replace(R.id.second_pane, fragment);
        } else {
            Fragment previousFragment = getFirstPaneFragment();
            if(previousFragment != null){
                transaction.detach(previousFragment);
                transaction.remove(previousFragment);
            }
            transaction.replace(R.id.host_fragment, fragment);
        }


        if (addToBackStack) {
            transaction.addToBackStack(null);
        }




        transaction.commit();

        fragmentManager.executePendingTransactions();
        bannerHandler.sendEmptyMessage(HostActivity.UPDATE_SPOT);
    }

    /**
     * A live, non-removing fragment of the same class or a subclass from the weak reference
     * collection takes the place of the one passed in. If the chosen fragment is already added,
     * only the previous fragment's removal is committed, and nothing goes on the back stack even
     * when addToBackStack is true.
     */
    private void replaceFirstPane(Fragment fragment, boolean addToBackStack) {
        // Get the fragment currently shown in the first pane
        Fragment previousfragment = fragmentManager.findFragmentById(R.id.host_fragment);
        Fragment recycledfragment = getRecycledFragment(fragment.getClass());

        if (recycledfragment != null && !recycledfragment.isRemoving()) {
            fragment = recycledfragment;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (previousfragment != null && previousfragment != fragment) {
            // If the previous fragment exists it needs to be removed first if it is not the same
            transaction.detach(previousfragment);
            transaction.remove(previousfragment);
        }



        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Only a fragment that is not yet added is placed in host_fragment, and only then is a
        // back stack entry recorded.
        if (!fragment.isAdded()) {
            transaction.add(R.id.host_fragment, fragment);
            transaction.attach(fragment);

            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
        }

        transaction.commit();
        fragmentManager.executePendingTransactions();

    }

    /**
     * Popping with a null name and INCLUSIVE removes every entry. Executing the pops synchronously
     * makes the observer callbacks they trigger run while the flag is still set, so those
     * callbacks are ignored.
     */
    private void clearBackStack() {
        isClearingBackstack = true;
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.executePendingTransactions();
        isClearingBackstack = false;
    }

    /**
     * Tablet only. GONE, unlike INVISIBLE, leaves the hidden pane taking no layout space.
     */
    private void setSecondPaneVisible(boolean show) {
        checkIsDualPane();
        View secondPane = activity.findViewById(R.id.second_pane);
        secondPane.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private boolean isSecondPaneVisible() {
        View secondPane = activity.findViewById(R.id.second_pane);
        return secondPane.getVisibility() == View.VISIBLE;
    }

    /**
     * Guava's checkArgument throws IllegalArgumentException with this message when the device is
     * not a tablet.
     */
    private void checkIsDualPane() {
        Preconditions.checkArgument(isTablet, "This method can not be called in single pane mode (phone)");
    }

    private Fragment getFirstPaneFragment() {
        return fragmentManager.findFragmentById(R.id.host_fragment);
    }

    private Fragment getSecondPaneFragment() {
        checkIsDualPane();
        return fragmentManager.findFragmentById(R.id.second_pane);
    }

    /**
     * Returns true when the first pane is still empty, so the first tap always goes through.
     */
    private boolean tabChangedIsAllowed(VTab newTab) {
        VTabHolder holder = getVTabHolder();
        if (holder == null) {
            return true;
        }
        if (holder.isRootTab() && holder.getVTab() == newTab) {
            return false;
        }
        return true;
    }

    /**
     * Removes this controller as the tablet menu's tab listener.
     */
    public void recycle() {
        if (isTablet) {
            MenuFragment menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu_fragment);
            menuFragment.setOnTabChangedListener(null);
        }
    }

    /**
     * Returns the first live referent, in the collection's iteration order, whose class is
     * fragmentClass or a subclass of it. Returns null if none match or all have been collected.
     */
    private Fragment getRecycledFragment(Class<? extends Fragment> fragmentClass) {
        for (WeakReference<Fragment> weakReference : fragments) {
            Fragment fragment = weakReference.get();
            if (fragment != null && fragmentClass.isAssignableFrom(fragment.getClass())) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Turns the fragment manager's single back stack callback into a push or a pop by comparing
     * the entry count with the last count seen. For example, a change from 1 to 2 calls onPush, 2
     * to 0 calls onPop, and an unchanged count calls neither. The count is first read at
     * construction, so the first change is compared correctly.
     */
    private static class FragmentBackStackObserver {
        private final FragmentBackStackListener listener;
        private int previousEntryCount;
        private FragmentManager manager;

        public FragmentBackStackObserver(final FragmentManager manager, final FragmentBackStackListener listener) {
            Preconditions.checkNotNull(manager);
            Preconditions.checkNotNull(listener);

            this.manager = manager;
            this.listener = listener;
            previousEntryCount = manager.getBackStackEntryCount();
            manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    int newEntryCount = manager.getBackStackEntryCount();
                    if (newEntryCount > previousEntryCount) {
                        listener.onPush();
                    } else if (newEntryCount < previousEntryCount) {
                        listener.onPop();
                    }
                    previousEntryCount = newEntryCount;
                }

            });
        }
    }

    /**
     * Receives the push and pop notifications from FragmentBackStackObserver.
     */
    private interface FragmentBackStackListener {
        public void onPush();

        public void onPop();
    }

    /**
     * Adapter with an empty onPush, for listeners that only handle pops.
     */
    private static abstract class OnFragmentPopListener implements FragmentBackStackListener {
        @Override
        public void onPush() {
        }
    }
}
