package gov.welbelio.nls.dtb.activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BookshelfFragment extends Fragment implements TextToSpeech.OnInitListener
{
    BookdownloadDao dnldDAO;
    private List<BookshelfItem> items;
    Context mContext;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
    BookshelfService bookshelfService = null;

    private boolean mNeedSection = false;

    List<Integer> itemSectionList = new ArrayList<Integer>();//for each list item in listview, the age in days used to pick its section header

    public class BookInfoData {
        String author;
        String bookDesc;
        String bookFormat;
        String bookId;
        String bookTitle;
        String bookTotalTime;
        long bookTotalTimeInMS;
        String bookType;
        String issue;
        String narrator;
        int numOfVolumes;
        String seriesItem;
        Boolean skippable;
        String subject;
        String[] subscriptions;
    }

    /**
     * Binds rows from the fragment's items list, not from the adapter's own storage, so positions
     * index that list.
     */
    public class BookshelfAdapter extends ArrayAdapter<BookshelfItem> implements View.OnClickListener {
        private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

        BookshelfItem currentItem = null;
        boolean bookInfoScreenShown = false;
        int layoutResourceId;
        Context mContext;
        LayoutInflater mInflater;

        BookshelfService bookshelfService;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            BookshelfItem item = items.get(position);

            boolean convertViewExists = false;
            if (convertView != null) {
                convertViewExists = true;
            }

            if (convertViewExists == false) {
                convertView = mInflater.inflate(layoutResourceId, null);

                holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_book_name),
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_author_name),
                        (TextView) convertView.findViewById(R.id.list_item_bookshelf_book_time),
                        (CheckBox) convertView.findViewById(R.id.checkboxIV1),
                        (Button) convertView.findViewById(R.id.btn_delete),
                        (Button) convertView.findViewById(R.id.btn_move),
                        (ImageButton) convertView.findViewById(R.id.btn_info),
                        (TextView) convertView.findViewById(R.id.section_title),
                        (ImageButton) convertView.findViewById(R.id.btn_go),
                        (RelativeLayout) convertView.findViewById(R.id.layout_go));
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ViewHolder finalHolder = holder;
            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    speakCheckboxState(isChecked, item);
                    setCheckboxTalkback(item, finalHolder);
                }
            };

            if (item != null) {
                holder.setItem(item);
                holder.setBookId(item.getBookId());
                if ((item.isFolder() || item.isRootLevelFolder()) || item.isBookAvailable()) {
                    // With encryption in use, an available book that is not encrypted (state other
                    // than 1) gets a prefix line. Without encryption, every available item shows
                    // just its name.
                    if (AppUtils.useContentsEncryption()){//if encryption flag off all book view same
                        if (item.isBookAvailable()) {

                            if (item.isEncrypted() == 1) {
                                holder.tvBookName.setText(item.getFileName());
                            } else {
                                holder.tvBookName.setText(getString(R.string.not_encrypted) + '\n' + item.getFileName());
                            }

                        }else{
                            holder.tvBookName.setText(item.getFileName());
                        }


                    }else{//encryption off
                        holder.tvBookName.setText(item.getFileName());
                    }


                }
                else {
                    // Items that are neither folders nor available books get a "(Not available)"
                    // suffix.
                    holder.tvBookName.setText(item.getFileName() + " (Not available)");
                }
                holder.setTitle(item.getFileName());
                holder.title = (item.getFileName());
                holder.tvAuthName.setText(item.getFileAuthor());

                holder.checkBox_IV.setOnClickListener(this);
                // Hidden from accessibility; the row announces the checked state through
                // speakCheckboxState and setCheckboxTalkback.
                holder.checkBox_IV.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                log.debug("===cb status::"+ PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false) );
                // Checkbox mode applies below the root level only. There it replaces the info and
                // go buttons.
                if (PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false) && !isItAtRootLevel()) {
                    holder.checkBox_IV.setVisibility(View.VISIBLE);
                    holder.infoButton.setVisibility(View.GONE);
                    holder.goLayout.setVisibility(View.GONE);
                } else {
                    holder.checkBox_IV.setVisibility(View.GONE);
                    holder.infoButton.setVisibility(View.VISIBLE);

                    holder.goLayout.setVisibility(View.VISIBLE);
                    holder.goButton.setVisibility(View.VISIBLE);
                    // Play icon by default; download states further down replace the icon or hide
                    // the button.
                    holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_play_160, null));
                }

                holder.deleteButton.setTag(item.getFileName());
                holder.deleteButton.setVisibility(View.GONE);
                holder.moveButton.setVisibility(View.GONE);
                // Detach the listener before setChecked. The recycled row may still hold the
                // listener of the item it showed before, and setChecked would otherwise speak and
                // update that other item.
                holder.checkBox_IV.setOnCheckedChangeListener(null);
                holder.checkBox_IV.setChecked(item.isChecked());


                holder.sectionTitle.setVisibility( View.GONE);
                // Attached only after the checked state is restored, so this listener fires for
                // user changes only.
                holder.checkBox_IV.setOnCheckedChangeListener(onCheckedChangeListener);//register new listener

                BookInfoData  data;

                try {
                    if (item.getFormatReadingTime() == null) {
                        data = getBookData(item);

                        String readingTimeString;
                        // Example: 5,400,000 ms gives 1 hour, and 90 % 60 = 30 minutes. Under one
                        // hour, 2,700,000 ms gives 45 minutes; there the modulo never changes the
                        // value.
                        if (TimeUnit.MILLISECONDS.toHours(data.bookTotalTimeInMS) != 0) {
                            readingTimeString = String.format(getString(R.string.hh_hours__mm_minutes),
                                    TimeUnit.MILLISECONDS.toHours(data.bookTotalTimeInMS),
                                    TimeUnit.MILLISECONDS.toMinutes(data.bookTotalTimeInMS) % TimeUnit.HOURS.toMinutes(1));
                        } else {
                            readingTimeString = String.format(getString(R.string.mm_minutes),
                                    TimeUnit.MILLISECONDS.toMinutes(data.bookTotalTimeInMS) % TimeUnit.HOURS.toMinutes(1));
                        }
                        holder.bookDuration.setText("" + readingTimeString);
                        // Caches the formatted time on the item so later binds skip getBookData.
                        item.setFormatReadingTime(readingTimeString);
                    } else {
                        holder.bookDuration.setText("" + item.getFormatReadingTime());
                    }
                }
                catch (Exception ex){
                    holder.bookDuration.setText("n/a");
                    ex.printStackTrace();
                }

                String fileType = item.getBookFormat();
                if (fileType != null) {
                    // Braille books show their volume count in place of the reading time; 1 takes
                    // the singular string. If the count does not parse, the text set above stays.
                    if (fileType.equals("braille")) {

                        try {
                            int volume = Integer.parseInt(item.getBrailleVolumes());
                            if (volume == 1) {
                                holder.bookDuration.setText(item.getBrailleVolumes() + getString(R.string._volume));
                                holder.bookDuration.setVisibility(View.VISIBLE);
                            } else {
                                holder.bookDuration.setText(item.getBrailleVolumes() + getString(R.string._volumes));
                                holder.bookDuration.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                // The spoken description holds the title, then author and duration when they are
                // not empty. It is built before the folder branches below hide the info button.
                if(holder.infoButton.getVisibility()==View.VISIBLE){

                    String acDescription =  getString(R.string.More_info__) + holder.title + ". ";//bookname

                    if(holder.tvAuthName.getText().length()>0)acDescription +=holder.tvAuthName.getText()+ ". ";//author
                    if(holder.bookDuration.getText().length()>0)acDescription +=holder.bookDuration.getText()+ ". ";//duration
                    holder.infoButton.setContentDescription(acDescription);

                }

                log.debug("====holder:::"+holder);
                convertView.setTag(holder);

                // Reset to long-clickable on every bind because a recycled row may still carry
                // false from a folder. The long-click listener below is attached only when this
                // stays true.
                convertView.findViewById(R.id.actual_layout).setLongClickable(true);

                if (item.isRootLevelFolder()) {
                    convertView.findViewById(R.id.actual_layout).setLongClickable(false);
                    holder.tvAuthName.setVisibility(View.GONE);
                    holder.bookDuration.setVisibility(View.GONE);
                    holder.sectionTitle.setVisibility(View.GONE);
                    String folderName = holder.tvBookName.getText().toString();
                    // Root folders show their book count, except the guide folder.
                    if (!folderName.contains(getString(R.string.Guide))) {
                        folderName = folderName + " (" + item.getTotalBookCount() + ")";
                    }
                    holder.tvBookName.setText(folderName);
                    // Below the topmost level the root row gets the up icon.
                    if (!isTopMostLevel()) {
                        addFolderUpIcon(holder.tvBookName);
                    } else {
                        removeIcon(holder.tvBookName);
                    }
                    holder.infoButton.setVisibility(View.GONE);
                    holder.goButton.setVisibility(View.GONE);
                } else {
                    // Hidden by default; only book rows show the duration again.
                    holder.bookDuration.setVisibility(View.GONE);
                    if (item.isFolder()) {
                        convertView.findViewById(R.id.actual_layout).setLongClickable(false);
                        holder.tvBookName.setText(holder.tvBookName.getText().toString() + " (" + item.getTotalBookCount() + ")");
                        addFolderIcon(holder.tvBookName);
                        holder.tvAuthName.setVisibility(View.GONE);
                        holder.infoButton.setVisibility(View.GONE);
                        holder.goButton.setVisibility(View.GONE);
                    } else {
                        // item is a Book
                        removeIcon(holder.tvBookName);
                        holder.tvAuthName.setVisibility(View.VISIBLE);
                        holder.bookDuration.setVisibility(View.VISIBLE);
                        setCheckboxTalkback(item, holder);

                        // section header by age of the item, shown only where the age changes
                        if (mNeedSection) {
                            // Row 0 never gets a header. Other rows show one only when their age
                            // in days differs from the row above. Example: ages [0, 2, 2, 5] give
                            // headers on rows 1 and 3 only. If itemSectionList is shorter than the
                            // list, the header stays hidden from the reset above.
                            if (position != 0) {
                                if (itemSectionList.size() != 0 && itemSectionList.size() > position) {
                                    // Any age of 7 days or more falls to the default bucket.
                                    switch (itemSectionList.get(position)) {
                                        case 0:
                                            item.setSectionItem("Today");
                                            holder.sectionTitle.setText(getString(R.string.Today));
                                            break;
                                        case 1:
                                            item.setSectionItem("Yesterday");
                                            holder.sectionTitle.setText(getString(R.string.Today));
                                            break;
                                        case 2:
                                            item.setSectionItem("2 days ago");
                                            holder.sectionTitle.setText(getString(R.string.two_days_ago));
                                            break;
                                        case 3:
                                            item.setSectionItem("3 days ago");
                                            holder.sectionTitle.setText(getString(R.string.three_days_ago));
                                            break;
                                        case 4:
                                            holder.sectionTitle.setText(getString(R.string.four_days_ago));
                                            break;
                                        case 5:
                                            item.setSectionItem("5 days ago");
                                            holder.sectionTitle.setText(getString(R.string.five_days_ago));
                                            break;
                                        case 6:
                                            item.setSectionItem("6 days ago");
                                            holder.sectionTitle.setText(getString(R.string.six_days_ago));
                                            break;
                                        default:
                                            item.setSectionItem("One week or before");
                                            holder.sectionTitle.setText(getString(R.string.One_week_or_before));
                                            break;
                                    }
                                    holder.sectionTitle.setVisibility(View.VISIBLE);
                                    if (itemSectionList.get(position) == itemSectionList.get(position - 1)) {
                                        holder.sectionTitle.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                holder.sectionTitle.setVisibility(View.GONE);
                            }
                        } else {
                            holder.sectionTitle.setVisibility(View.GONE);
                        }

                        // download state of a book that is not complete yet
                        Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());
                        // A percentComplete of -1 marks a failed download. A value of 100 means
                        // the download has finished but the book is not available yet. Both hide
                        // the go button.
                        if (dnldObj != null) {
                            int percentComplete = dnldObj.getPercentComplete();
                            if (percentComplete == -1) {
                                holder.tvBookName.setText(getString(R.string.Unknown_error_occurred_) + '\n' + holder.title);
                                holder.goButton.setVisibility(View.GONE);
                            } else if (percentComplete == 100) {
                                holder.tvBookName.setText(getString(R.string.Download_complete_book_is_not_available_yet_) + '\n' + holder.title);
                                holder.goButton.setVisibility(View.GONE);
                            } else {
                                // Queue status 1 is shown as queued and 3 as paused. A nonzero
                                // error is shown with the download icon unless the status is 2;
                                // with status 2 the row falls through to the percentage.
                                BookdownloadService.DownloadQueue queue = BookdownloadService.getQueue(item.getBookId());
                                boolean statusShown = false;
                                if (queue != null) {
                                    if (queue.getError() != 0) {
                                        if (queue.getStatus() != 2) {
                                            holder.tvBookName.setText(BookdownloadService.getQueueErrorMessage(mContext, queue.getError()) + '\n' + item.getFileName());
                                            holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null));
                                            statusShown = true;
                                        }
                                    } else if (queue.getStatus() == 1) {
                                        holder.tvBookName.setText(getString(R.string.Queued_for_download) + '\n' + item.getFileName());
                                        holder.goButton.setVisibility(View.GONE);
                                        statusShown = true;
                                    } else if (queue.getStatus() == 3) {
                                        holder.tvBookName.setText(getString(R.string.Download_paused) + '\n' + item.getFileName());
                                        holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_download_160, null));
                                        holder.goButton.setVisibility(View.VISIBLE);
                                        statusShown = true;
                                    }
                                }
                                // The default for an unfinished download shows its percentage,
                                // with the pause icon on the go button.
                                if (!statusShown) {
                                    holder.tvBookName.setText(dnldObj.getPercentComplete() + "% " + getString(R.string.Downloaded) + '\n' + holder.title);
                                    holder.goButton.setBackground(getResources().getDrawable(R.drawable.btn_list_pause_160, null));
                                    holder.goButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                LinearLayout actualLayoutShown = (LinearLayout) convertView.findViewById(R.id.actual_layout);
                LinearLayout annotationLayout = (LinearLayout) convertView.findViewById(R.id.actual_layout2);
                actualLayoutShown.setVisibility(View.VISIBLE);
                annotationLayout.setVisibility(View.GONE);

            }
            else {
                // A null item leaves the holder with no book and no item.
                holder.setBookId(null);
                holder.setItem(null);
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clears every checked flag and checks only this row, then passes that single
                    // item to the dialog.
                    ArrayList<BookshelfItem> iSelected = new ArrayList<BookshelfItem>();
                    for (int i = 0;i < items.size();i++) {
                        items.get(i).setChecked(false);
                    }

                    items.get(position).setChecked(true);
                    iSelected.add(items.get(position));
                    showSingleDeleteDialog(true, iSelected);
                }
            });
            // Paging of the tab pager is off while the button is pressed, so a drag does not
            // switch tabs. It is back on at up or cancel. Returning false lets the click through.
            holder.deleteButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            break;
                    }

                    return false;
                }
            });

            holder.moveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Move passes an empty list; the row is marked only by its checked flag.
                    ArrayList<BookshelfItem> emptyList = new ArrayList<BookshelfItem>();
                    for (int i = 0;i < items.size();i++) {
                        items.get(i).setChecked(false);
                    }

                    items.get(position).setChecked(true);

                    showSingleDeleteDialog(false, emptyList);

                }
            });
            holder.moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            break;
                    }

                    return false;
                }
            });
            View layoutActual = convertView.findViewById(R.id.actual_layout);
            if (layoutActual.isLongClickable()) {
                layoutActual.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-press does nothing while checkbox selection mode shows the
                        // checkbox.
                        if (finalHolder.checkBox_IV.getVisibility() == View.VISIBLE) {
                            return false;
                        }

                        BookshelfItem item = items.get(position);
                        // Stores the tapped position before the info screen is shown. commit()
                        // writes it synchronously.
                        getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE).edit().putInt("infoActivityPosition", position).commit();
                        if ((!item.isRootLevelFolder()) && (!item.isFolder())) {

                            if(item.isBookAvailable() && AppUtils.useContentsEncryption()){

                                // State 0 sets bookInfoScreenShown and starts encryption instead
                                // of showing info. State 2 only reports that encryption is
                                // running.
                                if(item.isEncrypted()==0){
                                    bookInfoScreenShown = true;
                                    encryptNow(item,1);
                                    return false;
                                }else if ( item.isEncrypted()== 2) {
                                    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                    return false;
                                }
                            }
                            showBookInfo(item);

                            return true;
                        }
                        return false;
                    }
                });

            }

            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookshelfItem item = items.get(position);
                    getContext().getSharedPreferences("detailScreen", Context.MODE_PRIVATE).edit().putInt("infoActivityPosition", position).commit();

                    if ((!item.isRootLevelFolder()) && (!item.isFolder())) {


                        if(item.isBookAvailable() && AppUtils.useContentsEncryption()){
                            if(item.isEncrypted()==0){
                                bookInfoScreenShown = true;
                                encryptNow(item,1);
                                return;
                            }else if ( item.isEncrypted()== 2) {
                                AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                return;
                            }
                        }

                        showBookInfo(item);

                    }
                }
            });

///accessibility for annotation feature

            final LinearLayout llActual1 = (LinearLayout)convertView.findViewById(R.id.actual_layout);
            final LinearLayout llActual2 = (LinearLayout)convertView.findViewById(R.id.actual_layout2);
            final TextView link=(TextView) convertView.findViewById(R.id.list_item_bookshelf_annotations);

            final BeepPlayer beepPlayer = new BeepPlayer(getContext(), R.raw.beep,R.raw.beep_dull,R.raw.double_beep);

            final View.OnLongClickListener annotationLongClickListener=new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {

                    // Annotations open only while an accessibility service is on, falling back to
                    // the book description. The listener always returns true, so the long-press is
                    // consumed even when nothing is shown.
                    if( ((AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()){

                        String anotations="";
                        if(item.getAnnotations()!=null){
                            anotations=item.getAnnotations();
                        }else{
                            BookInfoData data = getBookData(item);
                            anotations=data.bookDesc;
                        }

                        if (anotations == null || anotations.length() == 0) {
                            int i = R.string.No_Annotations;
                            speakText(getString(i));
                        }else {

                            beepPlayer.doBeep();
                            llActual1.setVisibility(View.GONE);
                            llActual2.setVisibility(View.VISIBLE);
                            llActual2.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);

                            // The annotation text gets the inner height of the main layout so the
                            // row keeps its size when the layouts swap.
                            int innerHeight = llActual1.getHeight() - llActual1.getPaddingTop() - llActual1.getPaddingBottom();

                            link.setHeight(innerHeight);


                            String mylink = anotations;
                            link.setText(mylink);
                            link.setEllipsize(TextUtils.TruncateAt.END);

                        }
                    }

                    return true;
                }
            };
            holder.infoButton.setOnLongClickListener(annotationLongClickListener);

            llActual2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    llActual1.setVisibility(View.VISIBLE);
                    llActual2.setVisibility(View.GONE);
                }
            });

            // When accessibility focus leaves the row, the main layout comes back in place of the
            // annotation.
            convertView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public boolean onRequestSendAccessibilityEvent(ViewGroup child, View view, AccessibilityEvent event) {

                    int eventType = event.getEventType();

                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED){
                        llActual1.setVisibility(View.VISIBLE);
                        llActual2.setVisibility(View.GONE);
                    }
                    return super.onRequestSendAccessibilityEvent(child, view, event);

                }

            });
/////////// end annotation

            convertView.findViewById(R.id.actual_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (PreferenceConnector.readBoolean(mContext, "isCheckBoxEnable", false)) {

                        // Same order as in binding: detach, toggle the model, announce, then set
                        // the box and reattach. This way the programmatic setChecked does not
                        // announce a second time.
                        finalHolder.checkBox_IV.setOnCheckedChangeListener(null);
                        item.setChecked(!item.isChecked());
                        speakCheckboxState(item.isChecked(),item);
                        setCheckboxTalkback(item, finalHolder);
                        finalHolder.checkBox_IV.setChecked(item.isChecked());
                        finalHolder.checkBox_IV.setOnCheckedChangeListener(onCheckedChangeListener);
                        return;
                    }


                    // The list can shrink between binding and tapping, so a stale position is
                    // ignored.
                    if (items.size() <= position) {
                        return;
                    }

                    BookshelfItem item = items.get(position);
                    // The guide is recognised by a name containing the Guide string, a null
                    // available flag and a file type containing "Folder". It opens the user guide
                    // instead of a folder.
                    if (item.getFileName().contains(getString(R.string.Guide)) && (item.getBookAvailableFlag() == null) && item.getFileType().contains("Folder")) {
                        Intent guideIntent = new Intent(mContext, UserGuideActivity.class);
                        startActivity(guideIntent);
                    }else if (item.isRootLevelFolder()) {
                        // A root-level folder row navigates only while at the topmost level.
                        if (isTopMostLevel()) {
                            refreshView(item, true);
                        }
                    }else if (item.isFolder()) {
                        refreshView(item, true);
                    }else {
                        // item is a Book
                        item = bookshelfService.getFile(item.getFileId());
                        if(item!=null ){
                            if( item.isBookAvailable()){
                                log.debug("Got the latest Book item - " + item.getFileName());
                                if(AppUtils.useContentsEncryption()){
                                    // Encryption state 0 starts encryption (mode 0 here, 1 from
                                    // the info paths) instead of playing. State 2 means encryption
                                    // is still running. Only other states go on to playback.
                                    if(item.isEncrypted()==0){
                                        encryptNow(item,0);
                                        return;
                                    }else if ( item.isEncrypted()== 2) {
                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_encrypting);
                                        return;
                                    }
                                }


                                BookInfoData data = getBookData(item);

                                // With no book data, an alert appears only when there is no
                                // download record either.
                                if((data !=null)) {
                                    showPlayScreen(data);
                                }else{
                                    Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());

                                    if(dnldObj == null){
                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_unable_to_get_book_information);
                                    }
                                }
                            }else{ //Book not available...pause or resume its download if it is in the queue
                                Bookdownload dnldObj = dnldDAO.getBookdownload(item.getBookId());

                                if(dnldObj != null){

                                    int percentComplete = dnldObj.getPercentComplete();
                                    // Tapping a book that is not available toggles its queue
                                    // entry. Status 1 or 3 resumes it. Status 2 pauses it, but
                                    // only below 100 percent. With a -1 failure or no download
                                    // record, the book is reported as not available.
                                    if(percentComplete != -1){
                                        BookdownloadService.DownloadQueue queue  = BookdownloadService.getQueue(item.getBookId());
                                        if(queue != null){
                                            if(queue.getStatus() == 1){
                                                BookdownloadService.resumeQueue(item.getBookId());
                                            }else if(queue.getStatus() == 2 && dnldObj.getPercentComplete() < 100){
                                                BookdownloadService.pauseQueue(item.getBookId());
                                            }else if(queue.getStatus() == 3){
                                                BookdownloadService.resumeQueue(item.getBookId());
                                            }
                                        }
                                    }
                                    else{

                                        AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
                                    }
                                }else{
                                    AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.book_is_not_available);
                                }
                            }
                        }
                    }
                }
            });
            convertView.findViewById(R.id.actual_layout).setOnTouchListener(new View.OnTouchListener() {

                // Keeps the last three touch samples, newest in index 0, so the latest two steps
                // of the gesture can be compared. history counts MOVE events since the last DOWN.
                private float[] x = new float[3],y = new float[3];
                private int history = 0;
                private boolean disabledPaging = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // With no currentItem the listener does nothing, so paging is neither disabled
                    // nor re-enabled for this row.
                    if(currentItem == null) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            tabPagerEnablePaging(false);
                            disabledPaging = true;
                            history = 0;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            x[2] = x[1];
                            y[2] = y[1];
                            x[1] = x[0];
                            y[1] = y[0];
                            x[0] = event.getX();
                            y[0] = event.getY();
                            if(!disabledPaging) break;
                            // re-enable paging on a steady horizontal swipe to the left
                            if(history++ > 2) {
                                float dx1 = x[0] - x[1];
                                float dy1 = y[0] - y[1];
                                float dx2 = x[1] - x[2];
                                float dy2 = y[1] - y[2];
                                if(dx1 * dx1 > dy1 * dy1
                                        && dx1 < 0
                                        && dx2 * dx2 > dy2 * dy2
                                        && dx2 < 0) {
                                    tabPagerEnablePaging(true);
                                    disabledPaging = false;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            tabPagerEnablePaging(true);
                            disabledPaging = false;
                            break;
                    }
                    // Returns false so the click and long-click listeners on this layout still get
                    // the touch.
                    return false;
                }
            });
            final LinearLayout actualLayout =(LinearLayout) convertView.findViewById(R.id.actual_layout);
            convertView.findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The go button reuses the row click, so play, pause and resume follow one
                    // path.
                    actualLayout.callOnClick();
                }
            });
            return convertView;
        }
    }
}
