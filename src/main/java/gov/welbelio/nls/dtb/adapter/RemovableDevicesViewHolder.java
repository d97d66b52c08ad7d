/*
 * Builds and drives one expandable row in the removable-device browser: init inflates a themed
 * node layout, wires the indicator button to toggle the row's children and the row itself to a
 * click listener. Clicking a row that is a removable folder but not a book folder only expands or
 * collapses it; any other row is treated as a possible book import. That path inspects the chosen
 * zip or folder for OPF, BRF or SMIL content, derives a short book id, rejects books already on
 * the shelf or still downloading, checks free space and then opens the move-to activity with the
 * book's details. Expansion changes are spoken through text-to-speech when accessibility is on.
 */
package gov.welbelio.nls.dtb.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookshelfMoveToActivity;
import gov.welbelio.nls.dtb.activity.RemovableDevicesActivity;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.FolderRemovable;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.File;

public class RemovableDevicesViewHolder {

	private View convertView;
	private TextView title;
	private ImageButton indicator;
	private LinearLayout childrenContainer;
	/**
	 * Despite the name, true while the children container is shown; it starts false with the
	 * container hidden, and toogleExpansion flips it on each call.
	 */
	private boolean isClosed;
	private boolean BookFolder = false;

	private boolean isFolderRemovable = false;
	private final Log4jHelper log = Log4jHelper
			.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * Index of the destination picked in copyBook's dialog, -1 meaning none; as a field it
	 * persists between dialogs and becomes the pre-checked item next time.
	 */
	private int selected = -1;
	private LayoutInflater inflater;
	private RemovableDevicesActivity mContext;
	/**
	 * Must be set through setFolderRemovableObject before the row is clicked, because the click
	 * handler reads its name and path without a null check.
	 */
	private FolderRemovable folder;
	private String currentTheme;

	public RemovableDevicesViewHolder(RemovableDevicesActivity context,
			String currentTheme) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.currentTheme = currentTheme;
	}

	public boolean isBookFolder() {
		return BookFolder;
	}

	public void setBookFolder(boolean bookFolder) {
		BookFolder = bookFolder;
	}

	public View getConvertView() {
		return convertView;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public ImageButton getIndicator() {
		return indicator;
	}

	public void setIndicator(ImageButton indicator) {
		this.indicator = indicator;
	}

	public LinearLayout getChildrenContainer() {
		return childrenContainer;
	}

	public void setChildrenContainer(LinearLayout childrenContainer) {
		this.childrenContainer = childrenContainer;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public boolean isFolderRemovable() {
		return isFolderRemovable;
	}

	public void setFolderRemovable(boolean isFolderRemovable) {
		this.isFolderRemovable = isFolderRemovable;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	/**
	 * Must run before any toggle or click, since it creates the views the other methods use. The
	 * layout variant follows the theme, and the tag lets the holder be recovered from the returned
	 * view.
	 */
	public View init() {
		if (this.currentTheme.equals(AppUtils.THEME_BLACK)) {
			convertView = inflater.inflate(R.layout.node_layout_black, null);
		} else {
			convertView = inflater.inflate(R.layout.node_layout, null);
		}
		title = (TextView) convertView.findViewById(R.id.title);
		indicator = (ImageButton) convertView.findViewById(R.id.indicator);
		childrenContainer = (LinearLayout) convertView.findViewById(R.id.children_container);
		childrenContainer.setVisibility(View.GONE);
		convertView.setTag(this);
		indicator.setContentDescription(mContext.getString(R.string.expand));
		indicator.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v2) {
				toogleExpansion();
			}
		});
		convertView.setOnClickListener(new ConvertViewOnClickListener());
		return convertView;
	}

	protected void copyBook(final String bookpath, String booktitle, String bookType) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext); 
		alertDialogBuilder.setTitle("Select Destination"); 		
		
		final CharSequence choiceList[] = {"RECENT_AUDIO_BOOKS", "RECENT_AUDIO_MAGAZINES", "RECENT_BRAILLE_BOOKS", "RECENT_BRAILLE_MAGAZINES"};
		// Choosing an item only records its index and shows a message; the list labels are fixed
		// strings, not resources.
		alertDialogBuilder.setSingleChoiceItems(choiceList, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int selectedPosition) {
				selected = selectedPosition;
				String msg = "Copying " + bookpath + " to selection ";
				AppUtils.showAlertMessage(AppData.getCurrentActivity(), msg, choiceList[selectedPosition].toString());
			}
		});
		DialogInterface.OnClickListener onclickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button with nothing chosen gets a response, a prompt to
				// select; every other press just closes the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(selected < 0) {
						AppUtils.showAlertMessage(mContext, R.string.please_select);
						return;
					}					
				}
			}
		};
		
		alertDialogBuilder.setPositiveButton("OK", onclickListener);
		alertDialogBuilder.setNegativeButton("Cancel", onclickListener);
		alertDialogBuilder.create().show();
	}


	/**
	 * The extras carry the import source path, derived id, file name, type and format to
	 * BookshelfMoveToActivity; braille books also get a flag asking it to show all braille
	 * categories.
	 */
	private void showMovetoDialog(String path, String bookId,
			String fileName, String type, String bookFormat) {
		Intent intent = new Intent(mContext, BookshelfMoveToActivity.class);
		log.debug("***** booktype:" + type);
		log.debug("***** bookFormat:" + bookFormat);
		intent.putExtra("BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID", bookId);
		intent.putExtra("BOOKSHELF_CURRENT_ROOT_FOLDER_ID", 0);
		intent.putExtra("BOOKSHELF_BOOK_FILENAME", fileName);
		intent.putExtra("BOOKSHELF_EXTSTORAGE_PATH", path);
		intent.putExtra("BOOKSHELF_BOOK_TYPE", type);
		intent.putExtra("BOOKSHELF_BOOK_FORMAT", bookFormat);
		
		if(bookFormat != null && bookFormat.equalsIgnoreCase("braille")) {
			intent.putExtra("SHOW_ALL_BRAILL_CATEGORIES", "true");
		}
				
		mContext.removableRequestCode = 0;
		mContext.startActivityForResult.launch(intent);
	}

	/**
	 * Expanding switches to the minus icon and shows the children; collapsing switches to plus and
	 * hides them. The black theme uses the _bg drawables in both cases.
	 */
	protected void toogleExpansion() {
		if(isClosed) {
			if (this.currentTheme.equals(AppUtils.THEME_BLACK)) {
				indicator.setImageResource(R.drawable.plus_bg);
			} else {
				indicator.setImageResource(R.drawable.plus);
			}
			childrenContainer.setVisibility(View.GONE);
			isClosed = false;
			indicator.setContentDescription(mContext.getString(R.string.expand));
			speakText(mContext.getString(R.string.collapse));
		} else {
			if (this.currentTheme.equals(AppUtils.THEME_BLACK)) {
				indicator.setImageResource(R.drawable.minus_bg);
			} else {
				indicator.setImageResource(R.drawable.minus);
			}
			childrenContainer.setVisibility(View.VISIBLE);
			isClosed = true;					
			indicator.setContentDescription(mContext.getString(R.string.collapse));
			speakText(mContext.getString(R.string.expand));
		}
	}

	/**
	 * Speech is queued after anything already being spoken, and only when a TextToSpeech instance
	 * is available and accessibility is enabled.
	 */
	private void speakText(String text) {
		if (AppData.getTextToSpeech(mContext) != null
				&& isAccessibilityEnabled()) {
			speak(text, TextToSpeech.QUEUE_ADD);
		}
	}

	private void speak(String text, int mode) {
		TextToSpeech textToSpeech = AppData.getTextToSpeech(mContext);
		
		// API 21 and up use the four-argument speak with no utterance id; older releases fall back
		// to the three-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			textToSpeech.speak(text, mode, null, null);
		} else {
			textToSpeech.speak(text, mode, null);
		}
		
	}
	
	public boolean isAccessibilityEnabled() {
		boolean isAccessibilityEnabled = false;
        try {
        	AccessibilityManager accessibilityManager = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        	isAccessibilityEnabled = accessibilityManager.isEnabled(); 	
        }catch(Exception x) {
        	//Do nothing. Just return false. 
        }
        return isAccessibilityEnabled;
	}
	
	private class ConvertViewOnClickListener implements View.OnClickListener {
		public void onClick(final View vw) {
			log.debug("clicked something");

			// Only a removable folder that is not marked as a book folder just expands; every
			// other row goes through the import check below.
			if (isFolderRemovable() && !isBookFolder()) {
				toogleExpansion();
			} else {	
				log.debug("clicked: pdialog.show();");
				// The work is posted twice, so it runs on the UI thread only after the current
				// click and one further pass of the view's message queue.
				vw.post(new Runnable() {
					public void run() {
						vw.post(new Runnable() {
							public void run() {
								AppUtils.stopTalkBack(mContext);

								// Replaces the title field with the view found under the clicked
								// view; if none is found, the import is refused at the else branch
								// below.
								title = (TextView) vw.findViewById(R.id.title);
								if (title != null && title.getText() != null) {
									log.debug(this.getClass().getSimpleName() + " " + folder.getPath());
									String zipFileName = folder.getName();
									String[] topFolders = {"usbdrive", "sdcard", "sdcard2"};

									boolean isExtRoot = false;
									// The device roots usbdrive, sdcard and sdcard2 are never
									// imported; clicking them toggles expansion instead.
									for(int i = 0; i < 3; i++) {
										if (topFolders[i].equals(zipFileName)){
											isExtRoot = true;
											break;
										}
									}
									if (isExtRoot) {
										toogleExpansion();
										return;
									}

									String name = zipFileName;
									// Any ".zip" after the first character, matched
									// case-insensitively, counts as a zip, not only a trailing
									// extension.
									int pos2 = name.toLowerCase().indexOf(".zip");
									boolean isAudio = false;
									boolean isMagazine = false;
									String bookFormat = "braille"; 
									if (pos2 > 0) {
										String bookId = null;
										// Content types are tried in order OPF, then BRF, then
										// SMIL. OPF gives an audio book or magazine named by its
										// book id plus ".opf"; BRF keeps braille with the found
										// id; SMIL is audio but keeps the zip file name.
										AppUtils.ZipFilBookInfo zipFileBookInfo = AppUtils.findFileInZip(folder.getPath() , ".opf");
										if (zipFileBookInfo != null && zipFileBookInfo.bookId!=null) {
											bookId = zipFileBookInfo.bookId;
										}
										if (bookId != null) {
											name = bookId + ".opf";
											if (!zipFileBookInfo.isBook) {
												isMagazine = true;
											}
											isAudio = true;	
											bookFormat = "audio";
										} else {
											zipFileBookInfo = AppUtils.findFileInZip(folder.getPath() , ".brf");
											if (zipFileBookInfo != null && zipFileBookInfo.bookId!=null) {
												name = zipFileBookInfo.bookId;
											} else {
												zipFileBookInfo = AppUtils.findFileInZip(folder.getPath() , ".smil");
												if (zipFileBookInfo != null && zipFileBookInfo.bookId!=null) {
													bookId = zipFileBookInfo.bookId;
												}
												// the zip file name is kept as the name for SMIL books
												if (bookId != null) {
													isAudio = true;
													bookFormat = "audio";
												} else {	
													AppUtils.showAlertMessage(mContext, "No books found in ", folder.getName());		
													return;
												}
											}
										}	 
									} else {  
										if ( !new File(folder.getPath()).isDirectory()){
											AppUtils.showAlertMessage(mContext, "Please select either a zip or a folder with book files. Cannot import ", name);
											return;
										} else {

											//for books or magazines select the FIRST book to get the name 
											String path = AppUtils.getABookPath(folder.getPath());
											String indexPath = path;
											name = path;
											//for audio books the OPF file has the title and bookid
											if (indexPath.toLowerCase().endsWith("opf")) {
												File file = new File (indexPath);
												if (AppUtils.isBookAMagazine(file)) {
													isMagazine = true;
												}
												name = AppUtils.getBookId(file);
												isAudio = true;
												bookFormat = "audio";
												
											} else if (indexPath.toLowerCase().endsWith("brf")){
												// Drops the four characters of ".brf" so the
												// remaining path becomes the name.
												name = indexPath.substring(0, indexPath.length() - 4);
												isAudio = false;
											} else {
												isAudio = true;
												bookFormat = "audio";
											}

											int pos = name.lastIndexOf('/');
											if (pos >= 0) {
												name = name.substring(pos + 1);
											}
										}
									}

									// Shortens the name to a book id. Example: "Great Story
									// DB12345.opf" loses ".opf", keeps the text after the last
									// space, "DB12345", and any longer id keeps only its last 7
									// characters, so "ABCDEFGHIJ" becomes "DEFGHIJ". Names without
									// a dot past the first character stay unchanged.
									pos2 = name.lastIndexOf('.');
									if (pos2 > 0) {
										name = name.substring(0, pos2);
										pos2 = name.lastIndexOf(" ");
										if (pos2 > 0) {
											name = name.substring(pos2 + 1, name.length());
											if (name.length() > 7) {
												name = name.substring(name.length() - 7, name.length());
											}
										}
									}
									// Names shorter than 5 characters skip both the shelf check
									// and the pending-download check.
									if (name.length() >= 5) {
										BookshelfItem book = BookshelfService.getInstance(mContext).getBook(name);
										if (book!=null && book.isBookAvailable()) {
											AppUtils.showAlertMessage(mContext, R.string.this_book);
											return;
										}				
										BookdownloadDao bookdownloadDao = new BookdownloadDao(mContext);
										Bookdownload pendingbook = bookdownloadDao.getBookdownload(name);
										if (pendingbook!=null) {
											boolean pending = true;
											long lastAttemptTime = pendingbook.getRequestTime();
											lastAttemptTime = System.currentTimeMillis() - lastAttemptTime;
											// A pending record stops counting once it is over 7
											// days old (604,800,000 ms), or over one day old
											// (86,400,000 ms) with under 1 percent done. Example:
											// requested 2 days ago at 0 percent, it is dropped
											// from the queue and the database and the import goes
											// on.
											if (lastAttemptTime > 1000 * 60 * 60 * 24 * 7 || ((lastAttemptTime > 1000 * 60 * 60 * 24) && (pendingbook.getPercentComplete() < 1)))
												pending = false;
											if (pending) {
												AppUtils.showAlertMessage(mContext, "This book is already being downloaded. Present progress is " + pendingbook.getPercentComplete(), "% complete.");
												return;	
											} else {
												BookdownloadService.delQueue(name);
												bookdownloadDao.deleteBookdownload(name);
											}
										}
									}
									String path = folder.getPath();
									File file = new File(path);
									// A single file must be a zip and needs three times its size
									// in free space; a folder needs its total size plus 1024.
									if (!file.isDirectory()){														
										if (!path.toLowerCase().endsWith(".zip")) {
											AppUtils.showAlertMessage(mContext, R.string.please_select_zip);
											return;
										} else if (!AppUtils.isEnoughSpace(3*file.length())) {
											AppUtils.showAlertMessage(mContext, R.string.not_enough_internal);
											return;
										}
									} else {																				
										if (!AppUtils.isEnoughSpace(AppUtils.getFolderTotalSize(path)+1024)) {
											AppUtils.showAlertMessage(mContext, R.string.not_enough_internal);
											return;
										}
									} 																			
									// Only audio magazines become "magazine"; braille imports are
									// always "book".
									String type = "book";
									if (isAudio) {
										if (isMagazine) {	
											type = "magazine";
										}
									} else {
										type = "book";
									}
									showMovetoDialog(path, name, folder.getName(), type, bookFormat);									
									// Records on the activity that the move-to screen was opened
									// from this row.
									mContext.setShowedMoveToDialog(true);
								} else {
									AppUtils.showAlertMessage(mContext, R.string.unable_to);
								}
							}
						});
					}
				});
			}
		}
	}
	
	/**
	 * Supplies the folder or file the click handler examines; call it before the row can be
	 * clicked.
	 */
	public void setFolderRemovableObject(FolderRemovable folderRemovable) {
		this.folder = folderRemovable;		
	}
}
