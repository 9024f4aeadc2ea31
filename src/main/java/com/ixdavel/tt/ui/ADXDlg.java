/*
 * Edits the settings of an ADX chart indicator in a two-tab dialog. The data tab holds period,
 * offset and moving-average type, and the view tab holds colour, line style and width for the DI+,
 * DI- and ADX lines. Plain int fields are the shared state: getProperty fills them from an ADX,
 * onCreate finds the views and calls onInitDialog to push the fields into the widgets, the OK
 * handler validates and reads the widgets back, and putProperty copies the fields onto an ADX.
 * getProperty must run before onCreate for the widgets to show that object's values, and only OK
 * sets result to 1, so callers check it before putProperty.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.ADX;
import com.ixdavel.tt.trans.Common;

/**
 * ADXダイアログ
 */
public class ADXDlg extends CustomDialog
{
    // [カラーピッカー]
    TextView	edtColorDIp, edtColorDIm;	// 表示色
    /**
     * Swatch views whose background is the only thing this class sets, to show the colour
     * currently held in the matching colour field.
     */
    TextView	edtColorADX;
    /**
     * Each button opens a colour picker for its line; the picked colour is written straight into
     * the field.
     */
    Button	btnColorDIp, btnColorDIm;
    Button	btnColorADX;

    // [データ]
    EditText		edtPeriod	;	// パラメータ１
    EditText		edtOffset	;	// パラメータ２
    /**
     * Holds the moving-average choice; its selection maps to maType through the ID of the adapter
     * item, not through the position.
     */
    Spinner		cmbMethod	;

    // [表示]---------------------------------------------------------
    Spinner		cmbStyleDIp, cmbStyleDIm;	// 表示スタイル
    Spinner		cmbStyleADX;
    Spinner		cmbWidthDIp, cmbWidthDIm;	// 表示幅
    Spinner		cmbWidthADX;

    /**
     * OK commits the widget values into the fields; Cancel leaves the fields as they are.
     */
    Button		btnOK, btnCancel;
    TextView	stcTitle;
    //---------------------------------------------------------------
    public int	result;

    // [データ]
    int	period		= 21;
    /**
     * maType 0 matches the ID of the simple moving-average item, so a dialog that never had
     * getProperty called preselects simple.
     */
    int	offset		= 0;
    int	maType		= 0;

    // [表示]
    int	colorDIp;
    int	colorDIm;
    int	colorADX;
    /**
     * Style IDs follow the adapters: 0 is solid and 1 is dashed, so every line starts solid.
     */
    int	styleDIp	= 0;
    int	styleDIm	= 0;
    int	styleADX	= 0;
    /**
     * Width IDs equal the pixel count in the item label (1 to 3); ADX defaults to 2, so it starts
     * thicker than the DI lines.
     */
    int	widthDIp	= 1;
    int	widthDIm	= 1;
    int	widthADX	= 2;
    //---------------------------------------------------------------

    ArrayAdapter<ListItem>	adpMethod;
    /**
     * Built once in the constructor and reattached on every onInitDialog; each ListItem pairs a
     * label with the int ID that the fields store.
     */
    ArrayAdapter<ListItem>	adpStyleDIp, adpWidthDIp;
    ArrayAdapter<ListItem>	adpStyleDIm, adpWidthDIm;
    ArrayAdapter<ListItem>	adpStyleADX, adpWidthADX;

    // [タブ]
    TabHost	tabHost;

    /**
     * Prepares the default colours and all adapter contents; views do not exist yet, so nothing
     * here touches a widget.
     */
    public ADXDlg( TTMain kernel )
    {
        // Tablets pass theme 0, other devices the kernel's theme ID.
        super( kernel, (kernel.isTabled) ? 0 : kernel.getThemeId(true) );
        
        isChild	= true;

        // Starting colours come from the kernel's defaults; getProperty replaces them when called.
        colorDIp	= kernel.getDefaultColor(49);
        colorDIm	= kernel.getDefaultColor(41);
        colorADX	= kernel.getDefaultColor(50);
        
        adpMethod = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpMethod.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Exponential gets ID 1 and simple ID 0; the sort that follows can reorder them, so the
        // code must look up positions by ID.
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_EXPONENTIAL),	1	));
        adpMethod.add(new ListItem(kernel.loadString(R.string.IDS_MA_SIMPLE)		,	0	));
        adpMethod.sort(new ListItemComparator());


        // [表示] DI+ : 線の種類
        adpStyleDIp	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyleDIp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Dashed is added first with ID 1 and solid second with ID 0, so position and ID are
        // swapped: style 0 sits at position 1.
        adpStyleDIp.add(new ListItem(kernel.loadString(R.string.IDS_DASH)	, 1));
        adpStyleDIp.add(new ListItem(kernel.loadString(R.string.IDS_SOLID)	, 0));

        // [表示] DI+ : 線の太さ
        adpWidthDIp	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDIp.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Items are in width order, so here position is the width minus one, e.g. width 2 at
        // position 1.
        adpWidthDIp.add(new ListItem(kernel.loadString(R.string.IDS_1PX)	, 1));
        adpWidthDIp.add(new ListItem(kernel.loadString(R.string.IDS_2PX)	, 2));
        adpWidthDIp.add(new ListItem(kernel.loadString(R.string.IDS_3PX)	, 3));

        // [表示] DI- : 線の種類
        adpStyleDIm	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyleDIm.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpStyleDIm.add(new ListItem(kernel.loadString(R.string.IDS_DASH)	, 1));
        adpStyleDIm.add(new ListItem(kernel.loadString(R.string.IDS_SOLID)	, 0));

        // [表示] DI- : 線の太さ
        adpWidthDIm	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthDIm.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthDIm.add(new ListItem(kernel.loadString(R.string.IDS_1PX)	, 1));
        adpWidthDIm.add(new ListItem(kernel.loadString(R.string.IDS_2PX)	, 2));
        adpWidthDIm.add(new ListItem(kernel.loadString(R.string.IDS_3PX)	, 3));

        // [表示] ADX : 線の種類
        adpStyleADX	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpStyleADX.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpStyleADX.add(new ListItem(kernel.loadString(R.string.IDS_DASH)	, 1));
        adpStyleADX.add(new ListItem(kernel.loadString(R.string.IDS_SOLID)	, 0));

        // [表示] ADX : 線の太さ
        adpWidthADX	= new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpWidthADX.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpWidthADX.add(new ListItem(kernel.loadString(R.string.IDS_1PX)	, 1));
        adpWidthADX.add(new ListItem(kernel.loadString(R.string.IDS_2PX)	, 2));
        adpWidthADX.add(new ListItem(kernel.loadString(R.string.IDS_3PX)	, 3));
        //---------------------------------------------------------------
        result	= 0;
    }

    /** シーン生成 */
    @Override public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.adx_dlg);

        // [ダイアログタイトル]
        stcTitle	= (TextView)findViewById(R.id.stcTitle);
        // The window title takes the layout's text, read before onInitDialog replaces the label
        // with the ADX indicator string.
        setTitle( stcTitle.getText() );
        // The in-layout title is hidden only on tablets below API 23; elsewhere it stays visible.
        stcTitle.setVisibility( ( kernel.isTabled && Build.VERSION.SDK_INT < 23 ) ? View.GONE : View.VISIBLE );

        // [タブ]
        tabHost	= (TabHost)findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec;
        // The tag strings only tell the tabs apart; the change listener ignores them.
        spec	= tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tabData);
        spec.setIndicator(kernel.loadString(R.string.IDS_DATA));
        tabHost.addTab(spec);
        spec 	= tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tabView);
        spec.setIndicator(kernel.loadString(R.string.IDS_VIEW));
        tabHost.addTab(spec);

        edtPeriod	= (EditText)findViewById(R.id.edtPeriod);
        edtOffset	= (EditText)findViewById(R.id.edtOffset);
        cmbMethod	= (Spinner)findViewById(R.id.cmbMethod);

        edtColorDIp		= (TextView)findViewById(R.id.edtColorDiPlus);
        btnColorDIp		= (Button)findViewById(R.id.btnColorDiPlus);
        cmbStyleDIp		= (Spinner)findViewById(R.id.cmbStyleDiPlus);
        cmbWidthDIp		= (Spinner)findViewById(R.id.cmbWidthDiPlus);

        edtColorDIm		= (TextView)findViewById(R.id.edtColorDiMinus);
        btnColorDIm		= (Button)findViewById(R.id.btnColorDiMinus);
        cmbStyleDIm		= (Spinner)findViewById(R.id.cmbStyleDiMinus);
        cmbWidthDIm		= (Spinner)findViewById(R.id.cmbWidthDiMinus);

        edtColorADX		= (TextView)findViewById(R.id.edtColorADX);
        btnColorADX		= (Button)findViewById(R.id.btnColorADX);
        cmbStyleADX		= (Spinner)findViewById(R.id.cmbStyleADX);
        cmbWidthADX		= (Spinner)findViewById(R.id.cmbWidthADX);

        //---------------------------------------------------------------

        btnColorDIp.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // A fresh picker is made per click and seeded with the line's current
                        // colour under the "color" key.
                        ColorPickerDialog	dialog	= new ColorPickerDialog();
                        Bundle				args	= new Bundle();
                        args.putInt("color", colorDIp);
                        dialog.setArguments(args);
                        dialog.setOnValueChangedListener(
                                new ColorPickerDialog.OnValueChangedListener()
                                {
                                    public void onValueChanged( int color )
                                    {
                                        // The assignment inside the call updates the field and the
                                        // swatch together; a later Cancel does not undo it,
                                        // because cancel() never restores colours.
                                        edtColorDIp.setBackgroundColor( colorDIp = color );
                                    }
                                }
                        );
                        dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
                    }
                }
        );
        btnColorDIm.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        ColorPickerDialog	dialog	= new ColorPickerDialog();
                        Bundle				args	= new Bundle();
                        args.putInt("color", colorDIm);
                        dialog.setArguments(args);
                        dialog.setOnValueChangedListener(
                                new ColorPickerDialog.OnValueChangedListener()
                                {
                                    public void onValueChanged( int color )
                                    {
                                        // Same pattern for DI-: the field changes as soon as the
                                        // picker reports a value.
                                        edtColorDIm.setBackgroundColor( colorDIm = color );
                                    }
                                }
                        );
                        dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
                    }
                }
        );
        btnColorADX.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        ColorPickerDialog	dialog	= new ColorPickerDialog();
                        Bundle				args	= new Bundle();
                        args.putInt("color", colorADX);
                        dialog.setArguments(args);
                        dialog.setOnValueChangedListener(
                                new ColorPickerDialog.OnValueChangedListener()
                                {
                                    public void onValueChanged( int color )
                                    {
                                        // Same pattern for the ADX line.
                                        edtColorADX.setBackgroundColor( colorADX = color );
                                    }
                                }
                        );
                        dialog.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
                    }
                }
        );
        //---------------------------------------------------------------

        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        String	sValue	= edtPeriod.getText().toString();
                        // A failed check returns early, so the dialog stays open and result stays
                        // unchanged.
                        if( !Common.DDV_IsLongValid( kernel, sValue, R.string.IDS_PERIOD ) ) return	;
                        period	= Common.toInt( sValue );

                        sValue	= edtOffset.getText().toString();
                        // If offset fails here, period has already been overwritten with the new
                        // value even though the dialog does not close.
                        if( !Common.DDV_IsIntValid( kernel, sValue, R.string.IDS_OFFSET ) ) return;
                        offset	= Common.toInt( sValue );

                        // Position to item to ID is the reverse of the ID search in onInitDialog,
                        // so the field gets the ID whatever order the adapter is in.
                        maType	= adpMethod.getItem( cmbMethod.getSelectedItemPosition() ).toID();

                        // The six style and width fields are read only after both text fields
                        // pass, so a rejected entry leaves them untouched.
                        styleDIp= adpStyleDIp.getItem( cmbStyleDIp.getSelectedItemPosition() ).toID();
                        widthDIp= adpWidthDIp.getItem( cmbWidthDIp.getSelectedItemPosition() ).toID();
                        styleDIm= adpStyleDIm.getItem( cmbStyleDIm.getSelectedItemPosition() ).toID();
                        widthDIm= adpWidthDIm.getItem( cmbWidthDIm.getSelectedItemPosition() ).toID();
                        styleADX= adpStyleADX.getItem( cmbStyleADX.getSelectedItemPosition() ).toID();
                        widthADX= adpWidthADX.getItem( cmbWidthADX.getSelectedItemPosition() ).toID();

                        // The only place result becomes 1, and dismiss() follows only after every
                        // field has been stored.
                        result	= 1;
                        dismiss();
                    }
                }
        );
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        // Cancel neither clears result nor re-reads the widgets; fields keep their
                        // earlier values apart from any colour already picked.
                        cancel();
                    }
                }
        );

        tabHost.setOnTabChangedListener(
                new TabHost.OnTabChangeListener()
                {
                    // Switching tabs hides the soft keyboard left open by the period or offset
                    // field.
                    public void onTabChanged( String tag ) { hideKeyboard(); }
                }
        );

        // Must run last, after every widget reference above is set, since onInitDialog writes to
        // all of them.
        onInitDialog();
    }

    /**
     * Pushes the current field values into the widgets. Each spinner's selection is found by
     * scanning its adapter for the item whose ID equals the field.
     */
    public void onInitDialog()
    {
        // Overwrites the label text that onCreate copied into the window title.
        stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_ADX));

        edtPeriod.setText( Common.toString(period) );
        edtOffset.setText( Common.toString(offset) );

        // [データ] コンボボックスからカーソルを選択する
        int		i;
        cmbMethod.setAdapter(adpMethod);
        // If no item's ID matches, the loop ends without setSelection and the spinner keeps its
        // default selection; pressing OK then stores that item's ID.
        for( i = 0; i < adpMethod.getCount(); i++ )
        {
            if( adpMethod.getItem(i).toID() == maType )
            {
                cmbMethod.setSelection(i, true);
                break;
            }
        }

        // The swatch is coloured before the spinners are filled, from the field that getProperty
        // or a default set.
        edtColorDIp.setBackgroundColor(colorDIp);
        cmbStyleDIp.setAdapter(adpStyleDIp);
        // Example: styleDIp 0 fails at position 0 (dashed, ID 1) and matches at position 1 (solid,
        // ID 0), so position 1 is selected.
        for( i = 0; i < adpStyleDIp.getCount(); i++ )
        {
            if( adpStyleDIp.getItem(i).toID() == styleDIp )
            {
                cmbStyleDIp.setSelection(i, true);
                break;
            }
        }

        cmbWidthDIp.setAdapter(adpWidthDIp);
        for( i = 0; i < adpWidthDIp.getCount(); i++ )
        {
            // Example: widthDIp 1 matches position 0, the 1px item.
            if( adpWidthDIp.getItem(i).toID() == widthDIp )
            {
                cmbWidthDIp.setSelection(i, true);
                break;
            }
        }

        edtColorDIm.setBackgroundColor(colorDIm);
        cmbStyleDIm.setAdapter(adpStyleDIm);
        for( i = 0; i < adpStyleDIm.getCount(); i++ )
        {
            if( adpStyleDIm.getItem(i).toID() == styleDIm )
            {
                cmbStyleDIm.setSelection(i, true);
                break;
            }
        }

        cmbWidthDIm.setAdapter(adpWidthDIm);
        for( i = 0; i < adpWidthDIm.getCount(); i++ )
        {
            if( adpWidthDIm.getItem(i).toID() == widthDIm )
            {
                cmbWidthDIm.setSelection(i, true);
                break;
            }
        }

        edtColorADX.setBackgroundColor(colorADX);
        cmbStyleADX.setAdapter(adpStyleADX);
        for( i = 0; i < adpStyleADX.getCount(); i++ )
        {
            if( adpStyleADX.getItem(i).toID() == styleADX )
            {
                cmbStyleADX.setSelection(i, true);
                break;
            }
        }
        cmbWidthADX.setAdapter(adpWidthADX);
        for( i = 0; i < adpWidthADX.getCount(); i++ )
        {
            // Example: the default widthADX 2 matches position 1, the 2px item.
            if( adpWidthADX.getItem(i).toID() == widthADX )
            {
                cmbWidthADX.setSelection(i, true);
                break;
            }
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token, or through both edit fields
     * when nothing has focus.
     */
    void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getWindow().getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            // Without a focused view there is no token to use, so both edit fields' tokens are
            // tried.
            inputMethodManager.hideSoftInputFromWindow(edtPeriod.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(edtOffset.getWindowToken(), 0);
        }
    }

    /**
     * Copies an ADX's settings into the fields; call before the dialog is shown so onInitDialog
     * displays them.
     */
    public void getProperty( ADX adx )
    {
        // [データ]
        maType	= adx.getMAType();
        period	= adx.getPeriod();
        offset	= adx.getOffset();
        // [表示]
        colorDIp= adx.getColorDIp();
        styleDIp= adx.getStyleDIp();
        widthDIp= adx.getWidthDIp();
        colorDIm= adx.getColorDIm();
        styleDIm= adx.getStyleDIm();
        widthDIm= adx.getWidthDIm();
        colorADX= adx.getColorADX();
        styleADX= adx.getStyleADX();
        widthADX= adx.getWidthADX();
    }

    /**
     * Writes the fields onto an ADX without checking result; only after OK do they hold validated
     * widget values.
     */
    public void putProperty( ADX adx )
    {
        // [データ]
        adx.setMAType( maType );
        adx.setPeriod( period );
        adx.setOffset( offset );
        // [表示]
        adx.setColorDIp( colorDIp );
        adx.setStyleDIp( styleDIp );
        adx.setWidthDIp( widthDIp );
        adx.setColorDIm( colorDIm );
        adx.setStyleDIm( styleDIm );
        adx.setWidthDIm( widthDIm );
        adx.setColorADX( colorADX );
        adx.setStyleADX( styleADX );
        adx.setWidthADX( widthADX );
    }

}
