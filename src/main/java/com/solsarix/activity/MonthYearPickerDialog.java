package com.solsarix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solsarix.R;

import org.threeten.bp.LocalDate;

/**
 * Picks a month (1 to 12) and a year, starting at the current ones.
 */
public class MonthYearPickerDialog extends DialogFragment {

    public interface OnClickListener {
        void onClickSubmit(int year, int month);
    }

    private OnClickListener listener;

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LocalDate today = LocalDate.now();
        NumberPicker month = new NumberPicker(getActivity());
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(today.getMonthValue());
        NumberPicker year = new NumberPicker(getActivity());
        year.setMinValue(today.getYear() - 10);
        year.setMaxValue(today.getYear() + 10);
        year.setValue(today.getYear());
        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.addView(month);
        pickers.addView(year);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.jump_month)
                .setView(pickers)
                .setPositiveButton(R.string.ok, (dialog, which) -> listener.onClickSubmit(year.getValue(), month.getValue()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
