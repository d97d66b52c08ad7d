/*
 * Loads lists of books for a host fragment, either GBSearchListFragment or
 * GetAndShowBooksFragment, and keeps that host's ShowBooksAdapter in step with server results,
 * sort buttons, the search filter and wish-list deletions. onCreate checks network and credentials
 * on a worker thread, then getBooks builds a URL (or a JSON search body) from the fragment
 * arguments, runs it through RESTWorker with WorkManager, and hands the finished work to
 * onRESTResult. onRESTResult parses the reply with BookParser and passes the books to
 * populateAdapter. Each received book is appended both to the adapter's bookItems, which the list
 * shows and which sorting and filtering rewrite, and to defaultItemsList, which keeps arrival
 * order. The busy, destroyed, requestRetry and preRequest fields carry request state across these
 * asynchronous steps, and the host can change destroyed and requestRetry through setDestroyed and
 * resetRetry.
 */
package gov.welbelio.nls.dtb.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.GBSearchListFragment;
import gov.welbelio.nls.dtb.activity.GetAndShowBooksFragment;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.parser.BookParser;
import gov.welbelio.nls.dtb.parser.ResponseParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no layout of its own: the progress bar, list, search box and buttons it drives are looked up
 * in the host fragment's view or its activity. Each call into the host branches on whether the
 * host's class name equals GBSearchListFragment, and any other host is cast to
 * GetAndShowBooksFragment.
 */
public class ShowBooksFragment extends RESTResponderFragment implements TextToSpeech.OnInitListener {
	private final Logger log = Logger.getLogger(getClass().getSimpleName());
	/**
	 * The host fragment that owns the adapter and the paging fields offset and pageSize. It is
	 * also the lifecycle owner for the work-result observers, so those observers stop when the
	 * host is destroyed.
	 */
	private Fragment activity;
	/**
	 * Kinds of request, stored in preRequest so onRESTResult can tell a list page or search from a
	 * wish-list removal; REQUEST_UNKNOWN is the value before any request has been sent.
	 */
	private static int REQUEST_GET_BOOKS = 1;
	private static int REQUEST_REMOVE_WISHLIST = 2;
	private static int REQUEST_SEARCH_API = 3;
	private static int REQUEST_UNKNOWN = 0;
	/**
	 * Placeholders inside URL templates read from string resources. String.replace swaps every
	 * occurrence, and a token that is absent from a template is simply left out.
	 */
	private static final String TOKEN_USER_NAME = "[USER_NAME]";
	private static final String TOKEN_OFFSET = "[OFFSET]";
	private static final String TOKEN_PAGE_SIZE = "[PAGESIZE]";
	private static final String TOKEN_SEARCH_TEXT = "[SEARCH_TEXT]";
	private static final String TOKEN_FORMAT_TYPE = "[FORMAT_TYPE]";
	private static final String TOKEN_MAG_TITLE = "[MAG_TITLE]";
	private static final String TOKEN_ISSUANCE_TYPE = "[ISSUANCE_TYPE]";
	/**
	 * Used both as the Bundle key in createRequestData and as the form field name of the POST
	 * body, which therefore reads "Credential=" followed by the credential value.
	 */
	private static final String REQ_CREDENTIAL = "Credential";

	/**
	 * Replaced by getBooksFromResult on every reply; onRESTResult and the empty-list dialogs read
	 * its code, total and message, so they always reflect the latest reply only.
	 */
	private BookParser parser;
	private int messageCount = 0;
	private boolean messageResult = false;
	private boolean forceKeyword = false;
	/**
	 * Set just before a request is queued and read when a result arrives; a later request
	 * overwrites it, so a reply is judged by the kind of the newest request.
	 */
	private int preRequest = REQUEST_UNKNOWN;
	/**
	 * Allows one silent re-login and reload after an invalid-session reply; cleared in onCreate
	 * and by resetRetry.
	 */
	private boolean requestRetry = false;
	/**
	 * True from the start of a load until onRESTResult finishes or auto-login fails; read by the
	 * host through busy().
	 */
	private boolean busy = false;
	/**
	 * While true, onRESTResult discards any result; getBooks clears it at every start.
	 */
	private boolean destroyed = false;

	private String browseMagTitle;
	private Boolean isBookDelete = false;
	private EditText mSearchView = null;
	/**
	 * Current search-box text, kept up to date by the TextWatcher. When it is not empty, new pages
	 * and sort changes go through filter instead of a plain sort.
	 */
	public String mTextChanged = "";
	private ListView mListView;
	TextToSpeech mTextToSpeech;
	/**
	 * isEditing follows search-box focus and selects the spoken accessibility hint;
	 * searchViewIsSelected lets the sort buttons keep the cancel button shown while the box has
	 * focus.
	 */
	private boolean isEditing = false;
	private boolean searchViewIsSelected = false;

	private ProgressBar mProgressBar = null;
	/**
	 * Every loaded book that has not been deleted, in arrival order and never sorted. The default
	 * sort copies it back into the adapter, filter starts from it, and its size is the count shown
	 * in the host's title.
	 */
	List<BardBook> defaultItemsList = new ArrayList<BardBook>();
    public static final String SORT_COLUMN_TITLE = "file_name";
    public static final String SORT_COLUMN_AUTHOR = "file_author";
    public static final String SORT_COLUMN_LATEST = "file_latest";
	public static final String SORT_COLUMN_DEF = "file_def";
    /**
     * One of the SORT_COLUMN_* values. The switch statements in the sort setup compare against the
     * literal strings, so those literals and these constants must stay equal.
     */
    String currentSortItem = SORT_COLUMN_DEF;
	Button mButtonTitle, mButtonAuthor, mButtonLatest;
	/**
	 * True while a sort button is selected; with an empty filter, populateAdapter then re-sorts
	 * each new page instead of only rebinding the list.
	 */
	public Boolean toggleFlg = false;

    /**
     * Keeps the host fragment; everything that touches the list goes through it, so the host has
     * to be one of the two fragment classes the casts expect.
     */
    public ShowBooksFragment(Fragment mActivity) {
		this.activity = mActivity;
	}

	/**
	 * Handles each finished RESTWorker job from getBooks and deleteSelectedFiles. A 200 reply with
	 * a body is parsed and the reply's own code decides: "0" fills the list for page and search
	 * requests, "3" triggers one re-login and reload, and other codes show the server message. Any
	 * other HTTP code maps to a status message: -1 means no network, the rest mean a timeout for
	 * removals or a load failure otherwise. busy is cleared on every path except the retry, which
	 * starts a new load.
	 */
	@Override
	public void onRESTResult(int code, String result) {
		log.debug("***** onRESTResult is called() **** code: " + code);
		// A stopped screen drops the result but still frees busy, so the host can start a new
		// load.
		if (destroyed) {
			busy = false;
			return;
		}

		if (code == 200 && result != null) {
			// System messages arrive in the same body as the books; they are shown and the book
			// list in that body is still processed afterwards.
			if(result.contains("<systemmessage>")) { // This is to support the REST API to send system message; Otherwise skip the following code
				HashMap<Integer, HashMap<Integer, String>> csList = new ResponseParser().parse(result).getSystemMessages();
				if(csList != null && csList.size() > 0) {
					SecurityUtil.showSystemMessages(activity.getActivity(), csList, new SecurityUtil.systemMessageCallback() {
						@Override
						public void onResult(boolean result) {
						}
					});
				}
			}

			List<BardBook> books = null;

			// Parser failures surface as RuntimeException; the message is shown in an alert and
			// this reply is abandoned.
			try {
				books = getBooksFromResult(result);
			} catch (RuntimeException e) {
				AppUtils.showAlertMessage(AppData.getCurrentActivity(), activity.getString(R.string.error_title), e.getLocalizedMessage());
				busy = false;
				return;
			}

			// For a removal, success only reveals the list again, because deleteSelectedFiles
			// already changed the adapter before the request was answered.
			if (parser.getCode().equals("0")) { // Success
				if (preRequest == REQUEST_GET_BOOKS || preRequest == REQUEST_SEARCH_API) {
					// totalCount is the server-side total kept on the adapter, while maxCount is
					// set to this batch's size, for example 25 when a page of 25 books arrives.
					int totalCount = parser.getTotal();
					ShowBooksAdapter adapter;
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
						adapter = ((GBSearchListFragment) activity).getAdapter();
					else
						adapter = ((GetAndShowBooksFragment) activity).getAdapter();
					adapter.totalCount = totalCount;
					ShowBooksAdapter.maxCount = books.size();
					// A batch with no books still goes through populateAdapter, which then shows
					// the empty-list dialog.
					populateAdapter(books, 0);
					sendMessage(R.string.books_retrieve_success);
				} else {
					if(mProgressBar != null) {
						mProgressBar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Invalid session: for a page load, the cached credential and its expiry are
				// cleared so getBooks goes through auto-login, and the same offset and page size
				// are requested again. requestRetry stops a second round if the repeated request
				// also fails.
				if (parser.getCode().equals("3")) { // Invalid session
					if (preRequest == REQUEST_GET_BOOKS && !requestRetry) {
						requestRetry = true;
						UserSession.setCredential(null);
						UserSession.setCredentialExpirationTs(null);
						int start, count;
						if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
							start = ((GBSearchListFragment) activity).offset;
							count = ((GBSearchListFragment) activity).pageSize;
						} else {
							start = ((GetAndShowBooksFragment) activity).offset;
							count = ((GetAndShowBooksFragment) activity).pageSize;
						}
						getBooks(start, count);
						return;
					}
					if(parser.getMessage() != null) {
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), activity.getString(R.string.error_title), parser.getMessage());
					}
				} else if (!(preRequest == REQUEST_REMOVE_WISHLIST && parser.getCode().equals("1") && parser.getSubcode().equals("0"))
						&& parser.getMessage() != null) {
					AppUtils.showAlertMessage(AppData.getCurrentActivity(), activity.getString(R.string.error_title), parser.getMessage());
				}
				if(mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// -99 and all other codes outside the 200-with-body case share the same message
			// choice; a 200 with a null body also lands here and is reported as a failure.
			if(code == -99) {
				if (preRequest == REQUEST_REMOVE_WISHLIST)
					sendMessage(R.string.connection_timeout);
				else
					sendMessage(R.string.books_retrieve_failed);
			} else if (code == -1) {
				sendMessage(R.string.msg_no_network);
			} else {
				if (preRequest == REQUEST_REMOVE_WISHLIST)
					sendMessage(R.string.connection_timeout);
				else
					sendMessage(R.string.books_retrieve_failed);
			}
		}
		busy = false;
	}

	/**
	 * Appends a batch to the host adapter and to defaultItemsList, then either rebinds the list
	 * (no sort, no filter) or re-applies the active sort or filter so the new books take their
	 * proper places. The host's pageSize is first reduced by decrementPageSize, and every caller
	 * here passes 0. A null or empty batch instead shows a dialog whose text depends on the
	 * request type.
	 */
	private synchronized void populateAdapter(List<BardBook> books, int decrementPageSize) {
		ShowBooksAdapter adapter;
		if(null != activity) {
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
				((GBSearchListFragment) activity).pageSize = ((GBSearchListFragment) activity).pageSize - decrementPageSize;
				adapter = ((GBSearchListFragment) activity).getAdapter();
			} else {
				((GetAndShowBooksFragment) activity).pageSize = ((GetAndShowBooksFragment) activity).pageSize - decrementPageSize;
				adapter = ((GetAndShowBooksFragment) activity).getAdapter();
			}

			if (books != null && books.size() > 0) {

				for (BardBook book : books) {
					adapter.bookItems.add(book);
					defaultItemsList.add(book);
				}

				if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
					((GBSearchListFragment) activity).setSearchTitle(defaultItemsList.size());
				else
					((GetAndShowBooksFragment) activity).setSearchTitle(defaultItemsList.size());

				// Setting the adapter to null and back makes the ListView drop its row views and
				// rebuild them from the adapter; the two notifyDataSetChanged calls go to the same
				// adapter object.
				if (!toggleFlg && mTextChanged.length() == 0) {
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
						((GBSearchListFragment) activity).getListFragment().setAdapter(null);
						((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
						adapter.notifyDataSetChanged();
						((ShowBooksAdapter) ((GBSearchListFragment) activity).getListFragment().getAdapter()).notifyDataSetChanged();
					} else {
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(null);
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(adapter);
						adapter.notifyDataSetChanged();
						((ShowBooksAdapter) ((GetAndShowBooksFragment) activity).getListFragment().getAdapter()).notifyDataSetChanged();
					}
					dismissDialog();
				} else {
					// The search host always goes through sortTheSearchItems, which also restores
					// the default order; the other host sorts when the filter is empty and
					// re-filters otherwise.
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
						sortTheSearchItems(currentSortItem);
					} else {
						if (mTextChanged.isEmpty()) {
							sortTheItems(currentSortItem);
						} else {
							filter(mTextChanged, currentSortItem);
						}
					}
				}
				// Scrolls to four rows above the first new book, for example row 21 when the
				// adapter holds 50 rows after adding 25.
				if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
					((GBSearchListFragment) activity).getListFragment().setSelection((adapter.getCount() - books.size()) - 4);
				} else {
					((GetAndShowBooksFragment) activity).getListFragment().setSelection((adapter.getCount() - books.size()) - 4);
				}
			} else {
				if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
					((GBSearchListFragment) activity).setSearchTitle(defaultItemsList.size());
				else
					((GetAndShowBooksFragment) activity).setSearchTitle(defaultItemsList.size());

				// The dialog text is chosen in order: a server message containing the tested
				// string is shown as is, then the magazine-title lists get their own text, then
				// search results, then a generic no-books text.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
				String strParsedMsg = parser != null ? parser.getMessage() : null;
				if (strParsedMsg != null && strParsedMsg.contains("BARD")) {
					builder.setMessage(strParsedMsg);
				} else if (getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_AUDIO") || getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {
					builder.setMessage(activity.getString(R.string.no_items_found));
				} else if (getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_ALL") || getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_BRAILLE")
						|| getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_AUDIO")) {

					//If search type is already keyword don't give option for keyword
					if (((forceKeyword) ? 0 : getArguments().getInt("SEARCH_SERVICE_API_SEARCH_BY")) != 0) {
						// Only a search made by title, author or annotation offers the keyword
						// retry; a keyword search, or one already forced to keyword, falls to the
						// plain no-books message.
						builder.setMessage(activity.getString(R.string.no_books_found) + activity.getString(R.string.retry_using_keyword));
						builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								//Do nothing
							}
						});
						// OK sets forceKeyword so the next getBooks searches by keyword, and shows
						// the progress bar again; only the search host sends the new request,
						// using its current offset and page size.
						builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								forceKeyword = true;
								mProgressBar.setVisibility(View.VISIBLE);
								mProgressBar.setProgress(0);
								if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
									//Reset the search type as keyword
									((GBSearchListFragment) activity).setSearchByDefaultKeyword();
									getBooks(((GBSearchListFragment) activity).offset, ((GBSearchListFragment) activity).pageSize);
								}
							}
						});

						AlertDialog alertKeywordDialog = builder.create();
						alertKeywordDialog.show();
						// Returning here skips the plain OK dialog that is built below for every
						// other case.
						return;
					} else
						builder.setMessage(activity.getString(R.string.no_books_found));
				} else {
					builder.setMessage(activity.getString(R.string.no_books_found));
				}

				builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
		else {
			log.debug("*** activigy is null");
		}
	}

    /**
     * Hides the progress bar and reveals the list, then, for non-search requests whose adapter
     * still has no rows, explains the empty list with a dialog. Search types never get this dialog
     * because populateAdapter handles their empty results, and nothing is shown before a reply has
     * been parsed.
     */
    public void dismissDialog() {

        if(mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        ShowBooksAdapter adapter;
        if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
            adapter = ((GBSearchListFragment) activity).getAdapter();
        else
            adapter = ((GetAndShowBooksFragment) activity).getAdapter();
        // adapterCountZero is true only for a non-search type with no rows, for example an empty
        // wish list.
        boolean adapterCountZero = !(this.getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_ALL") || this.getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_BRAILLE")
                || this.getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_AUDIO")) ? adapter.bookItems
                .size() == 0 : false;
        if (adapterCountZero) {
            if(parser == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.getActivity());
            String strParsedMsg = parser.getMessage();
            if (strParsedMsg != null && strParsedMsg.contains("BARD")) {
                builder.setMessage(strParsedMsg);
            } else if (getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_AUDIO") || getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_BRAILLE"))
                builder.setMessage(activity.getString(R.string.no_items_found));
            else
                builder.setMessage(activity.getString(R.string.no_books_found));
            builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

	// get books

	public void getBooks(int offset, int count) {

		// Starting a load clears destroyed so its result is not dropped. Without a host or host
		// activity nothing is sent. With a credential and a logged-in user the request is queued
		// at once; otherwise auto-login runs on a worker thread and getBooks is re-entered on the
		// UI thread with the same offset and count.
		destroyed = false;
		log.debug("getBooks() - offset:" + offset + " , pagesize:" + count);
		if(activity == null)
			return;
		final FragmentActivity currentActivity = activity.getActivity();
		if(currentActivity == null)
			return;

		// busy stays true until onRESTResult finishes or auto-login fails.
		busy = true;

		// check if we have valid user credential
		String userCredential = SecurityUtil.getUserCredential(currentActivity);
		if (userCredential != null && AppData.isUserLoggedIn()) {

			// Magazine-title lists are loaded in onCreate through RESTMagTitlesHelper, so no
			// request is queued for them here.
			if (!getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_AUDIO") && !getTypeOfBookRequest().equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {

				// The URL is chosen from TYPE_OF_GET_BOOK by getUrl, and AppUtils.getBARDUrl turns
				// it into the Uri handed to the worker.
				String getBooksUrl = getUrl(offset, count);
				Uri getUri = AppUtils.getBARDUrl(currentActivity.getApplicationContext(), getBooksUrl);

                OneTimeWorkRequest mWorkRequest;
                Data data;
                // Search types POST a JSON body built from the fragment arguments; searchBy and
                // format are index codes mapped to field and format names, and an unknown code
                // leaves an empty string.
                if (getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_AUDIO")
						|| getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_BRAILLE")
						|| getTypeOfBookRequest().equals("SEARCH_SERVICE_API_RESULT_ALL")) {
					preRequest = REQUEST_SEARCH_API;
					String strSearchText = getArguments().getString("SEARCH_SERVICE_API_SEARCH_STRING");
					// forceKeyword, set from the keyword-retry dialog, overrides the caller's
					// choice with 0, which maps to searchText.
					int searchBy = (forceKeyword) ? 0 : getArguments().getInt("SEARCH_SERVICE_API_SEARCH_BY");
					int format = getArguments().getInt("SEARCH_SERVICE_API_FORMAT");
                    int nIsoLang = getArguments().getInt("SEARCH_SERVICE_API_LANGUAGE");
					String strSearchBy = "";
					String strFormat = "";
					// Example: offset 50 and count 25 give endOffset 75, so the body asks for
					// pagination offset 74 with count 25.
					int endOffset = offset + count;/*converting offset and pagesize to start index and end index for SearchServiceAPI*/
					if (searchBy == 0)
						strSearchBy = "searchText";
					else if (searchBy == 1)
						strSearchBy = "title";
					else if (searchBy == 2)
						strSearchBy = "author";
					else if (searchBy == 3)
						strSearchBy = "annotation";

					if (format == 0)
						strFormat = "audio";
					else if (format == 1)
						strFormat = "braille";
					else if (format == 2)
						strFormat = "all";

					// Type 0 builds the general query and type 1 the music query; any other type,
					// or a builder that returned null after a JSON error, falls back to the
					// general query.
					int nSearchType = getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH");
                    String postData = null;
					if(nSearchType == 0)
                        postData = getSearchServiceAPIPostData(strSearchText, strSearchBy, strFormat, nIsoLang, endOffset - 1, count);
					if(nSearchType == 1)
						postData = getSearchMusicServiceAPIPostData(strSearchText, strSearchBy, strFormat, endOffset - 1, count);

					if(postData == null)
						postData = getSearchServiceAPIPostData(strSearchText, strSearchBy, strFormat, nIsoLang, endOffset - 1, count);

                    String strParams;
                    strParams = postData;

					// The worker input carries URL, verb and params under fixed keys;
					// POST_SEARCH_API marks the JSON search post, as opposed to the form post
					// built in the branch below.
					data = new Data.Builder()
							.putString("gov.welbelio.nls.dtb.EXTRA_URL", getUri.toString())
							.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST_SEARCH_API)
							.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", strParams)
							.build();
				} else {
					// Every other list type is a form POST whose only parameter is the user
					// credential.
					preRequest = REQUEST_GET_BOOKS;


					Bundle data1 = createRequestData();
					String strCredential = data1.getString(REQ_CREDENTIAL);

					// create data to send
					String strParams = REQ_CREDENTIAL + "=" + strCredential;

					// send the request
					data = new Data.Builder()
							.putString("gov.welbelio.nls.dtb.EXTRA_URL", getUri.toString())
							.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST)
							.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", strParams)
							.build();
				}
				// The observer is called on each state change and acts once the work reaches a
				// finished state, whether succeeded, failed or cancelled; a missing status reads
				// as 0, which onRESTResult reports as a failure.
				mWorkRequest = new OneTimeWorkRequest.Builder(RESTWorker.class).setInputData(data).build();
				WorkManager.getInstance(currentActivity).enqueue(mWorkRequest);
				WorkManager.getInstance(currentActivity).getWorkInfoByIdLiveData(mWorkRequest.getId())
						.observe(activity, new Observer<WorkInfo>() {
							@Override
							public void onChanged(WorkInfo workInfo) {
								if (null != workInfo) {
									if (workInfo.getState().isFinished()) {
										int resultCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
										String resultKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
										// The body itself sits in RESTWorker's static map under
										// the key found in the output data, and is removed right
										// after reading so the map does not keep it.
										String resultData = RESTWorker.resultHashMap.get(resultKey);
										RESTWorker.resultHashMap.remove(resultKey);
										onRESTResult(resultCode, resultData);
									}
								}
							}
						});
			}
		} else {
			// No credential or no login: auto-login runs off the UI thread, and on success the
			// load is re-entered through the list view's message queue; on failure only busy is
			// cleared.
			Thread getBooksThread = new Thread(){
					public void run(){
						final String userCredential = SecurityUtil.getUserCredentialWithAutoLogin(currentActivity);
						if (userCredential != null) {
							mListView.post(new Runnable() {
								public void run() {

									// get recent books
									getBooks(offset, count);
								}
							});
						} else {
							busy = false;
						}
					}
			};
			getBooksThread.start();
		}
	}

	/**
	 * Looks up the progress bar and list in the host's activity and, only when both exist, hides
	 * the list, shows progress at 0 and starts the first load. A worker thread checks
	 * connectivity, loads magazine-title lists directly, and for every other type obtains a
	 * credential with auto-login before posting getBooks with the host's offset and page size to
	 * the UI thread. Without a credential it leaves the screen through the host's back-press
	 * callback.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mProgressBar = (ProgressBar) activity.getActivity().findViewById(R.id.progressBar_show_books);
			mListView = (ListView) activity.getActivity().findViewById(R.id.list_show_books);
			if(mProgressBar != null && mListView != null) {
				mProgressBar.setMax(100);
				mListView.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(0);
				// The TTS engine reports readiness later through onInit.
				if(mTextToSpeech == null) {
					mTextToSpeech = new TextToSpeech(activity.getActivity().getApplicationContext(), this);
				}

				// get books here
				destroyed = false;
				busy = true;
				requestRetry = false;

                Thread getBooksThread = new Thread() {
                    public void run() {
                        // No connection: alert, hide the progress bar on the UI thread and stop;
                        // the list stays invisible.
                        if(!AppUtils.hasConnection(activity.getActivity())) {
							AppUtils.showAlertMessage(activity.getActivity(), R.string.msg_no_network);
							//If book couldn't load because of no network connection
							mProgressBar.post(new Runnable() {
								public void run() {
									if(mProgressBar != null)
										mProgressBar.setVisibility(View.GONE);
								}
							});
							busy = false;
                            return;
                        }
                        String typeOfRequest = getTypeOfBookRequest();
                        if (typeOfRequest.equals("BROWSE_LIST_MAG_TITLES_AUDIO")) {

                            // The title list is fetched on this worker thread; its last entry is
                            // passed to the host's updateNewList before the whole list is added on
                            // the UI thread. An empty list still reaches populateAdapter, which
                            // then shows the no-items dialog.
                            List<BardBook> magTitlelist = RESTMagTitlesHelper.getInstance().getAudioMagazineTitles(true);
							busy = false;
							ShowBooksAdapter.maxCount = magTitlelist.size();
							if (!magTitlelist.isEmpty())
								((GetAndShowBooksFragment) activity).updateNewList(magTitlelist.get(magTitlelist.size() - 1));
							mListView.post(new Runnable() {
                                public void run() {

                                    populateAdapter(magTitlelist, 0);
                                }
                            });
                            return;
                        } else if (typeOfRequest.equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {

                            List<BardBook> magTitlelist = RESTMagTitlesHelper.getInstance().getBrailleMagazineTitles(true);
							busy = false;
							ShowBooksAdapter.maxCount = magTitlelist.size();
							if (!magTitlelist.isEmpty())
								((GetAndShowBooksFragment) activity).updateNewList(magTitlelist.get(magTitlelist.size() - 1));
							mListView.post(new Runnable() {
                                public void run() {

                                    populateAdapter(magTitlelist, 0);
                                }
                            });
                            return;
                        }

                        // check if we have the credential
                        String userCredential = SecurityUtil.getUserCredentialWithAutoLogin(activity.getActivity());
                        if (userCredential != null) {

                            // The destroyed check runs on the UI thread right before the request,
                            // so a screen stopped during auto-login sends nothing.
                            mListView.post(new Runnable() {
                                public void run() {
                                    // check if this process was immediate stopped
                                    if (destroyed) {
                                        busy = false;
                                        return;
                                    }

									if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
										getBooks(((GBSearchListFragment) activity).offset, ((GBSearchListFragment) activity).pageSize);
									else
										getBooks(((GetAndShowBooksFragment) activity).offset, ((GetAndShowBooksFragment) activity).pageSize);
                                }
                            });
                        } else {
                            // Login failed: hide the progress bar and leave through the host's
                            // back-press callback; this path casts the host to
                            // GetAndShowBooksFragment.
                            busy = false;
                            mProgressBar.post(new Runnable() {
                                public void run() {
                                    if(mProgressBar != null)
                                        mProgressBar.setVisibility(View.GONE);
									((GetAndShowBooksFragment)activity).mCallback.getAndShowBooksFragmentOnBackPressed();
                                }
                            });
                        }

                    }
                };
                getBooksThread.start();
			}
	}

	/**
	 * A fresh BookParser per reply is stored in parser so onRESTResult and the dialogs can read
	 * its code, total and message after this returns.
	 */
	public List<BardBook> getBooksFromResult(String result) {

		parser = new BookParser();
		List<BardBook> books = parser.getBooks(result);

		return books;
	}

	/**
	 * Maps TYPE_OF_GET_BOOK to a URL builder. The three search types share the search-service URL
	 * and carry their query in the POST body; any type not listed, including the RECENT_* values,
	 * goes to getCustomizedRecentUrl.
	 */
	private String getUrl(int offset, int pageSize) {

		String typeOfBook = getTypeOfBookRequest();
		log.debug("Type of Book:" + typeOfBook);
		String strUrl = null;

		if (typeOfBook.equals("BROWSE_WISH_LIST")) {
			strUrl = getWishListUrl(offset, pageSize, SecurityUtil.getLoggedInUser(activity.getActivity()));

		} else if (typeOfBook.equals("BROWSE_BARD")) {
			strUrl = getBardUrl(offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_MOST_POPULAR_BOOKS_AUDIO")) {
			strUrl = getMostPopularUrl("audio", offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_MOST_POPULAR_BOOKS_BRAILLE")) {
			strUrl = getMostPopularUrl("braille", offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_LIST_MAG_TITLES_AUDIO")) {
			strUrl = getListMagTitlesUrl("audio", offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_LIST_MAG_TITLES_BRAILLE")) {
			strUrl = getListMagTitlesUrl("braille", offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO")) {
			strUrl = getBooksByMagTitlesUrl("audio", offset, pageSize);
		} else if (typeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE")) {
			strUrl = getBooksByMagTitlesUrl("braille", offset, pageSize);
		} else if (typeOfBook.equals("Previous Downloaded Books")) {
			strUrl = getPreviousDownloadsUrl(offset, pageSize, SecurityUtil.getLoggedInUser(activity.getActivity()));
		} else if (typeOfBook.equals("SEARCH_SERVICE_API_RESULT_AUDIO")) {
			strUrl = getSearchServiceApiUrl();
		} else if (typeOfBook.equals("SEARCH_SERVICE_API_RESULT_BRAILLE")) {
			strUrl = getSearchServiceApiUrl();
		} else if (typeOfBook.equals("SEARCH_SERVICE_API_RESULT_ALL")) {
			strUrl = getSearchServiceApiUrl();
		} else {
			strUrl = getCustomizedRecentUrl(typeOfBook, offset, pageSize);
		}
		return strUrl;
	}

	/**
	 * Builds a browse URL from the BROWSE_BARD_* arguments: the filter's prefix (Author, Title,
	 * Subject, Keyword or Series) picks the template, and a null or empty format becomes "all". A
	 * filter with none of these prefixes leaves strUrl null, and the replace below then throws
	 * NullPointerException.
	 */
	private String getBardUrl(int offset, int pageSize) {
		// see what we're getting here for by
		String strSearchType = null;
		String strSearchText = null;
		Bundle bundle = getArguments();
		String searchFilter = bundle.getString("BROWSE_BARD_SEARCH_FILTER");

		strSearchText = bundle.getString("BROWSE_BARD_SEARCH_TEXT");
		strSearchType = bundle.getString("BROWSE_BARD_FORMAT_TYPE");
		if (strSearchType == null || strSearchType.equals("")) {
			strSearchType = "all";
		}

		String strUrl = null;
		log.debug("searchFilter:" + searchFilter);
		if (searchFilter.startsWith("Author")) {
			// create path for by author query
			strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_browse_bard_byauthor_rest_url);
		} else if (searchFilter.startsWith("Title")) {
			// create path for by title query
			strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_browse_bard_bytitle_rest_url);
		} else if (searchFilter.startsWith("Subject")) {
			// create path for by subject query
			strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_browse_bard_bysubject_rest_url);
		} else if (searchFilter.startsWith("Keyword")) {
			strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_browse_bard_bykeyword_rest_url);
		} else if (searchFilter.startsWith("Series")) {
			strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_browse_bard_byseries_rest_url);
		}

		// since we construct url on the fly here, we need to uri encode any
		// filter applied by user.
		log.debug("original browse by bard url:" + strUrl);
		// Search text and format are URL-encoded. [OFFSET] receives offset plus page size, so
		// offset 25 with page size 25 puts 50 there and 25 in [PAGESIZE].
		strUrl = strUrl.replace(TOKEN_SEARCH_TEXT, AppUtils.getEncodedUrlParameter(strSearchText))
				.replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize))
				.replace(TOKEN_FORMAT_TYPE, AppUtils.getEncodedUrlParameter(strSearchType));
		log.debug("customized browse by bard url:" + strUrl);

		return strUrl;
	}

	/**
	 * Request type placed in the fragment arguments by the host; nearly every branch in this class
	 * keys off it, so the arguments have to be set before onCreate runs.
	 */
	private String getTypeOfBookRequest() {

		return getArguments().getString("TYPE_OF_GET_BOOK");
	}

	/**
	 * Wraps the current credential in a Bundle under REQ_CREDENTIAL; callers read it straight back
	 * to build the form body.
	 */
	private Bundle createRequestData() {
		Bundle requestData = new Bundle();

		String credential = SecurityUtil.getUserCredential(activity.getActivity());
		requestData.putString(REQ_CREDENTIAL, credential);

		return requestData;
	}

	/**
	 * Builds the most-recent URL; the type string selects audio or braille and book or magazine.
	 * An unmatched string keeps both defaults and so yields audio books, the same as
	 * RECENT_AUDIO_BOOKS.
	 */
	private String getCustomizedRecentUrl(String url, int offset, int pageSize) {

		boolean isaudio = true;
		boolean isbook = true;

		if (url.equals("RECENT_AUDIO_BOOKS")) {
			isaudio = true;
			isbook = true;
		} else if (url.equals("RECENT_AUDIO_MAGAZINES")) {
			isaudio = true;
			isbook = false;
		} else if (url.equals("RECENT_BRAILLE_BOOKS")) {
			isaudio = false;
			isbook = true;
		} else if (url.equals("RECENT_BRAILLE_MAGAZINES")) {
			isaudio = false;
			isbook = false;
		}

		// create path for most recent query
		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_bymostrecent_rest_url);
		log.debug("original recent url:" + strUrl);

		// Example: RECENT_BRAILLE_MAGAZINES with offset 0 and page size 25 fills braille,
		// magazine, 25 for [OFFSET] and 25 for [PAGESIZE].
		strUrl = strUrl.replace(TOKEN_FORMAT_TYPE, AppUtils.getEncodedUrlParameter(isaudio ? "audio" : "braille")).replace(TOKEN_ISSUANCE_TYPE, AppUtils.getEncodedUrlParameter(isbook ? "book" : "magazine")).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize));
		log.debug("customized recent url:" + strUrl);
		return strUrl;
	}

	/**
	 * Fills the encoded user name and the paging tokens into the wish-list template, with the same
	 * offset-plus-page-size rule as the other list URLs; a null user throws at getUsername.
	 */
	private String getWishListUrl(int offset, int pageSize, UserInfo user) {

		// create path for wish list query
		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_getwishlist_rest_url);
		log.debug("original wishlist url:" + strUrl);
		strUrl = strUrl.replace(TOKEN_USER_NAME, AppUtils.getEncodedUrlParameter(user.getUsername())).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize));
		log.debug("customized wishlist url:" + strUrl);
		return strUrl;
	}

	/**
	 * Same token rules as the wish list, applied to the previously-downloaded template.
	 */
	private String getPreviousDownloadsUrl(int offset, int pageSize, UserInfo user) {

		// create path for previous downloads query
		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_prev_downloaded_book_url);
		log.debug("original wishlist url:" + strUrl);
		strUrl = strUrl.replace(TOKEN_USER_NAME, AppUtils.getEncodedUrlParameter(user.getUsername())).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize)).replace(TOKEN_USER_NAME, AppUtils.getEncodedUrlParameter(user.getUsername()));
		log.debug("customized wishlist url:" + strUrl);
		return strUrl;
	}

	/**
	 * Issuance is fixed to book; only the format varies between audio and braille.
	 */
	private String getMostPopularUrl(String format, int offset, int pageSize) {

		// create path for most popular query
		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_bymostpopular_rest_url);
		log.debug("original recent url:" + strUrl);
		strUrl = strUrl.replace(TOKEN_FORMAT_TYPE, AppUtils.getEncodedUrlParameter(format)).replace(TOKEN_ISSUANCE_TYPE, AppUtils.getEncodedUrlParameter("book")).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize));
		log.debug("===ch url==" + strUrl);

		log.debug("customized recent url:" + strUrl);
		return strUrl;
	}

	/**
	 * Fills the encoded format and the paging tokens into the magazine-title template.
	 */
	private String getListMagTitlesUrl(String format, int offset, int pageSize) {

		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_listmagtitles_rest_url);
		log.debug("original ListMagTitlesUrl :" + strUrl);
		strUrl = strUrl.replace(TOKEN_FORMAT_TYPE, AppUtils.getEncodedUrlParameter(format)).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize));
		log.debug("customized ListMagTitlesUrl url:" + strUrl);
		return strUrl;
	}

	/**
	 * Adds browseMagTitle to the format and paging tokens; it has to be set beforehand through
	 * setBrowseMagTitle, since String.replace throws NullPointerException on a null replacement.
	 */
	private String getBooksByMagTitlesUrl(String format, int offset, int pageSize) {

		String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_books_by_mag_title_rest_url);
		log.debug("original ListMagTitlesUrl :" + strUrl);
		strUrl = strUrl.replace(TOKEN_FORMAT_TYPE, AppUtils.getEncodedUrlParameter(format)).replace(TOKEN_OFFSET, String.valueOf(offset + pageSize)).replace(TOKEN_PAGE_SIZE, String.valueOf(pageSize)).replace(TOKEN_MAG_TITLE, browseMagTitle);
		log.debug("customized ListMagTitlesUrl url:" + strUrl);
		return strUrl;
	}

    /**
     * The search-service URL comes from AppUtils and has no tokens; paging travels in the JSON
     * body.
     */
    private String getSearchServiceApiUrl() {

        String strUrl = AppUtils.getSearchServiceApiUrl(activity.getContext());
        log.debug("original SearchServiceApiUrl :" + strUrl);
        return strUrl;
    }

	/**
	 * Builds the search body by parsing a fixed JSON template and overwriting its pagination, its
	 * single terms entry and onlyFormat; the template's resultFormat, issuance and onlyType pass
	 * through unchanged. Returns the JSON indented by four spaces, or null if any JSON step
	 * throws.
	 */
	private String getSearchServiceAPIPostData(String strSearchText, String strSearchBy, String strFormat, int filterLangIndex, int start, int count) {
        JSONObject obj = null;
		String fData = null;
		try {
			obj = new JSONObject("{\"metadata\":{\"requestId\":\"BMA00000\",\"debug\":\"query\"},\"pagination\":{\"offset\":0,\"count\":25},\"terms\":[{\"field\":\"searchText\",\"term\":[\"\"],\"language\":\"en\"}],\"resultFormat\":\"detailed\",\"onlyFormat\":\"audio\",\"issuance\":\"book\",\"onlyType\":[\"all\"]}");

			//Getting Pagination JSONObject
			JSONObject objPage = obj.getJSONObject("pagination");

			objPage.put("offset", start);
			objPage.put("count", count);
			obj.put("pagination", objPage);

			//Getting Terms JSONArray
			JSONArray arrObjTerms = obj.getJSONArray("terms");
			JSONObject arrObjTermsChild = arrObjTerms.getJSONObject(0);

            arrObjTermsChild.put("field", strSearchBy);

			// Each resource entry is a key:value pair. Indexes 0 to 3 use only the key and take
			// the value from the language preference, while index 4 uses both halves of the
			// resource entry; any other index adds no language field.
			String[] strAryLang = activity.getResources()
					.getStringArray(R.array.get_books_search_language_json_key_value);
			arrObjTermsChild.remove("language");
			String strSearchLang[] = null;
			// split with limit -1 keeps trailing empty fields, so the default "en,es,," gives four
			// entries (en, es, empty, empty) and indexes 2 and 3 exist.
			strSearchLang = PreferenceConnector
					.readString(activity.getActivity(), "language_preferences_value",
							"en,es,,")
					.split(",", -1);/*Reading from config and taking respective JSON value*/
			switch (filterLangIndex) {
				case 0:
					arrObjTermsChild.put(strAryLang[0].split(":")[0], strSearchLang[0]);
					break;
				case 1:
					arrObjTermsChild.put(strAryLang[1].split(":")[0], strSearchLang[1]);
					break;
				case 2:
					arrObjTermsChild.put(strAryLang[2].split(":")[0], strSearchLang[2]);
					break;
				case 3:
					arrObjTermsChild.put(strAryLang[3].split(":")[0], strSearchLang[3]);
					break;
				case 4:
					String str[] = strAryLang[4].split(":");
					arrObjTermsChild.put(str[0], str[1]);
			}


			// Comma-separated search text becomes separate terms: each piece is trimmed, empty
			// pieces are skipped, and terms overwrite the template's empty placeholder from index
			// 0. Example: "twain, , clemens" yields ["twain","clemens"]; text with no non-empty
			// piece leaves the single empty term.
			JSONArray termsarray = arrObjTermsChild.getJSONArray("term");
			String arr[] = strSearchText.split(",");
			int i = 0;
			for (String temp : arr) {
				String trimmed_temp = temp.trim();

				if (trimmed_temp.length() > 0) {
					termsarray.put(i, trimmed_temp);
					i++;
				}
			}

			arrObjTermsChild.put("term", termsarray);

			arrObjTerms.put(0, arrObjTermsChild);
			obj.put("terms", arrObjTerms);
			obj.put("onlyFormat", strFormat);

			fData = obj.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return fData;
    }

    /**
     * Same construction as the general body, on a template that adds an isMusic filter and exact
     * matching; it has no language step, so it takes no language argument.
     */
    private String getSearchMusicServiceAPIPostData(String strSearchText, String strSearchBy, String strFormat, int start, int count) {
        JSONObject obj = null;
        String fData = null;
        try {
            obj = new JSONObject("{\"metadata\":{\"requestId\":\"BMA00000\",\"debug\":\"query\"},\"pagination\":{\"offset\":0,\"count\":25},\"terms\":[{\"field\":\"searchText\",\"term\":[\"\"],\"matchType\":\"exact\"}],\"resultFormat\":\"detailed\",\"onlyFormat\":\"audio\",\"filters\":{\"isMusic\":{\"type\":\"term\",\"term\":\"true\"}}}");

            //Getting Pagination JSONObject
            JSONObject objPage = obj.getJSONObject("pagination");

            objPage.put("offset", start);
            objPage.put("count", count);
            obj.put("pagination", objPage);

            //Getting Terms JSONArray
            JSONArray arrObjTerms = obj.getJSONArray("terms");
            JSONObject arrObjTermsChild = arrObjTerms.getJSONObject(0);

            arrObjTermsChild.put("field", strSearchBy);

            JSONArray termsarray = arrObjTermsChild.getJSONArray("term");
            String arr[] = strSearchText.split(",");
            int i = 0;
            for (String temp : arr) {
                String trimmed_temp = temp.trim();

                if (trimmed_temp.length() > 0) {
                    termsarray.put(i, trimmed_temp);
                    i++;
                }
            }

            arrObjTermsChild.put("term", termsarray);

            arrObjTerms.put(0, arrObjTermsChild);
            obj.put("terms", arrObjTerms);
            obj.put("onlyFormat", strFormat);

            fData = obj.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fData;
    }

	/**
	 * Routes a status string to the host's showMessage, picking the cast by the host's class name.
	 */
	private void sendMessage(int stringId) {
		if(this.activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
			GBSearchListFragment activity = ((GBSearchListFragment) this.activity);
			if (activity != null) {
				activity.showMessage(stringId);
			} else {
				AppUtils.showAlertMessage(AppData.getCurrentActivity(), stringId);
			}
		} else {
			GetAndShowBooksFragment activity = ((GetAndShowBooksFragment) this.activity);
			if (activity != null) {
				activity.showMessage(stringId);
			} else {
				AppUtils.showAlertMessage(AppData.getCurrentActivity(), stringId);
			}
		}
	}

	/**
	 * Hides the progress bar and shuts the TTS engine down; destroyed is not touched here, the
	 * host sets it through setDestroyed.
	 */
	@Override
	public void onDestroy() {

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}

		if (mTextToSpeech != null) {
			mTextToSpeech.shutdown();
		}

		super.onDestroy();
	}

	/**
	 * Speaks through the accessibility service by announcing on the list view, not through
	 * mTextToSpeech.
	 */
	public void speakText(String strTts) {
		mListView.announceForAccessibility(strTts);
	}

	/**
	 * Called when the TTS engine is ready; a NullPointerException from setLanguage is treated as
	 * an unsupported device and the app closes after an alert.
	 */
	@Override
	public void onInit(int status) {
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			log.error("Failed to initialize tts engine. Exception: " + e.getMessage(), e);
			// this happens on unsupported device, alert user and exit
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}

	/**
	 * The flag reads inverted: isAnySelected starts true and becomes false at the first checked
	 * book, so false means something is checked and leads to the confirmation dialog, while true
	 * shows a popup asking for a choice.
	 */
	private void checkDeleteSelectedFiles() {
		ShowBooksAdapter adapter;
		if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
			adapter = ((GBSearchListFragment) activity).getAdapter();
		else
			adapter = ((GetAndShowBooksFragment) activity).getAdapter();
		boolean isAnySelected = true;
		for (int i = 0; i < adapter.bookItems.size(); i++) {
			if (adapter.bookItems.get(i).isChecked()) {
				isAnySelected = false;
				break;
			}
		}
		if (!isAnySelected) {
			showMutipleDeleteDialog();
		} else {
			AppUtils.showPopupMessage(activity.getContext(), mListView,
					getString(R.string.Please_choose_at_least_a_file_to_delete), false);
		}
	}

	/**
	 * For each checked book, queues one removal request (form POST with the credential) and drops
	 * the book from defaultItemsList at once, without waiting for the reply; unchecked books are
	 * collected in order. The adapter's rows are then replaced by the collected books, their
	 * offsets renumbered and the title count updated. Each reply reaches onRESTResult with
	 * preRequest set to REQUEST_REMOVE_WISHLIST.
	 */
	private void deleteSelectedFiles() {
		ShowBooksAdapter adapter;
		if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
			adapter = ((GBSearchListFragment) activity).getAdapter();
		else
			adapter = ((GetAndShowBooksFragment) activity).getAdapter();
		List<BardBook> itemsList = new ArrayList<BardBook>();
		int nSelectedCount = 0;
		for (int i = 0; i < adapter.bookItems.size(); i++) {
			if (adapter.bookItems.get(i).isChecked()) {
				preRequest = REQUEST_REMOVE_WISHLIST;
				isBookDelete = true;
				BardBook bardBook = adapter.bookItems.get(i);
				Context context = activity.getActivity().getApplicationContext();
				String strUrl = deleteWishListUrl(i, bardBook.getFullBookId());
				Uri getUri = AppUtils.getBARDUrl(context, strUrl);
				Bundle data = createRequestData();
				String strCredential = data.getString(REQ_CREDENTIAL);

				// create data to send
				String strParams = REQ_CREDENTIAL + "=" + strCredential;

				// send the request
				Data data1 = new Data.Builder()
						.putString("gov.welbelio.nls.dtb.EXTRA_URL", getUri.toString())
						.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST)
						.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", strParams)
						.build();
				OneTimeWorkRequest mWorkRequest = new OneTimeWorkRequest.Builder(RESTWorker.class).setInputData(data1).build();
				WorkManager.getInstance(context).enqueue(mWorkRequest);
				WorkManager.getInstance(context).getWorkInfoByIdLiveData(mWorkRequest.getId())
						.observe(activity, new Observer<WorkInfo>() {
							@Override
							public void onChanged(WorkInfo workInfo) {
								if (null != workInfo) {
									if (workInfo.getState().isFinished()) {
										int resultCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
										String resultKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
										String resultData = RESTWorker.resultHashMap.get(resultKey);
										RESTWorker.resultHashMap.remove(resultKey);
										onRESTResult(resultCode, resultData);
									}
								}
							}
						});
				nSelectedCount++;
				defaultItemsList.remove(bardBook);
			} else
				itemsList.add(adapter.bookItems.get(i));
		}
		// One removal and several use different announcements; after announcing, the thread yields
		// in a loop while the TTS engine reports speech.
		if (nSelectedCount == 1) {
			if (AppUtils.isAccessibilityEnabled(activity.getActivity())) {
				speakText(activity.getString(R.string.Selected_item_deleted_));
				do {
					try {
						Thread.yield();
					} catch (Exception ex) {

					}
				} while (mTextToSpeech.isSpeaking());
			}
		} else if (nSelectedCount > 1) {
			if (AppUtils.isAccessibilityEnabled(activity.getActivity())) {
				speakText(activity.getString(R.string.Selected_items_deleted_));
				do {
					try {
						Thread.yield();
					} catch (Exception ex) {

					}
				} while (mTextToSpeech.isSpeaking());
			}
		}
		// Offsets are recomputed from the remaining count: each becomes size + 1 minus that book's
		// page size, so 9 remaining books with page size 25 get 10 − 25 = −15.
		if (isBookDelete) {
			int offset = itemsList.size() + 1;
			for (int i = 0; i < itemsList.size(); i++) {
				BardBook book = itemsList.get(i);
				book.setOffset(offset - book.getPageSize());
			}
			adapter.bookItems.clear();
			// bookItems now refers to the new list; clear() emptied the old list object first.
			adapter.bookItems = itemsList;
			isBookDelete = false;
		}

		if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
			((GBSearchListFragment) activity).setSearchTitle(defaultItemsList.size());
		else
			((GetAndShowBooksFragment) activity).setSearchTitle(defaultItemsList.size());

		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the given books from both lists using equals, renumbers offsets with the same rule
	 * as deleteSelectedFiles and refreshes the list; no server request is sent and the title count
	 * is not updated. Null or empty input does nothing.
	 */
	public void deleteBooks(List<BardBook> books){

		if(books != null && books.size() > 0){
			ShowBooksAdapter adapter;
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
				adapter = ((GBSearchListFragment) activity).getAdapter();
			else
				adapter = ((GetAndShowBooksFragment) activity).getAdapter();
			BardBook book;
			for (int i = 0; i < books.size(); i++) {
				book = books.get(i);
				//Remove the book in defaultlist to properly update the counter
				defaultItemsList.remove(book);
				//Remove the book in showboksadapter list which is bind to the listview
				adapter.bookItems.remove(book);
			}

			int offset = adapter.bookItems.size() + 1;
			for (int i = 0; i < adapter.bookItems.size(); i++) {
				book = adapter.bookItems.get(i);
				book.setOffset(offset - book.getPageSize());
			}

			adapter.notifyDataSetChanged();
		}
	}

    /**
     * Wires the bottom bar's OK and cancel buttons in the host view; both hide the bar. OK also
     * turns off the check boxes and, when the button's tag is "delete", starts the delete check;
     * the OK handler casts the host to GetAndShowBooksFragment.
     */
    public void setBottomLayoutListeners() {
        this.activity.getView().findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getView().findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
                ((GetAndShowBooksFragment) activity).disableCheckBox();
                if (v.getTag().equals("delete")) {
                    checkDeleteSelectedFiles();
                }
            }
        });
        this.activity.getView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowBooksAdapter adapter;
                if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
                    adapter = ((GBSearchListFragment) activity).getAdapter();
                else {
                    adapter = ((GetAndShowBooksFragment) activity).getAdapter();
                    ((GetAndShowBooksFragment) activity).disableCheckBox();
                }
                activity.getView().findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Yes runs deleteSelectedFiles on the checked books; No only closes the dialog, leaving the
     * checks as they are.
     */
    private void showMutipleDeleteDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity.getActivity());
        alert.setMessage(activity.getString(R.string.Are_you_sure_you_want_to_delete_from_the_wish_list__))
                .setPositiveButton(activity.getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                deleteSelectedFiles();
                            }
                        })
                .setNegativeButton(activity.getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        alert.show();
    }

    /**
     * While the bottom selection bar is visible, back leaves selection mode and returns true to
     * consume the press; otherwise the host's own onBackPressed runs and false is returned.
     */
    public boolean onBackPressed() {
        if (getActivity().findViewById(R.id.bottomBtnLL).getVisibility() == View.VISIBLE) {
			ShowBooksAdapter adapter;
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
				adapter = ((GBSearchListFragment) activity).getAdapter();
			else {
				adapter = ((GetAndShowBooksFragment) activity).getAdapter();
				((GetAndShowBooksFragment) activity).disableCheckBox();
			}
			activity.getView().findViewById(R.id.bottomBtnLL).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
            return true;
        } else {
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
				((GBSearchListFragment) activity).onBackPressed();
			else
            	((GetAndShowBooksFragment) activity).onBackPressed();
            return false;
        }
    }

    /**
     * Ids starting with US-NLS- replace only the [BOOK_ID] token; every other id replaces the
     * whole uid:[BOOK_ID] text, so that prefix disappears. The id is URL-encoded in both cases.
     */
    private String deleteWishListUrl(int pos, String bookId) {

        // create path for delete from wish list query
        String strUrl = AppUtils.getApiServerUrl(activity.getContext()) + activity.getString(R.string.nls_bard_deletefromwishlist_rest_url);
        log.debug("original wishlist url:" + strUrl);
        if (!bookId.startsWith("BR") && bookId.startsWith("US-NLS-")) {
            strUrl = strUrl.replace("[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));
        } else {
            strUrl = strUrl.replace("uid:[BOOK_ID]", AppUtils.getEncodedUrlParameter(bookId));
        }
        return strUrl;
    }

	public void setBrowseMagTitle(String browseMagTitle) {
		this.browseMagTitle = browseMagTitle;
	}

	/**
	 * Hooks the search box and its cancel button in the host view: focus shows or hides cancel and
	 * the keyboard, each text change re-filters from defaultItemsList with the current sort, and
	 * the keyboard search action filters and closes the keyboard. The host view has to exist
	 * before this runs.
	 */
	public void setUpSearchView() {
		mSearchView = (EditText) activity.getView().findViewById(R.id.show_books_searchview);
		final Button mCancel = (Button) activity.getView().findViewById(R.id.btn_cancel);
		View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host,
														  AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				// The spoken hint depends on empty versus typed text and on focus; empty text
				// while editing falls through to the last branch.
				if (mTextChanged.length() == 0 && !isEditing) {
					info.setText(activity.getString(R.string.Title_and_Author_search_Search_field_Double_tap_to_edit));
				} else if (mTextChanged.length() > 0 && !isEditing) {
					info.setText(activity.getString(R.string.Search_field_Double_tap_to_edit));
				} else if (mTextChanged.length() > 0 && isEditing) {
					info.setText(activity.getString(R.string.Search_field_is_editing));
				} else if (isEditing) {
					info.setText(activity.getString(R.string.Double_tap_to_edit));
				}
			}
		};
		mSearchView.setAccessibilityDelegate(accessibilityDelegate);
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows cancel; losing it hides cancel and the soft keyboard.
				if (hasFocus) {
					searchViewIsSelected = true;
					mCancel.setVisibility(View.VISIBLE);
					isEditing = true;
				} else {
					mCancel.setVisibility(View.GONE);
					searchViewIsSelected = false;
					isEditing = false;
					InputMethodManager imm = (InputMethodManager) activity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// beforeTextChanged briefly stores the old text; onTextChanged then overwrites it
				// with the new one.
				mTextChanged = charSequence.toString();
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				mTextChanged = charSequence.toString();
				if(activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(false);
				else
					((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(false);
				filter(mTextChanged, currentSortItem);
				// When the box is emptied, filter has already restored all books; sortTheItems
				// then applies the current order, or arrival order for the default.
				if(charSequence.toString().isEmpty()){
					sortTheItems(currentSortItem);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is consumed; other editor actions return false and keep
				// their usual handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mListView.setFocusable(true);
					mListView.setFocusableInTouchMode(true);
					filter(mTextChanged, currentSortItem);
					searchViewClearFocus();
					InputMethodManager imm = (InputMethodManager) activity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only drops focus and hides the keyboard; the typed text and the filtered
				// rows stay.
				searchViewClearFocus();
				mListView.setFocusable(true);
				mListView.setFocusableInTouchMode(true);
				searchViewIsSelected = false;
				mCancel.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) activity.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	private void searchViewClearFocus() {
		mSearchView.clearFocus();
	}

	/**
	 * Sets up the title and author toggles for the GetAndShowBooksFragment host: selecting one
	 * sets toggleFlg and currentSortItem, highlights it, clears the other and re-sorts, or
	 * re-filters when search text is present. Pressing the active one again returns to arrival
	 * order.
	 */
	public void sortTypeBookOnCreate() {
		mButtonTitle = activity.getView().findViewById(R.id.toggle_title);
		mButtonTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//For Title...
				if (!mButtonTitle.isSelected()) {
					toggleFlg = true;
					currentSortItem = SORT_COLUMN_TITLE;
					if (searchViewIsSelected) {
						activity.getActivity().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
					}
					mButtonTitle.setSelected(true);

					if (AppUtils.isAccessibilityEnabled(activity.getActivity()))
						speakText(activity.getString(R.string.Sort_by_title_));

					if (mTextChanged.isEmpty()) {
						sortTheItems(currentSortItem);
						((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(true);
					} else {
						filter(mTextChanged, currentSortItem);
						((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(false);
					}
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_accent));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_ripple));
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
				} else { //deselected
					toggleFlg = false;
					currentSortItem = SORT_COLUMN_DEF;
					if (mTextChanged.isEmpty()) {
						sortTheItems(currentSortItem);
						((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(true);
					} else {
						filter(mTextChanged, currentSortItem);
						((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(false);
					}
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
				}
			}
		});

		mButtonAuthor = activity.getView().findViewById(R.id.toggle_author);
		mButtonAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//For Author
				if (!mButtonAuthor.isSelected()) {
					((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(false);
					toggleFlg = true;
					currentSortItem = SORT_COLUMN_AUTHOR;
					if (searchViewIsSelected) {
						activity.getActivity().findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
					}
					mButtonAuthor.setSelected(true);

					if (AppUtils.isAccessibilityEnabled(activity.getActivity()))
						speakText(activity.getString(R.string.Sort_by_author_));

					if (mTextChanged.isEmpty()) {
						sortTheItems(currentSortItem);
					} else {
						filter(mTextChanged, currentSortItem);
					}
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_accent));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_ripple));
				} else { //Deselected
					((GetAndShowBooksFragment) activity).getAdapter().setRefreshingItemView(true);
					currentSortItem = SORT_COLUMN_DEF;
					toggleFlg = false;
					if (mTextChanged.isEmpty()) {
						sortTheItems(currentSortItem);
					} else {
						filter(mTextChanged, currentSortItem);
					}
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
				}
			}
		});

		// Replays the saved sort: freshly found buttons are not selected, so callOnClick takes the
		// selecting branch and re-applies both sort and highlight; the default has no case and
		// leaves both buttons off.
		switch (currentSortItem) {
			case "file_name":
				mButtonTitle.callOnClick();
				break;
			case "file_author":
				mButtonAuthor.callOnClick();
				break;
		}

	}

	/**
	 * Title order compares getFileDefiniteName with String.compareTo, which is case-sensitive,
	 * then breaks ties by author; empty authors are read as "zzz" so they usually sort after named
	 * authors.
	 */
	Comparator<BardBook> customComparatorTitle = new Comparator<BardBook>() {
		@Override
		public int compare(BardBook o1, BardBook o2) {
			int s = o1.getFileDefiniteName().compareTo(o2.getFileDefiniteName());
			// if file_name s same then sorting by author
			if (s == 0) {
				String author1 = o1.getAuthor();
				if (author1.isEmpty()) {
					author1 = "zzz";
				}
				String author2 = o2.getAuthor();
				if (author2.isEmpty()) {
					author2 = "zzz";
				}
				s = author1.compareTo(author2);
			}
			return s;
		}
	};

	/**
	 * Author order uses the same empty-author rule, then breaks ties by title.
	 */
	Comparator<BardBook> customComparatorAuthor = new Comparator<BardBook>() {
		@Override
		public int compare(BardBook o1, BardBook o2) {
			String author1 = o1.getAuthor();
			if (author1.isEmpty()) {
				author1 = "zzz";
			}
			String author2 = o2.getAuthor();
			if (author2.isEmpty()) {
				author2 = "zzz";
			}
			int s = author1.compareTo(author2);
			if (s == 0) {
				s = o1.getFileDefiniteName().compareTo(o2.getFileDefiniteName());
			}
			return s;
		}
	};

	/**
	 * Reorders the adapter's rows in place for title or author, or for the default copies
	 * defaultItemsList back in, which also drops any filter. An adapter with no rows is left as it
	 * is. Each branch rebinds, refreshes and calls dismissDialog, and any exception is only
	 * logged.
	 */
	private void sortTheItems(String item) {
		try {
			ShowBooksAdapter adapter;
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
				adapter = ((GBSearchListFragment) activity).getAdapter();
			else
				adapter = ((GetAndShowBooksFragment) activity).getAdapter();
			if (item.equals(SORT_COLUMN_TITLE)) {
				// Sort by File name
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					Collections.sort(adapter.bookItems, customComparatorTitle);
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
						((GBSearchListFragment) activity).getListFragment().setAdapter(null);
						((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					} else {
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(null);
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			} else if (item.equals(SORT_COLUMN_AUTHOR)) { // sorting by author
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					Collections.sort(adapter.bookItems, customComparatorAuthor);
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
						((GBSearchListFragment) activity).getListFragment().setAdapter(null);
						((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					} else {
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(null);
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			} else if (item.equals(SORT_COLUMN_DEF)) { // sorting by default
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					adapter.bookItems.clear();
					adapter.bookItems.addAll(defaultItemsList);
					if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
						((GBSearchListFragment) activity).getListFragment().setAdapter(null);
						((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					} else {
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(null);
						((GetAndShowBooksFragment) activity).getListFragment().setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			}
		} catch (Exception ex) {
			log.error("failed to sort the items by title, error:" + ex.getMessage());
		}
	}

	/**
	 * Same toggle scheme for the GBSearchListFragment host with a third Latest button; each change
	 * also passes the column to the adapter through setSortItem, and no filter is involved.
	 */
	public void sortTypeBookSearchOnCreate() {
		mButtonTitle = activity.getView().findViewById(R.id.gb_search_list_sort_title);
		mButtonTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//For Title...
				if (!mButtonTitle.isSelected()) {
					toggleFlg = true;
					currentSortItem = SORT_COLUMN_TITLE;
					mButtonTitle.setSelected(true);

					if (AppUtils.isAccessibilityEnabled(activity.getActivity()))
						speakText(activity.getString(R.string.Sort_by_title_));

					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(true);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_accent));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_ripple));
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonLatest.setSelected(false);
				} else { //deselected
					toggleFlg = false;
					currentSortItem = SORT_COLUMN_DEF;
					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(true);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonLatest.setSelected(false);
				}
			}
		});

		mButtonAuthor = activity.getView().findViewById(R.id.gb_search_list_sort_author);
		mButtonAuthor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//For Author
				if (!mButtonAuthor.isSelected()) {
					toggleFlg = true;
					currentSortItem = SORT_COLUMN_AUTHOR;
					mButtonAuthor.setSelected(true);

					if (AppUtils.isAccessibilityEnabled(activity.getActivity()))
						speakText(activity.getString(R.string.Sort_by_author_));

					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(false);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_accent));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_ripple));
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonLatest.setSelected(false);
				} else { //Deselected
					currentSortItem = SORT_COLUMN_DEF;
					toggleFlg = false;
					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(true);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonLatest.setSelected(false);
				}
			}
		});

		mButtonLatest = activity.getView().findViewById(R.id.gb_search_list_sort_latest);
		mButtonLatest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//For Latest
				if (!mButtonLatest.isSelected()) {
					toggleFlg = true;
					currentSortItem = SORT_COLUMN_LATEST;
					mButtonLatest.setSelected(true);

					if (AppUtils.isAccessibilityEnabled(activity.getActivity()))
						speakText(activity.getString(R.string.Sort_by_latest_));

					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(false);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_accent));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_ripple));
				} else { //Deselected
					currentSortItem = SORT_COLUMN_DEF;
					toggleFlg = false;
					sortTheSearchItems(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setSortItem(currentSortItem);
					((GBSearchListFragment) activity).getAdapter().setRefreshingItemView(true);
					mButtonTitle.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonTitle.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonTitle.setSelected(false);
					mButtonAuthor.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonAuthor.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonAuthor.setSelected(false);
					mButtonLatest.setTextColor(activity.getActivity().getColor(R.color.material_foreground));
					mButtonLatest.setBackgroundColor(activity.getActivity().getColor(R.color.material_button));
					mButtonLatest.setSelected(false);
				}
			}
		});

		// Replays the saved sort through the unselected new buttons, as the other sort setup does.
		switch (currentSortItem) {
			case "file_name":
				mButtonTitle.callOnClick();
				break;
			case "file_author":
				mButtonAuthor.callOnClick();
				break;
			case "file_latest":
				mButtonLatest.callOnClick();
				break;
		}
	}

	Comparator<BardBook> searchCustomComparatorTitle = new Comparator<BardBook>() {
		@Override
		public int compare(BardBook o1, BardBook o2) {
			int s = o1.getFileDefiniteName().compareTo(o2.getFileDefiniteName());
			// if file_name s same then sorting by author
			if (s == 0) {
				String author1 = o1.getAuthor();
				if (author1.isEmpty()) {
					author1 = "zzz";
				}
				String author2 = o2.getAuthor();
				if (author2.isEmpty()) {
					author2 = "zzz";
				}
				s = author1.compareTo(author2);
			}
			return s;
		}
	};

	Comparator<BardBook> searchCustomComparatorAuthor = new Comparator<BardBook>() {
		@Override
		public int compare(BardBook o1, BardBook o2) {
			String author1 = o1.getAuthor();
			if (author1.isEmpty()) {
				author1 = "zzz";
			}
			String author2 = o2.getAuthor();
			if (author2.isEmpty()) {
				author2 = "zzz";
			}
			int s = author1.compareTo(author2);
			if (s == 0) {
				s = o1.getFileDefiniteName().compareTo(o2.getFileDefiniteName());
			}
			return s;
		}
	};

	/**
	 * Newest load date first; books without a date go last, and two undated books compare equal,
	 * so Collections.sort, being stable, keeps their prior order.
	 */
	Comparator<BardBook> searchCustomComparatorLatest = new Comparator<BardBook>() {
		@Override
		public int compare(BardBook o1, BardBook o2) {
			Date date1 = o1.getLoadDate();
			Date date2 = o2.getLoadDate();
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null) {
				return 1; // date1 is null, so it comes after date2
			} else if (date2 == null) {
				return -1; // date2 is null, so it comes after date1
			} else {
				return date2.compareTo(date1);
			}
		}
	};

	/**
	 * Search-host version of sortTheItems with the added latest order; the cast requires a
	 * GBSearchListFragment host.
	 */
	private void sortTheSearchItems (String item){
		try {
			ShowBooksAdapter adapter = ((GBSearchListFragment) activity).getAdapter();
			if (item.equals(SORT_COLUMN_TITLE)) {
				// Sort by File name
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					Collections.sort(adapter.bookItems, searchCustomComparatorTitle);
					((GBSearchListFragment) activity).getListFragment().setAdapter(null);
					((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			} else if (item.equals(SORT_COLUMN_AUTHOR)) { // sorting by author
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					Collections.sort(adapter.bookItems, searchCustomComparatorAuthor);
					((GBSearchListFragment) activity).getListFragment().setAdapter(null);
					((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			} else if (item.equals(SORT_COLUMN_LATEST)) { // sorting by latest
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					Collections.sort(adapter.bookItems, searchCustomComparatorLatest);
					((GBSearchListFragment) activity).getListFragment().setAdapter(null);
					((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			} else if (item.equals(SORT_COLUMN_DEF)) { // sorting by default
				if (activity != null && adapter.bookItems != null && adapter.bookItems.size() > 0) {
					adapter.bookItems.clear();
					adapter.bookItems.addAll(defaultItemsList);
					((GBSearchListFragment) activity).getListFragment().setAdapter(null);
					((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);
					adapter.notifyDataSetChanged();
					dismissDialog();
				}
			}
		} catch (Exception ex) {
			log.error("failed to sort the items by title, error:" + ex.getMessage());
		}
	}

	/**
	 * Rebuilds the adapter's rows from defaultItemsList: the copy is sorted by title or author
	 * when chosen, default keeps arrival order, and for non-empty text a book stays only if its
	 * lowercased title or author contains the lowercased text. Example: "mark" keeps a title
	 * containing "Market" and a book whose author is "Twain, Mark".
	 */
	public void filter(String charText, String item) {
		charText = charText.toLowerCase(Locale.getDefault());
		List<BardBook> mTempList = new ArrayList<BardBook>();
		List<BardBook> searchList = new ArrayList<BardBook>();
		ShowBooksAdapter adapter = ((GetAndShowBooksFragment) activity).getAdapter();
		searchList.addAll(defaultItemsList);
		if (item.equals(SORT_COLUMN_TITLE)) {
			Collections.sort(searchList, customComparatorTitle);
		} else if (item.equals(SORT_COLUMN_AUTHOR)) {
			Collections.sort(searchList, customComparatorAuthor);
		}

		if (charText.length() == 0) {
			adapter.bookItems.clear();
			adapter.bookItems.addAll(searchList);
		} else {
			for (BardBook libEntry : searchList) {
				if(libEntry.getFileDefiniteName().toLowerCase(Locale.getDefault()).contains(charText)){
					mTempList.add(libEntry);
				}else if(libEntry.getAuthor() != null) {
					if (libEntry.getAuthor().toLowerCase(Locale.getDefault()).contains(charText)) {
						mTempList.add(libEntry);
					}
				}
			}
			adapter.bookItems.clear();
			adapter.bookItems.addAll(0, mTempList);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Hides the sort toggles for magazine-title lists and for books within a magazine title, and
	 * shows them for every other type.
	 */
	public void setDisplaySortbar(){
		String typeOfBook = getTypeOfBookRequest();
		if (typeOfBook.equals("BROWSE_LIST_MAG_TITLES_AUDIO") || typeOfBook.equals("BROWSE_LIST_MAG_TITLES_BRAILLE"))
			activity.getView().findViewById(R.id.show_books_sort_toggle).setVisibility(View.GONE);
		else if (typeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_AUDIO") || typeOfBook.equals("BROWSE_BOOKS_BYMAG_TITLE_BRAILLE"))
			activity.getView().findViewById(R.id.show_books_sort_toggle).setVisibility(View.GONE);
		else
			activity.getView().findViewById(R.id.show_books_sort_toggle).setVisibility(View.VISIBLE);
	}

	/**
	 * Rebinds the host's adapter without new data, refreshes it, runs dismissDialog and updates
	 * the count, then looks up the progress bar and list again in the host's activity so later
	 * calls use the current views.
	 */
	public synchronized void populateAdapter() {
		ShowBooksAdapter adapter;
		if(null != activity) {
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName())) {
				adapter = ((GBSearchListFragment) activity).getAdapter();
				((GBSearchListFragment) activity).getListFragment().setAdapter(null);
				((GBSearchListFragment) activity).getListFragment().setAdapter(adapter);

			} else {
				adapter = ((GetAndShowBooksFragment) activity).getAdapter();
				((GetAndShowBooksFragment) activity).getListFragment().setAdapter(null);
				((GetAndShowBooksFragment) activity).getListFragment().setAdapter(adapter);
			}

			adapter.notifyDataSetChanged();
			dismissDialog();
			if (activity.getClass().getName().equals(GBSearchListFragment.class.getName()))
				((GBSearchListFragment) activity).setSearchTitle(defaultItemsList.size());
			else
				((GetAndShowBooksFragment) activity).setSearchTitle(defaultItemsList.size());
			mProgressBar = (ProgressBar) activity.getActivity().findViewById(R.id.progressBar_show_books);
			mListView = (ListView) activity.getActivity().findViewById(R.id.list_show_books);
		}else {
			log.debug("*** activigy is null");
		}
	}

	public boolean busy() {
		return busy;
	}

	/**
	 * Set by the host; true makes onRESTResult ignore results and stops a pending onCreate load
	 * before its request is sent, and the next getBooks clears it.
	 */
	public void setDestroyed(Boolean destroyed) {

		this.destroyed = destroyed;
	}

	/**
	 * Re-enables the one-time invalid-session retry in onRESTResult.
	 */
	public void resetRetry() {
		requestRetry = false;
	}
}
