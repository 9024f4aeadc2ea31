/*
 * Shows a dialog with an expandable list of the properties of the instrument in
 * kernel.storage.instrumentInfo, sorted into general, trading, trading time, swap, commission and
 * dividend groups. When the fragment starts, initDialog registers it with the TTMain activity as a
 * receiver window, creates a ListAdapter and calls showInstrumentInfo. That call rebuilds the item
 * tree from storage, attaches it to the list and expands every group. ListAdapter holds a
 * two-level tree of ListItem nodes: the root's children are groups and their children are
 * name/value rows. The dialog closes itself on disconnect events that arrive through IReceiverWnd.
 * On dismissal it detaches from the kernel, calls kernel.cancelInstrumentInfo and notifies an
 * optional listener.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TranTTInstrInfo;

import java.util.Locale;
import java.util.Vector;

public class InstrumentPropertyDlg extends DialogFragment implements IReceiverWnd {
    /**
     * The hosting activity, cast in onCreateDialog; the rest of the dialog reads storage,
     * resources and strings through it, so it must be set before onStart runs.
     */
    protected TTMain kernel;
    private ExpandableListView edtProperty;
    private ListAdapter adpProperty;

    /**
     * Optional external listener, called at the end of onDismiss(DialogInterface) after the kernel
     * cleanup; it stays null unless setOnDismissListener is called.
     */
    private DialogInterface.OnDismissListener onDismissListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // TTMain.
        kernel = (TTMain) getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The list view is not looked up here; that happens in initDialog once the dialog's
        // content exists.
        builder.setView(inflater.inflate(R.layout.instrument_dlg, null))
                .setTitle(R.string.IDS_ACCOUNT_PROPERTY_P);
        return builder.create();
    }

    /**
     * Runs the framework dismissal first, then the kernel cleanup in onDismiss(), and only then
     * the external listener, so the listener sees a dialog already detached from the kernel.
     */
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
        onDismiss();
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initDialog runs here rather than in onCreateDialog because super.onStart shows the
        // dialog, and only then does findViewById on it find R.id.edtList. Each restart repeats
        // the registration and builds a new adapter.
        initDialog();
    }

    /**
     * The adapter must exist before onInitDialog, because showInstrumentInfo calls init on it and
     * attaches it to the list.
     */
    void initDialog() {
        // Calls replaceWindow before appendWindow, so a repeated onStart does not leave the dialog
        // registered twice with the kernel.
        kernel.replaceWindow(this);
        kernel.appendWindow(this);
        adpProperty = new ListAdapter();
        edtProperty = (ExpandableListView) getDialog().findViewById(R.id.edtList);
        onInitDialog();
    }

    /**
     * Kernel-side cleanup: removes this window from the kernel and calls cancelInstrumentInfo; it
     * has no effect on the Android dialog itself.
     */
    public void onDismiss() {
        kernel.replaceWindow(this);
        kernel.replaceWindow(this);
        kernel.cancelInstrumentInfo();
    }

    public void onInitDialog() {
        showInstrumentInfo();
    }

    public void setTitle(CharSequence title) {
        getDialog().setTitle(title);
    }

    //// ---- IReceiverWnd implement methods ---------
    @Override
    public boolean isMineRequest(int httpError) {
        // Never claims HTTP errors as belonging to this window, so the kernel handles them
        // elsewhere.
        return false;
    }

    public void showInstrumentInfo() {
        // The title is the currency name for the instrument's idCurrency, not the fixed string set
        // in onCreateDialog, which it replaces.
        setTitle(kernel.storage.getCurrencyName(kernel.storage.instrumentInfo.idCurrency));
        // init clears and rebuilds the tree from current storage, so calling this again refreshes
        // the list in place.
        adpProperty.init();
        edtProperty.setAdapter(adpProperty);
        // Expands every group, so all rows show without the user tapping the group headers.
        for (int i = 0; i < adpProperty.getGroupCount(); i++)
            edtProperty.expandGroup(i);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void onConfigurationChanged() {
        // Delegates to initKeyboard, which has an empty body, so a configuration change does
        // nothing to the list.
        initKeyboard();
    }

    public void initKeyboard() {
    }

    @Override
    public boolean onReceiveData(Common.ClOperType operType,
                                 int id_request_or_pos,
                                 int err_or_volume,
                                 long priceIdx,
                                 long dtt,
                                 String tickerName,
                                 String ss,
                                 String ss2,
                                 String ss3) {
        // Only disconnect events close the dialog and count as handled (true). Every other
        // operation type returns false and leaves the dialog open.
        switch (operType) {
            case eTotalDisconnected:
            case eDisconnected:
                dismiss();
                return true;
        }
        return false;
    }

    /**
     * Two-level adapter over root: group position g maps to root.children[g], and child position c
     * maps to root.children[g].children[c].
     */
    public class ListAdapter extends BaseExpandableListAdapter {
        /**
         * A tree node. A group uses only name and children. A leaf row uses name as the label and
         * value as the text shown beside it. isUrl marks values whose links must be clickable.
         */
        public class ListItem {
            String name;
            SpannableString value;
            boolean isGroup;
            boolean isUrl;
            public Vector<ListItem> children;

            /**
             * The root node's constructor; it leaves name and value null, and the adapter never
             * displays the root.
             */
            public ListItem() {
                isGroup = true;
                children = new Vector<ListItem>();
            }

            public ListItem(String n) {
                name = n;
                isGroup = true;
                isUrl = false;
                children = new Vector<ListItem>();
            }

            public ListItem(String n, SpannableString v) {
                name = n;
                value = v;
                isGroup = false;
                isUrl = false;
                children = new Vector<ListItem>();
            }

            /**
             * Wraps any CharSequence, including a Spanned from Html.fromHtml, in a SpannableString
             * so its styling and links survive into the row.
             */
            public ListItem(String n, CharSequence v) {
                name = n;
                value = new SpannableString(v);
                isGroup = false;
                isUrl = false;
                children = new Vector<ListItem>();
            }

            /**
             * Only this constructor can set isUrl; init uses it for the description that carries
             * an HTML anchor.
             */
            public ListItem(String n, CharSequence v, boolean url) {
                name = n;
                value = new SpannableString(v);
                isGroup = false;
                isUrl = url;
                children = new Vector<ListItem>();
            }

            public String toString() {
                return name;
            }

            public SpannableString toValue() {
                return value;
            }

            public ListItem addChild(ListItem item) {
                children.add(item);
                return item;
            }

            public void clear() {
                children.clear();
            }
        }

        /**
         * The invisible top of the tree; init clears and refills its children, and each child is
         * one group.
         */
        ListItem root;

        public ListAdapter() {
            root = new ListItem();
        }

        /**
         * Ids are plain positions (see getGroupId and getChildId), which stay stable only because
         * the tree is rebuilt as a whole and reattached in showInstrumentInfo.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return root.children.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws IndexOutOfBoundsException if groupPosition is outside the current
            // root.children.
            return root.children.get(groupPosition).children.size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            return getGenericView(groupPosition, childPosition, parent);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Passes -1 as childPosition, which getGenericView uses to tell a group header from a
            // child row.
            return getGenericView(groupPosition, -1, parent);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return root.children.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return root.children.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * A new row is inflated on every call. A group shows only its name, indented by
         * R.dimen.padding36. A child shows name and value, indented by 10 pixels. On API 17 and
         * later the padding is relative, so the indent follows layout direction in right-to-left
         * locales. Older versions pad both left and right.
         */
        public View getGenericView(int groupPosition, int childPosition, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            if (childPosition == -1) {
                ListItem item = (ListItem) getGroup(groupPosition);
                View view = inflater.inflate(R.layout.group_row, parent, false);
                int margin = (int) kernel.getResources().getDimension(R.dimen.padding36);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    view.setPaddingRelative(margin, 0, 0, 0);
                else
                    view.setPadding(margin, 0, margin, 0);
                ((TextView) view.findViewById(R.id.text1)).setText(item.toString());
                return view;
            } else {
                ListItem item = (ListItem) getChild(groupPosition, childPosition);
                View view = inflater.inflate(R.layout.child_row, parent, false);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    view.setPaddingRelative(10, 0, 0, 0);
                else
                    view.setPadding(10, 0, 10, 0);
                ((TextView) view.findViewById(R.id.text1)).setText(item.toString());
                TextView edtValue = ((TextView) view.findViewById(R.id.text2));
                edtValue.setText(item.toValue());
                // Without LinkMovementMethod the anchor built in init would be drawn but taps on
                // it would not open the link.
                if (item.isUrl)
                    edtValue.setMovementMethod(LinkMovementMethod.getInstance());
                return view;
            }
        }

        /**
         * Formats one session time component as two digits, so 9 becomes "09". A value for which
         * Common.Is_NL holds prints as an empty string.
         */
        public String toString(int i) {
            if (Common.Is_NL(i))
                return "";
            return String.format(Locale.ENGLISH, "%02d", i);
        }

        /**
         * Builds "h1:m1 - h2:m2" from a session, so h1=9, m1=0, h2=17, m2=30 gives "09:00 - 17:30"
         * before Common.toStringEx is applied.
         */
        public String toString(TranTTInstrInfo.TSes ses) {
            return Common.toStringEx(toString(ses.h1) + ":" + toString(ses.m1) +
                    " - " +
                    toString(ses.h2) + ":" + toString(ses.m2));
        }

        /**
         * Maps 0 through 6 to the Monday through Sunday string resources; any other byte gives an
         * empty string.
         */
        public String toWD(byte wd) {
            switch (wd) {
                case 0:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_MONDAY);
                case 1:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_TUESDAY);
                case 2:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_WEDNESDAY);
                case 3:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_THURSDAY);
                case 4:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_FRIDAY);
                case 5:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_SATURDAY);
                case 6:
                    return kernel.loadString(R.string.IDS_INSTRUMENT_SUNDAY);
            }
            return "";
        }

        /**
         * Scans every session in instrumentInfo.sessions and joins those whose wd matches into one
         * comma-separated value. Two Monday sessions give "09:00 - 12:00, 13:00 - 17:00" under the
         * Monday label. A day with no sessions adds no row.
         */
        public void addSession(byte wd, ListItem root) {
            StringBuilder ss = new StringBuilder();
            for (int i = 0; i < kernel.storage.instrumentInfo.sessions.size(); i++)
                if (kernel.storage.instrumentInfo.sessions.get(i).wd == wd) {
                    if (ss.length() != 0)
                        ss.append(", ");
                    ss.append(toString(kernel.storage.instrumentInfo.sessions.get(i)));
                }
            // This early return keeps days with no sessions out of the trading-time group.
            if (ss.length() == 0)
                return;
            root.addChild(new ListItem(toWD(wd), ss.toString()));
        }

        public void init() {
            // Clears the previous tree first, so repeated calls do not duplicate groups.
            root.clear();

            String s;
            ListItem leaf;
            // cur is dereferenced below without a null check, so getCurrency must return an entry
            // for instrumentInfo.idCurrency.
            Storage.TCurrency cur = kernel.storage.getCurrency(kernel.storage.instrumentInfo.idCurrency);

            // All groups are built inside this branch. For instruments where
            // isInstrumentType_Usual is false, root stays empty and the list shows nothing.
            if (Common.isInstrumentType_Usual(kernel.storage.instrumentInfo.idCurrency)) {
                leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_GENERAL)));
                s = cur.name;
                // With a name of "ABC" and a full name of "Alpha", s is "ABC, Alpha"; with an
                // empty full name it is just "ABC". The result is shown big and bold through
                // Html.fromHtml.
                if (cur.fullname.length() != 0)
                    s += ", " + cur.fullname;
                leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_INSTRUMENT), Html.fromHtml("<big><b>" + s + "</b></big>")));
                // The base-asset row appears only when the unit name or the full name is
                // non-empty. Its value is the short name of idValuta1, followed by ", full name"
                // when a full name exists.
                if (kernel.storage.instrumentInfo.asset1UnitName.length() != 0 ||
                        kernel.storage.instrumentInfo.asset1FullName.length() != 0) {
                    s = kernel.storage.getValutaShortName(cur.idValuta1);
                    if (kernel.storage.instrumentInfo.asset1FullName.length() != 0) {
                        if (s.length() != 0)
                            s += ", ";
                        s += kernel.storage.instrumentInfo.asset1FullName;
                    }
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_BASE_ASSET), s));
                }
                // Same rule as the base asset, applied to the quote asset with idValuta2 and the
                // asset2 names.
                if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0 ||
                        kernel.storage.instrumentInfo.asset2FullName.length() != 0) {
                    s = kernel.storage.getValutaShortName(cur.idValuta2);
                    if (kernel.storage.instrumentInfo.asset2FullName.length() != 0) {
                        if (s.length() != 0)
                            s += ", ";
                        s +=  kernel.storage.instrumentInfo.asset2FullName;
                    }
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_QUOT_ASSET), s));
                }
                // When descrURL is set, descr and a "more" anchor are joined with <br/> and parsed
                // as HTML, with isUrl set so the link is clickable. Without a URL, descr is shown
                // as plain text with no HTML parsing.
                if (cur.descr.length() != 0 || cur.descrURL.length() != 0) {
                    s = cur.descr;
                    if (cur.descrURL.length() != 0) {
                        if (s.length() != 0)
                            s += "<br/>";
                        s += "<a href=\"" + cur.descrURL + "\">" + kernel.loadString(R.string.IDS_INSTRUMENT_MORE) + "</a>";
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DESCRIPTION), Html.fromHtml(s), true));
                    } else
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DESCRIPTION), s));
                }

                leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADING)));
                // The bits of tradesState are tested in priority order. Bit value 1 selects the
                // disabled text. Otherwise a clear 8 bit selects the out-of-session text.
                // Otherwise a set 0x10 bit selects the only-closure text. In all remaining cases
                // the enabled text is shown. For example, tradesState 0x18 shows only-closure, and
                // 0x19 shows disabled.
                if ((kernel.storage.instrumentInfo.tradesState & 1) != 0)
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADE), kernel.loadString(R.string.IDS_INSTRUMENT_DISABLED)));
                else if ((kernel.storage.instrumentInfo.tradesState & 8) == 0)
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADE), kernel.loadString(R.string.IDS_INSTRUMENT_OUT_OFF_SESSION)));
                else if ((kernel.storage.instrumentInfo.tradesState & 0x10) != 0)
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADE), kernel.loadString(R.string.IDS_INSTRUMENT_ONLY_CLOSURE)));
                else
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADE), kernel.loadString(R.string.IDS_INSTRUMENT_ENABLED)));
                // The digits row is always added, whatever optional fields are set.
                leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DIGIDS), Common.toString(cur.decDigCount)));
                // bit 2 of attributes2: floating spread
                if ((kernel.storage.instrumentInfo.attributes2 & 2) != 0)
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SPREAD_PIPS), kernel.loadString(R.string.IDS_INSTRUMENT_SPREAD_FLOATING)));
                else if (!Common.Is_NL(kernel.storage.instrumentInfo.spread))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SPREAD_PIPS),
                            Html.fromHtml(Common.toPointsH(kernel.storage.instrumentInfo.spread, cur.smallDigCount))));
                // The minimum-spread and minimum-distance rows appear only when Common.Is_NL is
                // false for their values. Both are formatted by Common.toPointsH with
                // cur.smallDigCount and parsed as HTML.
                if (!Common.Is_NL(kernel.storage.instrumentInfo.spreadMin))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_MIN_SPREAD),
                            Html.fromHtml(Common.toPointsH(kernel.storage.instrumentInfo.spreadMin, cur.smallDigCount))));
                if (!Common.Is_NL(kernel.storage.instrumentInfo.minOrderDist))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_MIN_DISTANCE),
                            Html.fromHtml(Common.toPointsH(kernel.storage.instrumentInfo.minOrderDist, cur.smallDigCount))));
                // Four cases set the volume range. With both limits present the value is "min -
                // max". With only a maximum it is "0 - max". With only a minimum it is "≥ min".
                // With neither it is "≥ " followed by Common.toString(0.01).
                if (!Common.Is_NL(cur.minDealVolume) && !Common.Is_NL(cur.maxDealVolume))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DEAL_VOLUMES),
                            Common.toStringEx(Common.toString(cur.minDealVolume) + " - " + Common.toString(cur.maxDealVolume))));
                else if (Common.Is_NL(cur.minDealVolume) && !Common.Is_NL(cur.maxDealVolume))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DEAL_VOLUMES),
                            Common.toStringEx("0 - " + Common.toString(cur.maxDealVolume))));
                else if (!Common.Is_NL(cur.minDealVolume) && Common.Is_NL(cur.maxDealVolume))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DEAL_VOLUMES),
                            Common.toStringEx("\u2265 " + Common.toString(cur.minDealVolume))));
                else
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DEAL_VOLUMES),
                            Common.toStringEx("\u2265 " +  Common.toString(0.01))));
                // Shows the lower of the account and instrument leverage. With account leverage
                // 100 and leverage_f 50, 100 <= 50 is false, so the instrument value gives "1:50".
                // With account leverage 20 and leverage_f 50, the account value gives "1:20". If
                // GetIntegerInstrLeverageNN returns 0, leverage_f is printed with two decimals, so
                // 2.5 gives "1:2.50".
                if (!Common.Is_NL(cur.leverage_f) && !(kernel.storage.margin.leverage <= cur.leverage_f)) {
                    int leverage = Common.GetIntegerInstrLeverageNN(cur.leverage_f);
                    if (leverage == 0)
                        s = "1:" + String.format(Locale.ENGLISH, "%.2f", cur.leverage_f);
                    else
                        s = "1:" + Common.toString(leverage);
                } else
                    s = "1:" + Common.toString(kernel.storage.margin.leverage);
                leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_LEVERAGE),
                        Common.toStringEx(s)));
                // The contract size row is optional and is skipped when the string is empty.
                if (kernel.storage.instrumentInfo.contractSize.length() > 0)
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_CONTRACT), kernel.storage.instrumentInfo.contractSize));

                leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRADING_TIME)));
                // The first and last trade dates appear only when set, each formatted by
                // Common.toStringEx with both flags false.
                if (!Common.Is_NL(kernel.storage.instrumentInfo.firstTrade))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_FIRST_TRADE),
                            Common.toStringEx(kernel.storage.instrumentInfo.firstTrade, false, false)));
                if (!Common.Is_NL(kernel.storage.instrumentInfo.lastTrade))
                    leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_LAST_TRADE),
                            Common.toStringEx(kernel.storage.instrumentInfo.lastTrade, false, false)));
                // Walks the weekdays 0 through 6 in order, so the session rows are sorted Monday
                // to Sunday, and addSession skips days with no sessions.
                addSession((byte) 0, leaf);
                addSession((byte) 1, leaf);
                addSession((byte) 2, leaf);
                addSession((byte) 3, leaf);
                addSession((byte) 4, leaf);
                addSession((byte) 5, leaf);
                addSession((byte) 6, leaf);

                leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SWAP)));
                // The swap type row is always present. The long and short swap rows below appear
                // only for instruments where isInstrumentFixed is true.
                leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SWAP_TYPE),
                        Common.isInstrumentFixed(cur.attributes) ? kernel.loadString(R.string.IDS_INSTRUMENT_SWAP_FIXED) :
                                kernel.loadString(R.string.IDS_INSTRUMENT_SWAP_PERCENT)));
                if (Common.isInstrumentFixed(cur.attributes)) {
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.swapLong)) {
                        // Builds "swap currency [unit] per base-volume instrument": the swap
                        // value, the short name of idValuta2, the asset2 unit name if present, the
                        // per text, swapBaseVol and cur.name.
                        s = Common.toSwapPrice(kernel.storage.instrumentInfo.swapLong) + " " + kernel.storage.getValutaShortName(cur.idValuta2);
                        if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0)
                            s += " " + Common.toStringEx(kernel.storage.instrumentInfo.asset2UnitName);
                        s += " " + Common.toStringEx(kernel.loadString(R.string.IDS_INSTRUMENT_PER)) + " " +
                                Common.toSwapPrice(kernel.storage.instrumentInfo.swapBaseVol) + " " + cur.name;
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SWAP_LONG), s));
                    }
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.swapShort)) {
                        s = Common.toSwapPrice(kernel.storage.instrumentInfo.swapShort) + " " + kernel.storage.getValutaShortName(cur.idValuta2);
                        if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0)
                            s += " " + Common.toStringEx(kernel.storage.instrumentInfo.asset2UnitName);
                        s += " " + Common.toStringEx(kernel.loadString(R.string.IDS_INSTRUMENT_PER)) + " " +
                                Common.toSwapPrice(kernel.storage.instrumentInfo.swapBaseVol) + " " + cur.name;
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_SWAP_SHORT), s));
                    }
                }
                // The triple-swap weekday row is added for every instrument type. An out-of-range
                // swapTripleDay gives an empty value through toWD.
                leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_TRIPLE), toWD(kernel.storage.instrumentInfo.swapTripleDay)));

                // commission types: 1, 2 - percent; 4 - money; 8 - points
                if (kernel.storage.instrumentInfo.commissType != -1) {
                    leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_COMMISSION)));
                    switch (kernel.storage.instrumentInfo.commissType) {
                        case 1:
                        case 2:
                            leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_COMMISSION_TYPE),
                                    kernel.loadString(R.string.IDS_INSTRUMENT_PERCENT)));
                            break;
                        case 4:
                            leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_COMMISSION_TYPE),
                                    kernel.loadString(R.string.IDS_INSTRUMENT_MONEY)));
                            break;
                        case 8:
                            leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_COMMISSION_TYPE),
                                    kernel.loadString(R.string.IDS_INSTRUMENT_POINTS)));
                            break;
                    }
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.commissParam1)) {
                        switch (kernel.storage.instrumentInfo.commissType) {
                            case 1:
                            case 2:
                                // U+202A (left-to-right embedding) and U+202C (pop directional
                                // formatting) wrap each commission value. This keeps the number,
                                // percent sign and currency in left-to-right order in
                                // right-to-left locales.
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam1) + "%" + "\u202c";
                                break;
                            case 4:
                                // For the money type, the amount is followed by the quote
                                // currency, the optional asset2 unit, and "per 1" plus the
                                // instrument name.
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam1) + " " + kernel.storage.getValutaShortName(cur.idValuta2);
                                if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0)
                                    s += " " + kernel.storage.instrumentInfo.asset2UnitName;
                                s += " " + kernel.loadString(R.string.IDS_INSTRUMENT_PER) + " " + "1 " + cur.name + "\u202c";
                                break;
                            case 8:
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam1) + " " + kernel.loadString(R.string.IDS_INSTRUMENT_POINTS_) + "\u202c";
                                break;
                            // For an unrecognized type the row is still added, with an empty
                            // value.
                            default:
                                s = "";
                        }
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_POS_OPENING), s));
                    }
                    // The closing commission follows exactly the same formatting as the opening
                    // one, but reads commissParam2.
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.commissParam2)) {
                        switch (kernel.storage.instrumentInfo.commissType) {
                            case 1:
                            case 2:
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam2) + "%" + "\u202c";
                                break;
                            case 4:
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam2) + " " + kernel.storage.getValutaShortName(cur.idValuta2);
                                if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0)
                                    s += " " + kernel.storage.instrumentInfo.asset2UnitName;
                                s += " " + kernel.loadString(R.string.IDS_INSTRUMENT_PER) + " " + "1 " + cur.name + "\u202c";
                                break;
                            case 8:
                                s = "\u202a" + Common.toSwapPrice(kernel.storage.instrumentInfo.commissParam2)  + " " + kernel.loadString(R.string.IDS_INSTRUMENT_POINTS_) + "\u202c";
                                break;
                            default:
                                s = "";
                        }
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_POS_CLOSURE), s));
                    }
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.commissParam3)) {
                        // The minimum commission uses Common.toString rather than toSwapPrice. It
                        // is always shown in the quote currency, whatever commissType is.
                        s = "\u202a" + Common.toString(kernel.storage.instrumentInfo.commissParam3) + " " + kernel.storage.getValutaShortName(cur.idValuta2);
                        if (kernel.storage.instrumentInfo.asset2UnitName.length() != 0)
                            s += " " + kernel.storage.instrumentInfo.asset2UnitName;
                        s += "\u202c";
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_MIN_COMMISSION), s));
                    }
                }

                // The dividends group appears only if the next dividend or any of the first three
                // past dividends has an amount. divLast must hold at least three entries, or get
                // throws IndexOutOfBoundsException.
                if (!Common.Is_NL(kernel.storage.instrumentInfo.divNext.amount) ||
                        !Common.Is_NL(kernel.storage.instrumentInfo.divLast.get(0).amount) ||
                        !Common.Is_NL(kernel.storage.instrumentInfo.divLast.get(1).amount) ||
                        !Common.Is_NL(kernel.storage.instrumentInfo.divLast.get(2).amount)) {
                    s = "";
                    leaf = root.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_DIVIDENDS)));
                    // The next dividend is shown as "amount currency, date", using the currency of
                    // that dividend's own id_val.
                    if (!Common.Is_NL(kernel.storage.instrumentInfo.divNext.amount)) {
                        s = Common.toSwapPrice(kernel.storage.instrumentInfo.divNext.amount) + " " + kernel.storage.getValutaShortName(kernel.storage.instrumentInfo.divNext.id_val) + ", " +
                                Common.toString(kernel.storage.instrumentInfo.divNext.dttm, false, false);
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_NEXT_DIVIDEND), s));
                    }
                    // Up to three past dividends are joined with newlines, in list order, skipping
                    // those without an amount. The row is added only if at least one remains.
                    TranTTInstrInfo.TDividend div = kernel.storage.instrumentInfo.divLast.get(0);
                    s = "";
                    if (!Common.Is_NL(div.amount))
                        s = Common.toSwapPrice(div.amount) + " " + kernel.storage.getValutaShortName(div.id_val) + ", " +
                                Common.toString(div.dttm, false, false);
                    div = kernel.storage.instrumentInfo.divLast.get(1);
                    if (!Common.Is_NL(div.amount)) {
                        if (s.length() != 0)
                            s += "\n";
                        s += Common.toSwapPrice(div.amount) + " " + kernel.storage.getValutaShortName(div.id_val) + ", " +
                                Common.toString(div.dttm, false, false);
                    }
                    div = kernel.storage.instrumentInfo.divLast.get(2);
                    if (!Common.Is_NL(div.amount)) {
                        if (s.length() != 0)
                            s += "\n";
                        s += Common.toSwapPrice(div.amount) + " " + kernel.storage.getValutaShortName(div.id_val) + ", " +
                                Common.toString(div.dttm, false, false);
                    }
                    if (s.length() != 0)
                        leaf.addChild(new ListItem(kernel.loadString(R.string.IDS_INSTRUMENT_LAST_DIVIDEND), s));
                }

            }
        }
    }
}
