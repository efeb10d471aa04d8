/*
 * Lets the user create a new personal schedule item or edit an existing one, with a name, notes,
 * location and a start and end time. When launched with an "id" extra it loads that row from
 * userScheduleItems; otherwise it makes a default noon-to-1pm slot on the "date" extra's day or
 * the effective date. Four buttons open date and time pickers that change the shared startDate and
 * endDate fields. After each change constrainTimes keeps the end at least 15 minutes after the
 * start, and updateButtonCaptions redraws the captions. Done writes the row back with UPDATE or
 * INSERT and closes; revert just closes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.talnora.android.followme.mblv2011.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditEvent extends Activity implements View.OnClickListener {
	/**
	 * Row id of the item being edited, or 0 when creating a new item; onClick uses this to choose
	 * between UPDATE and INSERT.
	 */
	private long editingId;
	/**
	 * Both are instants in milliseconds; the database stores the start in seconds and the length
	 * as minutes.
	 */
	private Date startDate, endDate;
	private SimpleDateFormat dayFormatter, timeFormatter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_schedule_item);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("id")) {
			editingId = extras.getLong("id");
			// Column indexes below follow this SELECT order: 0 name, 1 duration, 2 date, 3 notes,
			// 4 location.
			Cursor c = UserDatabase.getDatabase(this).rawQuery(
					"SELECT name, duration, date, notes, location" +
					" FROM userScheduleItems" +
					" WHERE rowid = ?", new String[] {Long.toString(editingId)});
			c.moveToFirst();
			// The date column holds seconds since the epoch, so it is scaled to milliseconds.
			startDate = new Date(c.getLong(2) * 1000);
			// Duration is read as float minutes and cast to long before scaling, so any fractional
			// minute is dropped; 90.0 gives 90 * 60 * 1000 = 5,400,000 ms after the start.
			endDate = new Date(startDate.getTime() + ((long) c.getFloat(1)) * 60 * 1000);

			EditText text = (EditText) findViewById(R.id.name);
			text.setText(c.getString(0));
			text = (EditText) findViewById(R.id.notes);
			text.setText(c.getString(3));
			text = (EditText) findViewById(R.id.location);
			text.setText(c.getString(4));
			c.close();

		} else {
			GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
			// The "date" extra is taken as milliseconds, unlike the seconds in the database; the
			// fields below then snap that day to 12:00 in the configured time zone.
			cal.setTime(extras != null && extras.containsKey("date") ? new Date(extras.getLong("date")) : FMDatabase.getEffectiveDate(this));
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			startDate = cal.getTime();
			// Only the hour changes, so a new item defaults to one hour, 12:00 to 13:00 on the
			// same day.
			cal.set(Calendar.HOUR_OF_DAY, 13);
			endDate = cal.getTime();
		}

		// Both formatters use the configured time zone, so captions show the same wall-clock times
		// the pickers edit.
		dayFormatter = new SimpleDateFormat("EEE, MMM d, yyyy");
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormatter = new SimpleDateFormat("h:mm a");
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		Button b = (Button) findViewById(R.id.done_btn);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.revert_btn);
		b.setOnClickListener(this);
		updateButtonCaptions();
	}
	
	/**
	 * Also registers this activity as click listener for the four date/time buttons, since
	 * onCreate only wires done and revert.
	 */
	private void updateButtonCaptions() {
		Button b = (Button) findViewById(R.id.start_date_btn);
		b.setOnClickListener(this);
		b.setText(dayFormatter.format(startDate));
		b = (Button) findViewById(R.id.start_time_btn);
		b.setOnClickListener(this);
		b.setText(timeFormatter.format(startDate));
		b = (Button) findViewById(R.id.end_date_btn);
		b.setOnClickListener(this);
		b.setText(dayFormatter.format(endDate));
		b = (Button) findViewById(R.id.end_time_btn);
		b.setOnClickListener(this);
		b.setText(timeFormatter.format(endDate));
	}

	/**
	 * Only the end is moved, never the start; e.g. start 12:00 with end picked as 11:30 becomes
	 * end 12:15.
	 */
	private void constrainTimes() {
		// Minimum 15 minute duration
		long oldDuration = endDate.getTime() - startDate.getTime();
		if (oldDuration < 15 * 60 * 1000) {
			endDate = new Date(startDate.getTime() + 15 * 60 * 1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			EditText nameView = (EditText) findViewById(R.id.name);
			EditText locationView = (EditText) findViewById(R.id.location);
			EditText notesView = (EditText) findViewById(R.id.notes);
			if (editingId != 0) {
				UserDatabase.getDatabase(this).execSQL(
						"UPDATE userScheduleItems SET name = ?, date = ?, duration = ? , notes = ?, location = ? where rowid = ?",
						new String[] {nameView.getText().toString(),
						Long.toString(startDate.getTime() / 1000),
						Float.toString(((float) (endDate.getTime() - startDate.getTime())) / 60.0f / 1000.0f),
						notesView.getText().toString(),
						locationView.getText().toString(),
						Long.toString(editingId)});
			} else {
				UserDatabase.getDatabase(this).execSQL(
						"INSERT INTO userScheduleItems (name, date, duration, color, notes, location) values (?, ?, ?, ?, ?, ?)",
						new String[] {nameView.getText().toString(),
						Long.toString(startDate.getTime() / 1000),
						Float.toString(((float) (endDate.getTime() - startDate.getTime())) / 60.0f / 1000.0f),
						Integer.toString(12607520),
						notesView.getText().toString(),
						locationView.getText().toString()});
			}
			finish();
			break;
		case R.id.start_date_btn:
			{
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(startDate);
				DatePickerDialog dlg = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
								// Starting from the current start keeps its time of day while only
								// the date parts are replaced.
								cal.setTime(startDate);
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, monthOfYear);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								// The length is captured before startDate changes so the whole
								// event moves; 12:00–13:00 moved to the next day stays 12:00–13:00
								// there.
								long oldDuration = endDate.getTime() - startDate.getTime();
								startDate = cal.getTime();
								endDate = new Date(startDate.getTime() + oldDuration);
								constrainTimes();
								updateButtonCaptions();
							}
				}, 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
				);
				dlg.show();
			}
			break;
		case R.id.start_time_btn:
			{
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(startDate);
				TimePickerDialog dlg = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
								cal.setTime(startDate);
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);
								long oldDuration = endDate.getTime() - startDate.getTime();
								// As with the start date, the end shifts by the same amount:
								// 12:00–13:00 with the start set to 14:00 becomes 14:00–15:00.
								startDate = cal.getTime();
								endDate = new Date(startDate.getTime() + oldDuration);
								constrainTimes();
								updateButtonCaptions();
							}
				},
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				false
				);
				dlg.show();
			}
			break;
			
		case R.id.end_date_btn:
			{
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(endDate);
				DatePickerDialog dlg = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
								cal.setTime(endDate);
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, monthOfYear);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								// Changing the end does not move the start; constrainTimes then
								// enforces the 15-minute minimum if the new end is too early.
								endDate = cal.getTime();
								constrainTimes();
								updateButtonCaptions();
							}
				}, 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)
				);
				dlg.show();
			}
			break;
			
		case R.id.end_time_btn:
			{
				GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
				cal.setTime(endDate);
				TimePickerDialog dlg = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(EditEvent.this));
								cal.setTime(endDate);
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);
								endDate = cal.getTime();
								constrainTimes();
								updateButtonCaptions();
							}
				},
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				false
				);
				dlg.show();
			}
			break;
		case R.id.revert_btn:
			finish();
		}
	}

}
