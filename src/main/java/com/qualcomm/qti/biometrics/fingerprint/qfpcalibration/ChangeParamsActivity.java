/*
 * Lets a tester read and write numbered test parameters through QFingerprintFtm's testParamGet and
 * testParamSet. A radio choice decides where the integer key comes from: either a typed number, or
 * the selected spinner entry's position in list plus one. Get shows the value read back, or a
 * fixed failure text when the read yields an empty string. Set writes the trimmed new value, then
 * reads it back through getValueForParam and reports success only when the two strings match
 * exactly. All results go to resultView through setResult, and bad input is reported with toasts.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;

import java.util.ArrayList;

public class ChangeParamsActivity extends Activity {
    /**
     * Created in onCreate from the application context; every get and set on this screen goes
     * through it.
     */
    private QFingerprintFtm mQFPSDK;
    private EditText editTextNewValue;
    private EditText editTextCustomParam;
    private Spinner spinnerPredefinedKeys;
    private Button buttonGetValue;
    private Button buttonSetValue;
    private RadioButton radioButtonCustomKey;
    private RadioButton radioButtonInBuiltKey;
    private TextView resultView;
    /**
     * Backs the spinner; an entry's index plus one is the parameter key sent to the SDK, so the
     * order set by fillSpinner defines the key numbering.
     */
    private ArrayList<String> list = new ArrayList<String>();
    private final String TAG = ChangeParamsActivity.class.getName();

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_params);
        mQFPSDK = new QFingerprintFtm(getApplicationContext());
        editTextNewValue = findViewById(R.id.edit_text_new_value);
        editTextCustomParam = findViewById(R.id.edit_text_cutom_param);
        spinnerPredefinedKeys = findViewById(R.id.spinner_in_built_name);
        buttonGetValue = findViewById(R.id.button_get_value);
        buttonSetValue = findViewById(R.id.button_set_value);
        radioButtonCustomKey = findViewById(R.id.radio_button_custom);
        radioButtonInBuiltKey = findViewById(R.id.radio_button_inbuilt);
        resultView = findViewById(R.id.text_view_result);
        // Initializing
        fillSpinner();
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerPredefinedKeys.setAdapter(dataAdapter);
        // Get handler: with the custom radio checked, the key is parsed from the text box;
        // otherwise it is derived from the spinner selection. Both paths share the same
        // empty-string failure rule.
        buttonGetValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioButtonCustomKey.isChecked()) {
                    // Empty text, and trimmed text that does not parse as an int, are rejected.
                    if (editTextCustomParam.getText() == null || editTextCustomParam.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Trimming happens after the emptiness check, so input such as "  " passes
                    // that check but then fails Integer.parseInt and lands in the toast below. A
                    // value like "-3" parses and is sent unchanged, because no range is enforced
                    // here.
                    String paramNameString = editTextCustomParam.getText().toString().trim();
                    int paramKey;
                    try {
                        paramKey = Integer.parseInt(paramNameString);
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String returnValue = getValueForParam(paramKey);
                    // An empty string is how getValueForParam reports an SDK exception, so a
                    // parameter that reads back as an empty string looks the same as a failed
                    // read.
                    if (!returnValue.equals("")) {
                        setResult(returnValue);
                    } else {
                        setResult("Failed to retrieve value. May be it's not set before.");
                    }

                } else {
                    String selectedKey = spinnerPredefinedKeys.getSelectedItem().toString();
                    // indexOf returns the first match, and the names in list are unique, so this
                    // is the selected position plus one: "TEST_TFT_START" at index 0 gives key 1,
                    // and "DISABLE_CBGE", the 69th entry, gives key 69.
                    int paramKey = list.indexOf(selectedKey) + 1;
                    Toast.makeText(getApplicationContext(), "Get for index " + paramKey, Toast.LENGTH_SHORT).show();
                    String returnValue = getValueForParam(paramKey);
                    if (!returnValue.equals("")) {
                        setResult(returnValue);
                    } else {
                        setResult("Failed to retrieve value. May be it's not set before.");
                    }
                }
            }
        });

        // Set handler: validates the key the same way as the Get handler, then passes the parsed
        // key to setNewParam, which checks the new-value text itself.
        buttonSetValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radioButtonCustomKey.isChecked()) {
                    if (editTextCustomParam.getText() == null || editTextCustomParam.getText().toString().equals("")) {
                        Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG).show();
                        return;
                    }
                    String selectedKey = editTextCustomParam.getText().toString().trim();
                    try {
                        // Only parsing can throw NumberFormatException here; setNewParam catches
                        // its own SDK exceptions, so a failed write never reaches this catch.
                        setNewParam(Integer.parseInt(selectedKey));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG).show();
                    }
                } else {
                    String selectedKey = spinnerPredefinedKeys.getSelectedItem().toString();
                    // Uses the same position-to-key mapping as the Get handler; both must stay in
                    // step with the order in fillSpinner.
                    int paramKey = list.indexOf(selectedKey) + 1;
                    Toast.makeText(getApplicationContext(), "Set for index " + paramKey, Toast.LENGTH_SHORT).show();
                    setNewParam(paramKey);
                }
            }
        });
    }

    /**
     * Writes the trimmed value and confirms it with an immediate read-back, so "Success" means the
     * SDK returned exactly the string that was sent.
     */
    private void setNewParam(int paramKey) {
        if(editTextNewValue.getText() != null && !editTextNewValue.getText().toString().equals("")) {
            String newValue = editTextNewValue.getText().toString().trim();
            try {
                Log.d(TAG,"Setting for " + paramKey + " as " + newValue);
                mQFPSDK.testParamSet(paramKey, newValue);
                // The comparison is exact string equality. If the read throws, getValueForParam
                // yields an empty string, which differs from any value that is non-empty after
                // trimming, so the outcome is "Failed to update".
                if (getValueForParam(paramKey).equals(newValue)) {
                    setResult("Success");
                } else {
                    setResult("Failed to update");
                }

            } catch (Exception e) {
                // Any exception from testParamSet skips the read-back, and is logged together with
                // the key.
                Log.e(TAG, "Failed to update " + paramKey +" " + e.getMessage());
                setResult("Failed to update");
            }
        }else {
            Toast.makeText(getApplicationContext(), "Please enter new value",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows one key input and hides the other according to the clicked view's id; ids other than
     * the two radio buttons are ignored. The click handlers pick the key source from
     * radioButtonCustomKey.isChecked(), not from visibility.
     */
    public void userSelectionRadioClick(View view){
        int id= view.getId();
        switch (id){
            case R.id.radio_button_custom :
                editTextCustomParam.setVisibility(View.VISIBLE);
                spinnerPredefinedKeys.setVisibility(View.GONE);
                break;
            case R.id.radio_button_inbuilt :
                editTextCustomParam.setVisibility(View.GONE);
                spinnerPredefinedKeys.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns every exception from testParamGet into an empty string, which both handlers and
     * setNewParam treat as failure.
     */
    private String getValueForParam(int key) {
        Log.d(TAG,"Get value for " + key);
        try {
            return mQFPSDK.testParamGet(key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only writes to resultView; it is an overload unrelated to Activity.setResult(int) result
     * codes. A null result shows a fixed message instead.
     */
    private void setResult(String result) {
        if(result != null) {
            resultView.setText(result);
        } else {
            resultView.setText("Failed to get value");
        }
    }

    /**
     * Runs in onCreate before the adapter is built, so the spinner starts with every entry.
     * Insertion order is the key mapping: inserting, removing or reordering an entry shifts the
     * key of every entry after it.
     */
    private void fillSpinner() {
        // add items for inbuilt items which can be accessed
        list.add("TEST_TFT_START");
        list.add("TEST_TFT_END");
        list.add("TEST_TFT_STEP");
        list.add("TEST_TFT_MEDIAN_LL");
        list.add("TEST_TFT_MEDIAN_UL");
        list.add("TEST_RX_START");
        list.add("TEST_RX_END");
        list.add("TEST_RX_STEP");
        list.add("TEST_RX_MEDIAN_LL");
        list.add("TEST_RX_MEDIAN_UL");
        list.add("TEST_TX_MEDIAN_LL");
        list.add("TEST_TX_MEDIAN_UL");
        list.add("TEST_NOISE_TBOFF_LL");
        list.add("TEST_NOISE_TBOFF_UL");
        list.add("TEST_NOISE_TBON_LL");
        list.add("TEST_NOISE_TBON_UL");
        list.add("TEST_IQ_LL");
        list.add("TEST_IQ_UL");
        list.add("TEST_TEMP_AMBIENT");
        list.add("TEST_DBIAS_START");
        list.add("TEST_DBIAS_END");
        list.add("TEST_DBIAS_STEP");
        list.add("TEST_FREQ_START");
        list.add("TEST_FREQ_END");
        list.add("TEST_FREQ_STEP");
        list.add("TEST_RGD_START");
        list.add("TEST_RGD_END");
        list.add("TEST_RGD_STEP");
        list.add("TEST_SNR_LL");
        list.add("TEST_SNR_UL");
        list.add("SCAN_MODE");
        list.add("TEST_DBIAS_BACKOFF");
        list.add("TEST_BGE_FREQUENCY_STEP_SIZE");
        list.add("TEST_BGE_NUM_FREQUENCY_STEPS");
        list.add("TEST_BGE_RGD_STEP_SIZE");
        list.add("TEST_BGE_NUM_RGD_STEPS");
        list.add("TEST_BGE_NUM_BASIS_VECTORS");
        list.add("TEST_BGE_NUM_BASIS_SMALL_VECTORS");
        list.add("TEST_TEMPERATURE_REF");
        list.add("TEST_TEMPERATURE_MAX");
        list.add("TEST_IQ_MIN_ROTATION_ANGLE");
        list.add("TEST_IQ_MAX_ROTATION_ANGLE");
        list.add("TEST_IQ_STEP_ROTATION_ANGLE");
        list.add("TEST_IQ_NUM_TEMPLATES");
        list.add("TEST_NOISE_NUM_SCANS");
        list.add("TEST_POWER_MODE");
        list.add("TEST_POWER_DURATION");
        list.add("TEST_PSF_F_RANGE");
        list.add("TEST_PSF_F_NUM_IMAGES");
        list.add("TEST_IQ_ENABLE_PSF");
        list.add("TEST_IQ_FREQ_DELTA");
        list.add("TEST_IQ_FREQ_NP");
        list.add("TEST_IQ_RGD_DELTA");
        list.add("TEST_IQ_RGD_NP");
        list.add("TEST_IQ_SNR_TEMPLATE");
        list.add("TEST_PSF_TEMPLATE");
        list.add("TEST_IQ_ROTATION_TYPE");
        list.add("TEST_IQ_INTERPOLATION_METHOD");
        list.add("TEST_IQ_MIN_CORRELATION_PERCENT");
        list.add("TEST_PSF_CROP");
        list.add("TEST_PSF_CROP_X");
        list.add("TEST_PSF_CROP_Y");
        list.add("TEST_PSF_CROP_W");
        list.add("TEST_PSF_CROP_H");
        list.add("TEST_PSF_PHASE_LL");
        list.add("TEST_PSF_PHASE_UL");
        list.add("TEST_PSF_FREQUENCY");
        list.add("FIPP_FRAME_DEPTH");
        // This is the last of 69 entries, so spinner-derived keys run from 1 to 69.
        list.add("DISABLE_CBGE");
    }
}
