/*
 * Edits the stored list of logins through a working copy that is written back only when OK is
 * pressed. initDialog fills a ListAdapter with ConnLogin objects built from connection.logins and
 * sorts them by their text. Each row opens an Edit/Delete menu, and the Add button, rehooked in
 * onResume, opens LoginEditDlg. Add and edit results arrive through that dialog's dismiss listener
 * into doAdd and doEdit, while a delete removes the row and records the name in deleted. commit
 * replaces connection.logins with the adapter contents, saves them and drops the settings of
 * deleted names; Cancel leaves connection.logins untouched.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.Connection;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Vector;

public class LoginsDlg extends DialogFragment
{
    TTMain kernel;
    ListView listBox;
    int selectedItem;

    /**
     * Created once per fragment instance and reused on later starts. It holds the pending adds,
     * edits and deletes until commit.
     */
    ListAdapter adapter;

    /**
     * User names removed in this session. Their settings are deleted on commit unless the name is
     * in the list again by then.
     */
    Vector<String> deleted;

    // comparator for sort
    public class EmpComparator implements Comparator<Connection.ConnLogin>
    {
        int sortIndex;
        /**
         * Orders entries by ConnLogin.toString(), the same text each row shows, so the list reads
         * in UTF-16 order of that text.
         */
        public int compare(Connection.ConnLogin a, Connection.ConnLogin b) {
            return a.toString().compareTo(b.toString());
        }
    }

    EmpComparator comparator;

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain)getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(inflater.inflate(R.layout.logins_dlg, null))
               .setTitle(R.string.IDS_LOGINS)
               .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()  {
                   public void onClick(DialogInterface dialog, int id) {
                       // Only OK commits. Cancel and back skip commit, so connection.logins keeps
                       // its earlier contents.
                       commit();
                   }
               })
               .setNeutralButton(R.string.IDS_ADD, new DialogInterface.OnClickListener() {
                    // Left empty: the Add handler is set in onResume, so pressing Add does not
                    // close this dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
               })
               .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // do nothing
                   }
               });

        return builder.create();
    }

    public void onStart() {
        super.onStart();

        initDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        final AlertDialog d = (AlertDialog)getDialog();
        if (d == null)
            return;

        // Replacing the neutral button's listener keeps the list open while LoginEditDlg is shown
        // on top of it.
        d.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LoginEditDlg d = new LoginEditDlg();

                Bundle bundle = new Bundle();
                // Only save is passed. No user gives the add title, no real key leaves the server
                // unselected, and save=true starts with the password checkbox ticked.
                bundle.putBoolean("save", true);
                d.setArguments(bundle);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // result 1 means OK in the edit dialog passed validation. Any other close
                        // adds nothing.
                        if (d.result == 1)
                            doAdd(d.user, d.pass, d.real, d.save);
                    }
                });
                d.show(kernel.getSupportFragmentManager(), "LoginEditDlg");
            }
        });
    }

    /**
     * Runs on every onStart. The list is built from connection.logins and deleted is reset only
     * the first time; later calls keep the working copy.
     */
    void initDialog() {
        selectedItem = -1;

        listBox = (ListView)getDialog().findViewById(R.id.listLogins);
        // Later starts only reattach the existing adapter, which keeps the pending changes and the
        // deleted names.
        if (adapter != null) {
            listBox.setAdapter(adapter);
            return;
        }

        comparator = new EmpComparator();

        adapter = new ListAdapter(kernel, android.R.layout.simple_list_item_checked);
        deleted = new Vector<>();
        adapter.sort(comparator);
        listBox.setAdapter(adapter);

        adapter.clear();
        // Each row holds a ConnLogin built from a stored entry through kernel.connection's
        // inner-class constructor. Edits act on these row objects, and commit builds stored
        // entries from them again.
        for (int i = 0; i < kernel.connection.logins.size(); i++)
            adapter.add(kernel.connection.new ConnLogin(kernel.connection.logins.get(i)));
        adapter.sort(comparator);
        listBox.setAdapter(adapter);
    }

    /**
     * The stored list is cleared and rebuilt from the adapter in display order, then saved, before
     * the settings of deleted names that are not in the list again are removed. If the current
     * login was so deleted, its record is emptied.
     */
    public void commit() {
        // connection.logins is rebuilt in adapter order, which is sorted by display text.
        kernel.connection.logins.clear();

        for (int i = 0; i < adapter.getCount(); i++) {
            Connection.ConnLogin login = kernel.connection.new ConnLogin(adapter.getItem(i));
            kernel.connection.logins.add(login);
        }

        kernel.connection.saveLogins();

        // delete settings which were stored for the deleted logins
        for (int i = 0; i < deleted.size(); i++) {
            // hasLogin looks in the rebuilt connection.logins. Deleting "bob" and then adding
            // "bob" again leaves deleted = ["bob"], but the name is found, so its settings are
            // kept.
            if (hasLogin(deleted.elementAt(i)))
                continue;
            kernel.deleteLoginSettings(deleted.elementAt(i));
            if (kernel.getCurrentLogin().user.equals(deleted.elementAt(i)))
                kernel.getCurrentLogin().empty();
        }
    }

    /**
     * Linear scan with exact, case-sensitive equals. It returns false when the list is empty.
     */
    private boolean hasLogin(String user) {
        for (int i = 0; i < kernel.connection.logins.size(); i++)
            if (kernel.connection.logins.get(i).user.equals(user))
                return true;
        return false;
    }

    /**
     * Names are not checked for duplicates, so a name already listed is added as a second row. The
     * list is then re-sorted.
     */
    public void doAdd(String user, String pass, boolean real, boolean save) {
        adapter.add(kernel.connection.new ConnLogin(user, pass, real, save));
        adapter.sort(comparator);
        listBox.setAdapter(adapter);
    }

    /**
     * index is the row position when the menu was opened. The entry is changed in place and
     * re-sorted, so it can move to another row.
     */
    public void doEdit(int index, String user, String pass, boolean real, boolean save) {
        Connection.ConnLogin login = adapter.getItem(index);
        login.user = user;
        login.pass = pass;
        login.real = real;
        login.save = save;
        adapter.sort(comparator);
        listBox.setAdapter(adapter);
    }

    public final static int MENU_ADD = 1;
    public final static int MENU_EDIT = 2;
    public final static int MENU_DELETE = 3;

    /**
     * Rows are inflated from text_button_row in getView rather than from the resource given to the
     * constructor. Both the name and the button open createContextMenu for that row.
     */
    class ListAdapter extends ArrayAdapter<Connection.ConnLogin>
    {
        public ListAdapter(Context context, int resId) {
            super(context, resId);
        }

        public void createContextMenu(final int index) {
            // While connected, the login now in use can be neither edited nor deleted. Only a
            // notice with Cancel appears.
            if (kernel.isConnected() && adapter.getItem(index).user.equals(kernel.connection.login.user)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                builder.setMessage(kernel.loadString(R.string.IDS_LOGIN_EDIT_FORBIDDEN))
                        .setNegativeButton(kernel.loadString(R.string.IDS_CANCEL), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                final CharSequence[] items = {
                        kernel.loadString(R.string.IDS_EDIT), kernel.loadString(R.string.IDS_DELETE)
                };

                builder.setTitle(kernel.loadString(R.string.IDS_MENU));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    // The ConnLogin is captured when the menu is built, so Delete removes that
                    // object even if sorting has moved it.
                    final Connection.ConnLogin login = adapter.getItem(index);

                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        switch (item) {
                            case 0: {
                                final LoginEditDlg d = new LoginEditDlg();

                                Bundle bundle = new Bundle();
                                // The current values are passed, so LoginEditDlg opens with the
                                // property title, the saved password and the server preselected
                                // from real.
                                bundle.putString("user", login.user);
                                bundle.putString("pass", login.pass);
                                bundle.putBoolean("real", login.real);
                                bundle.putBoolean("save", login.save);
                                d.setArguments(bundle);

                                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        // As with Add, only a validated OK (result 1) changes the
                                        // row.
                                        if (d.result == 1)
                                            doEdit(index, d.user, d.pass, d.real, d.save);
                                    }
                                });
                                d.show(kernel.getSupportFragmentManager(), "LoginEditDlg");
                                break;
                            }
                            case 1: {
                                String msg = String.format(Common.locale, kernel.loadString(R.string.IDS_DELETE_LOGIN_FORMAT), login);

                                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                                builder.setMessage(msg)
                                        .setCancelable(false)
                                        .setPositiveButton(kernel.loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                // The row leaves the working copy now. The name's
                                                // settings are deleted only when commit runs and the
                                                // name is not back in the list.
                                                adapter.remove(login);
                                                deleted.add(login.user);
                                            }
                                        })
                                        .setNegativeButton(kernel.loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            }
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        public View getView(final int index, View view, ViewGroup parent) {
            // Only newly inflated views are mirrored. A recycled view already carries the flip it
            // got when it was created.
            if (view == null) {
                LayoutInflater inflater = kernel.getLayoutInflater();
                view = inflater.inflate(R.layout.text_button_row, parent, false);
                // In right-to-left layouts the button image is flipped horizontally, but only on
                // API 17 (JELLY_BEAN_MR1) or later.
                if (kernel.isRTL()) {
                    boolean mirror = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
                    if (mirror) {
                        ImageView imgBtn = (ImageView)view.findViewById(R.id.text2);
                        imgBtn.setScaleX(-1);
                    }
                }
            }

            Connection.ConnLogin login = getItem(index);

            TextView edtName = (TextView)view.findViewById(R.id.text1);
            edtName.setText(login.toString());
            // Listeners are set on every call, because a recycled row view would otherwise keep
            // the index of the row it last showed.
            edtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createContextMenu(index);
                }
            });

            ImageView btn = (ImageView)view.findViewById(R.id.text2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    createContextMenu(index);
                }
            });

            return view;
        }
    }
}
