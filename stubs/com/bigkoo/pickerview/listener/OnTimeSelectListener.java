// Stand-in for the Android-PickerView library, which no registry serves: the callback that
// receives the chosen date.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
