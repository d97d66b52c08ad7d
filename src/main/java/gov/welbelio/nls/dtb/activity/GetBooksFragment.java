/*
 * Shows the Get Books menu as a contrast-themed list and drives navigation from it. listType says
 * which list is bound; bindAdapter loads that list's strings, and onItemClick uses listType and
 * the row position to pick the next step. A choice either rebinds this list to a sub-list or
 * places a GetAndShowBooksFragment or GBSearchFragment in the host's container on the back stack
 * under the name "get_books". onBackPressed, onUnfocused and onResume use that name and the two
 * child references to return to a list. The host must implement ActivityCallback, and onCreateView
 * must run before onStart, because bindViews searches rootview.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;

public class GetBooksFragment extends Fragment implements
		OnItemClickListener {
	private final Log4jHelper log = Log4jHelper
			.getLog4JLogger(getClass().getSimpleName());
	
	/**
	 * Host activity, cast in onAttach; it receives titles and supplies the container for child
	 * fragments.
	 */
	ActivityCallback mCallback;
	Context mContext;
	/**
	 * Strings of the list now shown, replaced on each bindAdapter call for a known type.
	 */
	String[] mBookListOptions = null;
	ListView mListView;
	/**
	 * FrameLayout wrapper returned by onCreateView; viewForOrientation swaps the themed layout
	 * inside it, and bindViews looks up views within it.
	 */
	View rootview = null;
	private ProgressBar mProgressBar;
	/**
	 * Key last sent to a child fragment as TYPE_OF_GET_BOOK; onResume clears it when no child is
	 * tracked.
	 */
	private String typeOfBook = "";
	private static final String ARG_PARAM1 = "param1";
	GetAndShowBooksFragment mGetAndShowBooksFragment = null;
	/**
	 * Help screen key; onResume and onBackPressed copy it into HelpScreen.CURRENT_SCREEN_ID, which
	 * HelpActivity reads.
	 */
	public static String CURRENT_SCREEN_ID = "get_book_help";
	/**
	 * The launcher callback below acts only when this holds 99; nothing in this class assigns it.
	 */
	public int showbooksRequestCode;
	/**
	 * Registered as a field initializer, so registration happens while the fragment is
	 * constructed, before it is created, as registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {

				@Override
				public void onActivityResult(ActivityResult result) {
					// Get the activity result data from the ActivityResult
					Intent data = result.getData();
					int resultCode = result.getResultCode();
					// Check if the result code is OK
					if (resultCode == Activity.RESULT_OK) {
						// Check if a request code is expected
						if (showbooksRequestCode == 99) {
							// Check if the data is not null
							if (data != null) {
								// Handle the data from the previous
								// activity
								Bundle extras = data.getExtras();
								String fileName = extras
										.getString("NOW_READING_RETUEN");
								// A NOW_READING_RETUEN file name goes to the host to open.
								// Otherwise, SHOW_BOOKS_RETUEN_SETTINGS only resets listType to 0,
								// and the main list appears at the next bindAdapter(listType), for
								// example in onStart.
								if (fileName == null) {
									String action = extras.getString("SHOW_BOOKS_RETUEN");

									if (action.equalsIgnoreCase("SHOW_BOOKS_RETUEN_SETTINGS")) {
										setListType(0);// load the menu items
									}
								} else {
									mCallback.onBookSelectedFromGetBooks(fileName);
								}
							}
						}
					}
				}
			});
	/**
	 * Bound list code: 0 is the main menu, 1, 11 and 12 are the recently added lists (both, audio,
	 * braille), 2 is most popular and 3 is magazines.
	 */
	private int listType = 0;
	/**
	 * Row that bindAdapter scrolls to after binding.
	 */
	private int mSelection = 0;
	/**
	 * Non-null exactly while registered with LocalBroadcastManager, so onStart registers it only
	 * once.
	 */
	private SettingUpdateReceiver settingUpdateReceiver = null;
	/**
	 * Acts only on reason "contrast". It re-inflates the themed layout into the fragment's view,
	 * then looks up the views again and rebinds the current list, because the old view references
	 * belong to the removed layout.
	 */
	public class SettingUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if (reason.equals("contrast")) {
				// Rebuild the layout and list for the new contrast setting
				viewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
				bindViews();
				bindAdapter(listType);
			}
		}
	}
	
	GBSearchFragment mGBSearchFragment = null;

	public static GetBooksFragment newInstance(String param1) {
		GetBooksFragment fragment = new GetBooksFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public no-argument constructor, which the fragment framework uses when it recreates the
	 * fragment.
	 */
	public GetBooksFragment() {
	}

	/**
	 * Contract the host activity must implement; onAttach fails without it.
	 */
	public interface ActivityCallback {
		public void setActionbarTitle(String title);

		public void setActionbarTitle(String title, int more);

		public void getAndShowBooksFragmentOnBackPressed();

		public void setCurrentTabItem(int tabItem);

		public void setGetbooksFragmentTag(String fragmentTag);

		public void setMoreActions(int view, String[] actions);

		/**
		 * Id of the container where child fragments replace the current content.
		 */
		public int getContainerViewID();

		public void onBookSelectedFromGetBooks(String fileName);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that does not implement ActivityCallback fails here, and the exception is
			// rethrown with the context in the message.
			mCallback = (ActivityCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnArticleSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// drop child fragment references after recreation
			mGetAndShowBooksFragment = null;
			mGBSearchFragment= null;
		}

		if (getArguments() != null) {
			String mParam1 = getArguments().getString(ARG_PARAM1);
		}
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The wrapper keeps a stable root, so a contrast change swaps only its child and the
		// fragment's view stays the same.
		FrameLayout frameLayout = new FrameLayout(getActivity());
		viewForOrientation(inflater, frameLayout);
		rootview = frameLayout;
		
		String tag = getTag();
		// The host is given this fragment's tag so it can look the fragment up later.
		mCallback.setGetbooksFragmentTag(tag);
		
		return frameLayout;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Must be set before bindAdapter, which reads the contrast setting through mContext.
		mContext = getActivity().getApplicationContext();
		bindViews();
		// Each start shows the list scrolled to the top.
		mSelection = 0;
		bindAdapter(listType);
		
		// listen for setting changes such as contrast
		if (settingUpdateReceiver == null) {
			settingUpdateReceiver = new GetBooksFragment.SettingUpdateReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver, 
			new IntentFilter("setting-update-broadcasted-message")
			);
		}
	}
	
	@Override
	public void onDestroy() {
		// Undoes the single registration made in onStart; clearing the field lets a later onStart
		// register again.
		if (settingUpdateReceiver != null) {
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
		settingUpdateReceiver = null;
		}
	
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mCallback.setCurrentTabItem(TabsPagerAdapter.TabGetBooks);
		
		// Records in the "DataStore" preferences that this page is current; commit writes
		// synchronously.
		SharedPreferences sp = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		se.putString("viewPage", "getBooksFragment");
		se.commit();
		
		// Runs only when no child fragment is tracked, for example after recreation cleared both
		// references in onCreate. It drops leftover "get_books" entries and restores the title and
		// list for listType. Example: listType 11 gets the recently-added title.
		if (mGetAndShowBooksFragment == null && mGBSearchFragment == null) {

			FragmentManager fm = getParentFragmentManager();
			// POP_BACK_STACK_INCLUSIVE removes the named entry and every entry above it.
			fm.popBackStack("get_books", FragmentManager.POP_BACK_STACK_INCLUSIVE);

			typeOfBook = "";
			if (listType == 0) {
				mCallback.setActionbarTitle(getString(R.string.get_book),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";
			} else if (listType == 1) {
				mCallback.setActionbarTitle(
						getString(R.string.get_books_recently_added_to_bard),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";
			} else if (listType == 11) {
				mCallback.setActionbarTitle(
						getString(R.string.get_books_recently_added_to_bard),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";

			}

			else if (listType == 12) {
				mCallback.setActionbarTitle(
						getString(R.string.get_books_recently_added_to_bard),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";

			}

			else if (listType == 2) {
				mCallback.setActionbarTitle(
						getString(R.string.get_books_most_popular_books),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";

			} else if (listType == 3) {
				mCallback.setActionbarTitle(
						getString(R.string.get_books_browse_magazines),
						TabsPagerAdapter.TabGetBooks);
				CURRENT_SCREEN_ID = "get_book_help";

			}
			HelpScreen.CURRENT_SCREEN_ID = CURRENT_SCREEN_ID;
			// Re-inflates in case the contrast setting changed while the fragment was away, then
			// rebinds against the new views.
			viewForOrientation(LayoutInflater.from(getActivity()),
					(ViewGroup) getView());
			
			bindViews();
			mSelection = 0;
			bindAdapter(listType);

		}

	}

	/**
	 * Clears the container and inflates the layout that matches AppUtils.getContrast. Any
	 * unrecognised value keeps the get_books_bw default. The view is inflated with attachToRoot
	 * false and then added by hand.
	 */
	private void viewForOrientation(LayoutInflater inflater, ViewGroup container) {
		container.removeAllViews();
		int frameID = R.layout.get_books_bw;
		String theme = AppUtils.getContrast(getContext());
		if (theme.equals("Black & White"))
			frameID = R.layout.get_books_bw;
		else if (theme.equals("White & Black"))
			frameID = R.layout.get_books_wb;
		else if (theme.equals("Black & Yellow"))
			frameID = R.layout.get_books_by;
		else if (theme.equals("Yellow & Black"))
			frameID = R.layout.get_books_yb;
		View view = inflater.inflate(frameID, container, false);
		container.addView(view);
	}

	/**
	 * Dispatches on listType first, then on the row position. In the main list, rows 2 to 4 depend
	 * on the "show_me_value" preference. Example: row 3 with "Audio only" opens
	 * BROWSE_MOST_POPULAR_BOOKS_AUDIO directly, while "Both audio and braille" or an unknown value
	 * binds sub-list 2 first.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long arg3) {

		mSelection = 0;

		if (listType == 0) {
			mSelection = 0;
			// Falls back to "Both audio and braille" when the preference is unset.
			String magzineOption = PreferenceConnector.readString(mContext,
					"show_me_value", "Both audio and braille");

			switch (position) {
			case 0:
				launchGBSearch(0);
				break;
			case 1:
				launchActivity("BROWSE_WISH_LIST");
				break;
			case 2:
				// Picks the recently-added sub-list that fits the preference; any value other than
				// the three known ones uses list 1.
				if (magzineOption.equalsIgnoreCase("Both audio and braille")) {
					bindAdapter(1);
				} else if (magzineOption
						.equalsIgnoreCase("Audio only")) {
					bindAdapter(11);
				} else if (magzineOption
						.equalsIgnoreCase("Braille only")) {
					bindAdapter(12);
				} else
					bindAdapter(1);

				mCallback.setActionbarTitle(
						getString(R.string.get_books_recently_added_to_bard),
						TabsPagerAdapter.TabGetBooks);
				break;
			case 3:

				if (magzineOption.equalsIgnoreCase("Both audio and braille")) {
					bindAdapter(2);
					mCallback
							.setActionbarTitle(
									getString(R.string.get_books_most_popular_books),
									TabsPagerAdapter.TabGetBooks);
				} else if (magzineOption
						.equalsIgnoreCase("Audio only")) {
					launchActivity("BROWSE_MOST_POPULAR_BOOKS_AUDIO");
				} else if (magzineOption
						.equalsIgnoreCase("Braille only")) {
					launchActivity("BROWSE_MOST_POPULAR_BOOKS_BRAILLE");
				} else {
					bindAdapter(2);
					mCallback
							.setActionbarTitle(
									getString(R.string.get_books_most_popular_books),
									TabsPagerAdapter.TabGetBooks);
				}

				break;
			case 4:
				if (magzineOption.equalsIgnoreCase("Both audio and braille")) {
					bindAdapter(3);
					mCallback.setActionbarTitle(
							getString(R.string.get_books_browse_magazines),
							TabsPagerAdapter.TabGetBooks);
				}

				else if (magzineOption.equalsIgnoreCase("Audio only")) {
					launchActivity("BROWSE_LIST_MAG_TITLES_AUDIO");
				} else if (magzineOption
						.equalsIgnoreCase("Braille only")) {
					launchActivity("BROWSE_LIST_MAG_TITLES_BRAILLE");
				} else {
					bindAdapter(3);
					mCallback.setActionbarTitle(
							getString(R.string.get_books_browse_magazines),
							TabsPagerAdapter.TabGetBooks);
				}

				break;
			case 5:
				launchActivity("Previous Downloaded Books");
				break;
			case 6:
				// Row 6 opens search with type 1, and row 0 opens it with type 0.
				launchGBSearch(1);
				break;
			default:
				break;
			}
		} else if (listType == 1) {
			switch (position) {
			case 0:
				launchActivity("RECENT_AUDIO_BOOKS");
				break;
			case 1:
				launchActivity("RECENT_AUDIO_MAGAZINES");
				break;

			case 2:
				launchActivity("RECENT_BRAILLE_BOOKS");
				break;
			case 3:
				launchActivity("RECENT_BRAILLE_MAGAZINES");
				break;
			default:
				break;
			}

		} else if (listType == 11) {
			// Lists 11 and 12 hold only two rows each, so positions 0 and 1 map to the audio keys
			// here and to the braille keys in list 12.
			switch (position) {
			case 0:
				launchActivity("RECENT_AUDIO_BOOKS");
				break;
			case 1:
				launchActivity("RECENT_AUDIO_MAGAZINES");
				break;
			default:
				break;
			}
		} else if (listType == 12) {
			switch (position) {
			case 0:
				launchActivity("RECENT_BRAILLE_BOOKS");
				break;
			case 1:
				launchActivity("RECENT_BRAILLE_MAGAZINES");
				break;
			default:
				break;
			}
		}

		else if (listType == 2) {
			switch (position) {
			case 0:
				launchActivity("BROWSE_MOST_POPULAR_BOOKS_AUDIO");
				break;
			case 1:
				launchActivity("BROWSE_MOST_POPULAR_BOOKS_BRAILLE");
				break;

			default:
				break;
			}

		} else if (listType == 3) {
			switch (position) {
			case 0:
				launchActivity("BROWSE_LIST_MAG_TITLES_AUDIO");
				break;
			case 1:
				launchActivity("BROWSE_LIST_MAG_TITLES_BRAILLE");
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Must run after the themed layout is in rootview; references from an earlier inflation point
	 * at removed views. It leaves the list visible and the progress bar hidden.
	 */
	protected void bindViews() {

		mListView = (ListView) rootview.findViewById(R.id.list_get_books);
		mListView.setTextFilterEnabled(true);
		mProgressBar = (ProgressBar) rootview
				.findViewById(R.id.progressBar_get_books);
		mListView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);

	}

	/**
	 * Shows progress, then places a GetAndShowBooksFragment for the given key in the host
	 * container, added to the back stack as "get_books". commit is asynchronous, so both local
	 * views are set to GONE right after scheduling the change.
	 */
	private void launchActivity(String typeOfBook) {

		mListView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		this.typeOfBook = typeOfBook;

		FragmentManager fm = getParentFragmentManager();
		if (fm != null) {
			mGetAndShowBooksFragment = GetAndShowBooksFragment.newInstance("");
			Bundle bundle = new Bundle();
			bundle.putString("TYPE_OF_GET_BOOK", this.typeOfBook);
			mGetAndShowBooksFragment.setArguments(bundle);

			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack("get_books");
			ft.replace(mCallback.getContainerViewID(), mGetAndShowBooksFragment);
			ft.commit();
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);

		}
	}

	/**
	 * Does nothing before bindViews. Otherwise it reselects the first visible row and announces
	 * the list as focused.
	 */
	public void requestAccessibilityFocus() {
		if (mListView != null) {
			int selectedPosition = mListView.getFirstVisiblePosition();
			mListView.setSelection(selectedPosition);
			mListView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	}
	
	/**
	 * Sets listType before anything else, so onItemClick and onBackPressed read the code of the
	 * list actually shown. An unknown type keeps the previous strings. The row layout follows the
	 * contrast setting, in the same way as viewForOrientation.
	 */
	private void bindAdapter(int type) {

		listType = type;
		if (type == 0) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_items_list);
		} else if (type == 1) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_recently_added_to_bard_items_list);
		} else if (type == 11) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_recently_added_to_bard_items_list_audio);
		} else if (type == 12) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_recently_added_to_bard_items_list_braille);
		} else if (type == 2) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_most_popular_books_items_list);
		} else if (type == 3) {
			mBookListOptions = getResources().getStringArray(
					R.array.get_books_browse_magazines_items_list);
		}
		int frameID = R.layout.get_books_item_bw;
		String theme = AppUtils.getCurrentTheme(mContext);
		theme = AppUtils.getContrast(mContext);
		if (theme.equals("Black & White"))
			frameID = R.layout.get_books_item_bw;
		else if (theme.equals("White & Black"))
			frameID = R.layout.get_books_item_wb;
		else if (theme.equals("Black & Yellow"))
			frameID = R.layout.get_books_item_by;
		else if (theme.equals("Yellow & Black"))
			frameID = R.layout.get_books_item_yb;

		// Each string is placed in the R.id.list_item_get_books view inside the chosen row layout.
		ArrayAdapter<String> mbookListOptionsAdap = new ArrayAdapter<String>(
				getActivity().getApplicationContext(),
				frameID,
				R.id.list_item_get_books, mBookListOptions);
		mListView.setAdapter(mbookListOptionsAdap);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setVisibility(View.VISIBLE);

		mListView.setOnItemClickListener(this);

	mListView.setSelection(mSelection);
		
		// For sub-lists with accessibility on, focus is announced from a posted task so the rows
		// exist by then. getChildAt counts from the first visible row, so pos points to the right
		// row only while the list is scrolled to the top.
		if (this.listType != 0 && AppUtils.isAccessibilityEnabled(getActivity())) {
			// request accessibility focus for this view
			final int pos = mSelection;
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					View v = mListView.getChildAt(pos);
					if (v != null)
						v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}, 0);
		}
		
	}

	/**
	 * First offers back to a tracked child; if the child does not consume it, pops the top entry,
	 * forgets the child, and rebinds and retitles the list. It then sets mSelection from listType:
	 * 0 gives 0, 1, 11 and 12 give 1, 2 gives 2, and 3 gives 3. Example: listType 2 with no child
	 * binds the main list at row 2 and returns true, while listType 0 with no child returns false
	 * so the host handles back.
	 */
	public boolean onBackPressed() {// return true if handled

		boolean ret = false;
		if (mGetAndShowBooksFragment != null) {
			if (mGetAndShowBooksFragment.onBackPressed())//drill down: handled
				return true;


				FragmentManager fm = getParentFragmentManager();
				if (fm != null) {
					fm.popBackStack();
					mGetAndShowBooksFragment = null;
					bindAdapter(listType);
					ret = true;
					if (listType == 0) {
						mCallback.setActionbarTitle(
								getString(R.string.get_book), 1);
						CURRENT_SCREEN_ID = "get_book_help";
					} else if (listType == 1) {
						mCallback
								.setActionbarTitle(
										getString(R.string.get_books_recently_added_to_bard),
										TabsPagerAdapter.TabGetBooks);
					 	CURRENT_SCREEN_ID = "get_book_help";

					}

					else if (listType == 2) {
						mCallback
								.setActionbarTitle(
										getString(R.string.get_books_most_popular_books),
										TabsPagerAdapter.TabGetBooks);
						CURRENT_SCREEN_ID = "get_book_help";
					} else if (listType == 3) {
						mCallback.setActionbarTitle(
								getString(R.string.get_books_browse_magazines),
								TabsPagerAdapter.TabGetBooks);
						CURRENT_SCREEN_ID = "get_book_help";
					}

					HelpScreen.CURRENT_SCREEN_ID = CURRENT_SCREEN_ID;

				}

		}


		if (mGBSearchFragment != null) {
			if (mGBSearchFragment.onBackPressed())//drill down: handled
				return true;


				FragmentManager fm = getParentFragmentManager();
				if (fm != null) {
					fm.popBackStack();
					mGBSearchFragment = null;
					bindAdapter(listType);
					ret = true;
					mCallback.setActionbarTitle(
							getString(R.string.get_book));
					CURRENT_SCREEN_ID = "get_book_help";
					HelpScreen.CURRENT_SCREEN_ID = CURRENT_SCREEN_ID;

				}

		}

		if (listType == 0) {
			mSelection = 0;
		} else if (listType == 1) {
			mSelection = 1;
		} else if (listType == 11) {
			mSelection = 1;
		} else if (listType == 12) {
			mSelection = 1;

		}

		else if (listType == 2) {
			mSelection = 2;
		} else if (listType == 3) {
			mSelection = 3;
		} else {
			mSelection = 0;
		}

		// a sub list always handles back by returning to the main list
		boolean handled = listType != 0 || ret;

		// When no child was popped, back always lands on the main list, even when it was already
		// showing.
		if (!ret) {
			bindAdapter(0);
			mCallback.setActionbarTitle(getString(R.string.get_book),
					TabsPagerAdapter.TabGetBooks);
			CURRENT_SCREEN_ID = "get_book_help";
			HelpScreen.CURRENT_SCREEN_ID = CURRENT_SCREEN_ID;
		} 

		return handled;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Only stores the code; nothing is redrawn until the next bindAdapter(listType).
	 */
	public void setListType(int i) {
		listType = i;
	}

	/**
	 * Pops every entry from "get_books" upward, forgets both children and shows the main list.
	 * mSelection keeps its last value.
	 */
	public boolean onUnfocused() {// return true if handled
		
    	FragmentManager fm = getParentFragmentManager();
        if (fm != null) {
			fm.popBackStack("get_books", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mGetAndShowBooksFragment = null;
			mGBSearchFragment = null;
        	bindAdapter(0);
			mCallback.setActionbarTitle(getString(R.string.get_book),
					TabsPagerAdapter.TabGetBooks);
        	return true;
        }
        return false;
    }
	
	
	/**
	 * Follows the same steps as launchActivity, but places a GBSearchFragment and passes type
	 * under SEARCH_SERVICE_API_TYPE_OF_SEARCH.
	 */
	private void launchGBSearch(int type){

			mListView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setMax(100);
			mProgressBar.setProgress(0);

			this.typeOfBook = "SEARCH_SERVICE_API_HOME";

			FragmentManager fm = getParentFragmentManager();
			if (fm != null) {
				mGBSearchFragment = GBSearchFragment.newInstance("");
	
				Bundle bundle = new Bundle();
				bundle.putString("TYPE_OF_GET_BOOK", this.typeOfBook);
				bundle.putInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH",type);

				
				mGBSearchFragment.setArguments(bundle);

				FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack("get_books");
				ft.replace(mCallback.getContainerViewID(), mGBSearchFragment);

				ft.commit();
				mProgressBar.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);

			}
		
	}
	
}
