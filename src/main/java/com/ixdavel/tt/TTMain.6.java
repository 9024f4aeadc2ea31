package com.ixdavel.tt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.Transaction;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;
import java.util.Locale;
import java.util.Vector;

public class TTMain extends AppCompatActivity {

    public QuotesView quotesView = null;
    public ChartView chartView = null;
    public SumPosView sumposView = null;
    public PositionsView positionsView = null;
    public OrdersView ordersView = null;
    public MarginView marginView = null;
    public AccHistView acchistView = null;
    public OrdHistView ordhistView = null;

    Handler handler = new Handler();                        //канал доступа к управляющему потоку
    public Connection connection = new Connection(this);    //описатель соединения
    public Storage storage = new Storage(this);             //хранилище данных

    //пользовательские настройки
    boolean quotes_expanded = true;     //развернуть заголовки в таблице цен
    public int view_page = -1;          //активная вкладка
    String currentDir = System.getProperty("user.dir");
    public int chart_currency;
    public int chart_interval;
    public Boolean chart_interval_per_cur;
    public int chart_depths;
    public String chart_scheme;

    byte current_day;
    public boolean lock;
    public boolean use_lock;
    public int time_offset;
    public double volume_start;
    public byte duration;
    public int tsd_start;
    public int deviation;
    double  balOperSum;                 //последняя введенная сумма ввода/вывода
    int     sent_timeout;
    public boolean auto_update;
    TVersion cancelled_ver;
    CTTime	 cancelled_time;
    public boolean show_order_res;      //результаты приема заявки
    public boolean show_deal_res;       //результаты совершения сделки
    public boolean show_balance_res;    //результаты ввода/вывода ден.средств
    public boolean show_gobjects;       //графические объекты на графике

    //коды IB для реального и демо счетов
    public String ibCodeReal;
    public String ibCodeDemo;

    Vector<String> logMessages;
    TextView logView;

    CTTime curTime;

    public boolean volumeStandartKB;
    public boolean priceStandartKB;
    public Vector<String> historyKB;

    NavigationView navigationView;

    public void setCancelledVersion(TVersion ver, CTTime time) {
        // The values are copied into the existing objects rather than replacing them, so both
        // fields must already exist.
        cancelled_ver.put(ver.get());
        cancelled_time.put(time.get());
        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            prefsEd.putInt("cancelled_ver", cancelled_ver.getInt());
            prefsEd.putInt("cancelled_time", cancelled_time.get());
            // commit writes synchronously, so both keys are saved together before this method
            // returns.
            prefsEd.commit();
        }
    }

    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data, String _ref, int _vol) {
        return connection.send(tr, op_type, operID, _data, _ref, _vol);
    }
    /**
     * The shorter overloads pass "" for the reference and 0 for the volume.
     */
    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data, String _ref) {
        return connection.send(tr, op_type, operID, _data, _ref, 0);
    }
    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data) {
        return connection.send(tr, op_type, operID, _data, "", 0);
    }

    public String getLoginPath() {
        String loginPath = currentDir;
        // With no current user the bare directory is returned. The check stops a double slash when
        // the directory is the root, for example "/" gives "/u1" while "/data" gives "/data/u1".
        if (connection.getCurrentLogin().user.length()>0) {
            if (loginPath.compareTo("/")!=0)
                loginPath += "/";
            loginPath += connection.getCurrentLogin().user;
        }
        return loginPath;
    }

    public void setAppTitle() {
        final TextView textView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.textView);
        // The header shows the user name only while connected with a non-empty login, and is blank
        // otherwise.
        if (isConnected() && getCurrentLogin().user.length()>0) {
            textView.setText(getCurrentLogin().user);
        } else {
            textView.setText("");
        }
    }

    void restoreSettings(boolean ask) {
        time_offset = 0;
        lock = true;
        use_lock = true;
        view_page = -1;
        volume_start = 100000;
        duration = 2;
        tsd_start = 100;
        deviation = 5;
        sent_timeout = 1800;
        auto_update = true;
        // Zero is stored as the cancelled version after a reset.
        cancelled_ver.put(0L);
        show_order_res = false;    //результаты приема заявки
        show_deal_res = true;      //результаты совершения сделки
        show_balance_res = true;   //результаты ввода/вывода ден.средств
        show_gobjects = true;      //графические объекты на графике
        quotes_expanded = true;

        // The margin data is kept while connected and cleared only when there is no connection.
        if (!isConnected())
            storage.margin.empty();

        chart_depths = 200;
        chart_scheme = "White";
        chart_interval = 1;
        // Set_NL takes the current value and returns the NL marker, which also clears balOperSum
        // below.
        chart_currency = Common.Set_NL(chart_currency);
        chart_interval_per_cur = false;

        balOperSum = Common.Set_NL(balOperSum); //последняя введенная сумма ввода/вывода
        cancelled_time.Set_NL();

        ibCodeReal = "";
        ibCodeDemo = "";

        // A byte field of -1 sits outside any real day number, so the next day comparison cannot
        // match it.
        current_day = -1;

        volumeStandartKB = false;
        priceStandartKB = false;
        historyKB.clear();

        if (ask) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(loadString(R.string.IDS_RESET_QUESTION))
                    .setCancelable(false)
                    .setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            // show() returns at once without waiting for an answer. Both buttons only dismiss the
            // dialog, so the view resets below run whichever button is pressed.
            alert.show();
        }

        // Every view field must already be assigned before this call, because each one is
        // dereferenced here without a check.
        quotesView.resetSettings();
        chartView.resetSettings();
        sumposView.resetSettings();
        positionsView.resetSettings();
        ordersView.resetSettings();
        marginView.resetSettings();
        acchistView.resetSettings();
        ordhistView.resetSettings();
    }

    //получение настроечного объекта для текущего логина
    public SharedPreferences getLoginPreferences() {
        // This returns null when no user is logged in. Callers must check for null before reading
        // or editing.
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        return getSharedPreferences(String.format(Locale.ENGLISH, "%1$s_%2$s", "LOGIN", connection.getCurrentLogin().user), Context.MODE_PRIVATE);
    }

    //получение настроечного объекта для текущего логина и конкретного кросс курса
    public SharedPreferences getChartPreferences(String cur) {
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        // The name pads chart_currency to six digits. For example, user "u1", currency 5 and cross
        // "EURUSD" give "LOGIN_u1_CHART000005_EURUSD". Locale.ENGLISH keeps the digits ASCII, so
        // the file name is the same on every device locale.
        return getSharedPreferences(String.format(Locale.ENGLISH,"%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", connection.getCurrentLogin().user, "CHART", chart_currency, cur), Context.MODE_PRIVATE);
    }

    //получение настроечного объекта для текущего логина и конкретного кросс курса для фрейма
    public SharedPreferences getChartFramePreferences(String cur, String frame) {
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        // This is the same name as in getChartPreferences with "_" and the frame appended, so
        // every frame gets its own preferences file.
        return getSharedPreferences(String.format(Locale.ENGLISH,"%1$s_%2$s_%3$s%4$06d_%5$s_%6$s", "LOGIN", connection.getCurrentLogin().user, "CHART", chart_currency, cur, frame), Context.MODE_PRIVATE);
    }

    public final void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt, final String descrExt2, final String descrExt3) {
        // The no-argument Handler is bound to the looper of the thread that built this activity,
        // so onReceiveNotify always runs there, in posting order. This holds even when sendNotify
        // is called from a network thread. The parameters are final so the anonymous Runnable can
        // capture them.
        handler.post(new Runnable() {
            public void run() {
                onReceiveNotify(operType, operID, id, ext, ext2, descr, descrExt, descrExt2, descrExt3);
            }
        });
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt, final String descrExt2) {
        sendNotify(operType, operID, id, ext, ext2, descr, descrExt, descrExt2, "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt) {
        sendNotify(operType, operID, id, ext, ext2, descr, descrExt, "", "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr) {
        sendNotify(operType, operID, id, ext, ext2, descr, "", "", "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2) {
        sendNotify(operType, operID, id, ext, ext2, "", "", "", "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext) {
        sendNotify(operType, operID, id, ext, 0, "", "", "", "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id) {
        sendNotify(operType, operID, id, 0, 0, "", "", "", "");
    };
    public void sendNotify(final Common.ClOperType operType, final int operID) {
        sendNotify(operType, operID, 0, 0, 0, "", "", "", "");
    };
    public void sendNotify(final Common.ClOperType operType) {
        sendNotify(operType, 0, 0, 0, 0, "", "", "", "");
    };

    public void trace(String str) {
        curTime.GetLocalTTime();
        String fmt = getString(R.string.IDS_TRADE_TIME_LOG_FORMAT);
        String msg = String.format(Locale.ENGLISH, fmt, curTime.GetHour(), curTime.GetMinute(), curTime.GetSecond())+" "+str;
        // The log keeps at most 100 entries: when the 101st is added, the oldest one is dropped.
        logMessages.add(msg);
        if (logMessages.size()>100)
            logMessages.remove(0);
        // The whole text is rebuilt on each call, with the newest entry first and the oldest last.
        StringBuilder msgSb = new StringBuilder(logMessages.get(logMessages.size()-1));
        for (int i=logMessages.size()-2; i>=0; --i)
            msgSb.append("\n"+logMessages.get(i));
        logView.setText(msgSb.toString());

    };

    public void trace(String fmt, Object ... args) {
        trace(String.format(Common.locale, fmt, args));
    }

    public void trace(int resId) {
        trace(getString(resId));
    };

    public void trace(int resId, Object ... args) {
        trace(String.format(Common.locale, getString(resId), args));
    }

    public void trace_error(int stringId, String src, String reason) {
        // The reason is appended only when src is non-empty. With an empty src the reason is
        // dropped.
        String str = String.format(Common.locale, "%s ", loadStringEx(stringId));
        if (src.length()>0) {
            str += (String.format(Common.locale, " %s", src));
            if (reason.length()>0) {
                str += ("\n"+loadStringEx(R.string.IDS_REASON_IS)+"\n");
                str += reason;
            }
        }
        trace(str);
    }

    public void trace_error(String str, String src, String reason) {
        String msg = String.format(Common.locale, "%s ", str);
        if (src.length()>0) {
            msg += (String.format(Common.locale, " %s", src));
            if (reason.length()>0) {
                msg += ("\n"+loadStringEx(R.string.IDS_REASON_IS)+"\n");
                msg += reason;
            }
        }
        trace(msg);
    }

    public void trace_error(int stringId, String reason) {
        // Unlike the other overloads, a non-empty reason is always joined with " - ", and no src
        // is involved.
        String str = String.format(Common.locale, "%s ", loadString(stringId));
        if (reason.length()>0) {
            str += (String.format(Common.locale, " - %s", reason));
        }
        trace(str);
    }

    //================ Преобразование для отображения в строки и наоборот ================//

    //печатает тип AH
    public String toStringAH(int type_ah) {
        // This returns the display name of the AH type found by storage.getAHType.
        return storage.getAHType(type_ah).strName;
    }

    //-----------------------------------------------------------------------------------------------

    //получение строки по флагам и типу заказа
    public String toOrderType(int flags, int type, boolean buy) {
        String str = "";

        // Flags are matched as single exact values, so a combination of bits gives "". For flags
        // 2, type 1 is a pending order. Any other type is labelled stop loss for buy and take
        // profit for sell, the same as flags 16.
        switch(flags) {
            case 1:  str = loadString(R.string.IDS_MARKET); break;
            case 2:
                if (type==1)
                    str = loadString(R.string.IDS_PENDING_L);
                else
                    str=loadString(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT);
                break;

            case 8:  str = loadString(R.string.IDS_ACTIVATION_L); break;
            case 4:  str = loadString(R.string.IDS_OCO); break;
            case 16: str = loadString(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT); break;
        };
        return str;
    }

    //получение строки по флагам и типу заказа
    public String toOrderTypeEn(int flags, int type, boolean buy) {
        String str = "";

        // This follows toOrderType branch for branch but uses loadStringEn for the labels.
        switch(flags) {
            case 1:  str = loadStringEn(R.string.IDS_MARKET); break;
            case 2:
                if (type==1)
                    str = loadStringEn(R.string.IDS_PENDING_L);
                else
                    str=loadStringEn(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT);
                break;

            case 8:  str = loadStringEn(R.string.IDS_ACTIVATION_L); break;
            case 4:  str = loadStringEn(R.string.IDS_OCO); break;
            case 16: str = loadStringEn(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT); break;
        };
        return str;
    }



    public boolean isBalanceOperation(int ah) {
        // This is a linear scan of all AH types. Bit 0x02 of Attributes marks a balance operation,
        // and an unknown id returns false.
        for(Storage.TAHType ahType: storage.ah_types.values()) {
            if (ahType.Id == ah)
                return (ahType.Attributes & 0x02)!=0;
        }
        return false;
    }

    //получение строки с состоянием заявки
    public String toOrderState(int state) {
        switch(state) {
            case 0x01:
                return loadString(R.string.IDS_WAIT);

            case 0x02:
                return loadString(R.string.IDS_COMPLETED);

            case 0x04:
                return loadString(R.string.IDS_CANCELLED);

            case 0x08:
                return loadString(R.string.IDS_DELETED_BY_USER);

            case 0x10:
                return loadString(R.string.IDS_DELETED_BY_TIMEOUT);

            case 0x20:
                return loadString(R.string.IDS_CHANGED);

            case 0x40:
                return loadString(R.string.IDS_DELETED_BY_MARGIN);

            // In Java the int literal 0xFFFFFF80 equals -128, so this case matches a state byte
            // 0x80 after sign extension to int. The bit flags 0x01 to 0x40 stay positive. Any
            // value not listed here, including combined bits, is looked up in storage.getOHType.
            case 0xFFFFFF80:
                return loadString(R.string.IDS_DELETED_BY_VOLUME);

            default:
                return storage.getOHType(state).strName;
        }

    }

    //получение ссылки
    public String toReference(int flags, int state, long ref, long ticket) {
        // Flags 2 and 8 format the same way. With state 1 the arrow points out from the known ids,
        // for example "12, 34 ->", or just "12 ->" when only one id is set. If both ids are NL the
        // switch breaks and the result is "".
        switch (flags) {
            case 2:
                if (state==1) {
                    if (!Common.Is_NL(ref) && !Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d, %d ->", ref, ticket);
                    } else if (!Common.Is_NL(ref)) {
                        return String.format(Locale.ENGLISH, "%d ->", ref);
                    } else if (!Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d ->", ticket);
                    }
                } else {
                    return String.format(Locale.ENGLISH, "<- %d", ref);
                }
                break;
            case 8:
                if (state==1) {
                    if (!Common.Is_NL(ref) && !Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d, %d ->", ref, ticket);
                    } else if (!Common.Is_NL(ref)) {
                        return String.format(Locale.ENGLISH, "%d ->", ref);
                    } else if (!Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d ->", ticket);
                    }
                } else {
                    return String.format(Locale.ENGLISH, "<- %d", ref);
                }
                break;
        };
        return "";
    }

    //получение OCO
    public String toOCO(int flags, int state, long ref, long ticket) {
        // Case 4 has no break and falls into case 16, and case 2 falls into case 8. Each
        // fallen-into test is the same as the one before it, so the result does not change. Any
        // code added between these cases will also run for the case above it.
        switch(flags) {
            case 4:
                if (state == 1 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
            case 16:
                if (state == 1 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
                break;
            case 2:
                if (state == 2 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
            case 8:
                if (state == 2 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
                break;
        }
        return "";
    }

    //получение цены стоп-лосса
    public float toStopLoss(int flags, int state, long ref, long ticket) {
        // Only flags 2 with state 1 can carry a stop-loss price. Every other combination returns
        // the NL value.
        switch(flags) {
            case 2:
                if (state == 1) {
                    float lss = 3.062541E38F;   //значение NL
                    // The order found by ref is checked first. The order found by ticket is
                    // consulted only if ref gave no stop order, so a stop order found by ref wins.
                    if (!Common.Is_NL(ref)) {
                        Storage.TOrder o = storage.getOrder(ref);
                        if (o.Stop)
                            lss=o.PriceABS;
                    }
                    if (Common.Is_NL(lss) && !Common.Is_NL(ticket)) {
                        Storage.TOrder o = storage.getOrder(ticket);
                        if (o.Stop)
                            lss=o.PriceABS;
                    }
                    return lss;

                }
        }
        return 3.062541E38F;
    }

    //получение цены тейк-профита
    public float toTakeProfit(int flags, int state, long ref, long ticket) {
        // This mirrors toStopLoss, but it takes the price of the first linked order whose Stop
        // flag is false.
        switch(flags) {
            case 2:
                if (state==1) {
                    float tps = 3.062541E38F;   //значение NL
                    if (!Common.Is_NL(ref)) {
                        Storage.TOrder o = storage.getOrder(ref);
                        if (!o.Stop)
                            tps=o.PriceABS;
                    }
                    if (Common.Is_NL(tps) && !Common.Is_NL(ticket)) {
                        Storage.TOrder o = storage.getOrder(ticket);
                        if (!o.Stop)
                            tps=o.PriceABS;
                    }
                    return tps;
                }
        }
        return 3.062541E38F;
    }

    //получение строки с состоянием запроса на вывод
    public String toWithdrawalState(short state) {
        // Withdrawal states are single bit values. Any unlisted or combined value gives "".
        switch(state) {
            case 1:
                return loadString(R.string.IDS_ACTIVE);
            case 2:
                return loadString(R.string.IDS_PERFORMED);
            case 4:
                return loadString(R.string.IDS_CANCELLEDBYUSER);
            case 8:
                return loadString(R.string.IDS_REJECTED_BY_MANAGER);
            case 16:
                return loadString(R.string.IDS_PROCESSING);
            default:
                return "";
        }
    }

    //получение типа письма
    public String toEMailType(byte type) {
        // Type 0 is HTML and type 1 is plain text. Any other value gives "".
        switch(type) {
            case 0:
                return loadString(R.string.IDS_HTML);
            case 1:
                return loadString(R.string.IDS_PLAIN_TEXT);
            default:
                return "";
        }
    }

    //получение строки со строкой пола
    public String toGender(byte gender) {
        // The codes run from 1, so 0 and any unknown value give "".
        switch(gender) {
            case 1:
                return loadString(R.string.IDS_MALE);
            case 2:
                return loadString(R.string.IDS_FEMALE);
            default:
                return "";
        }
    }

    //получение строки со строкой семейного положения
    public String toMaritalStatus(byte ms) {
        // As with gender, 0 and any unknown code give "".
        switch(ms) {
            case 1:
                return loadString(R.string.IDS_MARRIED);
            case 2:
                return loadString(R.string.IDS_SINGLE);
            default:
                return "";
        }
    }


    //описание рыночной операции
    //[cp], [Buy/Sell] [volume] at [price] ([lock/no lock])[, SL[sl]][, TP[tp]][, TSD[tsd]].
    public String getDealRequestDescription(String cp, int digits, double volume, float price, boolean buy, boolean lock, float sl, float tp, int tsd) {
        String cp_en = Common.toStringEx(cp);
        String msg = cp_en+", "+loadStringEx(buy==true?R.string.IDS_BUY_:R.string.IDS_SELL_);
        msg += " "+Common.toStringEx(volume);
        msg += " "+loadStringEx(R.string.IDS_AT);
        msg += " "+Common.toStringEx(price, digits);
        msg += " ("+loadStringEx(lock?R.string.IDS_LOCK_:R.string.IDS_NO_LOCK_)+")";
        // NL marks an unset stop loss, take profit or trailing distance, and each unset one is
        // left out of the text.
        if (!Common.Is_NL(sl))
            msg+=", "+loadStringEx(R.string.IDS_SL)+Common.toString(sl, digits);
        if (!Common.Is_NL(tp))
            msg+=", "+loadStringEx(R.string.IDS_TP)+Common.toString(tp, digits);
        if (!Common.Is_NL(tsd))
            msg+=", "+loadStringEx(R.string.IDS_TSD)+Common.toString(tsd);
        msg+=". ";
        return msg;
    }

    //сообщение о новой цене выполнения рыночного поручения
    public String getNewPriceDealDescription(String symb, String price, boolean bo_deleted) {
        String str = String.format(Common.locale, loadString(R.string.IDS_PRICE_HAS_CHANGED_FORMAT), symb, price);
        // The note about cancelled broker price orders is appended only when bo_deleted is true.
        if (bo_deleted==true)
            str += " "+loadString(R.string.IDS_BROKER_PRICE_ORDERS_CANCELLED);
        return str;
    }

    //описание события закрытия позиции
    public String getClosePositionDescription(long volume, String cp, int digits, double cv, float price, boolean buy) {
        String msg;
        // An NL volume means the whole summary position for cp is being closed, which uses the
        // short request format. Otherwise the volume, cross, direction, cv and price are listed.
        if (Common.Is_NL(volume)) {
            msg = String.format(Common.locale, loadString(R.string.IDS_CLOSE_SUM_POSITION_REQUEST_FORMAT), Common.toStringEx(cp));
        } else {
            msg = String.format(Locale.ENGLISH, "%1$s %2$s %3$s %4$s"+loadStringEx(R.string.IDS_DIR_AT)+"%5$s", Common.toNumberEx(volume), Common.toStringEx(cp), loadStringEx(buy==true?R.string.IDS_BUY_:R.string.IDS_SELL_), Common.toStringEx(cv), Common.toStringEx(price, digits));
        }
        return msg;
    }

    //описание события расблокировки позиции
    public String getUnlockPositionsDescription(long deb, long cred, String cp) {
        // The debit and credit volumes come first, followed by the cross name.
        String msg = String.format(Locale.ENGLISH, "%1$s %2$s %3$s", Common.toNumberEx(deb), Common.toNumberEx(cred), Common.toStringEx(cp));
        return msg;
    }

    //описание отложенной операции
    //[cp], [Buy/Sell] [limit/stop] [volume] at [price] ([lock/no lock])[, SL[sl]][, TP[tp]][, TSD[tsd]], [gtc/daily].
    public String getPendingOrderDescription(boolean buy, boolean lock, boolean limit, String cp, int digits, double volume, float price, float sl, float tp, int tsd, boolean gtc) {
        String cp_en = Common.toStringEx(cp);
        String msg = cp_en+", "+loadStringEx(buy?R.string.IDS_BUY_:R.string.IDS_SELL_);
        msg += " "+loadStringEx(limit?R.string.IDS_LIMIT_:R.string.IDS_STOP_);
        msg += " "+Common.toStringEx(volume);
        msg += " "+loadStringEx(R.string.IDS_AT);
        msg += " "+Common.toStringEx(price, digits);
        msg += " ("+loadStringEx(lock?R.string.IDS_LOCK_:R.string.IDS_NO_LOCK_)+")";
        if (!Common.Is_NL(sl))
            msg+=", "+loadStringEx(R.string.IDS_SL)+Common.toStringEx(sl, digits);
        if (!Common.Is_NL(tp))
            msg+=", "+loadStringEx(R.string.IDS_TP)+Common.toStringEx(tp, digits);
        if (!Common.Is_NL(tsd))
            msg+=", "+loadStringEx(R.string.IDS_TSD)+Common.toString(tsd);
        // Every description ends with the validity, either good-till-cancelled or daily, and then
        // ". ".
        msg+=", "+loadStringEx(gtc?R.string.IDS_GTC:R.string.IDS_DAILY)+". ";
        return msg;
    }


}
