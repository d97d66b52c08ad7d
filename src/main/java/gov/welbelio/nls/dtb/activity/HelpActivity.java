/*
 * Shows the help entries for the screen key held in the static HelpScreen.CURRENT_SCREEN_ID, which
 * screens such as GetBooksFragment set before help opens. onCreate applies the theme, sets up the
 * toolbar with an up button, and then has HelpParser load the matching HelpScreen from the file
 * AppUtils names. If there is no key, an alert is shown, and the up button closes the activity.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.HelpItemAdapter;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.parser.HelpParser;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;

import org.apache.log4j.Logger;

public class HelpActivity extends AppCompatActivity {
	private final Logger log = Logger.getLogger(getClass().getSimpleName());
	private HelpItemAdapter helpListAdapter;
	Context mContext;
	ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		mContext = getApplicationContext();
		// setTheme has to come before super.onCreate and setContentView for the theme to apply to
		// the inflated views.
		if (AppUtils.getCurrentTheme(mContext).equals(AppUtils.THEME_BLACK))
			this.setTheme(R.style.BlackTheme);
		else
			this.setTheme(R.style.BlueTheme);

		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		
		setContentView(R.layout.help);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(true);

		mActionBar.setIcon(R.drawable.ic_launcher);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(R.string.help);
		bindViews();
		bindAdapter();

		// warn when no help screen has been selected
		if (HelpScreen.CURRENT_SCREEN_ID == null)
			AppUtils.showAlertMessage(this, R.string.no_screen_id);

		invalidateOptionsMenu();
		AppData.setCurrentActivity(HelpActivity.this);
	}
	
	protected void bindViews() {
		mListView = (ListView) findViewById(R.id.help_list);
	}

	/**
	 * Replaces the toolbar title with the parsed screen's title. If the parser returns null or
	 * throws, the list stays without an adapter, and exceptions are logged rather than passed on.
	 */
	private void bindAdapter() {
		
		try {

			HelpScreen source = HelpParser.getHelpItem(
					AppUtils.getHelpScreenFile(mContext),
					HelpScreen.CURRENT_SCREEN_ID);
			if (source != null) {
				List<HelpItem> sc = source.getItems();
				String title = source.getTitle();
				this.getSupportActionBar().setTitle(title);

				AppUtils.getCurrentTheme(mContext);

				helpListAdapter = new HelpItemAdapter(HelpActivity.this,
						R.layout.help_item, sc);
				mListView.setAdapter(helpListAdapter);
			}
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			

		} catch (Exception e) {
			log.error("unable to get the help context for screen.", e);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow simply finishes the activity, returning to whatever screen opened help.
		case android.R.id.home: // back button up button
			this.finish();
			return true;		}

		return super.onOptionsItemSelected(item);
	}


}
