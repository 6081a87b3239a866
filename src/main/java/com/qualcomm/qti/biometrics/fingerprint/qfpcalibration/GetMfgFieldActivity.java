/*
 * Lets the user pick a manufacturing field from a spinner and reads its value from the extended
 * fingerprint service on a background task. The service's test mode is started in onResume and
 * stopped in onPause, so lookups made while the screen is visible fall inside that window. A click
 * maps the chosen field to a numeric id, shows a progress dialog and queues the lookup. When the
 * task completes, it dismisses the dialog and shows either the value or a failure message.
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
import android.widget.Spinner;
import android.widget.TextView;

import vendor.qti.hardware.fingerprint.V1_0.FieldMfgFormat;

public class GetMfgFieldActivity extends Activity {

    private Spinner mSpinnerMfgFields = null;
    private Button mButtonGetMfgValue;
    private TextView mMfgValue;
    private ProgressDialog mProgressDialog = null;
    private final static int SUCCESS = 0;
    /**
     * Id sent to the service when the sensor id entry is chosen.
     */
    private short SENSORID_PARAM = 100;
    private String TAG = "QFPCalibration";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_mfg_field);

        mSpinnerMfgFields = findViewById(R.id.mfg_field_spinner);
        mButtonGetMfgValue = findViewById(R.id.button_get_value);
        mMfgValue = findViewById(R.id.text_mfg_result);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);

        mSpinnerMfgFields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mMfgValue.setText("");
                // Choosing an entry clears the previous value, so an old result is never shown
                // next to a new selection.
                mButtonGetMfgValue.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mButtonGetMfgValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mfgField = mSpinnerMfgFields.getSelectedItem().toString();
                // Entries other than the sensor id keep -1, which the task treats as no request
                // and which is then reported as a failure.
                short id = -1;
                if (mfgField.equals(getString(R.string.sensor_id))) {
                    id = SENSORID_PARAM;
                }
                mProgressDialog.setMessage(getString(R.string.get_mfg_running_message));
                mProgressDialog.show();
                MfgFieldVal val = new MfgFieldVal(id);
                // The serial executor runs lookups one after another if the button is pressed
                // again before the previous lookup ends.
                val.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Ends the test session begun in onResume; a non-zero status is only logged.
            int status = MainActivity.getQtiExtendedFingerpintService().testDeinit();
            if (status != SUCCESS) {
                Log.e(TAG, "Test Deinit Failed");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Starts a test session each time the screen comes to the front; a non-zero status is
            // only logged, and the screen stays usable.
            int status = MainActivity.getQtiExtendedFingerpintService().testInit();
            if (status != SUCCESS) {
                Log.e(TAG, "Test Init Failed");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog if the activity goes away while a lookup is still pending.
        mProgressDialog.dismiss();
    }

    private class MfgFieldVal extends AsyncTask<Void, Void, FieldMfgFormat> {

        private short mfgFieldId;

        public MfgFieldVal(short id) {
            mfgFieldId = id;
        }

        @Override
        protected FieldMfgFormat doInBackground(Void... params) {
            // Stays null when the id is -1 or the service call fails, and onPostExecute shows the
            // failure text for null.
            FieldMfgFormat result = null;
            if (mfgFieldId != -1) {
                try {
                    result = MainActivity.getQtiExtendedFingerpintService().getMfgValue(mfgFieldId);
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(FieldMfgFormat result) {
            mProgressDialog.dismiss();
            // Only a non-null result whose status is 0 is treated as a value.
            if (result != null && result.status == SUCCESS) {
                mMfgValue.setText(result.mfgValue);
                Log.d(TAG, "Value of MFG field " + mfgFieldId + " is " + result.mfgValue);
            } else {
                mMfgValue.setText(R.string.failed_get_mfg_field);
                Log.e(TAG, "2131165284");
            }
        }
    }
}
