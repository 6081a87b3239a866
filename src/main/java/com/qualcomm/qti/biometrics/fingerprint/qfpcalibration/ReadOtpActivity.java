/*
 * Reads one OTP value from the extended fingerprint service and shows it on screen. The user
 * either picks a key from the in-built spinner or types a decimal key in the custom field. A click
 * shows the progress dialog and queues a ReadOtpVal task. That task sets the OTP parameter to the
 * key and then reads the value. onPostExecute closes the dialog and shows either the value or a
 * failure text. onResume and onPause bracket the screen with testInit and testDeinit, so each read
 * runs between those two calls.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import vendor.qti.hardware.fingerprint.V1_0.OtpTestResult;

public class ReadOtpActivity extends Activity {
    /**
     * Status code treated as success for testInit, testDeinit and the status field of an OTP
     * result.
     */
    private static final int SUCCESS = 0;
    private static final String TAG = "QFPCalibration";
    private Button mButtonGetValue;
    private RadioButton mRadioButtonInBuiltKey;
    private TextView mValueResult;
    private Spinner mSpinnerOtpParams = null;
    /**
     * Parameter id passed to testParamSet to choose the key that the following getOtpValue call
     * reads.
     */
    private final int TEST_OTP_TYPE_ID = 0x49;
    private EditText mEditTextCustomParam = null;
    private ProgressDialog mProgressDialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_read);

        mSpinnerOtpParams = findViewById(R.id.spinner_in_built_name);
        mButtonGetValue = findViewById(R.id.button_get_value);
        mValueResult = findViewById(R.id.text_value_result);
        mEditTextCustomParam = findViewById(R.id.edit_text_cutom_param);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false); // Prevent action
                                                         // outside dialog box.
        mRadioButtonInBuiltKey = findViewById(R.id.radio_button_inbuilt);

        // A new selection clears the shown result, so an old value is not taken as belonging to
        // the new key.
        mSpinnerOtpParams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mValueResult.setText("");
                mButtonGetValue.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mButtonGetValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRadioButtonInBuiltKey.isChecked()) {
                    // The spinner position indexes the otp_params_values resource array, so the
                    // spinner entries and that array must be in the same order. For example,
                    // position 2 sends the third string of the array.
                    int otp_param = mSpinnerOtpParams.getSelectedItemPosition();
                    String otp_param_value = getResources().getStringArray(R.array.otp_params_values)[otp_param];
                    mProgressDialog.setMessage(getString(R.string.read_otp_running_message));
                    mProgressDialog.show();
                    // On the serial executor, repeated clicks queue their reads one after another
                    // instead of running them in parallel.
                    new ReadOtpVal(otp_param_value).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    // An empty field goes to the toast below. A field of only spaces passes this
                    // check but trims to an empty string, which fails parseInt and also ends in
                    // the toast.
                    if (mEditTextCustomParam.getText() != null && !mEditTextCustomParam.getText().toString().equals("")) {
                        final String paramNameString = mEditTextCustomParam.getText().toString().trim();
                        // Parsing and re-formatting sends a plain decimal key, e.g. " 007 " is
                        // sent as "7"; a key that does not parse is refused.
                        final int paramKey;
                        try {
                            paramKey = Integer.parseInt(paramNameString);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        mProgressDialog.setMessage(getString(R.string.read_otp_running_message));
                        mProgressDialog.show();
                        new ReadOtpVal(String.valueOf(paramKey)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please enter valid key id first", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Only shows the input that matches the chosen radio button. The click handler decides which
     * input to use from mRadioButtonInBuiltKey.isChecked(), not from visibility.
     */
    public void userSelectionRadioClick(View view) {
        switch (view.getId()) {
            case R.id.radio_button_custom:
                mEditTextCustomParam.setVisibility(View.VISIBLE);
                mSpinnerOtpParams.setVisibility(View.GONE);
                break;
            case R.id.radio_button_inbuilt:
                mEditTextCustomParam.setVisibility(View.GONE);
                mSpinnerOtpParams.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes testInit when the screen leaves the foreground. A missing service or a remote failure
     * is only logged, so pausing itself never fails.
     */
    public void onPause() {
        super.onPause();
        try {
            int result =  MainActivity.getQtiExtendedFingerpintService().testDeinit();
            if(result != SUCCESS){
                Log.e(TAG,"Test Deinit Failed");
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    /**
     * Runs again on every return to the screen, so each visit gets its own init and deinit pair. A
     * non-zero result is only logged, and the screen stays usable.
     */
    public void onResume() {
        super.onResume();
        try {
            int result =  MainActivity.getQtiExtendedFingerpintService().testInit();
            if(result != SUCCESS){
                Log.e(TAG,"Test Init Failed");
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog so it is not left attached to a window that is being destroyed.
        mProgressDialog.dismiss();
    }

    private class ReadOtpVal extends AsyncTask<Void, Void, OtpTestResult> {
        /**
         * Replaced in every case by the constructor argument.
         */
        private String otp_param_value = "-1";

        public ReadOtpVal(String otp_param_value) {
            this.otp_param_value = otp_param_value;
        }

        @Override
        protected OtpTestResult doInBackground(Void... params) {
            try {
                Log.i(TAG, "Get OTP for " + otp_param_value);
                // The parameter has to be set first, because getOtpValue takes no argument and
                // reads whatever key was set last.
                MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_OTP_TYPE_ID, otp_param_value);
                return MainActivity.getQtiExtendedFingerpintService().getOtpValue();
            } catch (NullPointerException exception) {
                Log.e(TAG, "NullPointer Exception: ");
                return null;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
                return null;
            }
        }

        @Override
        protected void onPostExecute(OtpTestResult result) {
            mProgressDialog.dismiss();
            // A value is shown only when the result exists and its status is 0. %f prints six
            // decimals, so 12.5 appears as "12.500000".
            if (result != null && result.status == SUCCESS)
                mValueResult.setText(String.format("%f", result.otpVal));
            else
                mValueResult.setText(R.string.failed_otp_read);
        }
    }

}
