package com.ixdavel.tt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.AboutDlg;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.AccountPropertyDlg;
import com.ixdavel.tt.ui.IconContextMenu;
import com.ixdavel.tt.ui.OrdHistView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class TTMain extends AppCompatActivity {

    public TabHost tabHost;


    Button unlockButton;
    public Button crosshairButton;
    Button gobjectsButton;
    Button dealButton;
    Button indicatorsButton;
    Button inuseButton;
    public Button autoscrollButton;
    Button refreshButton;
    Button filterButton;
    Button sortButton;
    Button sortQButton;
    Button currencyDlgButton;
    Button instrumentButton;
    Button intervalButton;
    Button typeButton;
    Button instrPropButton;
    Button orderButton;
    Button closePositionsButton;
    Button closeOrdersButton;

    AlertDialog alertDialog;



    public AccHistView acchistView = null;
    public OrdHistView ordhistView = null;

    public boolean isTabled;
    HorizontalScrollView toolbarScrollView;

    LinearLayout logLayout;

    NavigationView navigationView;

    //settings menu
    IconContextMenu settingsMenu;
    int languageID;
    boolean languageChanged;

    /**
     * Language choice entry. It displays name and sorts by name, and id is the value stored as
     * languageID.
     */
    public class ListItem implements Comparable<ListItem>
    {
        String name;
        int id;

        public ListItem(String _name,int _id)
        {
            name=_name;
            id=_id;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(ListItem l)
        {
            // Compares names case-insensitively by upper-casing both with the default locale, so
            // the order can change with the device locale.
            return toString().toUpperCase(Locale.getDefault()).compareTo(l.toString().toUpperCase(Locale.getDefault()));
        }

    }

    //receive windows

    final Vector<IReceiverWnd>  customDialogs = new Vector<IReceiverWnd>();
    public int view_page = -1;

    /**
     * Page numbers are 0 quotes, 1 chart, 2 summary positions, 3 positions, 4 orders, 6 margin, 7
     * account history and 8 order history. No page uses 5, so 5 and any other value fall to the
     * default case, which hides the deal and order buttons. view_page is updated only at the end,
     * so it still holds the previous page while this method runs.
     */
    public void setCurrentTab(int page)
    {
        //switch to page at first
        if (isTabled)
        {
            switch (page)
            {
                case 1:
                    tabHost.setCurrentTab(0);
                    break;
                case 2:
                    tabHost.setCurrentTab(1);
                    break;
                case 3:
                    tabHost.setCurrentTab(2);
                    break;
                case 4:
                    tabHost.setCurrentTab(3);
                    break;
                case 6:
                    tabHost.setCurrentTab(4);
                    break;
                case 7:
                    tabHost.setCurrentTab(5);
                    break;
                case 8:
                    tabHost.setCurrentTab(6);
                    break;
            }
            findViewById(R.id.quotes_frame).setVisibility(View.VISIBLE);
            // Tabbed layout always shows the quotes frame, so its in-use, currency and quote-sort
            // buttons stay visible. The later cases hide the in-use and currency buttons only when
            // isTabled is false.
            inuseButton.setVisibility(View.VISIBLE);
            currencyDlgButton.setVisibility(View.VISIBLE);
            sortQButton.setVisibility(View.VISIBLE);
        }
        else
        {
            MenuItem checkedItem = navigationView.getCheckedItem();
            // Stays 0 when nothing is checked, so any page then sets its drawer item.
            int checkedID = 0;
            if (checkedItem != null)
                checkedID = checkedItem.getItemId();

            switch (page)
            {
                case 0:
                    // The drawer item is set only when a different one is checked.
                    if (checkedID != R.id.nav_quotes) navigationView.setCheckedItem(R.id.nav_quotes);
                    break;
                case 1:
                    if (checkedID != R.id.nav_chart) navigationView.setCheckedItem(R.id.nav_chart);
                    break;
                case 2:
                    if (checkedID != R.id.nav_sumpos) navigationView.setCheckedItem(R.id.nav_sumpos);
                    break;
                case 3:
                    if (checkedID != R.id.nav_positions) navigationView.setCheckedItem(R.id.nav_positions);
                    break;
                case 4:
                    if (checkedID != R.id.nav_orders) navigationView.setCheckedItem(R.id.nav_orders);
                    break;
                case 6:
                    if (checkedID != R.id.nav_margin) navigationView.setCheckedItem(R.id.nav_margin);
                    break;
                case 7:
                    if (checkedID != R.id.nav_acc_hist) navigationView.setCheckedItem(R.id.nav_acc_hist);
                    break;
                case 8:
                    if (checkedID != R.id.nav_ord_hist) navigationView.setCheckedItem(R.id.nav_ord_hist);
                    break;
            }
            // Single-pane layout shows exactly one frame and hides the rest. They are made
            // INVISIBLE rather than GONE, so their layout is kept.
            findViewById(R.id.quotes_frame).setVisibility(page == 0 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.chart_frame).setVisibility(page == 1 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.sumpos_frame).setVisibility(page == 2 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.positions_frame).setVisibility(page == 3 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.orders_frame).setVisibility(page == 4 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.margin_frame).setVisibility(page == 6 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.acchist_frame).setVisibility(page == 7 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.ordhist_frame).setVisibility(page == 8 ? View.VISIBLE : View.INVISIBLE);
        }
        switch (page) {
            case 0:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                inuseButton.setVisibility(View.VISIBLE);
                currencyDlgButton.setVisibility(View.VISIBLE);
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.VISIBLE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 7:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                // History is reloaded every time the page is shown. The view may not exist yet, so
                // null is skipped.
                if (acchistView != null)
                    acchistView.loadHistory();
                break;
            case 8:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                if (ordhistView != null)
                    ordhistView.loadHistory();
                break;
            case 1:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.VISIBLE);
                gobjectsButton.setVisibility(View.VISIBLE);
                crosshairButton.setVisibility(View.VISIBLE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.VISIBLE);
                instrumentButton.setVisibility(View.VISIBLE);
                intervalButton.setVisibility(View.VISIBLE);
                typeButton.setVisibility(View.VISIBLE);
                instrPropButton.setVisibility(View.VISIBLE);
                // In right-to-left layout the start of the toolbar is at its right edge. The
                // scroll is delayed by 100 ms so it runs after the chart buttons made visible
                // above have been laid out.
                if (isRTL()) {
                    toolbarScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolbarScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    }, 100);
                }
                // The chart page is the only one that hides the log area.
                logLayout.setVisibility(View.GONE);
                break;
            case 2:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.VISIBLE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.VISIBLE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            default:
                dealButton.setVisibility(View.GONE);
                orderButton.setVisibility(View.GONE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
        }
        view_page = page;
    }

    /**
     * Every access to customDialogs is made while holding its lock.
     */
    public void appendWindow(IReceiverWnd w)
    {
        synchronized (customDialogs)
        {
            customDialogs.add(w);
        }
    }

    /**
     * Removes every entry that is the same object as w, compared by reference, and adds nothing. A
     * duplicate entry is removed too.
     */
    public void replaceWindow(IReceiverWnd w)
    {
        synchronized (customDialogs)
        {
            for (int i = 0; i < customDialogs.size(); i++)
            {
                IReceiverWnd ws = customDialogs.get(i);
                if (ws == w)
                {
                    // Setting i to -1 makes the loop increment bring it back to 0, so the scan
                    // restarts after each removal.
                    customDialogs.remove(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }
    }

    /**
     * Receivers 0 and 1 go to every registered window. Any other receiver goes only to windows
     * whose isMineRequest accepts it. Every matching window is called even after one returns true,
     * and the result is true if any of them returned true. The lock is held during the callbacks,
     * so a callback must not call appendWindow or replaceWindow, because changing the Vector
     * during the for-each loop makes its iterator throw ConcurrentModificationException.
     */
    public boolean notifyWindows(Common.ClOperType operType, int receiver, int res, long optype, long tiket, String symbol, String descr, String lang, String oper) {
        boolean retval = false;
        synchronized (customDialogs)
        {
            for( IReceiverWnd w : customDialogs)
            {
                if (receiver == 0 || receiver == 1 || w.isMineRequest(receiver))
                    if (w.onReceiveData(operType, receiver, res, optype, tiket, symbol, descr, lang, oper))
                        retval = true;
            }
        }
        return retval;
    }

    public boolean notifyWindows(Common.ClOperType operType, int receiver, int res, long optype, long tiket, String symbol, String descr) {
        // Overload for callers with no lang or oper value; both are passed as empty strings.
        return notifyWindows(operType, receiver, res, optype, tiket, symbol, descr, "", "");

    }


    /**
     * Handles main menu ids. Ids 3 to 14 open pages (3→0, 4→1, 5→2, 6→3, 7→4, 9→6, 13→7, 14→8).
     * Ids 8 and 12 and any other unlisted id do nothing.
     */
    public void onMainMenuCommand(int id) {
        switch (id) {
            case 36:
                // A new menu is built every time, before the dialog is requested.
                settingsMenu = new IconContextMenu(this, 2);
                showDialog(2);
                break;
            case 41:
                AboutDlg aboutDlg = new AboutDlg();
                aboutDlg.show(getSupportFragmentManager(), "AboutDlg");
                break;
            case 46:
            {

                List<ListItem> items = new ArrayList<ListItem>();
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_ENGLISH), 0x409));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_JAPANESE), 0x411));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_RUSSIAN), 0x419));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_SPANISH), 0xC0A));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_CHINESE), 0x804));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_CHINESE_TRADITIONAL), 0x404));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_PORTUGUESE), 0x416));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_TURKISH), 0x41F));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_VIETNAMESE), 0x42A));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_FRENCH), 0x40C));

                // Farsi is offered only from API 17, the level where the platform's right-to-left
                // layout support starts.
                if (Build.VERSION.SDK_INT >= 17)
                    items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_FARSI), 0x429));


                // Sorting by display name means list positions differ from the order added, so the
                // current selection must be found after the sort.
                Collections.sort(items);

                // Stays -1 when languageID matches no entry, so the dialog opens with nothing
                // preselected.
                int selected = -1;

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == languageID) {
                        selected = i;
                        break;
                    }
                }

                List<String> items2 = new ArrayList<String>();
                for (int i = 0; i < items.size(); i++)
                    items2.add(items.get(i).toString());
                final CharSequence[] charSequences = items2.toArray(new CharSequence[items2.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(loadString(R.string.IDS_LANGUAGE));
                builder.setSingleChoiceItems(charSequences, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // Picking the language already in use only closes the dialog.
                        if (items.get(item).id != languageID) {
                            languageID = items.get(item).id;
                            //save id to common preferences
                            SharedPreferences settings1 = getSharedPreferences("COMMON", 0);
                            if (settings1 != null) {
                                SharedPreferences.Editor editor1 = settings1.edit();
                                editor1.putInt("languageID", languageID);
                                // commit writes to storage synchronously, so the id is saved
                                // before the notice is shown. languageChanged is set only when the
                                // preferences could be obtained.
                                editor1.commit();
                                languageChanged = true;
                            }
                            // The new language is not applied here. The user only gets a message,
                            // and this dialog can be closed only with its button.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(TTMain.this);
                            builder1.setMessage(loadString(R.string.IDS_LANGUAGE_QUESTION))
                                    .setCancelable(false)
                                    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        }
                    }
                });
                // The language dialog is kept in alertDialog.
                alertDialog = builder.create();
                alertDialog.show();
            }
            break;
            // Ids 1 and 2 both act as toggles with the same result: log in when disconnected and
            // disconnect when connected.
            case 1:
                if (!isConnected())
                    login();
                else
                    disconnect();
                break;
            case 2:
                if (isConnected())
                    disconnect();
                else
                    login();
                break;

            case 3:
                setCurrentTab(0);
                break;
            case 4:
                setCurrentTab(1);
                break;
            case 5:
                setCurrentTab(2);
                break;
            case 6:
                setCurrentTab(3);
                break;
            case 7:
                setCurrentTab(4);
                break;
            case 9:
                setCurrentTab(6);
                break;
            case 13:
                setCurrentTab(7);
                break;
            case 14:
                setCurrentTab(8);
                break;
            case 10:
                TTMain.this.finish();
                break;
            case 11: //new account
                createNewAccount();
                break;
            case 15: //account property
                // Account properties open only while connected. Otherwise the command does
                // nothing.
                if (isConnected()) {
                    AccountPropertyDlg accPropDlg = new AccountPropertyDlg();
                    accPropDlg.show(getSupportFragmentManager(), "AccountPropertyDlg");
                    return;
                }
                break;
        }
    }

}
