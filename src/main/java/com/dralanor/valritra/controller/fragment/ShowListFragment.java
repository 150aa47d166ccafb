/*
 * Lists every show in uppercase, with a search box that filters the rows as the user types.
 * onCreateView finds the list, and onActivityCreated rebuilds the shared shows list, requests the
 * shows and wires the search box. When the response arrives, each item is wrapped so that its
 * toString gives the displayed and filtered text. The adapter is then attached, any pending search
 * text is applied, and the show id passed to newInstance is checked. A click opens that show's
 * details. In dual-pane mode the clicked row stays checked, and tapping it again returns the
 * second pane to the featured show.
 */
package com.dralanor.valritra.controller.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.controller.activity.internal.VTabHolder;
import com.dralanor.valritra.model.ShowList;
import com.dralanor.valritra.model.ShowListItem;
import com.dralanor.valritra.technical.network.SafeNetworkCallback;
import com.dralanor.valritra.technical.network.VApi;
import com.dralanor.valritra.view.skinnable.SkinnableTextView;

import java.util.ArrayList;
import java.util.List;

public class ShowListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, VTabHolder {
	private static String TAG = ShowListFragment.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance and rebuilt in each onActivityCreated; the adapter
	 * holds this same list object.
	 */
	public static List<ShowListItemDecorator> shows = null;
	private ListView listView = null;
	private EditText filterText = null;
	/**
	 * Null until the show list arrives; the text watcher and onItemClick rely on it after that
	 * point.
	 */
	ArrayAdapter<ShowListItemDecorator> adapter = null;
	/**
	 * True on tablets, where the detail opens in a second pane and the list keeps one row checked.
	 */
	private boolean dualPane;
	/**
	 * Holds the uid of the checked show, since filtering changes positions.
	 */
	private int currentlySelected = NOTHING_SELECTED;

	/**
	 * A sentinel used both as "no uid selected" and as the not-found position returned by
	 * findShowIdPosition.
	 */
	private static int NOTHING_SELECTED = -1;
	private static String BUNDLE_SELECTED_SHOWID = "selected_show";

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(final Editable s) {
		}

		public void beforeTextChanged(final CharSequence s,
				final int start, final int count, final int after) {
		}

		public void onTextChanged(final CharSequence s,
				final int start, final int before, final int count) {
					// The adapter is null until the show list arrives, so typing early throws. The
					// catch drops that keystroke's filtering; the list applies the text when it arrives.
					try {
						adapter.getFilter().filter(s);
					} catch (Exception e) {
					}
		}
	};

	/**
	 * When the list loads and this id is in it, that show is scrolled to and checked.
	 */
	public static ShowListFragment newInstance(int showId) {
		ShowListFragment selectionFragment = new ShowListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_SELECTED_SHOWID, showId);
		
		selectionFragment.setArguments(bundle);
		return selectionFragment;
	}

	public ShowListFragment() {
	}

	@Override
	public void configHeader(final ViewFlipper headerContainer) {
		super.configHeader(headerContainer);
		SkinnableTextView headerLabel = (SkinnableTextView) getHostActivity()
				.findViewById(R.id.header_label);
		headerLabel.setText(R.string.LISTSHOWS);
		headerContainer.setDisplayedChild(1);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh list each time, so items from an earlier instance or load are not repeated.
		shows = new ArrayList<ShowListItemDecorator>();
		VApi api = VApplication.getApplication().getApi();
		
		dualPane = isTablet();

		api.getShows(new SafeNetworkCallback<ShowList>(this) {

			public void onSuccess(final ShowList showList,
					final Object owner) {
				// The response can arrive after the fragment is detached, when getResources and
				// getActivity would no longer work, so it is then only logged.
				if (!isAdded()) {
					Log.i(TAG,
							"Network response received while the fragment was destroyed");
				} else {
					Log.i(TAG, "received the show list");
					for (ShowListItem si : showList.getShows()) {
						Log.i("Fragment", si.getUid() + " " + si.getNom());
						shows.add(new ShowListItemDecorator(si));
					}
					if (isPhone()) {
						listView.setVerticalFadingEdgeEnabled(true);
						listView.setCacheColorHint(getResources().getColor(
								R.color.translucent_10percent_black));
					}
					
					// Transparent dividers 2 pixels high, which leave a gap between rows without a
					// visible line.
					final ColorDrawable divider = new ColorDrawable(
							getResources().getColor(
									R.color.transparent));

					listView.setDivider(divider);
					listView.setDividerHeight(2);
					
					if(dualPane){
						listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					}

					// ArrayAdapter displays and filters by each element's toString, which is the
					// decorator's uppercased list name.
					adapter = new ArrayAdapter<ShowListItemDecorator>(
							getActivity(), R.layout.shows_list_item, shows);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(ShowListFragment.this);
					// Applies what was typed while the list loaded. A cached answer comes at once,
					// before the search box is found below, when nothing is typed yet.
					if (filterText != null && filterText.length() > 0) {
						adapter.getFilter().filter(filterText.getText());
					}
					
					if(getArguments() != null && getArguments().containsKey(BUNDLE_SELECTED_SHOWID)){
						int selectedShowId = getArguments().getInt(BUNDLE_SELECTED_SHOWID);
						// Maps the uid to its index in shows. When found, the row is scrolled to
						// and checked, and the uid is stored so that a later click on it counts as
						// deselecting.
						int pos = findShowIdPosition(selectedShowId);
						if(pos != NOTHING_SELECTED ){
							currentlySelected = selectedShowId;
							listView.setSelection(pos);
							listView.setItemChecked(pos, true);
						} 
					}
				}
			}

			public void onException(final Exception e,
					final Object owner) {
				Log.i("Fragment",
						"an error occured while loading the show list", e);
				// Failures only produce a log entry and a short toast; no retry is made.
				Toast.makeText(getActivity(), "Problème de communication avec le serveur", Toast.LENGTH_SHORT)
						.show();
			}
		});

		// getView is already set here because onCreateView runs before onActivityCreated.
		filterText = (EditText) getView().findViewById(R.id.showsearch);
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action hides the soft keyboard from the focused view.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getActivity().getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// Returns false so the default handling of the editor action still runs.
				return false;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		getLocalytics().tagScreen("LIST OF SHOWS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_shows, container, false);
		listView = (ListView) view.findViewById(R.id.shows);
		return view;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView,
			final View view, final int pos, final long id) {
		// adapter.getItem uses the filtered rows, so pos finds the right show even while a search
		// is active.
		ShowListItem item = adapter.getItem(pos).getItem();
		Log.i("FragmentList", "Item clicked: " + item.getNomListe()
				+ ", with uid:" + item.getUid());
		
		// In dual pane, tapping the checked show again unchecks it and shows FeaturedShowFragment;
		// for example, with show 42 selected a second tap on 42 resets to NOTHING_SELECTED. Any
		// other show is checked and stored before its details open.
		if (dualPane) {
			if (currentlySelected == item.getUid()) {
				listView.setItemChecked(pos, false);
				currentlySelected = NOTHING_SELECTED;
				replaceFragmentOrShowInSecondPane(new FeaturedShowFragment());
				
				return;
			}

			listView.setItemChecked(pos, true);
			currentlySelected = item.getUid();
		}
		
		// On phones the detail replaces this fragment; in dual pane it fills the second pane.
		replaceFragmentOrShowInSecondPane(ShowDetailFragment.newInstance(item.getUid()));
	}

	/**
	 * Wraps a ShowListItem only to give it the uppercase toString that the adapter shows and
	 * filters by.
	 */
	private static class ShowListItemDecorator {
		private final ShowListItem item;

		public ShowListItem getItem() {
			return item;
		}

		private ShowListItemDecorator(final ShowListItem item) {
			this.item = item;
		}

		@Override
		public String toString() {
			return item.getNomListe().toUpperCase();
		}

	}

	@Override
	public VTab getVTab() {
		return VTab.SHOWS;
	}

	@Override
	public boolean isRootTab() {
		return true;
	}
	
	/**
	 * A linear scan over shows that returns the first matching index, or NOTHING_SELECTED when no
	 * show has the uid.
	 */
	private int findShowIdPosition(int showId){
		for(int i = 0; i < shows.size(); i++){
			if(showId == shows.get(i).getItem().getUid()){
				return i;
			}
		}
		return NOTHING_SELECTED;
	}
}
