/*
 * Shows a dialog where the user types numeric option values, separated by commas or spaces, and
 * runs one debug calibration request per value through the extended fingerprint service. Run
 * parses the text and queues one background task per value on the serial executor, so the requests
 * reach the service one at a time in the order typed. Each task adds a Running line when it starts
 * and rewrites that line with SUCCESS or FAILURE and a code when it ends. Two counters decide when
 * Run is enabled again, and Cancel cancels every task and closes the dialog.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DebugTestDialog extends DialogFragment{
    static final String TAG = "QFPCalibration";

    /**
     * Test id sent as the second int of every request this dialog builds.
     */
    public static final int QFP_CALIB_DBG = 0x40;
    ArrayList<DebugTest> mRunningTests;
    /**
     * Run stays disabled until the completed count reaches this total; cancelTests sets both
     * counters back to zero.
     */
    int mTotalTestCount;
    int mCompletedTestCount;

    EditText mOptionsTextView;
    TextView mResultTextView;
    Button mRunButton;
    Button mCancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_debug_test, container, false);
        mOptionsTextView = v.findViewById(R.id.debugTestOptions);
        mResultTextView = v.findViewById(R.id.debugTestResult);
        mRunningTests = new ArrayList<>();
        mResultTextView.setText("");
        mRunButton = v.findViewById(R.id.debugTestRun);
        mRunButton.setOnClickListener(view -> {
            runTests();
        });
        mCancelButton = v.findViewById(R.id.debugTestCancel);
        mCancelButton.setOnClickListener(view -> {
            cancelTests(true);
        });
        // Back presses and outside touches are ignored, so the dialog closes only through Cancel,
        // which cancels the tasks first.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(getString(R.string.debug_test_title));
        return v;
    }

    public void runTests(){
        try {
            mRunButton.setEnabled(false);
            mResultTextView.setText("");
            // Input "1, 2 3" splits into "1", "2" and "3". Empty text or a leading separator
            // yields an empty token, which parseInt rejects.
            String[] optionsList = mOptionsTextView.getText().toString().split("[, ]+");
            for(String option : optionsList){
                DebugTest test = new DebugTest(Integer.parseInt(option));
                mRunningTests.add(test);
                mTotalTestCount++;
                test.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
        catch (NumberFormatException e){
            mResultTextView.setText("Invalid Input");
            // Tasks already started for tokens before the bad one are cancelled, but the dialog
            // stays open so the message can be read.
            cancelTests(false);
        }
    }

    public void cancelTests(boolean toDismiss){
        mRunningTests.forEach(test -> {
            // Cancelled tasks never reach onPostExecute, so the counters are reset here rather
            // than by the tasks.
            test.cancel(true);
        });
        mCompletedTestCount = 0;
        mTotalTestCount = 0;
        mRunButton.setEnabled(true);
        if (toDismiss)
            dismiss();
    }

    private class DebugTest extends AsyncTask<Void, Void, Integer>{
        private int mOptions;

        public DebugTest(int options){
            mOptions = options;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mResultTextView.setText(mResultTextView.getText().toString() + "\n" + mOptions + ": Running");
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A task cancelled before it starts returns without calling the service; AsyncTask
            // then calls onCancelled, not onPostExecute, so this value is never shown.
            if (isCancelled()) return 1;
            try {
                ByteBuffer byteBuffer = ByteBuffer.allocate(12);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // request: command, test id, test options
                byteBuffer.putInt(0x77);
                byteBuffer.putInt(QFP_CALIB_DBG);
                byteBuffer.putInt(mOptions);

                byte[] byteArray = byteBuffer.array();
                ArrayList<Byte> inputBuffer = new ArrayList<Byte>(byteArray.length);
                for (int i = 0; i < byteArray.length; i++) {
                    inputBuffer.add(new Byte(byteArray[i]));
                }
                ArrayList<Byte> outputBuffer = MainActivity.getQtiExtendedFingerpintService().processRequest(inputBuffer);
                byteArray = new byte[outputBuffer.size()];
                for (int i = 0; i < outputBuffer.size(); i++) {
                    byteArray[i] = outputBuffer.get(i).byteValue();
                }

                byteBuffer = ByteBuffer.wrap(byteArray);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The first four bytes of the reply, read as a little-endian int, are the result.
                // onPostExecute shows 0 as SUCCESS and any other value as FAILURE with that
                // number.
                return byteBuffer.getInt();

            } catch (NullPointerException e) {
                // A null service surfaces as a NullPointerException; both kinds of failure report
                // code 1.
                Log.e(TAG, "Remote Exception in while running ctrl id " + mOptions);
                return 1;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception in while running ctrl id " + mOptions);
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            StringBuilder sb = new StringBuilder();
            // The text is rebuilt line by line. Every line whose part before ": " equals this
            // task's value is replaced, so typing "3 3" makes the first task to finish rewrite
            // both lines. Other lines are kept only if they split into exactly two parts, which
            // drops the empty first line left by the leading newline.
            String[] lines = mResultTextView.getText().toString().split("\n");
            for(String line : lines){
                String[] data = line.split(": ");
                if(String.valueOf(mOptions).equals(data[0])){
                    sb.append(mOptions + ": ");
                    if(result == 0)
                        sb.append("SUCCESS             ");
                    else
                        sb.append("FAILURE(" + result + ")        ");
                    sb.append("\n");
                }
                else if(data.length == 2){
                    sb.append(data[0] + ": " + data[1] + "\n");
                }
            }
            mResultTextView.setText(sb.toString());
            // Runs on the UI thread, so the counter is never updated from two threads at once.
            mCompletedTestCount++;
            if(mCompletedTestCount == mTotalTestCount)
                mRunButton.setEnabled(true);
        }
    }
}
