/*
 * Edits a user profile kept in the private SharedPreferences file "FM_Profile". onCreate fills
 * seven text fields from their stored keys. onClick on the Done button writes all seven back,
 * commits and closes the screen. The key strings are shared by loading and saving, so renaming one
 * would make earlier saved values unreachable. Leaving without Done drops any edits.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.talnora.android.followme.mblv2011.R;

public class MyProfile extends TimedActivity implements
    View.OnClickListener, AdapterView.OnItemSelectedListener,
    ActionBar.ActionBarOnItemPressedListener {

  /**
   * Preference keys for each profile field. The same constants are used for reading in onCreate
   * and for writing in onClick.
   */
  private String FNAME = "FM_First_Name";
  private String LNAME = "FM_Last_Name";
  private String EMAIL = "FM_Email";
  private String JOBTITLE = "FM_Job_Title";
  private String COMPANY = "FM_Company";
  private String PHONE = "FM_Phone";
  private String TWITTER = "FM_Twitter";
  private String VERSION = "FM_Profile_Version";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTimedAction("My Profile");
    setContentView(R.layout.my_profile);

    Button btn = (Button)findViewById(R.id.done_btn);
    btn.setOnClickListener(this);

    SharedPreferences myPrefs = getSharedPreferences("FM_Profile",MODE_PRIVATE);

    EditText fname = (EditText)findViewById(R.id.firstname);
    // A key that was never saved yields null, which leaves the field empty.
    fname.setText(myPrefs.getString(FNAME, null));
    EditText lname = (EditText)findViewById(R.id.lastname);
    lname.setText(myPrefs.getString(LNAME, null));
    EditText email = (EditText)findViewById(R.id.email);
    email.setText(myPrefs.getString(EMAIL, null));
    EditText job = (EditText)findViewById(R.id.jobtitle);
    job.setText(myPrefs.getString(JOBTITLE, null));
    EditText company = (EditText)findViewById(R.id.company);
    company.setText(myPrefs.getString(COMPANY, null));
    EditText phone = (EditText)findViewById(R.id.phone);
    phone.setText(myPrefs.getString(PHONE, null));
    EditText twitter = (EditText)findViewById(R.id.twitter);
    twitter.setText(myPrefs.getString(TWITTER, null));

  }




  /**
   * The listener methods are required by the interfaces but take no action on this screen.
   */
  public void onItemPressed(ActionBar actionBar, int index) {}


  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {}
 
  public void onNothingSelected(AdapterView<?> parent) {}

  public void onClick(View v) {
    switch(v.getId()) {
    case R.id.done_btn:

      SharedPreferences myPrefs = getSharedPreferences("FM_Profile",MODE_PRIVATE);

      SharedPreferences.Editor prefsEditor = myPrefs.edit();
      EditText fname = (EditText)findViewById(R.id.firstname);
      // Every field is written even when blank, so clearing a field stores an empty string rather
      // than removing the key.
      prefsEditor.putString(FNAME, fname.getText().toString());
      EditText lname = (EditText)findViewById(R.id.lastname);
      prefsEditor.putString(LNAME, lname.getText().toString());
      EditText email = (EditText)findViewById(R.id.email);
      prefsEditor.putString(EMAIL, email.getText().toString());
      EditText job = (EditText)findViewById(R.id.jobtitle);
      prefsEditor.putString(JOBTITLE, job.getText().toString());
      EditText company = (EditText)findViewById(R.id.company);
      prefsEditor.putString(COMPANY, company.getText().toString());
      EditText phone = (EditText)findViewById(R.id.phone);
      prefsEditor.putString(PHONE, phone.getText().toString());
      EditText twitter = (EditText)findViewById(R.id.twitter);
      prefsEditor.putString(TWITTER, twitter.getText().toString());

      // commit writes synchronously, so the profile is saved before finish closes the screen.
      prefsEditor.commit();


      finish();
      break;
      
    }
  }
}
