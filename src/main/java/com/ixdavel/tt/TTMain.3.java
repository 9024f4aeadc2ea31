package com.ixdavel.tt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.trans.Common;

import java.io.File;
import java.util.Locale;
import java.util.TreeMap;

public class TTMain extends AppCompatActivity
{
	boolean languageChanged;

	//quotes panel
	boolean quotes_expanded = true;

	public TabHost tabHost;
	public boolean isTabled, themeIsLight;
	public boolean app_installed_manually;

	int languageID;
	AppBarConfiguration appBarConfiguration;
	DrawerLayout drawerLayout;
	ImageView slideLeftButton;
	NavigationView navigationView;
	public TreeMap<String, String> country_list;

	public void loadStatesLanguage()
	{
		themeIsLight = true;
		languageID = 1033;
		String locale = this.getResources().getConfiguration().locale.getLanguage();
		if (locale.equalsIgnoreCase("ru")) languageID = 1049;
		else if (locale.equalsIgnoreCase("es")) languageID = 3082;
		else if (locale.equalsIgnoreCase("ja")) languageID = 1041;
		else if (locale.equalsIgnoreCase("vi")) languageID = 1066;
		else if (locale.equalsIgnoreCase("tr")) languageID = 1055;
		else if (locale.equalsIgnoreCase("pt")) languageID = 1046;
		else if (locale.equalsIgnoreCase("fr")) languageID = 1036;
		else if (locale.equalsIgnoreCase("zh")) // Chinese
		{
			// From API 26 the Chinese variant is chosen by WrapNew, with 1033 passed in.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) languageID = WrapNew.getChineseLanguage(languageID);
			else
			{
				locale = this.getResources().getConfiguration().locale.toString();
				// Only these exact locale strings are matched; any other Chinese variant keeps the
				// default 1033.
				if (locale.equalsIgnoreCase("zh_CN") || locale.equalsIgnoreCase("zh_CN_#Hans") || locale.equalsIgnoreCase("zh_MO_#Hans") || locale.equalsIgnoreCase("zh_HK_#Hans") || locale.equalsIgnoreCase("zh_SG_#Hans"))
					languageID = 2052;
				else if (locale.equalsIgnoreCase("zh_TW") || locale.equalsIgnoreCase("zh_TW_#Hant") || locale.equalsIgnoreCase("zh_HK_#Hant") || locale.equalsIgnoreCase("zh_MO_#Hant")) languageID = 1028;
			}
		}
		else if (locale.equalsIgnoreCase("fa"))
		{
			languageID = 1065;
			// Below API 17 Persian falls back to English and stores 1033, so the saved value read
			// in initLanguage overrides any earlier saved choice.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				languageID = 1033;
				SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
				if (settings != null)
				{
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putInt("languageID", languageID);
					prefEditor.commit();
				}
			}
		}
		else if (locale.equalsIgnoreCase("ar"))
		{
			// Arabic always maps to English, and 1033 is stored so the saved value read in
			// initLanguage overrides any earlier saved choice.
			languageID = 1033;
			SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putInt("languageID", languageID);
				prefEditor.commit();
			}
		}
		initLanguage();
	}

	public void initLanguage()
	{
		SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
		if (settings != null)
		{
			// A saved languageID wins over the one derived from the system locale; the derived
			// value is only the default.
			languageID = settings.getInt("languageID", languageID);
			setLanguage();
			// tabHost must already be set when isTabled is true.
			if (isTabled)
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
					((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setPadding(5,
							0, 5, 0);
			themeIsLight = settings.getBoolean("app_theme", themeIsLight);
		}

		// Requires country_list to be non-null. It is cleared and rebuilt after setLanguage on
		// every call.
		country_list.clear();
		String[] items = loadString(R.string.country_list).split("\\,");
		for (String item : items)
		{
			// Entries without exactly one ':' are skipped; "a:b" maps key "a" to value "b".
			String[] country = item.split("\\:");
			if (country.length == 2) country_list.put(country[0], country[1]);
		}
	}

	public void setLanguage()
	{
		Resources res = getResources();

		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Unknown IDs fall to English. Only 1028 and 2052 carry a country, Taiwan and China.
		switch (languageID)
		{
		case 1028:
			conf.locale = new Locale("zh", "TW");
			break;
		case 1033:
			conf.locale = new Locale("en");
			break;
		case 1036:
			conf.locale = new Locale("fr");
			break;
		case 1041:
			conf.locale = new Locale("ja");
			break;
		case 1046:
			conf.locale = new Locale("pt");
			break;
		case 1049:
			conf.locale = new Locale("ru");
			break;
		case 1055:
			conf.locale = new Locale("tr");
			break;
		case 1065: // set FA language
			// Same API 17 limit as in loadStatesLanguage: below it Persian is shown in English.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				conf.locale = new Locale("fa");
			}
			else conf.locale = new Locale("en");
			break;
		case 1066:
			conf.locale = new Locale("vi");
			break;
		case 2052:
			conf.locale = new Locale("zh", "CN");
			break;
		case 3082:
			conf.locale = new Locale("es");
			break;
		default:
			conf.locale = new Locale("en");
		}
		// Common.locale is kept equal to the locale pushed into the configuration below.
		Common.locale = conf.locale;
		// Layout direction, which gives right-to-left for Persian, can only be set from API 17.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			conf.setLayoutDirection(Common.locale);
		// The shared Configuration object is changed in place and then applied to these resources.
		res.updateConfiguration(conf, dm);
	}

	public int getThemeId(boolean tabled)
	{
		// Returns 0, meaning no theme id, when not tabled.
		return tabled ? (themeIsLight ? R.style.AppThemeLight : R.style.AppThemeDark) : 0;
	}

	//quotes panel
	void slideQuotesPanel()
	{
		((LinearLayout) findViewById(R.id.quotes_view)).setVisibility(quotes_expanded ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.quotes_title)).setVisibility(quotes_expanded ? View.VISIBLE : View.GONE);
		LinearLayout layout = findViewById(R.id.toolbarQ0Layout);
		LinearLayout Qlayout = findViewById(R.id.toolbarQLayout);
		// Expanded panel lays both toolbars out horizontally; collapsed stacks them vertically.
		layout.setOrientation(quotes_expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		Qlayout.setOrientation(quotes_expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		slideLeftButton.setImageResource(quotes_expanded ? R.drawable.icon_323_t : R.drawable.icon_324_t);
	}

	//main menu
	void prepareMainMenu()
	{
		MenuItem connectItem = navigationView.getMenu().findItem(R.id.nav_connect);
		if (isConnected())
		{
			connectItem.setTitle(loadString(R.string.IDS_DISCONNECT));
			connectItem.setIcon(R.drawable.icon_3_m);
		}
		else
		{
			connectItem.setTitle(loadString(R.string.IDS_CONNECT));
			connectItem.setIcon(R.drawable.icon_2_m);
		}
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
	}

	private void setupDrawerContent(NavigationView navigationView)
	{
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener()
				{
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem)
					{
						// Tab 5 is reached by no drawer item. The numbers passed to
						// onMainMenuCommand are command codes; items not listed do nothing but
						// still close the drawer.
						switch (menuItem.getItemId())
						{
							case R.id.nav_quotes:
								setCurrentTab(0);
								break;
							case R.id.nav_chart:
								setCurrentTab(1);
								break;
							case R.id.nav_sumpos:
								setCurrentTab(2);
								break;
							case R.id.nav_positions:
								setCurrentTab(3);
								break;
							case R.id.nav_orders:
								setCurrentTab(4);
								break;
							case R.id.nav_margin:
								setCurrentTab(6);
								break;
							case R.id.nav_acc_hist:
								setCurrentTab(7);
								break;
							case R.id.nav_ord_hist:
								setCurrentTab(8);
								break;
							case R.id.nav_connect:
								onMainMenuCommand(1);
								break;
							case R.id.nav_new_account:
								onMainMenuCommand(11);
								break;
							case R.id.nav_acc_property:
								onMainMenuCommand(15);
								break;
							case R.id.nav_settings:
								onMainMenuCommand(36);
								break;
							case R.id.nav_about:
								onMainMenuCommand(41);
								break;
							case R.id.nav_language:
								onMainMenuCommand(46);
								break;
						}
						// Every selection closes the drawer and is reported as handled.
						drawerLayout.closeDrawer(GravityCompat.START);
						return true;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer takes the back press; otherwise the user must confirm the exit.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.IDS_EXIT_QUESTION).setCancelable(false)
					.setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							// If the language changed, these dictionary files are deleted before
							// the activity finishes.
							if (languageChanged)
							{
								new File(getFilesDir(), getDictionaryPath("AHTypesDict.dat")).delete();
								new File(getFilesDir(), getDictionaryPath("OHTypesDict.dat")).delete();
								new File(getFilesDir(), getDictionaryPath("res.txt")).delete();
							}
							finish();
						}
					}).setNegativeButton(R.string.IDS_NO, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void isInstalledManually()
	{
		// Always false.
		app_installed_manually = false;
	}

	public boolean isRTL()
	{
		return getResources().getBoolean(R.bool.is_right_to_left);
    }

	private int getCheckedItem()
	{
		Menu menu = navigationView.getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).isChecked()) return i;
		}
		// -1 when no top-level item is checked; the index counts top-level menu items only.
		return -1;
	}
}
