/*
 * Binds a nullable Date to two buttons, one showing the device-formatted date and one the time,
 * each opening its own picker dialog. Both dialogs write into the shared _date field and call
 * updateText, which fills or blanks both labels together. getText and setText exchange the value
 * as a yyyy-MM-dd HH:mm:ss string.
 */
package com.dalmetec.android.valueproviders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dalmetec.android.R;
import com.dalmetec.android.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DatetimeValueProvider implements ValueProvider {

	/**
	 * Locale-independent 24-hour form for getText and setText; the button labels use the device
	 * formats instead.
	 */
	private final static DateFormat DATETIME = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US);

    private Date _date;
    private Button _dateButton;
    private DateFormat _dateFormat;
    private Button _timeButton;
    private DateFormat _timeFormat;
    private Context _context;

    public DatetimeValueProvider(Button dateButton, Button timeButton, Date date, Context context) {
    	_timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        _dateFormat = android.text.format.DateFormat.getDateFormat(context);
        _dateButton = dateButton;
        _timeButton = timeButton;
        _context = context;

        _date = date;
        dateButton.setOnClickListener(new DateButtonClickListener());
        timeButton.setOnClickListener(new TimeButtonClickListener());
        // Fill both labels, or blank both when the date is null.
        updateText();
    }
    
    public Object getValue()
    {
    	return _date;
    }

    public void setDate(Date date) {
        _date = date;
        updateText();
    }

    public void updateText() {
        if (_date != null) {
            _dateButton.setText(_dateFormat.format(_date));
            _timeButton.setText(_timeFormat.format(_date));
        } else {
            _dateButton.setText("");
            _timeButton.setText("");
        }
    }

	@Override
	public String getText() {
		if (_date != null) {
			return DATETIME.format(_date);
		} else {
			return "";
		}
	}

	@Override
	public void setText(String string) {
		// Null or empty clears both date and time; a string not matching DATETIME is logged and
		// the current value stays.
		if (!Utility.isNullOrEmpty(string)) {
			try {
				setDate(DATETIME.parse(string));
			} catch (ParseException e) {
				Utility.writeError(e);
			}
		} else {
			setDate(null);
		}
	}

    private final class TimeButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // With no date set, the time picker starts at the current time.
            Date startDate = _date != null ? _date : new Date();
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            final TimePicker picker = new TimePicker(_context);
            picker.setCurrentHour(startDate.getHours());
            picker.setCurrentMinute(startDate.getMinutes());
            builder.setView(picker);
            builder.setTitle(R.string.str_mob_choosetime);
            builder.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int hour = picker.getCurrentHour();
                    int minute = picker.getCurrentMinute();
                    // Picking a time with no date set uses today's date; seconds and milliseconds
                    // keep whatever the Date already had, such as the current second for a fresh
                    // Date.
                    if (_date == null) {
                        _date = new Date();
                    }
                    _date.setHours(hour);
                    _date.setMinutes(minute);
                    setDate(_date);
                    updateText();
                }
            });
            // Clearing from the time dialog empties the whole value, date included, because both
            // buttons share _date.
            builder.setNeutralButton(R.string.str_mob_cleardate, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					_date = null;
					updateText();
				}
			});
            builder.setNegativeButton(R.string.str_mob_cancel, null);
            builder.create().show();
        }

    }

    private final class DateButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Date startDate = _date != null ? _date : new Date();
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            final DatePicker picker = new DatePicker(_context);
            // Date.getYear is years since 1900, so 124 becomes 2024 for the picker.
            picker.updateDate(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate());
            // Under 600 on the screensize dimension the picker omits its calendar view.
            if (_context.getResources().getDimension(R.dimen.screensize) < 600) {
				hideCalendarView(picker);
			}
            builder.setView(picker);
            builder.setTitle(R.string.str_mob_choosedate);
            builder.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int year = picker.getYear() - 1900;
                    int month = picker.getMonth();
                    int day = picker.getDayOfMonth();
                    // With no value yet, the date is built at local midnight of the picked day, so
                    // the time label shows midnight until a time is picked.
                    if (_date == null) {
                        _date = new Date(year, month, day);
                        setDate(_date);
                    } else {
                        // An existing value is changed in place, keeping its hour and minute.
                        _date.setYear(year);
                        _date.setMonth(month);
                        _date.setDate(day);
                    }
                    updateText();
                }
            });
            builder.setNeutralButton(R.string.str_mob_cleardate, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					_date = null;
					updateText();
				}
			});
            builder.setNegativeButton(R.string.str_mob_cancel, null);
            builder.create().show();
        }

		private void hideCalendarView(DatePicker picker) {
			picker.setCalendarViewShown(false);
		}

    }
}
