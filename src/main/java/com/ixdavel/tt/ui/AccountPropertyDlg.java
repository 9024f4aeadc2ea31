/*
 * Displays the current account's properties in a dialog as an expandable list with four sections:
 * general, trade, personal and contacts. Each row is a label/value ListItem. The inner ListAdapter
 * builds each row on first request from kernel.storage.accountInfo and caches it in a TreeMap
 * keyed by group and child position. On start the dialog registers with the TTMain activity, draws
 * the list and sends an account-info request. An eAccountInfo notification clears the cache so
 * every row is rebuilt from storage, and eTotalDisconnected closes the dialog.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTTradeInfo;

import java.util.Locale;
import java.util.TreeMap;

public class AccountPropertyDlg extends DialogFragment implements IReceiverWnd {
    /**
     * Number of top-level sections. It must match the group positions 0 to 3 that getGroup,
     * getChild and getChildrenCount handle.
     */
    private static final int GroupCount = 4;

    /**
     * Child positions inside the General section. GeneralCount is the row count getChildrenCount
     * reports for it, so adding a row means adding a case in getChild and raising the count.
     */
    private static final int GeneralAccountID = 0;
    private static final int GeneralType = 1;
    private static final int GeneralOpenDate = 2;
    private static final int GeneralCurrency = 3;
    private static final int GeneralLeverage = 4;
    private static final int GeneralEMailType = 5;
    private static final int GeneralCount = 6;
    /**
     * Group position of the General section. Trade, Personal and Contacts use 1, 2 and 3, which
     * also fixes their display order.
     */
    private static final int GeneralGroup = 0;

    private static final int TradeMarginCall = 0;
    private static final int TradeShortMargin = 1;
    private static final int TradeMinDealVol = 2;
    private static final int TradeMaxDealVol = 3;
    private static final int TradeCount = 4;
    private static final int TradeGroup = 1;

    private static final int PersonalTitle = 0;
    private static final int PersonalFirstName = 1;
    private static final int PersonalMiddleName = 2;
    private static final int PersonalLastName = 3;
    private static final int PersonalGender = 4;
    private static final int PersonalCitizenship = 5;
    private static final int PersonalCount = 6;
    private static final int PersonalGroup = 2;

    /**
     * Child positions inside the Contacts section. ContactsGroup, declared among them, is the
     * group position 3, not a row index.
     */
    private static final int ContactsCountry = 0;
    private static final int ContactsCity = 1;
    private static final int ContactsStateProvince = 2;
    private static final int ContactsZIP = 3;
    private static final int ContactsGroup = 3;
    private static final int ContactsEMailAddress = 4;
    private static final int ContactsResidentialAddress = 5;
    private static final int ContactsPhoneNumber = 6;
    private static final int ContactsCount = 7;
    protected TTMain kernel;
    /**
     * Recreated on every initDialog; showAccountInfo empties its item cache each time it runs.
     */
    private ListAdapter adpProperty;
    private ExpandableListView edtProperty;
    /**
     * ID returned by the latest requestAccountInfo call, or 0 before the first one. isMineRequest
     * compares incoming IDs against it.
     */
    private int requestID = 0;
    private DialogInterface.OnDismissListener onDismissListener = null;

    public AccountPropertyDlg() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        kernel = (TTMain) getActivity();

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.account_dlg, null))
                .setTitle(R.string.IDS_ACCOUNT_PROPERTY_P);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notifies the kernel first, then the external listener, which receives getDialog() rather
        // than the dialog argument.
        onDismiss();
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        initDialog();
    }

    /**
     * This runs on every onStart, so registration and the account request repeat whenever the
     * dialog becomes visible; replaceWindow keeps the window listed once. The list is shown first
     * from the stored data, then refreshed when eAccountInfo arrives.
     */
    void initDialog() {
        kernel.replaceWindow(this);
        kernel.appendWindow(this);

        adpProperty = new ListAdapter();
        edtProperty = (ExpandableListView) getDialog().findViewById(R.id.edtList);
        showAccountInfo();

        requestID = kernel.requestAccountInfo();
    }

    /**
     * Needs the dialog to exist, so it is only usable after onCreateDialog.
     */
    public void setTitle(CharSequence title) {
        getDialog().setTitle(title);
    }

    /**
     * Clearing the cache and setting the adapter again makes the list call getGroup and getChild
     * afresh, so every row re-reads kernel.storage.accountInfo. General and Trade are then
     * expanded, and Personal and Contacts collapsed.
     */
    public void showAccountInfo() {
        setTitle(kernel.loadString(R.string.IDS_ACCOUNT_PROPERTY));

        adpProperty.items.clear();
        edtProperty.setAdapter(adpProperty);

        edtProperty.expandGroup(0);
        edtProperty.expandGroup(1);
        edtProperty.collapseGroup(2);
        edtProperty.collapseGroup(3);
    }

    public void cancel() {
        dismiss();
    }

    public void onConfigurationChanged() {
        initKeyboard();
    }

    public void initKeyboard() {
    }

    /**
     * eAccountInfo rebuilds the list from storage and eTotalDisconnected closes the dialog. Other
     * operations return false, meaning they are not handled here.
     */
    @Override
    public boolean onReceiveData(Common.ClOperType operation, int op1, int op2, long result1, long result2, String params1, String params2, String params3, String params4) {
        switch (operation) {
            case eTotalDisconnected:
                dismiss();
                break;

            case eAccountInfo:
                showAccountInfo();
                break;

            default:
                return false;
        }
        return true;
    }

    public boolean isMineRequest(int requestID) {
        return this.requestID == requestID;
    }

    /**
     * Serves the four sections to the ExpandableListView. Rows are created lazily and kept in
     * items until showAccountInfo clears them.
     */
    public class ListAdapter extends BaseExpandableListAdapter {
        /**
         * Cache of built rows keyed by Common.ComposeBigID(group, child); group headers are stored
         * with child position -1.
         */
        public TreeMap<Long, ListItem> items = new TreeMap<>();

        ListAdapter() {
        }

        /**
         * Returns the cached row when present. Otherwise it builds the row from the current
         * account data, caches it and returns it. Positions outside the handled cases give null.
         */
        public Object getChild(int groupPosition, int childPosition) {
            ListItem item = null;

            long id = Common.ComposeBigID(groupPosition, childPosition);

            if (items.containsKey(id))
                return items.get(id);

            switch (groupPosition) {
                case GeneralGroup:
                    switch (childPosition) {
                        case GeneralAccountID:
                            item = new ListItem(kernel.loadString(R.string.IDS_ACCOUNT_ID), Common.toString(kernel.storage.accountInfo.accountID));
                            break;

                        case GeneralType:
                            // The label starts as the Demo or Real string, chosen by
                            // accountInfo.isDemo. A nonzero account_type is looked up with 1 when
                            // kernel.isReal() holds (0 otherwise) and with the UI language. The
                            // type name is appended only when the lookup returns a nonzero id, so
                            // Real with a type named Standard gives "Real / Standard".
                            String title = kernel.loadString(kernel.storage.accountInfo.isDemo ? R.string.IDS_DEMO : R.string.IDS_REAL);

                            if (kernel.storage.accountInfo.account_type != 0) {
                                TTTradeInfo.TAccountTypeInfo at = new TTTradeInfo(kernel).
                                        AccountTypeInfoFindByID(kernel.isReal() ? 1 : 0, kernel.storage.accountInfo.account_type, kernel.getLanguageID());

                                if (at.id != 0)
                                    title += " / " + at.name;
                            }
                            item = new ListItem(kernel.loadString(R.string.IDS_TYPE_FIELD), title);
                            break;

                        case GeneralOpenDate:
                            item = new ListItem(kernel.loadString(R.string.IDS_OPEN_DATE), Common.toString(kernel.storage.accountInfo.dateOpen));
                            break;

                        case GeneralCurrency:
                            item = new ListItem(kernel.loadString(R.string.IDS_BALANCE_CURRENCY), kernel.storage.getValutaName(kernel.storage.accountInfo.balanceCurrencyID));
                            break;

                        case GeneralLeverage:
                            // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so
                            // a leverage of 100 becomes "1:100".
                            title = String.format(Locale.ENGLISH, "1:%d", kernel.storage.accountInfo.leverage);
                            item = new ListItem(kernel.loadString(R.string.IDS_LEVERAGE), title);
                            break;

                        case GeneralEMailType:
                            item = new ListItem(kernel.loadString(R.string.IDS_EMAIL_TYPE_FIELD), kernel.toEMailType(kernel.storage.accountInfo.eMailType));
                            break;

                        default:
                            item = null;
                            break;

                    }
                    break;

                case TradeGroup:
                    switch (childPosition) {
                        case TradeMarginCall:
                            item = new ListItem(kernel.loadString(R.string.IDS_MARGIN_CALL), Common.toString(kernel.storage.accountInfo.marginCall));
                            break;

                        case TradeShortMargin:
                            item = new ListItem(kernel.loadString(R.string.IDS_SHORT_MARGIN), Common.toString(kernel.storage.accountInfo.shortMargin));
                            break;

                        case TradeMinDealVol:
                            item = new ListItem(kernel.loadString(R.string.IDS_MIN_DEAL_VOLUME), Common.toString(kernel.storage.accountInfo.minDealVol));
                            break;

                        case TradeMaxDealVol:
                            item = new ListItem(kernel.loadString(R.string.IDS_MAX_DEAL_VOLUME), Common.toString(kernel.storage.accountInfo.maxDealVol));
                            break;

                        default:
                            item = null;
                            break;

                    }
                    break;

                case ContactsGroup:
                    switch (childPosition) {
                        case ContactsCountry:
                            // The stored country value is shown as its entry in
                            // kernel.country_list when it has one, and as stored otherwise.
                            if (kernel.country_list.containsKey(kernel.storage.accountInfo.country))
                                item = new ListItem(kernel.loadString(R.string.IDS_COUNTRY), kernel.country_list.get(kernel.storage.accountInfo.country));
                            else
                                item = new ListItem(kernel.loadString(R.string.IDS_COUNTRY), kernel.storage.accountInfo.country);
                            break;

                        case ContactsCity:
                            item = new ListItem(kernel.loadString(R.string.IDS_CITY), kernel.storage.accountInfo.city);
                            break;

                        case ContactsStateProvince:
                            item = new ListItem(kernel.loadString(R.string.IDS_STATE_PROVINCE), kernel.storage.accountInfo.state);
                            break;

                        case ContactsZIP:
                            item = new ListItem(kernel.loadString(R.string.IDS_ZIP_FIELD), kernel.storage.accountInfo.postIndex);
                            break;

                        case ContactsEMailAddress:
                            item = new ListItem(kernel.loadString(R.string.IDS_EMAIL_ADDRESS), kernel.storage.accountInfo.email);
                            break;

                        case ContactsResidentialAddress:
                            item = new ListItem(kernel.loadString(R.string.IDS_RESIDENT_ADDRESS_FIELD), kernel.storage.accountInfo.postaddress);
                            break;

                        case ContactsPhoneNumber:
                            item = new ListItem(kernel.loadString(R.string.IDS_PHONE_NUMBER_FIELD), kernel.storage.accountInfo.phones);
                            break;

                        default:
                            item = null;
                            break;

                    }
                    break;

                case PersonalGroup:
                    switch (childPosition) {
                        case PersonalTitle:
                            item = new ListItem(kernel.loadString(R.string.IDS_TITLE_FIELD), kernel.storage.accountInfo.title);
                            break;

                        case PersonalFirstName:
                            item = new ListItem(kernel.loadString(R.string.IDS_FIRST_NAME), kernel.storage.accountInfo.firstName);
                            break;

                        case PersonalMiddleName:
                            item = new ListItem(kernel.loadString(R.string.IDS_MIDDLENAME_FIELD), kernel.storage.accountInfo.middleName);
                            break;

                        case PersonalLastName:
                            item = new ListItem(kernel.loadString(R.string.IDS_LAST_NAME), kernel.storage.accountInfo.lastName);
                            break;

                        case PersonalGender:
                            item = new ListItem(kernel.loadString(R.string.IDS_GENDER_FIELD), kernel.toGender(kernel.storage.accountInfo.gender));
                            break;

                        case PersonalCitizenship:
                            item = new ListItem(kernel.loadString(R.string.IDS_CITIZENSHIP), kernel.storage.accountInfo.citizenship);
                            break;

                        default:
                            item = null;
                            break;

                    }
                    break;

                default:
                    item = null;
                    break;
            }
            // Only non-null rows are cached, so an unhandled position is looked up again on every
            // call.
            if (item != null)
                items.put(id, item);

            return item;
        }

        /**
         * Child IDs only need to be unique within their group, so the child position alone serves.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            return getGenericView(groupPosition, childPosition, parent);
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            return getGenericView(groupPosition, -1, parent);
        }

        /**
         * These counts bound the child positions the list asks for. Each position below them has a
         * case in getChild, so getGenericView gets a row for every valid position.
         */
        public int getChildrenCount(int groupPosition) {
            switch (groupPosition) {
                case GeneralGroup:
                    return GeneralCount;

                case TradeGroup:
                    return TradeCount;

                case ContactsGroup:
                    return ContactsCount;

                case PersonalGroup:
                    return PersonalCount;

                default:
                    return 0;
            }
        }

        /**
         * Header rows carry only a label and an empty value. Like the children, they are cached,
         * under child position -1.
         */
        public Object getGroup(int groupPosition) {

            long id = Common.ComposeBigID(groupPosition, -1);

            if (items.containsKey(id))
                return items.get(id);

            ListItem item;
            switch (groupPosition) {
                case GeneralGroup:
                    item = new ListItem(kernel.loadString(R.string.IDS_GENERAL_SECTION), "");
                    break;

                case TradeGroup:
                    item = new ListItem(kernel.loadString(R.string.IDS_TRADE_SECTION), "");
                    break;

                case ContactsGroup:
                    item = new ListItem(kernel.loadString(R.string.IDS_CONTACTS_SECTION), "");
                    break;

                case PersonalGroup:
                    item = new ListItem(kernel.loadString(R.string.IDS_PERSONAL_INFO_FIELD), "");
                    break;

                default:
                    item = null;
                    break;
            }
            if (item != null)
                items.put(id, item);

            return item;
        }

        public int getGroupCount() {
            return GroupCount;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * Always inflates a new row and ignores any recycled view. childPosition -1 selects a
         * header row; any other value selects a child row.
         */
        public View getGenericView(int groupPosition, int childPosition, ViewGroup parent) {
            // Inflate a view template
            LayoutInflater layoutInflater = getLayoutInflater();

            if (childPosition == -1) {
                ListItem group = (ListItem) getGroup(groupPosition);
                View groupView = layoutInflater.inflate(R.layout.group_row, parent, false);

                // Headers are indented by the padding36 dimension on the start side.
                // setPaddingRelative needs API 17, so older versions pad both left and right
                // instead.
                int padding = (int) kernel.getResources().getDimension(R.dimen.padding36);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    groupView.setPaddingRelative(padding, 0, 0, 0);
                } else {
                    groupView.setPadding(padding, 0, padding, 0);
                }

                TextView textView = (TextView) groupView.
                        findViewById(R.id.text1);
                textView.setText(group.toString());
                return groupView;
            }

            ListItem item = (ListItem) getChild(groupPosition, childPosition);
            View itemView = layoutInflater.inflate(R.layout.child_row, parent, false);
            // Child rows use a fixed inset of 10 raw pixels rather than a dimension resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                itemView.setPaddingRelative(10, 0, 0, 0);
            } else {
                itemView.setPadding(10, 0, 10, 0);
            }

            // A sub-group row shows its name underlined along its whole length and leaves the
            // value column empty. An ordinary row fills text1 with the name and text2 with the
            // value.
            if (item.isSubGroup) {
                SpannableString content = new SpannableString(item.toString());
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

                TextView textView = (TextView) itemView.
                        findViewById(R.id.text1);
                textView.setText(content);

                textView = (TextView) itemView.
                        findViewById(R.id.text2);
                textView.setText("");
            } else {
                TextView textView = (TextView) itemView.
                        findViewById(R.id.text1);
                textView.setText(item.toString());

                textView = (TextView) itemView.
                        findViewById(R.id.text2);
                textView.setText(item.toValue());
            }

            return itemView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * One displayed row: toString gives the label and toValue the value. isSubGroup switches
         * getGenericView to the underlined style with no value.
         */
        public class ListItem {
            String name;
            String value;
            boolean isSubGroup;

            public ListItem(String name, String value, boolean isSubGroup) {
                this.name = name;
                this.value = value;
                this.isSubGroup = isSubGroup;
            }

            /**
             * Two-argument form for ordinary rows, with isSubGroup false.
             */
            public ListItem(String name, String value) {
                this.name = name;
                this.value = value;
                this.isSubGroup = false;
            }

            public String toString() {
                return name;
            }

            public String toValue() {
                return value;
            }
        }
    }
}
