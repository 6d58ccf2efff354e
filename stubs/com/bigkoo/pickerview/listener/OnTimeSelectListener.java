// Small replacement written for this app: the callback of the date/time picker stand-in
// (com.bigkoo.pickerview.view.TimePickerView), called with the chosen date on confirm.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** @param v the view that confirmed the choice (the dialog's confirm button) */
    void onTimeSelect(Date date, View v);
}
