/*
 * A dialog that lets the user browse currencies grouped into a category tree and subscribe to
 * quotes for the ones they check. buildList turns the storage's currencies and category links into
 * TreeNode objects under currTree, keyed by packed 64-bit ids. The list adapter then shows either
 * the children of the current node or, while a filter is typed, a flat list of matching categories
 * each followed by its currencies. The Add button sends subscribeQuote requests and locks the
 * controls, and onReceiveData unlocks them or closes the dialog when the matching replies arrive.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

public class CurrenciesBrowserDlg extends DialogFragment implements IReceiverWnd {
    private ListView treeView;
    /**
     * Holds one row of the tree; the root has id 0, category nodes carry only a category id, and
     * currency nodes also carry the currency id in the high half.
     */
    class TreeNode {
        long parentId = 0;
        public long id = 0;
        ArrayList<TreeNode> children = new ArrayList<>();

        TreeNode () {
        }
        TreeNode(long parentId, long id) {
            // A value of -1 is stored as 0, so -1 ends up meaning the root.
            if (id == -1) id = 0;
            if (parentId == -1) parentId = 0;

            this.parentId = parentId;
            this.id = id;
            children = new ArrayList<>();
        }

        /**
         * Depth-first search that returns the first match; since the root's id is 0, findNode(0)
         * on currTree returns currTree itself.
         */
        TreeNode findNode(long id) {
            if (this.id == id) return this;
            for (int i = 0; i < children.size(); i++) {
                TreeNode node = children.get(i).findNode(id);
                if (null != node)
                    return node;
            }
            return null;
        }
        public void clear() {
            parentId = 0;
            id = 0;
            children.clear();
        }
    }

    /**
     * Orders siblings so that every category row comes before every currency row, then sorts by
     * name within each group.
     */
    public class TreeComparator implements Comparator<TreeNode> {
        @Override
        public int compare(TreeNode lhs, TreeNode rhs) {
            int lid1 = parseId1(lhs.id);
            int lid2 = parseId2(lhs.id);
            int rid1 = parseId1(rhs.id);
            int rid2 = parseId2(rhs.id);
            if (lid2 == 0 && rid2 == 0) {
                // With no filter, categories are compared by their own names; while filtering, the
                // flat list mixes levels, so the full path from getCatDescription is compared
                // instead.
                if (filter.length() == 0) {
                    Storage.TCatInstr lobj = kernel.storage.getCatInstr(lid1);
                    Storage.TCatInstr robj = kernel.storage.getCatInstr(rid1);
                    return lobj.name.compareTo(robj.name);
                }
                else {
                    String lname = getCatDescription(lhs);
                    String rname = getCatDescription(rhs);
                    return lname.compareTo(rname);
                }
            } else if (lid2 != 0 && rid2 != 0) {
                Storage.TCurrency lobj = kernel.storage.getCurrency(lid2);
                Storage.TCurrency robj = kernel.storage.getCurrency(rid2);

                return lobj.name.compareTo(robj.name);
            } else if (lid2 == 0) {
                return -1;
            } else if (rid2 == 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    protected TTMain kernel;
    private boolean isChild;

    private boolean select_mode = false;
    /**
     * The first selected currency id confirmed in select_mode; getCurrency reports it and it stays
     * 0 until then.
     */
    int idCurrency = 0;
    private Timer timer;
    /**
     * Packed ids of the checked currency rows; it is emptied whenever the level changes or the
     * list is rebuilt.
     */
    private Set<Long> selected = new HashSet<>();
    /**
     * Request ids returned by subscribeQuote for the latest Add click, matched by isMineRequest.
     */
    private Vector<Integer> requestList = new Vector<>();


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a TTMain, or this cast throws.
        kernel = (TTMain) getActivity();
        select_mode = getBoolean("select_mode", false);
        dontProcessOnDismiss = getBoolean("dontProcessOnDismiss", false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(inflater.inflate(R.layout.currency_browser_dlg, null))
                .setTitle(R.string.IDS_CURRENCY_BROWSER);

        return builder.create();
    }

    public CurrenciesBrowserDlg() {
        isChild = false;
        // currTree is set by its field initializer, which runs before this body even though it is
        // declared further down.
        currTreeNode = currTree;
    }

    public CurrenciesBrowserDlg(boolean isChild) {
        this.isChild = isChild;
        currTreeNode = currTree;
    }

    /**
     * Reads a flag from the fragment arguments and falls back to bDefault when there are no
     * arguments or the key is absent.
     */
    boolean getBoolean(String prop, boolean bDefault) {
        if (getArguments() == null)
            return bDefault;
        if (getArguments().containsKey(prop))
            return getArguments().getBoolean(prop);
        return bDefault;
    }

    private boolean dontProcessOnDismiss = false;

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Child dialogs and dialogs created with dontProcessOnDismiss skip the replaceWindow call,
        // but the external listener is notified either way.
        if (!isChild && !dontProcessOnDismiss)
            onDismiss();
        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    private DialogInterface.OnDismissListener onDismissListener = null;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        initDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timer != null) timer.cancel();
    }
    private TreeNode currTreeNode;
    private TreeNode currTree = new TreeNode();
    /**
     * Categories that directly contain at least one currency that passed the filter; TreeNode does
     * not override equals, so the set holds distinct node objects.
     */
    private Set<TreeNode> currTreeList = new HashSet<>();
    /**
     * Sorted copy of currTreeList that backs the filtered view; it is null until the first
     * buildList.
     */
    private List<TreeNode> currTreeListSorted;
    private boolean isCloseAfter;
    TreeComparator comparator;
    ArrayAdapter<TreeNode> adapter;

    private EditText edtFilter;
    private Button btnUp;
    private Button btnAdd;
    private TextView edtCategory;
    private CheckBox chkClose;
    private String filter = "";
    private TextWatcher filterWatcher;
    /**
     * Runs on every onStart, so views, the adapter and listeners are looked up and attached again
     * each time the dialog becomes visible.
     */
    void initDialog() {
        // Only a top-level dialog passes itself to replaceWindow and appendWindow on the activity;
        // onDismiss calls replaceWindow again.
        if (!isChild) {
            kernel.replaceWindow(this);
            kernel.appendWindow(this);
        }

        edtFilter = (EditText)getDialog().findViewById(R.id.edtFilter);
        btnUp = (Button) getDialog().findViewById(R.id.btnUp);
        edtCategory = (TextView) getDialog().findViewById(R.id.edtCategory);

        comparator = new TreeComparator();
        treeView = (ListView) getDialog().findViewById(R.id.treeCurr);
        adapter = new ArrayAdapter<TreeNode>(treeView.getContext(), 0) {

            @Override
            public int getCount() {
                // filter only becomes non-empty in the same runnable that calls buildList, so
                // currTreeListSorted is already set when this branch runs.
                if (filter.length() == 0)
                    return currTreeNode.children.size();
                else {
                    // Counts one row for each listed category plus one for each of its currency
                    // children, skipping subcategories. Example: two categories with 3 and 1
                    // currencies give 2 + 4 = 6 rows.
                    int cnt = 0;
                    for (int i = 0; i < currTreeListSorted.size(); i++) {
                        cnt++;
                        TreeNode parent = currTreeListSorted.get(i);
                        for (int j = 0; j < parent.children.size(); j++) {
                            if (parseId2(parent.children.get(j).id) != 0) cnt++;
                        }
                    }
                    return cnt;
                }
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view;
                if (convertView == null) {
                    view = kernel.getLayoutInflater().inflate(R.layout.list_item_currency, parent, false);
                } else {
                    view = convertView;
                }
                CheckBox check = (CheckBox)view.findViewById(R.id.check);
                TextView text1 = (TextView)view.findViewById(R.id.text1);
                TextView text2 = (TextView)view.findViewById(R.id.text2);
                ImageView image = (ImageView)view.findViewById(R.id.icon);

                // Mirrors the row icon in right-to-left layouts.
                if (kernel.isRTL() && Build.VERSION.SDK_INT >= 17) {
                    image.setScaleX(-1);
                }
                // Listeners are attached again on every bind and read the packed id from the view
                // tag, so a recycled row acts on the item it currently shows.
                check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                       Long id = (Long)buttonView.getTag();
                        changeSelected(isChecked, id);
                    }
                });
                text1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long id = (Long) v.getTag();
                        expandSelected(id);
                    }
                });
                text2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long id = (Long) v.getTag();
                        expandSelected(id);
                    }
                });
                // The icon opens a category like the text does, but for a currency it opens the
                // instrument properties for the unpacked currency id.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Long id = (Long) v.getTag();
                        int objectId = parseId2(id);
                        if (objectId == 0) {
                            expandSelected(id);
                        }
                        else kernel.showInstrumentProperty(objectId);
                    }
                });

                if (filter.length() == 0) {
                    TreeNode node = currTreeNode.children.get(position);
                    // The tags are set before setChecked below, so if binding fires the listener,
                    // it only applies again the state already held in selected.
                    check.setTag(node.id);
                    text1.setTag(node.id);
                    text2.setTag(node.id);
                    image.setTag(node.id);
                    int id1 = parseId1(node.id);
                    int id2 = parseId2(node.id);
                    if (id2 == 0) {
                        Storage.TCatInstr item = kernel.storage.instr_categories.get(id1);
                        check.setVisibility(View.INVISIBLE);
                        text1.setText(item.name);
                        text2.setText("");
                        image.setImageResource(R.drawable.icon_320_l);
                    } else {
                        Storage.TCurrency item = kernel.storage.currencies.get(id2);

                        check.setVisibility(View.VISIBLE);
                        check.setChecked(selected.contains(node.id));

                        text1.setText(item.name);
                        text2.setText(item.fullname);
                        image.setImageResource(R.drawable.icon_328_m);
                    }
                    text2.setVisibility(id2 == 0 ? View.GONE : View.VISIBLE);
                } else {
                    // Walks the flat layout counted in getCount to find the node at this position.
                    // Example: if the first category has 3 currencies, position 0 is that category
                    // and position 2 is its second currency.
                    TreeNode node = null;
                    int pos = 0;
                    for (int i = 0; i < currTreeListSorted.size(); i++)
                    {
                        TreeNode category = currTreeListSorted.get(i);
                        if (pos == position) {
                            node = category;
                            break;
                        }
                        pos++;
                        for (int j = 0; j < category.children.size(); j++) {
                            if (parseId2(category.children.get(j).id) != 0) {
                                if (pos == position) {
                                    node = category.children.get(j);
                                    break;
                                }
                                pos++;
                            }
                        }
                        if (node != null)
                            break;
                    }

                    if (node != null) {
                        check.setTag(node.id);
                        text1.setTag(node.id);
                        text2.setTag(node.id);
                        image.setTag(node.id);
                        // Here id1 holds the currency half of the packed id; 0 means the row is a
                        // category.
                        int id1 = parseId2(node.id);
                        if (id1 == 0) {
                            check.setVisibility(View.INVISIBLE);
                            String name = getCatDescription(node);
                            // A category whose path comes out empty is shown as "/".
                            text1.setText(name.length() == 0 ? "/" : name);
                            text2.setText("");
                            image.setImageResource(R.drawable.icon_320_l);
                        } else {
                            Storage.TCurrency item = kernel.storage.currencies.get(id1);

                            check.setVisibility(View.VISIBLE);
                            check.setChecked(selected.contains(node.id));

                            text1.setText(item.name);
                            text2.setText(item.fullname);
                            image.setImageResource(R.drawable.icon_328_m);

                        }
                        text2.setVisibility(id1 == 0 ? View.GONE : View.VISIBLE);
                    }
                }

                return view;
            }
        };
        treeView.setAdapter(adapter);


        chkClose = (CheckBox) getDialog().findViewById(R.id.chkClose);
        btnAdd = (Button)getDialog().findViewById(R.id.btnAdd);

        // Filter text is restricted by Common.EnglishFilter and capped at 30 characters.
        InputFilter[] filters = {
                new Common.EnglishFilter(),
                new InputFilter.LengthFilter(30),
        };

        edtFilter.setFilters(filters);
        // Removes the watcher from an earlier initDialog so repeated onStart calls don't stack
        // watchers on the same field.
        if (filterWatcher != null) edtFilter.removeTextChangedListener(filterWatcher);
        edtFilter.addTextChangedListener(filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit posts its own delayed rebuild and none are cancelled, so fast typing
                // runs several rebuilds. Each one reads the live Editable when it runs, so each
                // uses the latest text.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filter = s.toString();
                        buildList();
                    }
                }, 700); // Delay time (700msec)
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCloseAfter = chkClose.isChecked();
                Vector<Long> parseIds = new Vector<>();
                Vector<Integer> loaded = new Vector<>();
                // Category ids can't be subscribed and are skipped. In select_mode, idCurrency
                // takes the first currency the set yields, and a HashSet has no defined order.
                for (Long selectedId : selected) {
                    int id2 = parseId2(selectedId);
                    if (id2 == 0)
                        continue;
                    if (select_mode && idCurrency == 0) {
                        idCurrency = id2;
                    }
                    // Only currencies still unsubscribed get a request; the others are dropped
                    // from the selection because there is nothing left to do for them.
                    if (kernel.isCurrencyUnsubscribed(id2))
                        loaded.add(id2);
                    else
                        parseIds.add(selectedId);
                }
                for (int i = 0; i < parseIds.size(); i++)
                    selected.remove(parseIds.get(i));
                // With nothing to request, the dialog closes at once in close-after or select
                // mode; otherwise it rebuilds, which also clears the selection.
                if (loaded.size() == 0)
                {
                    if (isCloseAfter || select_mode)
                        dismiss();
                    else
                        buildList();
                }
                if (loaded.size() > 0)
                {
                    requestList.clear();
                    for (int i = 0; i < loaded.size(); i++)
                    {
                        // At 50 subscribed quotes an alert is shown and the handler returns before
                        // the controls are locked. Requests sent earlier in this loop stay in
                        // requestList.
                        if (kernel.getSubscribedCount() >= 50)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                            builder
                                    .setMessage(kernel.loadString(R.string.IDS_TOO_MUCH_CURRENCIES))
                                    .setPositiveButton(kernel.loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                            return;
                        }
                        requestList.add(kernel.subscribeQuote(loaded.get(i)));
                    }
                    // The controls stay locked until onReceiveData gets the eQuoteSubscribe reply.
                    edtFilter.setEnabled(false);
                    treeView.setEnabled(false);
                    chkClose.setEnabled(false);
                    btnAdd.setEnabled(false);
                    btnUp.setEnabled(false);
                }
            }
        });
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes up one level by looking up the parent in the tree and clears the selection,
                // because the checked rows belonged to the level being left.
                if (currTreeNode == currTree) return;
                currTreeNode = currTree.findNode(currTreeNode.parentId);
                edtCategory.setText(getCatDescription(currTreeNode));
                btnUp.setEnabled(currTreeNode != currTree);
                selected.clear();
                btnAdd.setEnabled(selected.size() > 0);
                // Setting the adapter again makes the list reload its rows for the new current
                // node.
                treeView.setAdapter(adapter);
            }
        });

        edtFilter.setText("");
        edtFilter.setEnabled(true);
        treeView.setEnabled(true);
        chkClose.setEnabled(true);
        isCloseAfter = false;

        // In select_mode the dialog always closes after adding, so the close checkbox is forced on
        // and disabled.
        if (select_mode) {
            isCloseAfter = true;
            chkClose.setEnabled(false);
        }

        chkClose.setChecked(isCloseAfter);

        timer = new Timer();

        btnAdd.setEnabled(false);
    }

    /**
     * Keeps the Add button enabled only while at least one currency is checked.
     */
    private void changeSelected(boolean isChecked, Long id) {
        if (isChecked) selected.add(id);
        else selected.remove(id);
        btnAdd.setEnabled(selected.size() > 0);
    }

    /**
     * Opens a category row as the new current level; it ignores currency ids and does nothing
     * while filtering, because the flat filtered list has no levels.
     */
    private void expandSelected(Long id) {
        int id2 = parseId2(id);
        if (id2 != 0) return;
        if (filter.length() != 0) return;
        for (int i = 0; i < currTreeNode.children.size(); i++)
            if (currTreeNode.children.get(i).id == id)
            {
                currTreeNode = currTreeNode.children.get(i);
                edtCategory.setText(getCatDescription(currTreeNode));
                treeView.setAdapter(adapter);
                btnUp.setEnabled(currTreeNode != currTree);
                selected.clear();
                btnAdd.setEnabled(selected.size() > 0);
                break;
            }
    }

    /**
     * Sorts the children of this node and then, recursively, of every node below it with the same
     * comparator.
     */
    private void addNode(TreeNode node) {
        Collections.sort(node.children, comparator);
        for (int j = 0; j < node.children.size(); j++)
            addNode(node.children.get(j));
    }

    /**
     * Returns the node for category id under node, first creating the missing ancestors
     * recursively up to the root. It returns null if this category or any ancestor is not valid in
     * storage.
     */
    private TreeNode createCategory(TreeNode node, int id) {
        if (id == -1) id = 0;
        long id64 = composeLong(id, 0);

        // Parents 0 and -1 both pack to 0 and resolve to the root here, which ends the recursion.
        TreeNode res = node.findNode(id64);
        if (res != null) return res;

        Storage.TCatInstr category = kernel.storage.getCatInstr(id);
        if (!category.valid()) return null;

        TreeNode catNode =  new TreeNode(composeLong(category.parentId, 0), composeLong(category.Id, 0));

        TreeNode parent = createCategory(node, category.parentId);
        if (parent == null) return null;
        parent.children.add(catNode);
        return catNode;
    }

    /**
     * Matches the filter as a case-insensitive substring of the short or full name, using the
     * default locale; with an empty filter every valid currency passes.
     */
    private boolean inFilter(Storage.TCurrency c) {
        if (!c.valid()) return false;
        if (filter.length() > 0)
        {
            String name = filter.toUpperCase(Locale.getDefault());
            if (c.name.toUpperCase(Locale.getDefault()).contains(name))
                return true;
            if (c.fullname.toUpperCase(Locale.getDefault()).contains(name))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the whole tree from storage and clears the selection. It then returns to the
     * category that was open before if it still exists, or otherwise to the root.
     */
    void buildList()
    {
        selected.clear();
        long currNodeId = 0;
        if (currTreeNode != null)
            currNodeId = currTreeNode.id;
        currTree.clear();
        currTreeList.clear();
        btnUp.setVisibility(filter.length() == 0 ? View.VISIBLE : View.GONE);
        edtCategory.setVisibility(filter.length() == 0 ? View.VISIBLE : View.GONE);

        for(Storage.TCurrency c : kernel.storage.currencies.values())
        {
            if (!inFilter(c)) continue;
            // Links are scanned linearly for each currency; a currency linked to several
            // categories gets a row under each one.
            for(int i = 0; i < kernel.storage.instr_category_links.size(); i++)
            {
                Storage.TCatInstrLink link = kernel.storage.instr_category_links.get(i);
                if (link.ObjId != c.id) continue;
                TreeNode parent = currTree.findNode(composeLong(link.CategoryId, 0));
                if (parent == null)
                    parent = createCategory(currTree, link.CategoryId);
                if (parent != null) {
                    // The row id packs the link's category and the currency. Example: category 5
                    // and currency 12 give (12 << 32) | 5.
                    parent.children.add(new TreeNode(composeLong(link.CategoryId, 0), composeLong(link.CategoryId, c.id)));
                    currTreeList.add(parent);
                }
            }
        }
        Collections.sort(currTree.children, comparator);
        currTreeListSorted = new ArrayList<>(currTreeList);
        Collections.sort(currTreeListSorted, comparator);
        for (int i = 0; i < currTree.children.size(); i++)
        {
            addNode(currTree.children.get(i));
        }
        // The current level is only tracked without a filter; the filtered view ignores
        // currTreeNode.
        if (filter.length() == 0) {
            if (currNodeId != 0) {
                currTreeNode = currTree.findNode(currNodeId);
                if (currTreeNode == null)
                    currTreeNode = currTree;
            } else {
                currTreeNode = currTree;
            }
            edtCategory.setText(getCatDescription(currTreeNode));
            btnUp.setEnabled(currTreeNode != currTree);
        }
        treeView.setAdapter(adapter);
    }

    /**
     * Builds the path by recursing through parents found in currTree. The root gives "/", a
     * top-level category gives " / A", and its child gives " / A / B".
     */
    public String getCatDescription(TreeNode node) {
        if (node.id <= 0) return "/";
        int id = parseId1(node.id);
        if (node.parentId <= 0)
        {
            return " / " + kernel.storage.getCatInstr(id).name;
        }
        else
        {
            return String.format(Locale.ENGLISH, "%s / %s", getCatDescription(currTree.findNode(node.parentId)), kernel.storage.getCatInstr(id).name);
        }
    }

    public int getCurrency()
    {
        return idCurrency;
    }

    public void cancel() { dismiss(); }

    @Override
    public void onConfigurationChanged() {
        initKeyboard();
    }

    /**
     * The Integer from the Vector is unboxed against rid, so ids are compared by value.
     */
    @Override
    public boolean isMineRequest(int rid) {
        for (int i = 0; i < requestList.size(); i++)
            if (requestList.get(i) == rid)
                return true;
        return false;
    }

    @Override
    public boolean onReceiveData(Common.ClOperType opId, int request_id, int operationStatus, long errorCode, long id, String s, String s1, String s2, String s3) {
        switch (opId) {
            // A completed login or a refreshed currency list both rebuild the tree from storage.
            case eAuthorized:
                buildList();
                break;
            // On a full disconnect the dialog closes.
            case eTotalDisconnected:
                dismiss();
                break;
            case eCurrencies:
                buildList();
                break;
            case eQuoteSubscribe:
                // A failed subscription (errorCode != 0) unlocks the controls and keeps the
                // selection. On success, the dialog either closes or unlocks and rebuilds, and
                // buildList clears the selection. The method returns true in every case.
                if (errorCode == 0 && operationStatus == 0) {
                    if (isCloseAfter || select_mode)
                        dismiss();
                    else {
                        edtFilter.setEnabled(true);
                        treeView.setEnabled(true);
                        chkClose.setEnabled(true);
                        buildList();
                    }
                    return true;
                }
                if (errorCode != 0) {
                    edtFilter.setEnabled(true);
                    treeView.setEnabled(true);
                    chkClose.setEnabled(!select_mode);
                    btnAdd.setEnabled(selected.size() > 0);
                    btnUp.setEnabled(currTreeNode != currTree);
                }
                break;
            default:
                break;
        }
        return true;
    }
    public void initKeyboard() {
    }

    // Packs a category id into the low 32 bits and an object id into the high 32 bits
    private static long composeLong(int id1, int id2) {
        // The value -1 in either half is stored as 0. The low half is masked so a negative id1
        // does not sign-extend into the high half.
        long res = 0;
        if (id1 == -1) id1 = 0;
        if (id2 == -1) id2 = 0;
        res |= id1 & 0xFFFFFFFFL;
        res |= ((long)id2)<<32;
        return res;
    }

    /**
     * Returns the low 32 bits, which hold the category id; the cast restores a negative id that
     * composeLong masked.
     */
    private static int parseId1(long id) {
        int res = (int) id;
        return res;
    }
    /**
     * Returns the high 32 bits, which hold the currency id; 0 marks a category node.
     */
    private static int parseId2(long id) {
        int res = (int) (id>>32);
        return res;
    }

}
