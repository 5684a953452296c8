/*
 * Builds a date picker dialog for a DialogFragment that opens on a preset calendar, or on today if
 * none is set. On newer platforms the dialog is limited to a window that starts now. The hosting
 * activity receives the picked date, and the picker carries the fragment's tag. formatCalendar
 * turns a calendar into text and is also used by Storage.
 */
package sk.selraren.ui.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatepickerFragment extends DialogFragment {
	
	private Calendar calendar;
			
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar today = Calendar.getInstance();
		
		Calendar c;
		// setCalendar must run before the dialog is created to take effect; otherwise today is
		// used.
		if (calendar == null) {
			c = today;
		} else {
			c = calendar;
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// The hosting activity must implement OnDateSetListener, or this cast throws
		// ClassCastException.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
		
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        
	        dialog.getDatePicker().setMinDate(today.getTimeInMillis() - 1000);
	        // The max date is today plus 67 calendar days at the current time of day; add changes
	        // today itself, so it must come after setMinDate has read it.
	        today.add(Calendar.DATE, 67);
	        dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
	        
	        dialog.getDatePicker().setTag(getTag());
        } else {
        	// Older platforms lack getDatePicker, so the picker is read from the dialog's private
        	// mDatePicker field; any failure is printed and the tag stays unset.
        	try {
        		Field mDatePickerField;
        		mDatePickerField = dialog.getClass().getDeclaredField("mDatePicker");
        		mDatePickerField.setAccessible(true);
        		DatePicker mDatePickerInstance = (DatePicker) mDatePickerField.get(dialog);
        		mDatePickerInstance.setTag(getTag());
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

		
		return dialog;
	}
	
	public DatepickerFragment setCalendar(Calendar calendar) {
		this.calendar = calendar;
		return this;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String formatCalendar(Calendar cal, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Returns an empty string for null or for a time at or before the epoch, such as the 0
		// default that Storage passes when no date is saved.
		return (cal != null && cal.getTimeInMillis() > 0) ? sdf.format(cal.getTime()) : "";
	}

}
