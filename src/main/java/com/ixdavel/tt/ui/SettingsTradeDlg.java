/*
 * Edits trade settings that live as public fields on the hosting TTMain activity: lock use and
 * lock mode, starting volume, order duration, trailing-stop distance and price deviation.
 * onCreateDialog builds an AlertDialog from a layout, onStart fills the controls from the kernel
 * fields through initDialog, and onResume rewires the buttons so that OK runs commit, which
 * validates the input and writes it back. Deviation is edited in a nested DeviationDlg whose
 * callback writes kernel.deviation at once. On dismissal the dialog calls kernel.replaceWindow and
 * then an optional listener, and onReceiveData closes it on a total disconnect.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

public class SettingsTradeDlg extends DialogFragment implements IReceiverWnd {
    /**
     * Host activity, set by casting getActivity() in onCreateDialog, so the dialog must be shown
     * from a TTMain or the cast throws ClassCastException.
     */
    TTMain kernel;

    // Setup
    private CheckBox chkUseLock;

    private Spinner cmbLock;
    /**
     * Holds two items, ON with id 1 and OFF with id 0; commit turns the selected id back into the
     * boolean kernel.lock.
     */
    private ArrayAdapter<ListItem> adpLock;

    private EditText edtVolume;

    private Spinner cmbDuration;
    /**
     * Holds GTC with id 2 and DAILY with id 1; commit stores the selected id into kernel.duration
     * as a byte.
     */
    private ArrayAdapter<ListItem> adpDuration;

    private EditText edtTSDistance;

    /**
     * Display only: the deviation value changes solely through btnDeviation and the DeviationDlg
     * callback.
     */
    private TextView edtDeviation;
    private Button btnDeviation;

    /**
     * Null means no listener; the value is set with setOnDismissListener.
     */
    private OnDismissListener onDismissListener = null;

    public SettingsTradeDlg() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.kernel = (TTMain) this.getActivity();
        // Get the layout inflater
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // These click listeners do nothing; onResume replaces the buttons' View listeners with
        // ones that decide whether the dialog closes.
        builder.setView(inflater.inflate(R.layout.settings_trade_dlg, null)).setTitle(R.string.IDS_TRADE_SETTINGS)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }

    /**
     * Pairs the text the spinner shows (ArrayAdapter displays toString) with the integer id that
     * commit maps back to a kernel field.
     */
    public class ListItem {
        String name;
        int id;

        public ListItem(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String toString() {
            return name;
        }

        public int toID() {
            return id;
        }
    }

    public void onResume() {
        super.onResume();

        // Ugly hack to prevent close of dialog at button click if validation fail
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog() is null when the fragment runs without a dialog, and then there are no
        // buttons to rewire.
        if (dialog == null) {
            return;
        }

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            // A direct View listener replaces AlertDialog's handling, which would close the dialog
            // on any click, so dismiss runs only when onOK returns true and an invalid field
            // leaves the dialog open for correction.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOK())
                        dismiss();
                }
            });
        }

        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onCancel always returns true, so Cancel always closes without calling
                    // commit; a deviation already chosen in DeviationDlg stays in
                    // kernel.deviation.
                    if (onCancel())
                        dismiss();
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class is notified first, then the host through onDismiss(), then the external
        // listener.
        super.onDismiss(dialog);
        onDismiss();
        if (onDismissListener != null) {
            onDismissListener.onDismiss(getDialog());
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void onStart() {
        super.onStart();

        // Runs on every start, so the controls are filled again from the kernel fields each time
        // and unsaved edits are lost.
        this.initDialog();
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    /**
     * Like getString, getInt and getLong below, returns def when the fragment has no arguments or
     * lacks the key, otherwise the stored value.
     */
    boolean getBoolean(String key, boolean def) {
        if (this.getArguments() == null)
            return def;

        if (!this.getArguments().containsKey(key))
            return def;

        return this.getArguments().getBoolean(key);
    }

    String getString(String key, String def) {
        if (this.getArguments() == null)
            return def;

        if (!this.getArguments().containsKey(key))
            return def;

        return this.getArguments().getString(key);
    }

    int getInt(String key, int def) {
        if (this.getArguments() == null)
            return def;

        if (!this.getArguments().containsKey(key))
            return def;

        return this.getArguments().getInt(key);
    }

    long getLong(String key, long def) {
        if (this.getArguments() == null)
            return def;

        if (!this.getArguments().containsKey(key))
            return def;

        return this.getArguments().getLong(key);
    }

    protected boolean onOK() {
        return this.commit();
    }

    private boolean onCancel() {
        return true;
    }

    void initDialog() {
        // replaceWindow runs before appendWindow; onDismiss also calls replaceWindow.
        kernel.replaceWindow(this);
        kernel.appendWindow(this);

        // New adapters are made on each call, so the clear() calls below run on empty adapters.
        adpLock = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpLock.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDuration = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpDuration.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        chkUseLock = (CheckBox) getDialog().findViewById(R.id.chkUseLock);
        cmbLock = (Spinner) getDialog().findViewById(R.id.cmbLock);
        edtVolume = (EditText) getDialog().findViewById(R.id.edtVolume);
        cmbDuration = (Spinner) getDialog().findViewById(R.id.cmbDuration);
        edtTSDistance = (EditText) getDialog().findViewById(R.id.edtTSDistance);
        edtDeviation = (TextView) getDialog().findViewById(R.id.edtDeviation);
        btnDeviation = (Button) getDialog().findViewById(R.id.btnDeviation);

        cmbLock.setAdapter(adpLock);
        cmbDuration.setAdapter(adpDuration);

        chkUseLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The lock spinner is enabled only while the checkbox is checked, but commit reads
                // its selection either way.
                cmbLock.setEnabled(chkUseLock.isChecked());
            }
        });

        btnDeviation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviationDlg dlg = new DeviationDlg();
                Bundle args = new Bundle();
                // The nested dialog starts from the current kernel value under the key
                // "deviation".
                args.putInt("deviation", kernel.deviation);
                dlg.setArguments(args);
                dlg.setOnValueChangedListener(new DeviationDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int value) {
                        // Stored before any display: -1 shows IDS_NONE, 0 shows IDS_ANY, and any
                        // other value, for example 5, is shown through IDS_DEVIATION_FORMAT with
                        // Common.toString(5).
                        kernel.deviation = value;
                        if (kernel.deviation == -1)
                            edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
                        else if (kernel.deviation == 0)
                            edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
                        else
                            edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(kernel.deviation)));
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "DeviationDlg");
            }
        });

        chkUseLock.setChecked(kernel.use_lock);

        // setChecked fires the listener only when the state changes, so the enabled state is set
        // directly for the case where it stays the same.
        cmbLock.setEnabled(kernel.use_lock);
        adpLock.clear();
        adpLock.add(new ListItem(kernel.loadString(R.string.IDS_ON), 1));
        adpLock.add(new ListItem(kernel.loadString(R.string.IDS_OFF), 0));
        cmbLock.setAdapter(adpLock);
        // Selects the item whose id matches kernel.lock; true gives id 1 and so index 0 (ON).
        for (int i = 0; i < adpLock.getCount(); i++)
            if (adpLock.getItem(i).toID() == (kernel.lock ? 1 : 0)) {
                cmbLock.setSelection(i, true);
                break;
            }

        edtVolume.setText(Common.toString(kernel.volume_start, false));

        adpDuration.clear();
        adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_GTC), 2));
        adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_DAILY), 1));
        cmbDuration.setAdapter(adpDuration);
        // Unless Common.Is_NL(kernel.duration) holds, the item with a matching id is selected, and
        // a value matching neither id leaves the spinner's own selection; otherwise the first
        // item, GTC, is selected.
        if (!Common.Is_NL(kernel.duration)) {
            for (int i = 0; i < adpDuration.getCount(); i++)
                if (adpDuration.getItem(i).toID() == kernel.duration) {
                    cmbDuration.setSelection(i, true);
                    break;
                }
        } else
            cmbDuration.setSelection(0, true);

        if (kernel.deviation == -1)
            edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
        else if (kernel.deviation == 0)
            edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
        else
            edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(kernel.deviation)));

        edtTSDistance.setText(Common.toString(kernel.tsd_start));
    }

    public boolean commit() {
        kernel.use_lock = chkUseLock.isChecked();

        // With no selection (index -1) lock falls back to true.
        kernel.lock = true;
        // Get selected value
        int index = cmbLock.getSelectedItemPosition();
        if (index >= 0)
            kernel.lock = adpLock.getItem(index).toID() == 1;

        // On failure commit returns false with use_lock and lock already written to the kernel,
        // while the volume and the later fields stay unchanged.
        if (!Common.DDV_IsVolumeValid(kernel, edtVolume.getText().toString(), R.string.IDS_VOLUME))
            return false;
        kernel.volume_start = Common.toDouble(edtVolume.getText().toString());

        // With no selection duration falls back to 2, the id of GTC.
        kernel.duration = 2;
        // Get selected value
        index = cmbDuration.getSelectedItemPosition();
        if (index >= 0)
            kernel.duration = (byte) adpDuration.getItem(index).toID();

        if (!Common.DDV_IsLongValid(kernel, edtTSDistance.getText().toString(), R.string.IDS_TRAIDING_STOP_DISTANCE))
            return false;
        // Runs after the long check: a value above 999999999, for example 1000000000, shows a
        // format error and keeps the dialog open.
        if (Common.toInt(edtTSDistance.getText().toString()) > 999999999) {
            Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_TRAIDING_STOP_DISTANCE);
            return false;
        }
        kernel.tsd_start = Common.toInt(edtTSDistance.getText().toString());

        // Runs only after every check has passed.
        kernel.saveCommonSettings();

        return true;
    }

    /**
     * dismiss() leads to onDismiss, which notifies the kernel and the listener.
     */
    public void cancel() {
        this.dismiss();
    }

    public void initKeyboard() {
    }

    public void onConfigurationChanged() {
        initKeyboard();
    }

    /**
     * Always false, so no request ID is claimed by this dialog.
     */
    public boolean isMineRequest(int ID) {
        return false;
    }

    public boolean onReceiveData(Common.ClOperType eClOper, int eDataFeedOper, int eRequestOper, long instrumentID, long otherID, String v0,
                                 String v1, String v2, String v3) {
        // A total disconnect closes the dialog and reports the event handled; eDisconnected and
        // eAuthorized are reported handled with no action, and any other type returns false.
        switch (eClOper) {
            case eTotalDisconnected:
                this.dismiss();
                return true;
            case eDisconnected:
            case eAuthorized:
                return true;
            default:
                return false;
        }
    }
}
