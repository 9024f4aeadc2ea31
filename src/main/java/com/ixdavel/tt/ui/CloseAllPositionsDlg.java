/*
 * Closes every open position (for one currency or for all) or deletes every pending order, sending
 * one request at a time with a progress bar and a running log. onInitDialog builds a queue of
 * Entry items and calls processNext, which sends the request for the head entry. onReceiveData
 * matches each server reply to that entry through isMineRequest, removes it, updates the counters
 * and totals, and calls processNext again until the queue is empty. A cancel only sets a pause
 * flag, which processNext checks before the next request goes out. idCurrency and
 * isClosingPositions are read only in onInitDialog, which runs from onCreate, so callers must set
 * them before the dialog is created.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class CloseAllPositionsDlg extends CustomDialog {
    /**
     * Holds the Common null marker (set in the constructor) to mean all currencies; any other
     * value limits position closing to that one currency.
     */
    public int idCurrency;
    /**
     * True by default, which closes positions; false switches the whole dialog to deleting orders.
     */
    public boolean isClosingPositions;

    /**
     * One queued request. Position entries get order, vol and price filled in by processNext just
     * before sending; for order entries vol counts how many orders the deletion covers, and that
     * count is what gets added to totalBal.
     */
    public class Entry {
        /**
         * Position entry: at most one per side per currency, so vol and price start at zero until
         * processNext totals the side.
         */
        Entry(int currency_, boolean isBuy_, String descr_) {
            order = 0;
            currency = currency_;
            descr = descr_;
            type = isBuy_ ? EntryType.ePosBuy : EntryType.ePosSell;
            vol = 0;
            price = 0;
            requestID = 0;
        }

        /**
         * Order entry: vol starts at 1 for the order itself and is raised in onInitDialog for each
         * referenced order folded into it.
         */
        Entry(long order_, int currency_, String descr_) {
            order = order_;
            currency = currency_;
            descr = descr_;
            type = EntryType.eOrder;
            vol = 1;
            price = 0;
            requestID = 0;
        }

        public EntryType type;
        public String descr;
        public double vol;
        public float price;

        public long order;
        public int currency;

        /**
         * Stays 0 until the kernel returns an id for the sent request; isMineRequest compares
         * replies against it.
         */
        public int requestID;

        int get_currency(){return currency;}
        long get_order(){return order;}
    }

    public enum EntryType {
        eOrder,
        ePosBuy,
        ePosSell
    }

    /**
     * The work queue. Index 0 is always the entry in flight, and every reply handler removes index
     * 0, so only one request may be outstanding.
     */
    private Vector<Entry> entries = new Vector<Entry>();

    /**
     * Finished entries, successful or not; this feeds the progress bar, whose maximum is the
     * initial queue size.
     */
    private int processed = 0;
    /**
     * Set by onCancel or by a cancelled broker price; processNext stops or asks the user instead
     * of sending the next entry.
     */
    private boolean paused = false;
    /**
     * Set only when a broker price was rejected or expired; in position mode it makes processNext
     * ask whether to continue instead of stopping silently.
     */
    private boolean rejected = false;
    private int errors = 0;

    /**
     * The open new-price dialog, if any; non-null only between an eNewBrokerPrice reply and
     * closeBrokerPriceDlg.
     */
    private BrokerPriceDlg broker_price_dlg = null;

    /**
     * Null marker until the first success, so the summary shows a total only if something
     * succeeded. In position mode it sums the amounts from the replies; in order mode it sums
     * Entry.vol, so it equals the number of orders deleted.
     */
    private double totalBal;
    /**
     * Text from the last successful position reply, printed next to totalBal in the summary.
     */
    private String totalBalVal;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.close_allpositions_dlg);
        if(kernel.isTabled) {
            getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(
                    R.color.COLOR_SEMITRANSPARENT)));
        }

        stcTitle = (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        stcDescription = (TextView)findViewById(R.id.stcDescription);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        logView = (TextView) findViewById(R.id.logView);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Runs only after every view is bound, because onInitDialog writes the title and the
        // progress bar and then sends the first request.
        onInitDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back acts like the cancel button: while entries remain it pauses rather than closing the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        onCancel();
    }

    /**
     * Keeps the layout's own title view in step with the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        stcTitle.setText(title);
    }

    private Button btnCancel;
    private TextView stcTitle, stcDescription;
    private ProgressBar progressBar;
    private TextView logView;


    public CloseAllPositionsDlg(TTMain pKernel) {
        super(pKernel, pKernel.getThemeId(true));

        // The null marker makes the default run cover all currencies.
        idCurrency = Common.Set_NL(idCurrency);
        isClosingPositions = true;
        totalBal = Common.Set_NL(totalBal);
    }

    /**
     * Queues at most two entries for a currency, one for the long side (vol1 >= 0) and one for the
     * short side, however many positions exist. Bit 1 of flags records a queued buy entry and bit
     * 2 a queued sell entry. Example: vol1 values 5, 3, -2 give a buy entry (flags 1), then a
     * skip, then a sell entry (flags 3).
     */
    public void processCurrency(int cur) {
        int flags = 0;
        Collection<Storage.TPosition> poss = kernel.storage.getCurrency(cur).positions.values();
        for(Storage.TPosition p : poss) {
            if((p.vol1 >= 0) && ((flags & 1) == 1))
                continue;

            if((p.vol1 < 0) && ((flags & 2) == 2))
                continue;

            // The description names the side and the currency; it is what the log and the status
            // line show for this entry.
            String addon = String.format(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_DESCR),
                    kernel.loadString(p.vol1 >= 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_),
                    kernel.storage.getCurrencyName(cur));
            entries.add(new Entry(cur, p.vol1 >= 0, addon));

            flags |= (p.vol1 >= 0) ? 1 : 2;
        }
    }

    public void onInitDialog() {
        if(isClosingPositions) {
            if(!Common.Is_NL(idCurrency)) {
                setTitle(String.format(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CUR_TITLE),
                        kernel.storage.getCurrencyName(idCurrency)));
            } else {
                setTitle(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_TITLE));
            }
        } else {
            setTitle(kernel.loadString(R.string.IDS_CLOSE_ALLORDERS_TITLE));
        }

        // Without a given currency, every currency in storage is scanned, including those with no
        // positions, which simply add nothing.
        if(isClosingPositions) {
            if(!Common.Is_NL(idCurrency)) {
                processCurrency(idCurrency);
            } else {
                Collection<Storage.TCurrency> curs = kernel.storage.currencies.values();
                for(Storage.TCurrency cur : curs) {
                    processCurrency(cur.id);
                }
            }
        } else {
            // Ids already queued or folded into another entry, so an order reached through a
            // reference is not deleted twice.
            Set<Long> processed_orders = new HashSet<Long>();

            Collection<Storage.TOrder> orders = kernel.storage.orders.values();
            for(Storage.TOrder o : orders) {
                if (processed_orders.contains(o.IdOrder)) {
                    continue;
                }

                long o1 = o.IdOrder;
                // Partner order id; it decides at the end whether a linked order becomes two
                // separate entries.
                long o2 = -1;
                // linked pair of orders is deleted as two separate entries
                boolean linked = false;

                String descr = "";

                // The order type and subtype decide how the description is built and whether the
                // order is queued together with a partner.
                switch(o.Type) {
                case 2:
                case 8:
                    if(o.SubType == 1) {
                        // Both references set: one entry whose description lists all three ids.
                        if ((!Common.Is_NL(o.IdRefOrder1) && !Common.Is_NL(o.IdRefOrder2))) {
                            descr = Common.toNumberEx(o.IdOrder) + ", " +
                                    Common.toNumberEx(o.IdRefOrder1) + ", " +
                                    Common.toNumberEx(o.IdRefOrder2);
                        } else if (Common.Is_NL(o.IdRefOrder1) && Common.Is_NL(o.IdRefOrder2)) {
                            descr = "" + Common.toNumberEx(o.IdOrder);
                        } else {
                            // Exactly one reference set: the partner id is read from the stored
                            // order and added to the description.
                            if (!Common.Is_NL(o.IdRefOrder1)) {
                                o2 = kernel.storage.getOrder(o.IdRefOrder1).IdOrder;
                            } else {
                                o2 = kernel.storage.getOrder(o.IdRefOrder2).IdOrder;
                            }
                            descr = Common.toNumberEx(o.IdOrder) + ", " +
                                    Common.toNumberEx(o2);
                        }
                    } else {
                        // As the inline note says, IdRefOrder2 is taken as the parent, but only
                        // when storage returns a valid order for it.
                        if (o.Type == 2) {
                            if (!Common.Is_NL(o.IdRefOrder2) && kernel.storage.getOrder(o.IdRefOrder2).valid()) { // parent
                                o2 = o.IdRefOrder2;

                                descr = Common.toNumberEx(o.IdOrder) + ", " +
                                        Common.toNumberEx(o2);
                            } else {
                                descr = "" + Common.toNumberEx(o.IdOrder);
                            }
                        } else {
                            // The first reference that is set supplies the partner.
                            if (Common.Is_NL(o2) && !Common.Is_NL(o.IdRefOrder1)) {
                                o2 = kernel.storage.getOrder(o.IdRefOrder1).IdOrder;
                            }
                            if (Common.Is_NL(o2) && !Common.Is_NL(o.IdRefOrder2)) {
                                o2 = kernel.storage.getOrder(o.IdRefOrder2).IdOrder;
                            }
                            if (!Common.Is_NL(o2)) {
                                descr = Common.toNumberEx(o.IdOrder) + ", " +
                                        Common.toNumberEx(o2);
                            } else {
                                descr = "" + Common.toNumberEx(o.IdOrder);
                            }
                        }
                        // Orders of these types outside SubType 1 are always marked linked; they
                        // split into two entries only when a partner id was found.
                        linked = true;
                    }
                    break;
                case 4:
                    // IdRefOrder2 is printed whether or not it is set, and the order is not marked
                    // linked.
                    descr = Common.toNumberEx(o.IdOrder) + ", " +
                            Common.toNumberEx(o.IdRefOrder2);
                    break;
                case 16:
                    descr = "" + Common.toNumberEx(o.IdOrder);
                    if (!Common.Is_NL(o.IdRefOrder1) || !Common.Is_NL(o.IdRefOrder2)) {
                        if (!Common.Is_NL(o.IdRefOrder1)) {
                            o2 = kernel.storage.getOrder(o.IdRefOrder1).IdOrder;
                        } else {
                            o2 = kernel.storage.getOrder(o.IdRefOrder2).IdOrder;
                        }
                        // Only this type prefixes the partner id with "#" in its description.
                        descr += ", #" + Common.toString(o2);
                    }
                    linked = true;
                    break;
                // Any other type is still queued as a single entry, with an empty description.
                default:
                    break;
                }

                // Linked orders become two entries, each described only by its own id. Both ids
                // and both references are marked processed so the loop skips them later.
                if(linked && !Common.Is_NL(o2)) {
                    entries.add(new Entry(o1, o.IdCurrency, Common.toNumberEx(o1)));
                    entries.add(new Entry(o2, o.IdCurrency, Common.toNumberEx(o2)));
                    processed_orders.add(o1);
                    processed_orders.add(o2);

                    if (!Common.Is_NL(o.IdRefOrder1) && !processed_orders.contains(o.IdRefOrder1)) {
                        processed_orders.add(o.IdRefOrder1);
                    }
                    if (!Common.Is_NL(o.IdRefOrder2) && !processed_orders.contains(o.IdRefOrder2)) {
                        processed_orders.add(o.IdRefOrder2);
                    }
                    continue;
                }

                // Single entry. vol grows by one for each reference not seen before. Example:
                // SubType 1 with both references unseen ends with vol 3, so a successful delete
                // adds 3 to totalBal.
                Entry en = new Entry(o1, o.IdCurrency, descr);
                entries.add(en);
                processed_orders.add(o.IdOrder);

                if (!Common.Is_NL(o.IdRefOrder1) && !processed_orders.contains(o.IdRefOrder1)) {
                    processed_orders.add(o.IdRefOrder1);
                    en.vol += 1;
                }
                if (!Common.Is_NL(o.IdRefOrder2) && !processed_orders.contains(o.IdRefOrder2)) {
                    processed_orders.add(o.IdRefOrder2);
                    en.vol += 1;
                }
            }
        }

        // Starts the chain; every later step comes from replies calling processNext.
        processed = 0;
        progressBar.setMax(entries.size());
        processNext();
    }

    /**
     * True only when storage holds no orders, meaning an order run would find nothing to do.
     */
    public static boolean isOrderListEmpty(TTMain k) {
        if(k.storage.orders.isEmpty())
            return true;
        return false;
    }

    /**
     * With the null marker, true only when no currency has any position; otherwise only the given
     * currency is checked.
     */
    public static boolean isPositionListEmpty(TTMain k, int idCurrency) {
        if(Common.Is_NL(idCurrency)) {
            Collection<Storage.TCurrency> curs = k.storage.currencies.values();
            for(Storage.TCurrency cur : curs) {
                if(!cur.positions.isEmpty())
                    return false;
            }

            return true;
        }
        if(!k.storage.getCurrency(idCurrency).positions.isEmpty())
            return false;
        return true;
    }

    /**
     * Drives the queue. An empty queue prints the summary, a paused queue stops or asks the user,
     * and otherwise the request for the head entry is sent. Reply handlers call this again after
     * removing the head.
     */
    private void processNext() {
        progressBar.setProgress(processed);
        traceOperation("");

        if(entries.isEmpty()) {
            if(paused) {
                traceResult(kernel.loadString(R.string.IDS_OPERATION_STOPPED));
            }

            // Changing the button to Close goes with the empty queue, so the next onCancel closes
            // the dialog.
            btnCancel.setText(kernel.loadString(R.string.IDS_CLOSE));
            setTitle(kernel.loadString(paused ? R.string.IDS_OPER_STOPPED : R.string.IDS_OPER_FINISHED));
            String s = "\n" + kernel.loadString(R.string.IDS_TOTAL) + ":\n";
            // Skipped while totalBal is still the null marker, meaning nothing succeeded.
            if(!Common.Is_NL(totalBal)) {
                if(isClosingPositions) {
                    s += String.format(kernel.loadString(R.string.IDS_BALANCE_OPERATIONS_SUM_FORMAT),
                            Common.toStringEx(totalBal), totalBalVal) + "\n";
                } else {
                    s += kernel.loadString(R.string.IDS_DELETED) + ": " +
                            Common.toString(totalBal, 0) + "\n";
                }
            }
            s += kernel.loadString(R.string.IDS_ERRORS) + ": " + Common.toString(errors);
            traceResult(s);

            if(errors > 0) {
                Common.MessageBox(kernel, kernel.loadString(isClosingPositions ?
                        R.string.IDS_CLOSE_ALLPOSITIONS_ERRORS : R.string.IDS_CLOSE_ALLORDERS_ERRORS));
            }

            return;
        }

        // In order mode, or when no broker price was rejected, a pause drops all remaining entries
        // and recurses into the stopped summary. Only a position run stopped by a rejected or
        // expired price asks whether to go on.
        if(paused && !entries.isEmpty()) {
            if(!isClosingPositions || !rejected) {
                entries.clear();
                processNext();
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
            builder.setMessage(kernel.loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CONTINUE))
                    .setCancelable(false)
                    .setPositiveButton(kernel.loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                        // Yes clears the pause and sends the next entry; rejected stays set.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            paused = false;
                            processNext();
                        }
                    }).setNegativeButton(kernel.loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
                        // No drops the rest, and the recursion prints the stopped summary.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            entries.clear();
                            processNext();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        // The head is read but not removed: it must stay queued so isMineRequest can match its
        // reply.
        Entry en = entries.get(0);
        switch(en.type) {
            case eOrder:
                kernel.trace(kernel.loadStringEx(R.string.IDS_DELETE_ORDER_REQUEST) + " " + en.descr);
                traceOperation(String.format(kernel.loadString(R.string.IDS_CLOSE_ALLORDERS_DESCR), en.descr));

                en.requestID = kernel.deleteOrder(en.get_currency(), en.get_order(), en.descr);
                break;
            case ePosBuy:
            case ePosSell: {
                Storage.TCurrency cur = kernel.storage.getCurrency(en.get_currency());
                boolean isBuy = en.type == EntryType.ePosBuy;

                // l counts the matching positions, v sums their absolute volumes, and n keeps the
                // idDeal of the last one seen.
                int l = 0;
                double v = 0;
                long n = 0;

                // summarize all positions of this currency on the same side
                Collection<Storage.TPosition> poss = cur.positions.values();
                for(Storage.TPosition p : poss) {
                    if((isBuy && (p.vol1 >= 0)) || (!isBuy && (p.vol1 < 0))) {
                        ++l;
                        v += Math.abs(p.vol1);
                        n = p.idDeal;
                    }
                }

                // The side may have no positions left by now, for example if they were closed
                // elsewhere; the entry is then finished without a request.
                if(l == 0) {
                    ++processed;
                    entries.remove(0);
                    processNext();
                    return;
                }

                // A long side is closed at the bid and a short side at the ask; !isBuy passes the
                // direction of the closing deal.
                String descr = kernel.getDealRequestDescription(cur.name, cur.decDigCount, v, isBuy ? cur.bid : cur.ask, !isBuy, false,
                        Common._TRATE_NULL_, Common._TRATE_NULL_, -1);

                kernel.trace(
                        kernel.loadStringEx(R.string.IDS_CLOSE_POSITION_REQUEST) + " " + descr);
                traceOperation(en.descr);

                // remember parameters to restore it after getting new broker's price
                en.order = n;
                en.vol = v;
                en.price = isBuy ? cur.bid : cur.ask;

                // One request closes the whole side of this currency; the returned id is what
                // later replies are matched against.
                en.requestID = kernel.closeAllPositions(cur.id, isBuy, descr);
            }
                break;
            default:
        }
    }

    /**
     * With nothing queued this closes the dialog. Otherwise it only sets paused and disables the
     * button; the run stops when the pending reply arrives and processNext sees the flag, and the
     * reply handlers enable the button again.
     */
    private void onCancel() {
        if(entries.isEmpty()) {
            closeBrokerPriceDlg();
            cancel();
            return;
        }

        paused = true;
        btnCancel.setEnabled(false);
    }

    /**
     * Marks the price dialog as cancelled before cancelling it and clears the reference, so
     * isMineRequest no longer asks it about replies.
     */
    private void closeBrokerPriceDlg() {
        if(broker_price_dlg != null) {
            broker_price_dlg.isPriceCancelled = true;
            broker_price_dlg.cancel();
            broker_price_dlg = null;
        }
    }

    /**
     * Appends to the log rather than replacing it, so the whole run stays visible.
     */
    private void traceResult(String s) {
        String summary = logView.getText().toString() + "\n" + s;
        logView.setText(summary);
    }

    /**
     * Replaces the current-operation line; processNext clears it with an empty string before each
     * step.
     */
    private void traceOperation(String s) {
        stcDescription.setText(s);
    }

    /**
     * A reply belongs here if the broker price dialog claims it or any queued entry carries that
     * id. Removed entries are no longer matched.
     */
    @Override
    public boolean isMineRequest(int pRequestID) {
        if(broker_price_dlg != null && broker_price_dlg.isMineRequest(pRequestID)) {
            return true;
        }
        for (Entry en : entries) {
            if(en.requestID == pRequestID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for a reply it handled and false for replies that are not its own, which fall
     * through the break statements, and for disconnects.
     */
    @Override
    public boolean onReceiveData(Common.ClOperType pOperation, int pRequestID,
                                 int pParam, long pErrCode, long pParam1,
                                 String pParam2, String pParam3, String pParam4, String pParam5) {
        switch (pOperation) {
            // In order mode a zero code here completes the head entry: its vol is added to
            // totalBal and it is logged as deleted. A non-zero code returns true without advancing
            // the queue.
            case eMakeOrder: {
                if(pRequestID == 0 || !isMineRequest(pRequestID))
                    break;

                if(pErrCode == 0) {
                    btnCancel.setEnabled(true);

                    ++processed;
                    Entry en = entries.remove(0);

                    if(Common.Is_NL(totalBal)) {
                        totalBal = 0;
                    }

                    totalBal += en.vol;

                    traceResult(String.format(kernel.loadString(R.string.IDS_CLOSE_ALLORDERS_SUCCESS),
                            en.descr));

                    processNext();
                }
            }
            return true;
            // Only failures are handled here. When ParseBigID2 of the code is 0, the head entry is
            // logged with the server text and counted as an error. Any other code leaves the entry
            // waiting.
            case eDeleteOrder: {
                if(pRequestID == 0 || !isMineRequest(pRequestID))
                    break;

                if(pErrCode != 0) {
                    if(Common.ParseBigID2(pErrCode) == 0) {
                        btnCancel.setEnabled(true);

                        ++processed;
                        Entry en = entries.remove(0);

                        String s = String.format(
                                kernel.loadString(R.string.IDS_CLOSE_ALLORDERS_ERROR), en.descr);
                        if(pParam3.length() > 0) {
                            s += " : " + pParam3;
                        }
                        traceResult(s);
                        ++errors;
                        processNext();
                    }
                }

                return true;
            }
            // A non-zero code means the broker offered a new price for a position close, and a
            // dialog lets the user accept it; a zero code counts as a failed close.
            case eNewBrokerPrice: {
                if(pRequestID == 0 || !isMineRequest(pRequestID))
                    break;

                btnCancel.setEnabled(true);

                // a non-zero code means the broker has offered a new price
                if(pErrCode != 0) {
                    // If the user paused while the request was pending, the offer is not shown and
                    // the run ends.
                    if(paused) {
                        entries.clear();
                        processNext();
                        return true;
                    }
                    // These defaults stay in place if no entry matches the request id.
                    boolean isBuy = true;
                    Storage.TCurrency cur = kernel.storage.new TCurrency();
                    long order = 0;
                    double vol = 0;
                    float price = 0;
                    for(Entry en : entries) {
                        if(en.requestID == pRequestID) {
                            // buy for close position is treated as sell
                            isBuy = (en.type != EntryType.ePosBuy);
                            cur = kernel.storage.getCurrency(en.get_currency());
                            vol = en.vol;
                            price = en.price;
                            order = en.order;
                            break;
                        }
                    }

                    // pParam2 carries the buy price and pParam3 the sell price, matching the price
                    // passed to BrokerPriceDlg.
                    String newPrice = isBuy ? pParam2 : pParam3;

                    traceResult(kernel.loadString(R.string.IDS_DEAL_REQUEST) + " " +
                            cur.name + " " +
                            kernel.loadString(isBuy ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " +
                            Common.toString(vol) + " " +
                            kernel.loadString(R.string.IDS_AT) + " " +
                            Common.toStringEx(price, cur.decDigCount) + " - " +
                            kernel.loadString(R.string.IDS_NEW_PRICE_OFFERED) + ": " +
                            newPrice + ".");

                    String title = String.format(Locale.ENGLISH,
                            "%1$s: " +
                            kernel.loadString(R.string.IDS_INSTRUMENT_) + " - %2$s, " +
                            kernel.loadString(R.string.IDS_VOLUME_) + " - %3$s, " +
                            kernel.loadString(R.string.IDS_PRICE_) + " - %4$s, %5$s",
                            kernel.loadString(isBuy ? R.string.IDS_BUY_B_VERB : R.string.IDS_SELL_B_VERB),
                            cur.name,
                            Common.toString(vol),
                            Common.toString(price, cur.decDigCount), kernel.loadString(R.string.IDS_NO_LOCK_));

                    title = kernel.getNewPriceDealDescription(title, newPrice, false);

                    broker_price_dlg = new BrokerPriceDlg(kernel,
                            cur.id, (int)pParam1, pErrCode, title,
                            !isBuy ? Common.toFloat(pParam3) : Common.toFloat(pParam2),
                            kernel.loadString(R.string.IDS_CLOSE_B_VERB),
                            isBuy, pParam);
                    // A cancelled dialog (rejected or expired) drops the head entry and sets
                    // paused and rejected, so processNext asks whether to continue. A confirmed
                    // price only logs; the entry stays queued until the close or deal reply
                    // arrives.
                    broker_price_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BrokerPriceDlg dlg = (BrokerPriceDlg) dialog;
                            if(dlg.isPriceCancelled) {
                                if(dlg.isPriceRejected) {
                                    traceResult(kernel.loadString(R.string.IDS_NEW_PRICE_REJECTED));
                                } else {
                                    traceResult(kernel.loadString(R.string.IDS_NEW_PRICE_EXPIRED));
                                }

                                ++processed;
                                entries.remove(0);
                                paused = true;
                                rejected = true;
                                processNext();
                            } else {
                                traceResult(kernel.loadString(R.string.IDS_NEW_PRICE_CONFIRMED));
                            }
                        }
                    });
                    broker_price_dlg.show();
                } else {
                    // A zero code is logged as a failed close, counted as an error, and the queue
                    // moves on.
                    closeBrokerPriceDlg();

                    String s = kernel.loadString(R.string.IDS_CLOSE_POSITION_ERROR);
                    if(pParam3.length() > 0) {
                        s += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + pParam3;
                    }
                    traceResult(s);
                    ++errors;

                    ++processed;
                    entries.remove(0);
                    processNext();
                }
            }
            return true;
            // The head is always removed here. On failure, the reason is logged only when
            // ParseBigID2 of the code is 0, but the error is counted either way. On success,
            // pParam3 is logged, pParam4 is added to totalBal and pParam5 is kept as the total's
            // label.
            case eClosePosition: {
                if(pRequestID == 0 || !isMineRequest(pRequestID))
                    break;

                btnCancel.setEnabled(true);

                closeBrokerPriceDlg();

                ++processed;

                Entry en = entries.remove(0);

                if(pErrCode != 0) {
                    if(Common.ParseBigID2(pErrCode) == 0) {
                        String s = kernel.loadString(R.string.IDS_CLOSE_POSITION_ERROR);
                        if(pParam3.length() > 0) {
                            s += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + pParam3;
                        }

                        traceResult(s);
                    }

                    ++errors;
                } else {
                    traceResult(pParam3);

                    if(Common.Is_NL(totalBal)) {
                        totalBal = 0;
                    }

                    totalBal += Common.toDouble(pParam4);
                    totalBalVal = pParam5;
                }

                processNext();
            }
            return true;
            // Handled the same way as eClosePosition: the head entry is finished, with an error
            // count or an added total.
            case eMakeDeal: {
                if(pRequestID == 0 || !isMineRequest(pRequestID))
                    break;

                btnCancel.setEnabled(true);

                closeBrokerPriceDlg();

                ++processed;

                Entry en = entries.remove(0);

                if(pErrCode != 0) {
                    if(Common.ParseBigID2(pErrCode) == 0) {
                        String s = kernel.loadString(R.string.IDS_CLOSE_POSITION_ERROR);
                        if(pParam3.length() > 0) {
                            s += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + pParam3;
                        }

                        traceResult(s);
                    }

                    ++errors;
                } else {
                    traceResult(pParam3);

                    if(Common.Is_NL(totalBal)) {
                        totalBal = 0;
                    }

                    totalBal += Common.toDouble(pParam4);
                    totalBalVal = pParam5;
                }

                processNext();
            }
            return true;

            // A lost connection closes the price dialog and this dialog at once, with no summary,
            // and still returns false.
            case eDisconnected:
            case eTotalDisconnected: {
                closeBrokerPriceDlg();
                cancel();
            }
            break;
        }
        return false;
    }
}
