// Stand-in for Jungly's GridPasswordView (com.jungly.gridpasswordview, 0.1/0.2 listener names),
// which no registry serves: a masked digit field of six places that reports every change, and the
// moment all six are filled, to its OnPasswordChangedListener. Only the members the app calls.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A single EditText here, where the library lays out a row of separate digit cells.
 */
public class GridPasswordView extends EditText {

    /**
     * Fixed here, where the library reads the length from its gpvPasswordLength attribute.
     */
    private static final int PASSWORD_LENGTH = 6;

    public interface OnPasswordChangedListener {
        void onChanged(String psw);

        void onMaxLength(String psw);
    }

    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) {
                    return;
                }
                String psw = s.toString();
                listener.onChanged(psw);
                if (psw.length() == PASSWORD_LENGTH) {
                    listener.onMaxLength(psw);
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }
}
