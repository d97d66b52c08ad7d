/*
 * Shows the languages available in the search service, with a count for each. Creating the view
 * reuses the static mLanguageList from an earlier load, shows a no-network alert when offline, or
 * else calls getLanguageList. That method queues a RESTWorker POST carrying a facet query and
 * watches its WorkInfo. When the work finishes, the response body is taken from
 * RESTWorker.resultHashMap by the returned key and passed to onRESTResult. onRESTResult parses it
 * with getLanguages, which names each code from a key-value asset file, and shows the result
 * through SettingsLanguagePreferencesAdapter.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.SettingsLanguagePreferencesAdapter;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.KeyValueFile;
import gov.welbelio.nls.dtb.model.SettingsLanguagePreferences;
import gov.welbelio.nls.dtb.parser.KeyValueParser;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the language preferences
 */

public class SettingsLanguagePreferencesFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    /**
     * Static, so a loaded list outlives this fragment. While it is non-null, opening the screen
     * shows it without a new request, and after a failed parse it stays null so the next opening
     * requests again.
     */
    public static SettingsLanguagePreferences mLanguageList[] = null;
    SettingsFragment.ActivityCallback mCallback;
    private Context mContext = null;
    private View mRootview = null;

    public static SettingsLanguagePreferencesFragment newInstance(String param1) {
	SettingsLanguagePreferencesFragment fragment = new SettingsLanguagePreferencesFragment();
	Bundle args = new Bundle();
	args.putString(ARG_PARAM1, param1);
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void onAttach(Context context) {
	super.onAttach(context);
	try {
	    mCallback = (SettingsFragment.ActivityCallback) context;
	} catch (ClassCastException e) {
	    throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// onCreateView and getLanguages use this context, so it must be set first.
	mContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	String contrast = AppUtils.getContrast(mContext);
	int layout_id = R.layout.settings_language_preferences_bw;

	if (! (contrast.equals("Black & White"))) {
	    if (contrast.equals("White & Black")) {
		layout_id = R.layout.settings_language_preferences_wb;
	    } else if (contrast.equals("Black & Yellow")) {
		layout_id = R.layout.settings_language_preferences_by;
	    } else if (contrast.equals("Yellow & Black")) {
		layout_id = R.layout.settings_language_preferences_yb;
	    }
	}
	View rootView = inflater.inflate(layout_id, container, false);

	mRootview = rootView;

	if (mLanguageList != null) {
	    rootView.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);
	    ListView lv = (ListView) mRootview.findViewById(R.id.lv_language_preferences);
	    lv.setVisibility(View.VISIBLE);
	    lv.setAdapter(new SettingsLanguagePreferencesAdapter(mContext, mLanguageList));
	} else if (!AppUtils.hasConnection(getContext())) {

	    mRootview.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);

	    AppUtils.showAlertMessage(getActivity(), R.string.msg_no_network);

	} else {
	    // The progress bar stays visible until onRESTResult hides it.
	    getLanguageList();
	}

	    return rootView;
    }

    @Override
    public void onResume() {
	    super.onResume();

	SettingsFragment.CURRENT_SCREEN_ID = "language_preferences_settings_help";
	// The help screen shows the language preferences help while this fragment is in front.
	HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
    }

    /**
     * The progress bar is hidden on every path. A 200 status with a parsable body fills the list. -1 shows
     * the no-network message; -99 and every other status show the timeout message.
     */
    public void onRESTResult(int httpStatusCode, String result) {

	if (httpStatusCode == 200 && result != null) {
	    //
	    //  Hide the progress bar and display the language list
	    //
	    mRootview.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);
		ListView lv = (ListView) mRootview.findViewById(R.id.lv_language_preferences);
		lv.setVisibility(View.VISIBLE);
	    // The list is made visible before parsing, so when parsing fails it stays visible but
	    // empty under the timeout message.
	    mLanguageList = getLanguages(result);
	    if (mLanguageList == null) {
		AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.connection_timeout);
		return;
	    }
	    lv.setAdapter(new SettingsLanguagePreferencesAdapter(mContext, mLanguageList));

	} else if (httpStatusCode == -99) {
	    mRootview.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);
	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.connection_timeout);

	} else if (httpStatusCode == -1) {
	    mRootview.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);
	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.msg_no_network);
	} else {
	    mRootview.findViewById(R.id.pb_language_preferences).setVisibility(View.GONE);
	    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.connection_timeout);
	}
    }

    public void getLanguageList() {
	String bardAPIBaseURL;
	Uri bardAPIUrl;
	String bardAPIPostData;

	bardAPIBaseURL = AppUtils.getSearchServiceApiUrl(mContext);
	bardAPIUrl = AppUtils.getBARDUrl(mContext, bardAPIBaseURL);
	bardAPIPostData = getListOfLanguageAPIPostData();

	// The worker gets the service URL, the search POST verb and the JSON body under these keys.
	Data inputData = new Data.Builder()
		.putString("gov.welbelio.nls.dtb.EXTRA_URL", bardAPIUrl.toString())
		.putInt(RESTWorker.EXTRA_HTTP_VERB, RESTWorker.POST_SEARCH_API)
		.putString("gov.welbelio.nls.dtb.EXTRA_PARAMS", bardAPIPostData).build();

	OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(RESTWorker.class)
		.setInputData(inputData)
		.build();

	WorkManager.getInstance(mContext).enqueue(workRequest);

	// The observer is tied to the view's lifecycle, so results that arrive after the view is
	// destroyed are not delivered.
	WorkManager.getInstance(mContext).getWorkInfoByIdLiveData(workRequest.getId())
		.observe(getViewLifecycleOwner(), new Observer<WorkInfo>() {
		    @Override
		    public void onChanged(WorkInfo workInfo) {
			if (workInfo != null && workInfo.getState().isFinished()) {
			    // A missing status reads as 0, which onRESTResult treats as a timeout.
			    int httpStatusCode = workInfo.getOutputData().getInt("gov.welbelio.nls.dtb.REST_STATUS", 0);
			    String guidKey = workInfo.getOutputData().getString("gov.welbelio.nls.dtb.REST_RESULT");
			    // The worker returns only a key, and the body lives in the shared map. It is
			    // removed after reading so each result is used once.
			    String json_reponse = RESTWorker.resultHashMap.get(guidKey);
			    RESTWorker.resultHashMap.remove(guidKey);
			    onRESTResult(httpStatusCode, json_reponse);
			}
		    }
		});

    }

    private String getListOfLanguageAPIPostData() {

	JSONObject jsonObj = null;
	// The query asks for zero result rows and a facet over every language ("*") with at most 200
	// values. toString(4) re-serialises it with indentation, and a parse failure returns null.
	String apiPostData = ("{\"metadata\":{\"requestId\":\"BMA00000\",\"summary\":\"List of Language\",\"description\":\"y\"},\"pagination\":{\"count\":0},\"terms\":[{\"field\":\"language\",\"term\":[\"*\"]}],\"facets\":[{\"type\":\"field\",\"field\":\"language\",\"limit\":200}]}");
	try {
	    jsonObj = new JSONObject(apiPostData);
	    apiPostData = jsonObj.toString(4);
	} catch (JSONException e) {
	    e.printStackTrace();
	    apiPostData = null;
	}

	return apiPostData;
    }

    public SettingsLanguagePreferences[] getLanguages(String jsonString) {

	JSONObject jsonObject = null;
	try {
	    jsonObject = new JSONObject(jsonString);
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	}

	// The response must hold facets.fields.language as an object that maps each code to its count.
	JSONObject groupsObj = jsonObject.optJSONObject("facets");
	JSONObject fieldsObj = null;
	fieldsObj = groupsObj.optJSONObject("fields");

	String mLanguage_items = fieldsObj.optString("language");

	// The object's text is flattened by removing braces and quotes and is then split on commas and
	// colons. {"abc":120,"def":45} becomes abc:120 and def:45, which gives code abc with quantity
	// 120.
	mLanguage_items = mLanguage_items.replace("{", "");
	mLanguage_items = mLanguage_items.replace("}", "");
	mLanguage_items = mLanguage_items.replace("\"", "");
	String[] Language_items = mLanguage_items.split(",");

	// This local array shadows the static field, and onRESTResult stores the returned array into
	// it.
	SettingsLanguagePreferences mLanguageList[] = new SettingsLanguagePreferences[Language_items.length];
	for (int i = 0; i < Language_items.length; i++) {
	    String[] mlanguageValues = Language_items[i].split(":");
	    SettingsLanguagePreferences item = new SettingsLanguagePreferences();
	    item.setCode(mlanguageValues[0]);
	    item.setName("");
	    item.setQuantity(Integer.parseInt(mlanguageValues[1]));
	    item.setSelected(0);
	    mLanguageList[i] = item;
	}

	// The display names come from the asset file named by R.string.language_code_filename. Any
	// failure while reading or parsing it is rethrown unchecked.
	try {
	    String file = mContext.getString(R.string.language_code_filename);
	    InputStream javaIs = mContext.getResources().getAssets().open(file);
	    KeyValueParser parser = new KeyValueParser();
	    KeyValueFile data = parser.parse(javaIs);

	    for (int i = 0; i < Language_items.length; i++) {
		// Each code from the response is looked up in the parsed key-value data to get its display
		// name.
		String name = data.getValue(mLanguageList[i].getCode());
		mLanguageList[i].setName(name);
	    }

	} catch (Exception e) {
	    throw new RuntimeException(e);
	}

	return mLanguageList;
    }
}
