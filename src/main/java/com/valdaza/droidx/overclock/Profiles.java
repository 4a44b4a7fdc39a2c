/*
 * Keeps a list of CPU profile rows in sync with the database, and drives the dialogs that change
 * those rows. fillData rebuilds the list from DBHelper on create, on resume and after each change.
 * A tap or long-press sets editID, and the activity then shows a managed dialog that
 * onCreateDialog builds by id. ProfileView creates the profile dialog's widgets and editProfile
 * fills them; on save, createProfile or updateProfile read them back and snap frequencies to
 * mSteps through getNearestStep. Import, export and mail copy the database file between the app's
 * database path and /sdcard with busybox in a su shell. Each database step opens mDbHelper first
 * and closes it afterwards.
 */
package com.valdaza.droidx.overclock;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valdaza.droidx.overclock.service.MainService;
import com.valdaza.droidx.overclock.views.PopupDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists CPU profiles stored through DBHelper and offers dialogs to add, edit, delete, import and
 * export them. It handles the five sliders of the profile dialog itself.
 */
public class Profiles extends ListActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
   private static final String TAG = "Profiles - ";

   /**
    * Dialog ids passed to showDialog and switched on in onCreateDialog. Each must stay distinct,
    * because the activity caches one managed dialog per id until removeDialog drops it.
    */
   private static final int PROFILE = 0;
   private static final int LONG = 1;
   private static final int EXPORT = 2;
   private static final int IMPORT = 3;
   private static final int OC_ABOUT = 4;
   private static final int TIME_DIALOG_S = 5;
   private static final int TIME_DIALOG_E = 6;
   private static final int TIME_WARNING = 7;

   /**
    * Not held open: it is opened and closed around each batch of database work, and fillData,
    * createProfile and updateProfile expect their caller to have opened it.
    */
   private DBHelper mDbHelper;
   private SharedPreferences preferences;
   private Animation fade_in, fade_out;

   Handler mHandler = new Handler();
   private TextView noRowText, mTextInfo, mTextMax, mTextMin, mTextBatt, mTextTemp, mTextPri;
   private RelativeLayout mViewBatt, mViewTemp, mViewNoti;
   private View mViewTime;
   private SeekBar mSeekBarMax, mSeekBarMin, mSeekBarBatt, mSeekBarTemp, mSeekBarPri;
   private Spinner mSpinnerCon, mSpinnerGov;
   private CheckBox mCheckboxNoti;
   private String mLongTitle, ALLGOV[];
   /**
    * mFreqMax and mFreqMin are the dialog's current snapped max and min in MHz, compared in
    * onStopTrackingTouch. mIsMax and mIsMin keep the scaling read in onCreate for new profiles.
    * mSteps holds the frequency steps the sliders snap to; slider progress is measured from
    * mSteps[0].
    */
   private int mFreqMax, mFreqMin, mIsMax, mIsMin, mValue, mSteps[];
   protected boolean isSliderOpen;
   private boolean hasRows, mProfilesEnabled;
   /**
    * editID is 999 while the profile dialog creates a new row, and holds the row's _id while it
    * edits one. mStartTime and mEndTime hold {hour, minute} for time profiles.
    */
   private int editID = 999, mStartTime[]=new int[2], mEndTime[]=new int[2];
   private Button mTextTimeB, mTextTimeE;

   /**
    * Checks only whether the /sdcard/ directory can be read, and shows a toast when it cannot.
    * Import, export and mail call it before touching the card.
    */
   public Boolean checkSdcard() {
      if (new File("/sdcard/").canRead()) return true;
      else {
         Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_sdcard));
         return false;
      }
   }

   /**
    * Inserts a new enabled row from the dialog's widgets. The condition spinner's position decides
    * the params: 4 stores the battery slider, 5 the temperature slider plus the notify flag in
    * param2, and 7 the start and end {hour, minute} in param1 to param4. Every other position
    * keeps param1 at 50 and the rest at 0.
    */
   private void createProfile() {
      int spinner = mSpinnerCon.getSelectedItemPosition();
      int param1 = 50, param2 = 0, param3 = 0, param4 = 0, param5 = 0;

      if (spinner == 4) {
         param1 = mSeekBarBatt.getProgress();
      } else if (spinner == 5) {
         param1 = mSeekBarTemp.getProgress();
         if (mCheckboxNoti.isChecked()) param2 = 1;
      } else if (spinner == 7) {
         param1 = mStartTime[0];
         param2 = mStartTime[1];
         param3 = mEndTime[0];
         param4 = mEndTime[1];
      }
      // Slider progress is an offset from mSteps[0], so the step is rebuilt before snapping and
      // stored times 1000. With steps {0,25,50,75,100}, a max slider at 63 snaps to 75 and is
      // stored as 75000; fillData divides by 1000 to show it.
      mDbHelper.createProfile(mSeekBarPri.getProgress(),
            1,
            spinner,
            getNearestStep(mSeekBarMax.getProgress() + mSteps[0]) * 1000,
            getNearestStep(mSeekBarMin.getProgress() + mSteps[0]) * 1000,
            ALLGOV[mSpinnerGov.getSelectedItemPosition()],
            param1, param2, param3, param4, param5);
   }

   /**
    * Loads the dialog widgets from one profile, with max and min already divided by 1000. A max or
    * min of 9999 means no stored value and uses the scaling read in onCreate, as ProfileView's
    * new-profile call does.
    */
   private void editProfile(int profile_id, int param1, int param2, int param3,
         int param4, int param5, int max, int min, String gov, int pri,
         Boolean noti) {
      if (max == 9999) {
         // setProgress fires onProgressChanged, and its setValue snaps to the nearest step and
         // records mFreqMax, so mFreqMax follows the loaded value.
         mSeekBarMax.setProgress(mIsMax - mSteps[0]);
         mTextMax.setText(mIsMax + " MHz");
      } else {
         mSeekBarMax.setProgress(max - mSteps[0]);
         mTextMax.setText(max + " MHz");
      }
      if (min == 9999) {
         mSeekBarMin.setProgress(mIsMin - mSteps[0]);
         mTextMin.setText(mIsMin + " MHz");
      } else {
         mSeekBarMin.setProgress(min - mSteps[0]);
         mTextMin.setText(min + " MHz");
      }
      // The governor adapter is rebuilt on every call because ProfileView inflates a new spinner
      // each time the dialog is created.
      ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ALLGOV);
      arrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      mSpinnerCon.setSelection(profile_id);
      mSpinnerGov.setAdapter(arrAdapter);
      int gL = ALLGOV.length, i;
      // Selects the first governor whose name equals gov. When none matches, the spinner keeps its
      // initial position 0.
      for (i = 0; i < gL; i++) {
         if (gov.equals(ALLGOV[i])) {
            mSpinnerGov.setSelection(i);
            break;
         }
      }
      // Recolours the selected governor's text white each time one is picked.
      mSpinnerGov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
               long arg3) {
            ((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
         }

         public void onNothingSelected(AdapterView<?> arg0) {
         }
      });
      mTextBatt.setText("50%");
      mTextTemp.setText(40 + getString(R.string.C) + " / " + (int) (40 * 1.8 + 32) + getString(R.string.F));
      mSeekBarPri.setProgress(pri);
      // For a new profile, battery starts at 50%, temperature at progress 400 (40 degrees, 104 F),
      // and both times at midnight, shown as 12:00am.
      if (editID == 999) {
         mSeekBarBatt.setProgress(50);
         mTextBatt.setText("50%");
         mSeekBarTemp.setProgress(400);
         mTextTemp.setText(40 + getString(R.string.C) + " / " + (int) (40 * 1.8 + 32) + getString(R.string.F));
         mStartTime[0] = 0;
         mStartTime[1] = 0;
         mEndTime[0] = 0;
         mEndTime[1] = 0;
         mTextTimeB.setText("12:00am");
         mTextTimeE.setText("12:00am");
      }
      // Resets both sliders so a profile of another kind still leaves them at their defaults. The
      // switch then overwrites the slider that belongs to profile_id and shows its panel.
      mSeekBarBatt.setProgress(50);
      mSeekBarTemp.setProgress(400);
      switch (profile_id) {
      case 4:
         mSeekBarBatt.setProgress(param1);
         mTextBatt.setText(param1 + "%");
         mViewBatt.setVisibility(View.VISIBLE);
         break;
      case 5:
         mSeekBarTemp.setProgress(param1);
         // Temperature progress is in tenths of a degree: 455 gives cel 45, and 45*1.8+32 = 113.0,
         // so it shows 45 C / 113 F. The cast truncates, so 37 C shows 98 F, not 98.6.
         int cel = param1 / 10;
         mTextTemp.setText(cel + getString(R.string.C) + " / " + (short) (cel * 1.8 + 32) + getString(R.string.F));
         mCheckboxNoti.setChecked(noti);
         mViewTemp.setVisibility(View.VISIBLE);
         mViewNoti.setVisibility(View.VISIBLE);
         break;
      case 7:
         // Shows the stored times on the two buttons and copies them back into mStartTime and
         // mEndTime, so a save without new picks keeps them.
         mTextTimeB.setText(MainService.stringTime(param1, param2));
         mTextTimeE.setText(MainService.stringTime(param3, param4));
         mViewTime.setVisibility(View.VISIBLE);
         mStartTime[0] = param1;
         mStartTime[1] = param2;
         mEndTime[0] = param3;
         mEndTime[1] = param4;
         break;
      }
      mTextPri.setText(pri + "");
   }

   /**
    * Rebuilds the list from all stored profiles, with mDbHelper opened by the caller. The activity
    * manages the cursor, and the click listeners below keep using it to map a list position to a
    * row _id.
    */
   private void fillData() {
      Cursor profileCursor = mDbHelper.fetchAllProfiles();
      startManagingCursor(profileCursor);
      int count = profileCursor.getCount();
      SimpleCursorAdapter adapter = null;
      // hasRows also decides in onOptionsItemSelected whether export and mail are allowed.
      hasRows = true;

      if (count == 0) {
         hasRows = false;
         noRowText.setVisibility(View.VISIBLE);
      }

      // from and to pair up by index. The ViewBinder below binds enabled, profile_id, max, min and
      // param2 itself; priority and governor fall through to the adapter's default text binding.
      String[] from = new String[] { "priority", "enabled", "profile_id", "max", "min", "governor", "param1", "param2" };
      int[] to = new int[] { R.id.Pro_Priority, R.id.Pro_Enabled, R.id.Pro_Profile, R.id.Pro_Max, R.id.Pro_Min, R.id.Pro_Governor, 0, R.id.Pro_Noti_Icon };

      // An adapter is built only when Overclock.bind is neither 0 nor -1 and Overclock.MODULES is
      // false. Otherwise the null adapter leaves the list empty even when rows exist.
      if (Overclock.bind != 0 && Overclock.bind != -1 && !Overclock.MODULES) {
         adapter = new SimpleCursorAdapter(this, R.layout.list_preset, profileCursor, from, to);
      } else adapter = null;

      if (hasRows && adapter != null) {
         noRowText.setVisibility(View.GONE);
         adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            // Returns true for each column it binds so the adapter skips its own binding for that
            // column. Column indexes are looked up by name on every call.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
               boolean bound = false;
               int _id = cursor.getColumnIndex("_id");
               int enabled = cursor.getColumnIndex("enabled");
               int profile_id = cursor.getColumnIndex("profile_id");
               int max = cursor.getColumnIndex("max");
               int min = cursor.getColumnIndex("min");
               int param1 = cursor.getColumnIndex("param1");
               int param2 = cursor.getColumnIndex("param2");
               int param3 = cursor.getColumnIndex("param3");
               int param4 = cursor.getColumnIndex("param4");

               if (columnIndex == enabled) {
                  CheckBox mEnabled = (CheckBox) view;
                  // The tag is cleared before setChecked because a recycled checkbox still carries
                  // the listener from its previous row. With a null tag, that listener ignores the
                  // change instead of writing it to the old row.
                  mEnabled.setTag(null);

                  mEnabled.setChecked(cursor.getInt(enabled) != 0);
                  // The row's _id stored in the tag tells the listener which row to update.
                  mEnabled.setTag(cursor.getInt(_id));
                  if (Overclock.EXITAPP) mEnabled = null;
                  mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.getTag() != null) {
                           int check = isChecked ? 1 : 0;

                           // Each toggle writes straight to the database with its own open and
                           // close, and does not rebuild the list.
                           mDbHelper.open(true);
                           mDbHelper.updateEnable((Integer) buttonView.getTag(), check);
                           mDbHelper.close();
                        }
                     }
                  });
                  bound = true;
               } else if (columnIndex == profile_id) {
                  ((TextView) view).setText(toTitleString(cursor.getInt(profile_id),
                                                 cursor.getInt(param1),
                                                 cursor.getInt(param2),
                                                 cursor.getInt(param3),
                                                 cursor.getInt(param4)));
                  bound = true;
               } else if (columnIndex == max) {
                  ((TextView) view).setText(cursor.getInt(max) / 1000 + "");
                  bound = true;
               } else if (columnIndex == min) {
                  ((TextView) view).setText(cursor.getInt(min) / 1000 + "");
                  bound = true;
               } else if (columnIndex == param2) {
                  ImageView mNoti = (ImageView) view;
                  // The notification icon shows only for temperature profiles (profile_id 5) saved
                  // with notify on (param2 equal to 1).
                  if (cursor.getInt(profile_id) == 5 && cursor.getInt(param2) == 1) {
                     mNoti.setImageResource(mIcon());
                     mNoti.setVisibility(View.VISIBLE);
                  } else mNoti.setVisibility(View.GONE);
                  bound = true;
               }
               return bound;
            }
         });
      }

      setListAdapter(adapter);

      // List styling and click listeners are applied only when rows exist.
      if (hasRows) {
         ListView lv = getListView();
         lv.setTextFilterEnabled(true);
         lv.setItemsCanFocus(false);
         lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
         lv.setLongClickable(true);
         lv.setCacheColorHint(Color.TRANSPARENT);
         lv.setHorizontalFadingEdgeEnabled(true);
         lv.setVerticalFadingEdgeEnabled(true);
         lv.setFadingEdgeLength(20);
         lv.setDivider(null);
         lv.setSelector(R.drawable.trans);

         lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
               mDbHelper.open(true);

               // Moves the shared cursor to the tapped position to read its _id. This relies on
               // list positions matching cursor rows.
               profileCursor.moveToPosition(pos);
               int id2 = profileCursor.getInt(profileCursor.getColumnIndex("_id"));

               // The dialog is removed before it is shown, so onCreateDialog runs again and
               // ProfileView loads the new editID instead of a cached dialog.
               removeDialog(PROFILE);
               editID = id2;
               showDialog(PROFILE);

               Log.i(TAG + "ID: " + editID + " : " + mLongTitle);
               mDbHelper.close();
            }
         });

         lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
               // editID and mLongTitle are set before showDialog(LONG), because onCreateDialog
               // reads both to title the menu and to act on the right row.
               mLongTitle = "";
               removeDialog(LONG);
               mDbHelper.open(true);

               profileCursor.moveToPosition(pos);
               editID = profileCursor.getInt(profileCursor.getColumnIndex("_id"));
               mLongTitle = toTitleString(profileCursor.getInt(profileCursor.getColumnIndex("profile_id")),
                                   profileCursor.getInt(profileCursor.getColumnIndex("param1")),
                                   profileCursor.getInt(profileCursor.getColumnIndex("param2")),
                                   profileCursor.getInt(profileCursor.getColumnIndex("param3")),
                                   profileCursor.getInt(profileCursor.getColumnIndex("param4")));

               Log.i(TAG + "ID: " + editID + " : " + mLongTitle);
               showDialog(LONG);
               mDbHelper.close();
               return true;
            }
         });
      }
   }

   /**
    * Snaps value to the nearer of the two steps around it; a tie rounds up. With steps
    * {0,25,50,75,100}: 60 gives (60-50)/25 = 0.4, which rounds to 0, so 50; 63 gives 0.52, which
    * rounds to 1, so 75. A value below the first step returns mSteps[0], and one above the last
    * returns the last step, so 120 gives 100.
    */
   private int getNearestStep(int value) {
      int cT = mSteps.length, n, newValue = 0;
      for (n = 0; n < cT - 1; n++) {
         if ((mSteps[n] <= value) && (value <= mSteps[n + 1])) {
            newValue = Math.round((float) (value - mSteps[n]) / (mSteps[n + 1] - mSteps[n])) > 0 ? mSteps[n + 1] : mSteps[n];
            return newValue;
         }
      }

      // Reached only when value lies outside the whole step range, or when mSteps has one entry.
      if (value <= mSteps[0]) {
         newValue = mSteps[0];
      } else {
         newValue = mSteps[cT - 1];
      }
      return newValue;
   }

   /**
    * Sets the layout and the master enable checkbox. It runs before onCreate reads the frequency
    * scaling, so nothing here may use mSteps.
    */
   private void init() {
      setContentView(R.layout.profiles);

      /** Set Template */
      if (Overclock.theme.equals("app")) {
         findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.APPBG);
      } else {
         findViewById(R.id.Main_Layout).setBackgroundResource(Overclock.TRANSBG);
      }

      preferences = PreferenceManager.getDefaultSharedPreferences(this);

      ((ImageView) findViewById(R.id.logo)).setImageResource(Overclock.detectPhone());
      ((TextView) findViewById(R.id.titleText)).setText(getString(R.string.title_profiles));

      noRowText = (TextView) findViewById(R.id.No_Profile);
      addButton = (Button) findViewById(R.id.Pro_Add);
      addButton.setOnClickListener(this);
      CheckBox cb = (CheckBox) findViewById(R.id.Pro_All_Enable);
      mProfilesEnabled = preferences.getBoolean("profiles_enabled", false);
      // When Overclock.MODULES is set, the checkbox always shows unchecked, whatever the stored
      // preference.
      if (!Overclock.MODULES) {
         cb.setChecked(mProfilesEnabled);
      } else {
         cb.setChecked(false);
      }
      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The service is stopped on every toggle. It is started again only when
            // Overclock.MODULES is false, after the new value is committed.
            stopService(new Intent(Profiles.this, MainService.class));
            if (!Overclock.MODULES) {
               SharedPreferences.Editor editor = preferences.edit();
               editor.putBoolean("profiles_enabled", isChecked);
               editor.commit();
               startService(new Intent(Profiles.this, MainService.class));
            }
         }
      });
   }

   /**
    * Maps the temp_icon preference (default "3") to a status icon: 1 to 6 pick stat_temp2 to
    * stat_temp7, and any other number, 0 included, picks stat_temp1. The default therefore gives
    * stat_temp4.
    */
   private int mIcon() {
      int icon;

      switch (Integer.parseInt(Overclock.preferences.getString("temp_icon", "3"))) {
      default:
         icon = R.drawable.stat_temp1;
         break;
      case 1:
         icon = R.drawable.stat_temp2;
         break;
      case 2:
         icon = R.drawable.stat_temp3;
         break;
      case 3:
         icon = R.drawable.stat_temp4;
         break;
      case 4:
         icon = R.drawable.stat_temp5;
         break;
      case 5:
         icon = R.drawable.stat_temp6;
         break;
      case 6:
         icon = R.drawable.stat_temp7;
         break;
      }
      return icon;
   }

   /**
    * The add button resets editID to 999, so the profile dialog builds as a new profile.
    */
   public void onClick(View view) {
      switch (view.getId()) {
      case R.id.Pro_Add:
         editID = 999;
         showDialog(PROFILE);
         break;
      }
   }

   private Button addButton;

   /**
    * Builds the UI and the list first, then reads the CPU scaling, governors and steps; the steps
    * are needed only once the profile dialog is built.
    */
   public void onCreate(Bundle savedInstanceState) {
      Overclock.applyTheme(this);
      super.onCreate(savedInstanceState);
      init();
      mDbHelper = new DBHelper(this);
      mDbHelper.open(false);
      fillData();
      mDbHelper.close();

      mFreqMax = InfoSlide.scaleMax();
      mFreqMin = InfoSlide.scaleMin();
      mIsMax = mFreqMax;
      mIsMin = mFreqMin;
      mValue = 0;

      ALLGOV = InfoSlide.getAllGovs();
      mSteps = InfoSlide.getAllSteps();

      // Without steps from InfoSlide, the sliders fall back to five steps from 0 to 100.
      if (mSteps == null) {
         mSteps = new int[] { 0, 25, 50, 75, 100 };
      }
   }

   /**
    * Builds each managed dialog by id. The profile dialog's title and contents depend on editID
    * when it is created, which is why callers remove the cached dialog before showing it again.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      String mTitle = "";
      if (editID == 999) {
         mTitle = getString(R.string.dt_new_profile);
      } else {
         mTitle = getString(R.string.dt_edit_profile);
      }

      if (id == IMPORT) {
         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_file)
               .setTitle(getString(R.string.dt_import_db))
               .setMessage(getString(R.string.dm_import_db))
               .setCancelable(true)
               .setItems(pickImport(), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // pickImport is called again here and indexed by which. Its sorted order
                     // makes it match the list shown, as long as the card's files have not changed
                     // in between.
                     String name = pickImport()[which];
                     // quote the file name for the root shell
                     String quoted = "'" + name.replace("'", "'\\''") + "'";
                     // Each single quote in the name is closed, escaped and reopened, so a'b.dx2db
                     // is passed as 'a'\''b.dx2db'. The copy overwrites the live profiles database
                     // file.
                     ShellCommand.CommandResult r = new ShellCommand().su.runWaitFor("busybox cp -f /sdcard/" + quoted + " " + DBHelper.DATABASE_PATH + "profiles.dx2db");

                     if (!r.success()) {
                        Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_sdcard));
                     } else {
                        // A new DBHelper is opened after the copy so the list reads the replaced
                        // file. The toast depends on the extension, and a name ending in neither
                        // extension shows none.
                        mDbHelper = new DBHelper(Profiles.this);
                        mDbHelper.open(false);
                        fillData();
                        mDbHelper.close();
                        if (name.endsWith("dx2db")) {
                           Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_import_do_db, name));
                        } else if (name.endsWith("setcpudb")) {
                           Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_import_setcpu_db, name));
                        }
                     }
                     removeDialog(IMPORT);
                  }
               })
               .setNegativeButton(getString(R.string.db_cancel), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     removeDialog(IMPORT);
                  }
               })
               .create();
      } else if (id == PROFILE) {
         // ProfileView builds and fills the content each time this dialog is created, reading
         // editID.
         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_profile)
               .setContentView(ProfileView())
               .setTitle(mTitle)
               .setCancelable(true)
               .setPositiveButton(getString(R.string.db_save), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // editID is still set here, so save chooses between insert and update. It
                     // returns to 999 only after the list is rebuilt and the dialog is removed.
                     mDbHelper.open(true);
                     if (editID == 999) {
                        createProfile();
                     } else {
                        updateProfile();
                     }
                     fillData();
                     mDbHelper.close();
                     removeDialog(PROFILE);
                     editID = 999;
                     Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_profile_saved));
                     // mSpinnerCon still refers to the removed dialog's spinner, so position 7
                     // means a time profile was just saved. The warning shows unless the user has
                     // turned it off.
                     if (mSpinnerCon.getSelectedItemPosition() == 7 && preferences.getBoolean("show_time_warning", true)) {
                        showDialog(TIME_WARNING);
                     }
                  }
               }).setNegativeButton(getString(R.string.db_exit), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     removeDialog(PROFILE);
                     editID = 999;
                  }
               })
               .create();
      } else if (id == LONG) {
         final String[] a = getResources().getStringArray(R.array.d_btns_edit_profile);

         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_list)
               .setTitle(mLongTitle)
               .setCancelable(true)
               .setMessage(getString(R.string.dm_edit_profile))
               .setItems(a, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Item 0 opens the edit dialog for editID; item 1 deletes that row and
                     // rebuilds the list. The order of the strings in d_btns_edit_profile must
                     // match these indexes.
                     if (which == 0) {
                        mDbHelper.open(false);
                        showDialog(PROFILE);
                        mDbHelper.close();
                     } else if (which == 1) {
                        mDbHelper.open(true);
                        mDbHelper.deleteProfile(editID);
                        fillData();
                        mDbHelper.close();
                     }
                     removeDialog(LONG);
                     // The opened edit dialog saves to editID, and resets it itself.
                     if (which != 0) editID = 999;
                  }
               }).create();
      } else if (id == EXPORT) {
         final String[] a = getResources().getStringArray(R.array.d_btns_export_profile);

         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_file)
               .setTitle(getString(R.string.dt_export_db))
               .setCancelable(true)
               .setMessage(getString(R.string.dm_export_db))
               .setItems(a, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // Item 0 copies the whole database to the card. Item 1 copies it to
                     // profile_temp.db, deletes rows with profile_id 5 or less from that copy,
                     // exports it, and removes the temp file. The stamp joins HOUR and MINUTE
                     // without padding, so 3:05 gives "35".
                     String stamp = "";
                     Calendar c = Calendar.getInstance();
                     int mDay = c.get(Calendar.DATE);
                     int mHour = c.get(Calendar.HOUR);
                     int mMin = c.get(Calendar.MINUTE);
                     ShellCommand.CommandResult r = null;
                     ShellCommand cmd = new ShellCommand();

                     if (which == 0) {
                        stamp = "profile_Dx2_" + mDay + "_" + mHour + mMin + ".dx2db";
                        r = cmd.su.runWaitFor("busybox cp -f " + DBHelper.DATABASE_PATH + "profiles.dx2db /sdcard/" + stamp);

                     } else if (which == 1) {
                        stamp = "profile_Dx2_" + mHour + mMin + ".setcpudb";
                        cmd.su.runWaitFor("busybox cp -f " + DBHelper.DATABASE_PATH + "profiles.dx2db " + DBHelper.DATABASE_PATH + "profile_temp.db");
                        // chmod 666 lets the app open the file copied as root in read-write mode.
                        cmd.su.runWaitFor("busybox chmod 666 " + DBHelper.DATABASE_PATH + "profile_temp.db");
                        SQLiteDatabase mDb1 = SQLiteDatabase.openDatabase(DBHelper.DATABASE_PATH + "profile_temp.db", null, SQLiteDatabase.OPEN_READWRITE);
                        Cursor cu = mDb1.query("profiles", new String[] { "_id", "profile_id" }, null, null, null, null, null);
                        cu.moveToFirst();
                        do {
                           int i = cu.getInt(cu.getColumnIndex("_id"));
                           int profile_id = cu.getInt(cu.getColumnIndex("profile_id"));
                           // Only rows whose profile_id is above 5 survive in the exported copy.
                           if (profile_id <= 5) {
                              mDb1.delete("profiles", "_id=" + i, null);
                           }
                        } while (cu.moveToNext());
                        cu.close();
                        mDb1.close();
                        r = cmd.su.runWaitFor("busybox cp -f " + DBHelper.DATABASE_PATH + "profile_temp.db /sdcard/" + stamp);
                        cmd.su.runWaitFor("busybox rm " + DBHelper.DATABASE_PATH + "profile_temp.db");
                     }

                     // Success is judged only by the last copy to the card.
                     if (!r.success()) {
                        Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_sdcard));
                     } else if (which == 0) {
                        Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_export_do_db, stamp));
                     } else if (which == 1) {
                        Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_export_setcpu_db, stamp));
                     }
                     removeDialog(EXPORT);
                  }
               }).create();
      } else if (id == OC_ABOUT) {
         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_info)
               .setTitle(getString(R.string.dt_profile_help))
               .setCancelable(true)
               .setMessage(getString(R.string.dm_profile_help))
               .setPositiveButton(getString(R.string.db_more_info), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     // HELP_URL is a shared static, set before About is started.
                     Overclock.HELP_URL = "file:///android_asset/html/overclock_help.html";
                     startActivity(new Intent(Profiles.this, About.class));
                     removeDialog(OC_ABOUT);
                  }
               }).setNegativeButton(getString(R.string.db_exit), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     removeDialog(OC_ABOUT);
                  }
               })
               .create();
      } else if (id == TIME_DIALOG_S) {
         // Stores the picked start time and shows it on the start button. Removing the dialog on
         // dismiss makes the next showDialog build a picker seeded from the current mStartTime;
         // the false argument selects the 12-hour view.
         TimePickerDialog.OnTimeSetListener mTimeSetListenerS = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
               mStartTime[0] = hourOfDay;
               mStartTime[1] = minute;
               mTextTimeB.setText(MainService.stringTime(hourOfDay, minute));
            }
         };

         TimePickerDialog tpd = new TimePickerDialog(this, mTimeSetListenerS, mStartTime[0], mStartTime[1], false);
         dialog = tpd;
         tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
               removeDialog(TIME_DIALOG_S);
            }
         });
      } else if (id == TIME_DIALOG_E) {
         // Same as the start picker, but for mEndTime and the end button.
         TimePickerDialog.OnTimeSetListener mTimeSetListenerE = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
               mEndTime[0] = hourOfDay;
               mEndTime[1] = minute;
               mTextTimeE.setText(MainService.stringTime(hourOfDay, minute));
            }
         };

         TimePickerDialog tpd = new TimePickerDialog(this, mTimeSetListenerE, mEndTime[0], mEndTime[1], false);
         dialog = tpd;
         tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
               removeDialog(TIME_DIALOG_E);
            }
         });
      } else if (id == TIME_WARNING) {
         // Pressing OK with the box ticked stores show_time_warning as false, which the save
         // handler checks before showing this dialog.
         dialog = new PopupDialog.Builder(this)
               .setIcon(R.drawable.ad_info)
               .setTitle("Time Profile")
               .setCancelable(true)
               .setMessage(getString(R.string.dm_time_profile))
               .setCheckbox("Don't show this again")
               .setPositiveButton(getString(R.string.db_ok), false, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     removeDialog(TIME_WARNING);
                     if (PopupDialog.isChecked) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("show_time_warning", false);
                        editor.commit();
                     }
                  }
               }).create();
      }
      return dialog;
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.profile_menu, menu);
      return true;
   }

   protected void onDestroy() {
      mDbHelper.close();
      super.onDestroy();
   }

   /**
    * Export and mail need rows in the list; import does not. Each card action first checks that
    * /sdcard/ is readable.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean returns = true;
      switch (item.getItemId()) {
      case R.id.EXPORT:
         if (hasRows) {
            if (checkSdcard()) showDialog(EXPORT);
         } else {
            Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_data));
         }
         break;
      case R.id.IMPORT:
         if (checkSdcard()) showDialog(IMPORT);
         break;
      case R.id.MENU_HELP:
         showDialog(OC_ABOUT);
         break;
      case R.id.EMAIL:
         if (hasRows) {
            if (checkSdcard()) {
               Calendar c = Calendar.getInstance();
               // HOUR is the 12-hour clock.
               String stamp = "profile_" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DATE) + "-" + c.get(Calendar.YEAR) + "_" + c.get(Calendar.HOUR) + c.get(Calendar.MINUTE) + ".dx2db";
               ShellCommand.CommandResult r = null;
               ShellCommand cmd = new ShellCommand();
               // The stamp joins its parts without padding, so month 3, day 7 at 3:05 gives
               // profile_3-7-<year>_35.dx2db.
               r = cmd.su.runWaitFor("busybox cp -f " + DBHelper.DATABASE_PATH + "profiles.dx2db /sdcard/" + stamp);
               if (!r.success()) {
                  Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_sdcard));
                  break;
               }
               Intent email = new Intent(android.content.Intent.ACTION_SEND);
               email.putExtra(android.content.Intent.EXTRA_TEXT, "Included is a profile DB from Android Overclock.\n" + stamp);
               email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android Overclock - Profile Database Export");
               email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/" + stamp));
               email.setType("application/x-sqlite3");
               startActivity(email);
            }
         } else {
            Helpers.sendMsg(getApplicationContext(), getString(R.string.tst_no_data));
         }
         break;
      default:
         returns = super.onOptionsItemSelected(item);
         break;
      }
      return returns;
   }

   /**
    * Shared by all five sliders. Max and min snap through setValue, and each slider's text is
    * mirrored into mTextInfo, which is visible while dragging.
    */
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (seekBar == mSeekBarMax) {
         setValue(mSteps[0] + progress, seekBar, fromUser);
         // When mIntConvert is null, the snapped MHz value is shown as is.
         String t = String.valueOf(mIntConvert == null ? mValue : mIntConvert.convertValueForDisplay(mValue)).concat(" MHz");
         mTextMax.setText(t);
         mTextInfo.setText(t);
      } else if (seekBar == mSeekBarMin) {
         setValue(mSteps[0] + progress, seekBar, fromUser);
         String t = String.valueOf(mIntConvert == null ? mValue : mIntConvert.convertValueForDisplay(mValue)).concat(" MHz");
         mTextMin.setText(t);
         mTextInfo.setText(t);
      } else if (seekBar == mSeekBarPri) {
         mTextPri.setText(progress + "");
         mTextInfo.setText(progress + "");
      } else if (seekBar == mSeekBarBatt) {
         mTextBatt.setText(progress + "%");
         mTextInfo.setText(progress + "%");
      } else if (seekBar == mSeekBarTemp) {
         // Uses the same tenths-of-a-degree conversion as editProfile: progress 400 shows 40 C /
         // 104 F.
         int cel = progress / 10;
         String t = cel + getString(R.string.C) + " / " + (short) (cel * 1.8 + 32) + getString(R.string.F);
         mTextTemp.setText(t);
         mTextInfo.setText(t);
      }
   }

   /**
    * Reloads the list each time the activity returns to the front, so it reflects the database.
    */
   public void onResume() {
      mDbHelper.open(false);
      fillData();
      mDbHelper.close();
      super.onResume();
   }

   /**
    * mTextInfo fades in while a slider is dragged and hides again in onStopTrackingTouch.
    */
   public void onStartTrackingTouch(SeekBar seekBar) {
      mTextInfo.setVisibility(View.VISIBLE);
      mTextInfo.startAnimation(fade_in);
   }

   /**
    * On release, max is raised to min when it ends at or below it, and min is lowered to max when
    * it ends at or above it. With min at 50 and max dragged to 25, max returns to 50.
    */
   public void onStopTrackingTouch(SeekBar seekBar) {
      mTextInfo.startAnimation(fade_out);
      mTextInfo.setVisibility(View.GONE);
      if (seekBar == mSeekBarMax) {
         if (mFreqMax <= mFreqMin) {
            mSeekBarMax.setProgress(mFreqMin - mSteps[0]);
            mTextMax.setText(mFreqMin + " MHz");
            mFreqMax = mFreqMin;
         }
      } else if (seekBar == mSeekBarMin) {
         if (mFreqMin >= mFreqMax) {
            mSeekBarMin.setProgress(mFreqMax - mSteps[0]);
            mTextMin.setText(mFreqMax + " MHz");
            mFreqMin = mFreqMax;
         }
      }
   }

   /**
    * Names come from the card root through ProfileDbFilter and are sorted, so the import list keeps
    * one order between showing it and handling a click.
    */
   private String[] pickImport() {
      File sdcard = new File("/sdcard/");
      List<String> names = new LinkedList<String>();

      File[] files = sdcard.listFiles();
      if (files != null) {
         for (File file : sdcard.listFiles(new ProfileDbFilter())) {
            if (file.isDirectory()) {
               break;
            }
            names.add(file.getName());
         }
      }
      Collections.sort(names);
      return names.toArray(new String[0]);
   }

   /**
    * Inflates a fresh dialog layout, binds every widget field to it, and fills them from editID.
    * The fields are replaced on each call, so handlers always act on the latest dialog.
    */
   private View ProfileView() {
      View v = View.inflate(this, R.layout.ad_preset, null);

      mTextMax = (TextView) v.findViewById(R.id.Pro_MaxT);
      mTextMin = (TextView) v.findViewById(R.id.Pro_MinT);
      mTextBatt = (TextView) v.findViewById(R.id.Pro_BattT);
      mTextTemp = (TextView) v.findViewById(R.id.Pro_TempT);
      mTextPri = (TextView) v.findViewById(R.id.Pro_PriT);

      mTextInfo = (TextView) v.findViewById(R.id.Pro_Info);

      mSeekBarMax = (SeekBar) v.findViewById(R.id.Pro_Max);
      mSeekBarMin = (SeekBar) v.findViewById(R.id.Pro_Min);

      mSeekBarBatt = (SeekBar) v.findViewById(R.id.Pro_Batt);
      mSeekBarTemp = (SeekBar) v.findViewById(R.id.Pro_Temp);

      mSpinnerCon = (Spinner) v.findViewById(R.id.Pro_Con);
      mSpinnerGov = (Spinner) v.findViewById(R.id.Pro_Gov);
      mSeekBarPri = (SeekBar) v.findViewById(R.id.Pro_Pri);

      mCheckboxNoti = (CheckBox) v.findViewById(R.id.Pro_Noti_Enable);
      mTextTimeB = (Button) v.findViewById(R.id.Start_Time);
      mTextTimeE = (Button) v.findViewById(R.id.End_Time);

      mViewBatt = (RelativeLayout) v.findViewById(R.id.Pro_BattL);
      mViewTemp = (RelativeLayout) v.findViewById(R.id.Pro_TempL);
      mViewNoti = (RelativeLayout) v.findViewById(R.id.Pro_Noti);
      mViewTime = v.findViewById(R.id.Pro_TimeL);

      fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      fade_out = AnimationUtils.loadAnimation(this, R.anim.fade_out);

      mSpinnerCon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            ((TextView) arg0.getChildAt(0)).setTextColor(Color.WHITE);
            whichCon(arg2);
         }

         public void onNothingSelected(AdapterView<?> arg0) {
         }
      });

      mTextTimeB.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showDialog(TIME_DIALOG_S);
         }
      });

      mTextTimeE.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showDialog(TIME_DIALOG_E);
         }
      });

      mSeekBarMax.setOnSeekBarChangeListener(this);
      mSeekBarMin.setOnSeekBarChangeListener(this);

      mSeekBarBatt.setOnSeekBarChangeListener(this);
      mSeekBarTemp.setOnSeekBarChangeListener(this);

      mSeekBarPri.setOnSeekBarChangeListener(this);

      // The slider range is the span of mSteps, with progress 0 meaning mSteps[0]; with
      // {0,25,50,75,100}, the range is 0 to 100.
      mSeekBarMax.setMax(mSteps[mSteps.length - 1] - mSteps[0]);
      mSeekBarMin.setMax(mSteps[mSteps.length - 1] - mSteps[0]);

      if (editID == 999) editProfile(0, 50, 0, 0, 0, 0, 9999, 9999, "ondemand", 50, false);
      else {
         // Reads the cursor at its current row. getShort(3), getString(6), getShort(1) and
         // getShort(8) read by position, so they follow the column order of fetchProfile's query.
         // max and min are divided by 1000 to match the MHz sliders.
         Cursor cursor = mDbHelper.fetchProfile(editID);
         startManagingCursor(cursor);
         editProfile(cursor.getShort(3),
               cursor.getInt(cursor.getColumnIndex("param1")),
               cursor.getInt(cursor.getColumnIndex("param2")),
               cursor.getInt(cursor.getColumnIndex("param3")),
               cursor.getInt(cursor.getColumnIndex("param4")),
               cursor.getInt(cursor.getColumnIndex("param5")),
               cursor.getInt(cursor.getColumnIndex("max")) / 1000,
               cursor.getInt(cursor.getColumnIndex("min")) / 1000,
               cursor.getString(6), cursor.getShort(1),
               cursor.getShort(8) != 0);
      }
      return v;
   }

   private IntConvert mIntConvert = null;

   /**
    * Snaps value to a step and stores it as mValue and in the matching frequency field.
    * setProgress with the snapped offset moves the thumb onto the step; the nested
    * onProgressChanged snaps to the same value.
    */
   private void setValue(int value, SeekBar s, boolean fromUser) {
      this.mValue = getNearestStep(value);
      if (s == mSeekBarMax) {
         mFreqMax = mValue;
         mSeekBarMax.setProgress(mValue - mSteps[0]);
      } else if (s == mSeekBarMin) {
         mFreqMin = mValue;
         mSeekBarMin.setProgress(mValue - mSteps[0]);
      }
   }

   /**
    * Optional display conversion for slider values; onProgressChanged falls back to the raw value
    * when none is set.
    */
   private interface IntConvert {
      int convertValueForDisplay(int value);
   }

   /**
    * Builds the list and menu title for a profile kind: 4 adds the battery threshold, 5 the
    * temperature from param1 in tenths (455 gives 45), and 7 the start and end times. An unknown
    * kind gives "Error".
    */
   private String toTitleString(int profile_id, int param1, int param2, int param3, int param4) {
      String profile = "";
      switch (profile_id) {
      case 0:
         profile = getString(R.string.profile_charging_full);
         break;
      case 1:
         profile = getString(R.string.profile_charging_ac_full);
         break;
      case 2:
         profile = getString(R.string.profile_charging_usb_full);
         break;
      case 3:
         profile = getString(R.string.profile_screen_off);
         break;
      case 4:
         profile = getString(R.string.profile_battery) + " < " + param1 + "%";
         break;
      case 5:
         profile = getString(R.string.profile_temp, (param1 / 10) + getString(R.string.C));
         break;
      case 6:
         profile = getString(R.string.profile_screen_on);
         break;
      case 7:
         profile = MainService.stringTime(param1, param2) + " - " + MainService.stringTime(param3, param4);
         break;
      case 8:
         profile = getString(R.string.in_call);
         break;
      default:
         profile = "Error";
         break;
      }
      return profile;
   }

   /**
    * Rewrites row editID from the dialog's widgets. The row keeps its enabled flag, and param5 is
    * always 0.
    */
   private void updateProfile() {
      // Params follow the same layout as createProfile for positions 4, 5 and 7; every other
      // position keeps param1 at 50.
      int cPos = mSpinnerCon.getSelectedItemPosition();
      int param1 = 50, param2 = 0, param3 = 0, param4 = 0;

      if (cPos == 4) {
         param1 = mSeekBarBatt.getProgress();
      } else if (cPos == 5) {
         param1 = mSeekBarTemp.getProgress();
         if (mCheckboxNoti.isChecked()) param2 = 1;
         else param2 = 0;
      } else if (cPos == 7) {
         if (mStartTime[0] != -1) {
            param1 = mStartTime[0];
            param2 = mStartTime[1];
         }
         if (mEndTime[0] != -1) {
            param3 = mEndTime[0];
            param4 = mEndTime[1];
         }
      }

      // The stored enabled flag is read first. Its cursor is closed here because it is not handed
      // to the activity to manage.
      Cursor row = mDbHelper.fetchProfile(editID);
      int enabled = row.getInt(row.getColumnIndex("enabled"));
      row.close();
      mDbHelper.updateProfile(editID,
            mSeekBarPri.getProgress(),
            enabled,
            cPos,
            getNearestStep(mSeekBarMax.getProgress() + mSteps[0]) * 1000,
            getNearestStep(mSeekBarMin.getProgress() + mSteps[0]) * 1000,
            ALLGOV[mSpinnerGov.getSelectedItemPosition()],
            param1, param2, param3, param4, 0);
   }

   /**
    * Shows only the panel for the chosen condition: 4 shows battery, 5 temperature plus notify,
    * and 7 the times. Any other position hides all four.
    */
   private void whichCon(int ArrayID) {
      switch (ArrayID) {
      case 4:
         mViewBatt.setVisibility(View.VISIBLE);
         mViewTemp.setVisibility(View.GONE);
         mViewNoti.setVisibility(View.GONE);
         mViewTime.setVisibility(View.GONE);
         break;
      case 5:
         mViewBatt.setVisibility(View.GONE);
         mViewTemp.setVisibility(View.VISIBLE);
         mViewNoti.setVisibility(View.VISIBLE);
         mViewTime.setVisibility(View.GONE);
         break;
      case 7:
         mViewBatt.setVisibility(View.GONE);
         mViewTemp.setVisibility(View.GONE);
         mViewNoti.setVisibility(View.GONE);
         mViewTime.setVisibility(View.VISIBLE);
         break;
      default:
         mViewBatt.setVisibility(View.GONE);
         mViewTemp.setVisibility(View.GONE);
         mViewNoti.setVisibility(View.GONE);
         mViewTime.setVisibility(View.GONE);
         break;
      }
   }
}
