/*
 * Binds a nullable Date to a button whose label shows it in the device's date format. Tapping
 * opens a date picker dialog whose OK and clear buttons change the shared _date field and then
 * refresh the label through updateText. getText and setText exchange the value as a yyyy-MM-dd
 * string.
 */
package com.dalmetec.android.valueproviders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.dalmetec.android.R;
import com.dalmetec.android.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateValueProvider implements ValueProvider {
	
	/**
	 * Fixed, locale-independent form used only by getText and setText, separate from the device
	 * format shown on the button.
	 */
	private final static DateFormat DATE = new SimpleDateFormat( "yyyy-MM-dd", Locale.US);
	
    private Date _date;
    private Button _dateButton;
    private DateFormat _format;
    private Context _context;

    public DateValueProvider(Button button, Date date, Context context) {
        _date = date;
        _dateButton = button;
        _context = context;
        _format = android.text.format.DateFormat.getDateFormat(context);
        button.setOnClickListener(new DateButtonClickListener());
        // Show the initial date, or a blank label for null, before any click.
        updateText();
    }

    public Object getValue()
    {
		return _date;
    }
    
	@Override
	public String getText() {
		if (_date != null) {
			return DATE.format(_date);
		} else {
			return "";
		}
	}
	
	@Override
	public void setText(String string) {
		// Null or empty clears the date; unparseable text is logged and leaves the current date
		// unchanged.
		if (!Utility.isNullOrEmpty(string)) {
			try {
				setDate(DATE.parse(string));
			} catch (ParseException e) {
				Utility.writeError(e);
			}
		} else {
			setDate(null);
		}
	}

    public void setDate(Date date) {
        _date = date;
        updateText();
    }

    public void updateText() {
        if (_date != null) {
            _dateButton.setText(_format.format(_date));
        } else {
            _dateButton.setText("");
        }
    }

    private final class DateButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Date.getYear counts from 1900, so 1900 is added back for the picker: 124 becomes
            // 2024. With no date the picker starts at today.
            Date startDate = _date != null ? _date : new Date();
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            final DatePicker picker = new DatePicker(_context);
            picker.updateDate(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate());
            // When the screensize dimension is under 600, the picker is shown without its calendar
            // view.
            if (_context.getResources().getDimension(R.dimen.screensize) < 600) {
				hideCalendarView(picker);
			}
            builder.setView(picker);
            builder.setTitle(R.string.str_mob_choosedate);
            builder.setPositiveButton(R.string.str_mob_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Subtract 1900 again to match Date's year convention before building or
                    // updating the date.
                    int year = picker.getYear() - 1900;
                    int month = picker.getMonth();
                    int day = picker.getDayOfMonth();
                    if (_date == null) {
                        _date = new Date(year, month, day);
                        setDate(_date);
                    } else {
                        // The existing Date is changed in place, keeping its time of day, so a
                        // Date previously returned by getValue sees the new day too.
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
