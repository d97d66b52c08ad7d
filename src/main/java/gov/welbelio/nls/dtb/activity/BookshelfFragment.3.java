package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.BopfFile;
import gov.welbelio.nls.dtb.parser.BopfFileParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.swipelistview.SwipeListView;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.helper.BookPlayHelper;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	public static int detailsGroupId = 10;
	private CharSequence[] _options;
	private boolean[] _selections;
	private List<BookshelfItem> items;
	/**
	 * Static, so every instance shares it. It must be non-null before a folder is created.
	 */
	private static BookshelfItem currentBookShelfFolder;
	BookshelfAdapter mAdapter;
	BookshelfService bookshelfService = null;
	ActivityCallback mCallback;
	Context mContext;
	View rootview = null;
	ListView mListView1;
	TextToSpeech mTextToSpeech;
	BookdownloadDao dnldDAO;
	public int bookshelfRequestCode;
	private int mSwipeMode = 0;

	public class BookInfoData {
		String bookId;
		String bookTitle;
		String author;
		String narrator;
		String bookDesc;
		String bookType;
		String bookFormat;
		String bookTotalTime;
		long bookTotalTimeInMS;
		int numOfVolumes;
		String seriesItem;
		String subject;
		String[] subscriptions;
		String issue;
		Boolean skippable;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			if (item.getGroupId() == detailsGroupId) {
				// Detail menu items share id 0 and group detailsGroupId, and their order is offset
				// by that same value. For example, order 12 with the group id 10 picks action
				// index 2.
				moreActionOnClick(item.getOrder() - detailsGroupId);
				return true;
			} else {
				return false;
			}
		}
		switch (item.getItemId()) {
		case R.id.now_reading:
			launchNowReadingScreen();
			return true;

		case R.id.help:
			Intent help = new Intent(getActivity(), HelpActivity.class);
			startActivity(help);
			return true;

		case R.id.menu_createfolder:
			showCreateFolderDialog();
			return true;

		case R.id.menu_delete:
			int currentFolderId = getCurrentFolderId();
			List<BookshelfItem> currentItems = bookshelfService.getFilesByParentId(currentFolderId);
			// Delete checks the stored children of the current folder, while move checks the
			// cached items list.
			if(currentItems.size()>0){
				enableCheckBox();
				rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
				rootview.findViewById(R.id.ok).setTag("delete");
				// Every row starts unchecked, so the checkboxes open with an empty selection.
				for(int i=0;i<items.size();i++){
					items.get(i).setChecked(false);
				}
				mAdapter.notifyDataSetChanged();
				rootview.findViewById(R.id.ok).announceForAccessibility(getString(R.string.books_are_in_unchecked_state));
			}
			else{
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_delete_), false);
			}
			return true;

		case R.id.menu_rename:
			int currentFolderId1 = getCurrentFolderId();
			List<BookshelfItem> foldersOfCurrentFolder = bookshelfService.getFoldersByParentId(currentFolderId1);
			if(foldersOfCurrentFolder!=null && foldersOfCurrentFolder.size()>0){
				showRenameDialog(foldersOfCurrentFolder);
			}
			else{
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_rename_), false);
			}

			return true;

		case R.id.menu_moveto:
			if(items == null || items.size() == 0){
				AppUtils.showPopupMessage(mContext, rootview, getString(R.string.No_files_to_move_), false);
			}
			else{
				enableCheckBox();
				rootview.findViewById(R.id.bottomBtnLL).setVisibility(View.VISIBLE);
				rootview.findViewById(R.id.ok).setTag("move");
				for(int i=0;i<items.size();i++){
					items.get(i).setChecked(false);
				}
				mAdapter.notifyDataSetChanged();
			}
			return true;
		case R.id.refresh:
			return true;
		default:
			return false;

		}
	}

	private void enableCheckBox(){
		// The flag is written before the swipe reset, and any row left open by a swipe is closed
		// before checkboxes appear.
		PreferenceConnector.writeBoolean(mContext, "isCheckBoxEnable", true);
		mSwipeMode = 0;
		((SwipeListView)mListView1).setSwipeMode(0);
		((SwipeListView)mListView1).closeOpenedItems();
	}
	private void launchNowReadingScreen() {
		AppUtils.launchNowReadingScreen(getActivity());
	}

	private void showMovetoDialog(int[] fileIds) {
		Intent intent = new Intent(mContext, BookshelfMoveWithinActivity.class);
		String rootCategoryType = bookshelfService.getRootCategoryType(getCurrentFolderId());
		intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_FILE_ID_LIST", fileIds);
		intent.putExtra("BOOKSHELF_CURRENT_ROOT_CATEGORY_TYPE", rootCategoryType);
		// The request code is stored in a field before launching, since the launcher itself
		// carries none.
		bookshelfRequestCode = 24;
		startActivityForResult.launch(intent);
	}

	private void showRenameDialog(final List<BookshelfItem> foldersOfCurrentFolder) {

		_options = new CharSequence[foldersOfCurrentFolder.size()];
		for (int i=0;i<foldersOfCurrentFolder.size();i++){
			BookshelfItem item = (BookshelfItem)foldersOfCurrentFolder.get(i);
			_options[i] = item.getFileName();
		}

		_selections = new boolean[_options.length];

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(getString(R.string.Rename));
		// Index 0 is preselected and the click listener does nothing. OK reads the checked row
		// from the list view, so pressing OK without a tap renames the first folder.
		builder.setSingleChoiceItems(_options, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }});

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked){
				AlertDialog selectedDialog = (AlertDialog) dialog;
				ListView choiceList = selectedDialog.getListView();
				// Single-choice mode allows at most one checked row, so at most one rename dialog
				// opens.
				for (int i=0; i<choiceList.getCount(); i++) {
					if (choiceList.isItemChecked(i)) {

						final BookshelfItem item = (BookshelfItem)foldersOfCurrentFolder.get(i);
						showRenameFolderDialog(item);
					}
				}
			}

		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}
	private void showCreateFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(getString(R.string.Create_Folder));

		EditText input = new EditText(getActivity());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Input is trimmed first, so a whitespace-only name counts as empty and is
				// rejected.
				String folderName = input.getText().toString().trim();
				if (folderName.length() > 0) {
					BookshelfItem file = new BookshelfItem();
					file.setBookCount(0);
					file.setTotalBookCount(0);
					file.setFileDisplayOrder(1);
					file.setFileName(folderName);
					int fileId = currentBookShelfFolder.getFileId();					
					file.setFileParentId(fileId);
					file.setFileType("Folder");

					bookshelfService.addFile(file);

					// The current folder's children and record are reloaded so the new folder and
					// its counts show.
					items = bookshelfService.getFilesByParentId(fileId);
					currentBookShelfFolder =  bookshelfService.getFile(fileId);
					mAdapter.notifyDataSetChanged();
				}
				else{
					AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.Folder_name_should_not_be_empty___), false);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void showRenameFolderDialog(final BookshelfItem temp) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle((String)getString(R.string.Rename_Folder));

		final EditText input = new EditText(getActivity());

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String folderName = input.getText().toString().trim();
				if (folderName.length() > 0) {
					temp.setFileName(folderName);

					bookshelfService.updateFile(temp);
					// The renamed folder's parent is reloaded, which is the folder being listed.
					items = bookshelfService.getFilesByParentId(temp.getFileParentId());
					currentBookShelfFolder =  bookshelfService.getFile(temp.getFileParentId());
					mAdapter.notifyDataSetChanged();
				}
				else{
					AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.You_should_enter_some_name_for_folder), false);
				}
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void showDeleteDialog(final boolean checkDeleteORMoveto, final List<BookshelfItem> files) {
		final List<BookshelfItem> cBoxYesItemsList = new ArrayList<BookshelfItem>();

		_options = new CharSequence[files.size()];
		for (int i=0;i<files.size();i++){
			BookshelfItem item = (BookshelfItem)files.get(i);
			_options[i] = item.getFileName();
		}
		_selections = new boolean[_options.length];

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_launcher);

		if (checkDeleteORMoveto) {
			builder.setTitle(getString(R.string.Delete));
		} else {
			builder.setTitle(getString(R.string.Move));
		}
		builder.setMultiChoiceItems(_options, _selections, new DialogInterface.OnMultiChoiceClickListener() {

			public void onClick(DialogInterface dialog, int selectedIndex, boolean isChecked) {

				BookshelfItem mId = files.get(selectedIndex);

				if (isChecked) {
					cBoxYesItemsList.add(mId);
				}
				else {
					cBoxYesItemsList.remove(mId);
				}
			}});

		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int clicked){
				if (checkDeleteORMoveto) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(getString(R.string.Are_you_sure_you_want_to_delete_Crlf_If_a_folder_is_selected_all_books_in_the_folder_will_be_deleted_))
					.setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface confirmDialog, int which) {
							// the checked items are read from the selection dialog, not the confirmation
							AlertDialog selectedDialog = (AlertDialog) dialog;
							ListView choiceList = selectedDialog.getListView();
							int NumberOfFileDeleted = 0;
							for (int i=0; i<choiceList.getCount(); i++) {
								if (choiceList.isItemChecked(i)) {
									final BookshelfItem item = files.get(i);
									bookshelfService.deleteFile(item);
									// Folders skip the download queue and download table cleanup.
									// The callback and the "book-deleted" broadcast still fire
									// once for every deleted item, folder or not.
									if(!item.isFolder()){
										// Call BookdownloadService to delete book in queue
										BookdownloadService.delQueue(item.getBookId());

										// Delete download table data as well
										dnldDAO.deleteBookdownload(item.getBookId());
									}
									mCallback.onBookDeleted();
									// Broadcast that the book was deleted
									Intent intent = new Intent("book-deleted");
									intent.putExtra("bookid", item.getBookId());
									LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

									NumberOfFileDeleted++;
								}
							}
							// The announcement is spoken only when accessibility is on, singular
							// for one item and plural for more. Deleting nothing announces
							// nothing.
							if(NumberOfFileDeleted == 1){
								if(AppUtils.isAccessibilityEnabled(getActivity())){
									speakText(getString(R.string.Selected_item_deleted_));
									// Loops until speech ends, so the refresh below starts only
									// after the announcement has finished. It yields but does not
									// sleep, so the calling thread stays busy the whole time.
									while (true) {
										try {
											Thread.yield();
										} catch (Exception ignored) {
										}
										if (!mTextToSpeech.isSpeaking()) {
											break;
										}
									}
								}
							}
							else if(NumberOfFileDeleted > 1){
								if(AppUtils.isAccessibilityEnabled(getActivity())){
									speakText(getString(R.string.Selected_items_deleted_));
									while (true) {
										try {
											Thread.yield();
										} catch (Exception ignored) {
										}
										if (!mTextToSpeech.isSpeaking()) {
											break;
										}
									}
								}
							}
							int fileId = getCurrentFolderId();
							items = bookshelfService.getFilesByParentId(fileId);
							BookshelfFragment.currentBookShelfFolder =  bookshelfService.getFile(fileId);
							if(BookshelfFragment.currentBookShelfFolder != null){
								// The title shows the folder name and its total book count, for
								// example "Mysteries (12)".
								String barTitle = BookshelfFragment.currentBookShelfFolder.getFileName()+" ("+BookshelfFragment.currentBookShelfFolder.getTotalBookCount()+")";
								setPageTitle(barTitle, true);
							}

							mAdapter.notifyDataSetChanged();
						}}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface confirmDialog, int which) {
							}}).create();
					builder.show();
				} else {// move
					AlertDialog selectedDialog = (AlertDialog) dialog;
					ListView choiceList = selectedDialog.getListView();
					List<Integer> fileIdsList = new ArrayList<Integer>();
					for (int i=0; i<choiceList.getCount(); i++) {
						if (choiceList.isItemChecked(i)) {

							final BookshelfItem item = files.get(i);
							fileIdsList.add(item.getFileId());
						}
					}
					// The intent extra takes a primitive int array, so the boxed list is copied
					// into one.
					int[] fileIds = new int[fileIdsList.size()];
					for (int i=0;i<fileIdsList.size();i++) {
						fileIds[i] = fileIdsList.get(i);
					}

					// An empty selection shows a message instead of opening the move screen.
					if(fileIds.length>0){
						showMovetoDialog(fileIds);
					}
					else{
						AppUtils.showPopupMessage(getActivity().getApplicationContext(), rootview, getString(R.string.Please_choose_at_least_a_file_to_move), false);
					}
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int clicked) {

			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();


	}

	/**
	 * Returns null for folders and when a downloaded audio book cannot be read. Otherwise
	 * subscriptions is never null.
	 */
	private BookInfoData getBookData(BookshelfItem item){

		BookInfoData retData = new BookInfoData();
		retData.bookId = item.getBookId();
		retData.bookType = item.getBookType();
		retData.bookFormat = item.getBookFormat();

		if (item.isFolder()) {
			// folder selected; no book details
			retData = null;
		} else {
			// bookFormat must be non-null for non-folders, or this equals call throws.
			if (retData.bookFormat.equals("audio")) {

				retData.bookDesc = item.getAnnotations();
				retData.bookTitle = item.getFileName();
				if (item.getFileAuthor() != null) {
					retData.author = item.getFileAuthor();
				}
				if (item.getNarrators() != null) {
					retData.narrator = item.getNarrators();
				}

				// A book that is not downloaded gets the shelf's formatted reading time only, and
				// bookTotalTimeInMS stays 0.
				if(!item.isBookAvailable()){
					retData.bookTotalTime = item.getFormatReadingTime();
				}
				else {
					try {
						String path = AppUtils.getBookAbsolutePath(retData.bookId);
						String privateKeyName = SecurityUtil.getRSAPrivateKeyName(mContext);
						PrivateKey privateKey = SecurityUtil.retrieveRSAPrivateKey(mContext);
						BookPlayHelper helper = new BookPlayHelper(mContext, retData.bookId, path,
								privateKey, privateKeyName, false, false);
						OpfFile opfFile = helper.getOpfInstance();
						retData.bookTotalTime = opfFile.getTotalTime();
						retData.bookTotalTimeInMS = opfFile.getTotalTimeInMS();
						log.debug("==bookTotalTime:::" + retData.bookTotalTime);

						// For audio books, OPF values only fill fields the shelf record left null,
						// so shelf data wins.
						if (retData.bookDesc == null) {
							retData.bookDesc = opfFile.getDescription();
						}

						if (retData.bookTitle == null) {
							retData.bookTitle = opfFile.getTitle();
						}

						if (retData.author == null) {
							retData.author = opfFile.getAuthor();
						}

						if (retData.narrator == null) {
							retData.narrator = opfFile.getNarrator();
						}
						
						// get info from NCX
						NcxFile ncxFile = helper.getNcxInstance();
						if (ncxFile != null) {
							// skippable stays null when the book has no NCX file.
							retData.skippable = ncxFile.getSkippable();
						}						
					} catch (Exception e) {
						// Any failure while reading the downloaded book discards all gathered
						// data, and the caller gets null.
						this.log.error("unable to get bookData. error:" + e.getMessage());
						retData = null;
					}
				}
			} else {
				retData.bookDesc = item.getAnnotations();
				retData.bookTitle = item.getFileName();
				if (item.getFileAuthor() != null) {
					retData.author = item.getFileAuthor();
				}

				if(item.isBookAvailable()){
					try {
						String xml = AppUtils.getBopfFile(retData.bookId);
						BopfFileParser parser = new BopfFileParser();

						BopfFile bopfFile = parser.parse(xml);

						// For braille books, parsed BOPF values overwrite the shelf values
						// unconditionally. If parsing fails, the shelf values set above stay.
						retData.bookTitle = bopfFile.getTitle();
						retData.author = bopfFile.getAuthor();
						retData.narrator = bopfFile.getNarrator();
						// One volume per spine item in the BOPF file.
						retData.numOfVolumes = bopfFile.getSpineItems().size();
						retData.bookDesc = bopfFile.getDescription();
					} catch (Exception e) {
					}
				} else {
					// brailleVolumes must be integer text. A null or non-numeric value throws out
					// of this method.
					retData.numOfVolumes = Integer.parseInt(item.getBrailleVolumes());
				}
			}
		}

		if (retData != null) {
			if (item.getSubjects() != null) {
				retData.subject = item.getSubjects();
			}
			// bookType must be non-null here too. Folders never reach this point because retData
			// is null for them.
			if (retData.bookType.equals("magazine")) {

				retData.subscriptions = new String[0];
				if (item.getIssue() != null) {
					retData.issue = item.getIssue();
					
					// The subscribe or unsubscribe toggle is offered only when neither cached list
					// needs retrieving. Otherwise subscriptions stays an empty array.
					boolean needRefresh = RESTMagTitlesHelper.getInstance().needRetrieve();
					if(!needRefresh) needRefresh = RESTSubscription.getInstance().needRetrieve();
					if(!needRefresh){
						String baseFileNameIgoreIssueChar = RESTMagTitlesHelper.getInstance().getBaseFileName(retData.issue);
						if(baseFileNameIgoreIssueChar != null){
							retData.subscriptions = new String[1];
							boolean isOnSubscriptionList = RESTSubscription.getInstance().searchMagazineFromSubscriptionList(baseFileNameIgoreIssueChar,retData.issue);
							if(isOnSubscriptionList){
								retData.subscriptions[0] = mContext.getString(R.string.unsubscribe_from_magazine_text);
							}
							else retData.subscriptions[0] = mContext.getString(R.string.subscribe_to_magazine_text);
						}
					}
				}
			} else {
				retData.subscriptions = new String[0];
				if (item.getSeries() != null) {
					retData.seriesItem = item.getSeries();
					boolean needRefresh = RESTSubscription.getInstance().needRetrieve();
					if(!needRefresh){
						// The split matches the exact " , " separator. For example, "A , B" gives
						// two series, and each gets a toggle label at the same index.
						String[] seriesList = item.getSeries().split(" , ");
						if(seriesList != null && seriesList.length>0){
							retData.subscriptions = new String[seriesList.length];
							for(int i=0;i<seriesList.length;i++){
								boolean isOnSubscriptionList = RESTSubscription.getInstance().searchBookSeriesFromSubscriptionList(seriesList[i]);
								if(isOnSubscriptionList){
									retData.subscriptions[i] = mContext.getString(R.string.unsubscribe_from_series_text);
								}
								else retData.subscriptions[i] = mContext.getString(R.string.subscribe_to_series_text);
							}
						}
					}					
				}
			}
		}

		return retData;
	}

	public void showPlayScreen(BookInfoData bookData){
		// bookData must be non-null. A null format means the format is unsupported.
		if(bookData.bookFormat != null){
			mCallback.onBookSelected(bookData);
		}
		else
			AppUtils.showPopupMessage(getActivity().getApplicationContext(), null, getString(R.string.This_format_is_not_supported), false);
	}

	private void showSingleDeleteDialog(final boolean isDelete, final ArrayList<BookshelfItem> checkedItems) {
		if(!isDelete){
			// Moving needs no confirmation. Swiped rows are closed 300 ms later, after the move
			// has started.
			moveSelectedFiles();
			mListView1.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					((SwipeListView)mListView1).closeOpenedItems();
				}
			}, 300);
			return;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.Are_you_sure_you_want_to_delete_Crlf_If_a_folder_is_selected_all_books_in_the_folder_will_be_deleted_))
		.setPositiveButton(getString(R.string.Yes),new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {							

				// isDelete is always true here, because the move path returned earlier.
				if(isDelete) deleteSelectedFiles(checkedItems);
			}}).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((SwipeListView)mListView1).closeOpenedItems();
				}});
		builder.show();
	}
}
