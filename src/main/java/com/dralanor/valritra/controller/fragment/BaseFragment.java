/*
 * Shared base for the app's fragments. It keeps each fragment subscribed to the application event
 * bus only while the fragment is resumed. On phones it lets subclasses configure the title bar
 * once the activity exists. It forwards progress dialogs, second-pane navigation and analytics to
 * the HostActivity that must host it, and reports network failures with a short toast.
 */
package com.dralanor.valritra.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.localytics.android.LocalyticsSession;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.technical.helper.Device;

public class BaseFragment extends Fragment {

    protected boolean isTablet() {
        return Device.isTablet(VApplication.getApplication());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means subclass @Subscribe methods receive
        // events only while the fragment is resumed.
        VApplication.getApplication().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        // Unregistering happens before the superclass call, the reverse of the order used in
        // onResume.
        VApplication.getApplication().getEventBus().unregister(this);
        super.onPause();
    }

    protected boolean isPhone() {
        return !isTablet();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs once the activity's view hierarchy exists, because updateHeaderIfNeeded
        // searches that hierarchy for the header container.
        updateHeaderIfNeeded();
    }

    /**
     * Override this method to customize the App title bar from each of its derivative classes. This method will only
     * be called on phones.
     * 
     * @param headerContainer the AppTitle view flipper to configure.
     */
    protected void configHeader(ViewFlipper headerContainer) {
        
    	// The base behaviour hides the soft keyboard when an input is active. A subclass that
    	// overrides this method keeps that behaviour only if it calls super.
    	final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	if ( imm.isAcceptingText() ) { 
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    	}
    }

    private void updateHeaderIfNeeded() {
        if (isPhone()) {
            // The view is looked up in the host activity's layout, not in this fragment's, and the
            // cast requires it to be a ViewFlipper.
            ViewFlipper headerContainer = (ViewFlipper) getHostActivity().findViewById(R.id.header_container);
            configHeader(headerContainer);
        }
    }

    protected void handleNetworkError(Exception e) {
        // The exception is not used, so every network error shows the same toast.
        handleNetworkError();
    }

    protected void handleNetworkError() {
        Toast.makeText(this.getActivity(), "Une erreur réseau est survenue", Toast.LENGTH_SHORT).show();
    }

    protected void replaceFragmentOrShowInSecondPane(Fragment fragment) {
        // A detached fragment skips the call, because getHostActivity would return null.
        if (getActivity() != null) {
            getHostActivity().replaceFragmentOrShowInSecondPane(fragment, true);
        }
    }

    protected HostActivity getHostActivity() {
        return (HostActivity) this.getActivity();
    }

    public void showProgressDialog() {
        if (getActivity() != null) {
            getHostActivity().showProgressDialog();
        }
    }

    public void hideProgressDialog() {
        if (getActivity() != null) {
            getHostActivity().hideProgressDialog();
        }
    }

    public void resetProgressDialog() {
        if (getActivity() != null) {
            getHostActivity().resetProgressDialog();
        }
    }

    public LocalyticsSession getLocalytics() {
        // Unlike the dialog helpers there is no detached check here, so callers need an attached
        // fragment.
        return getHostActivity().getLocalytics();
    }
}
