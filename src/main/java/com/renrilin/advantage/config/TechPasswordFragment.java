/*
 * Gates technician setup behind a five-character password that is checked while the user types.
 * The fragment is its own text watcher, editor-action listener and click listener. onTextChanged
 * checks each five-character entry against TECH_PASSWORD and empties the field whatever the
 * result. On a match it refreshes the reminder time, rebuilds systemStore from masterData.system
 * under the MasterStore lock and opens the tech setup launch screen. Back returns to advanced
 * setup, while Clear and the keyboard done action only empty the field.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseControlFragment;
import com.renrilin.advantage.ezone.R;
import com.renrilin.advantage.jsondata.MasterStore;

public class TechPasswordFragment extends BaseControlFragment
        implements TextView.OnEditorActionListener, TextWatcher, View.OnClickListener {

    /**
     * Compared with equals against the whole five-character entry.
     */
    private static final String TECH_PASSWORD = "22369";

    private EditText passwordEditText;

    @Override
    public void onResume() {
        super.onResume();
        // The field is null when the layout lacks dealerPassword, and focus handling is then
        // skipped.
        if (passwordEditText != null) {
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
            passwordEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonBack) {
            // Emptied before leaving so a partial entry is gone when the screen is shown again.
            passwordEditText.setText("");
            ActivityMain activity = ActivityMain.getInstance();
            if (activity != null) {
                AppUtils.dispatchActivityAction(activity, "FragmentAdvancedSetup", 0);
            }
        } else if (id == R.id.buttonClear) {
            passwordEditText.setText("");
        }
    }

    // clear the input when the IME "done" action is pressed
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done only empties the field and consumes the action. Other actions return false and keep
        // their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            passwordEditText.setText("");
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tspassword, container, false);

        passwordEditText = view.findViewById(R.id.dealerPassword);
        // The listeners and the buttonBack and buttonClear handlers are only attached when the
        // password field exists.
        if (passwordEditText != null) {
            passwordEditText.setFocusable(true);
            passwordEditText.setFocusableInTouchMode(true);
            passwordEditText.requestFocus();

            passwordEditText.setOnEditorActionListener(this);
            passwordEditText.addTextChangedListener(this);

            Button back = view.findViewById(R.id.buttonBack);
            back.setOnClickListener(this);

            Button clear = view.findViewById(R.id.buttonClear);
            clear.setOnClickListener(this);
        }

        // btnBack is separate from buttonBack. It is only wired when the layout has it, and it
        // uses the activity's own back handling.
        Button backButton = view.findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requireActivity().onBackPressed();
                }
            });
        }

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Wait till user key in 5 characters before password check.
        if (start == 0 && before == count) {
            // Stops re-entry from setText in this method. Rewriting five characters with the same
            // five gives start 0, before 5, count 5.
            return;
        }

        Editable inputText = passwordEditText.getText();
        String pwString = "";
        if (inputText != null) {
            pwString = inputText.toString();
        }

        // Only exactly five characters are checked. Four are waited on, and a sixth keystroke is
        // ignored.
        if (pwString.length() == 5) {
            // move cursor to end of the text input.
            passwordEditText.setText(pwString);
            passwordEditText.requestFocus();
            passwordEditText.setSelection(5);

            if (pwString.equals(TECH_PASSWORD)) {
                // Emptying five characters gives before 5 and count 0, which gets past the early
                // return. The field then has length 0, so nothing else runs.
                passwordEditText.setText("");
                AppUtils.updateReminderTime(requireContext());
                synchronized (MasterStore.class) {
                    MasterStore store = MasterStore.getMasterStore();
                    // Clearing and then updating makes systemStore a fresh copy of
                    // masterData.system before the setup screens edit it.
                    store.systemStore.clear();
                    store.systemStore.update(store.masterData.system);
                }
                ActivityMain activity = ActivityMain.getInstance();
                if (activity != null) {
                    AppUtils.dispatchActivityAction(activity, "FragmentTechSetupLaunch", 0);
                }
            } else {
                // A wrong password is simply cleared, with no message and no attempt limit.
                passwordEditText.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do.
    }
}
