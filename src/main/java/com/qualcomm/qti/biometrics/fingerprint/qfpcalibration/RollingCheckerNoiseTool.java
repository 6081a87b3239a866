/*
 * Runs the sensor's rolling noise check many times and lists one score per run. runTest checks the
 * history length (1 to 100) and the retry count (1 to 10000) and sets the parameter chosen by the
 * switch. It then starts a RollingNoiseChecker on the serial executor. In the background the task
 * sets the history length once, then for each retry sends an 8-byte request through processRequest
 * and decodes a status and a score. Each result is published to the UI thread, which appends it to
 * the results list that ScoreListAdapter displays. stopTest and onDestroy cancel the running task.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class RollingCheckerNoiseTool extends Activity {

    /**
     * Parameter ids given to testParamSet: the first takes the history length, the second takes
     * "1" or "0" from the switch.
     */
    private final int TEST_ROLLING_NOISE_CHECKER_HIST_LEN = 0x7B;
    private final int TEST_ROLLING_NOISE_TBG_ON = 0x90;
    /**
     * Command id written into the second int of each request.
     */
    public static final int QFP_ROLLING_NOISE_CHECKER = 0x3E;
    private static final String TAG = "QFPCalibration";

    /**
     * Inclusive bounds checked in runTest against the images field.
     */
    private final int ROLLING_NOISE_CHECKER_HIST_LEN_LOWER_BOUND = 1;
    private final int ROLLING_NOISE_CHECKER_HIST_LEN_UPPER_BOUND = 100;

    /**
     * Inclusive bounds on the number of requests in a single run.
     */
    private final int ROLLING_NOISE_CHECKER_NUM_RETRIES_LOWER_BOUND = 1;
    private final int ROLLING_NOISE_CHECKER_NUM_RETRIES_UPPER_BOUND = 10000;

    /**
     * Put into the two input fields when the screen is created.
     */
    private final int ROLLING_NOISE_CHECKER_NUM_IMAGES_DEFAULT = 6;
    private final int ROLLING_NOISE_CHECKER_NUM_RETRIES_DEFAULT = 50;


    private TextView messages;
    private ListView scoreList;
    private EditText numImages;
    private EditText numRetries;
    private Switch switchTb;

    private ScoreListAdapter adapter;
    /**
     * Backing list of the adapter. It changes only on the UI thread, in runTest and
     * onProgressUpdate.
     */
    private ArrayList<RollingCheckerNoiseResult> results;
    /**
     * Holds the most recently started task, and stopTest cancels only that one.
     */
    private RollingNoiseChecker test;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rolling_checker_noise);

        messages = findViewById(R.id.rolling_checker_noise_msg);
        scoreList = findViewById(R.id.rolling_checker_noise_list_scores);
        numImages = findViewById(R.id.rolling_checker_noise_num_images);
        numRetries = findViewById(R.id.rolling_checker_noise_num_retries);
        switchTb = findViewById(R.id.switchTb);

        results = new ArrayList<RollingCheckerNoiseResult>();
        adapter = new ScoreListAdapter(results, this);
        scoreList.setAdapter(adapter);

        numImages.setText(String.valueOf(ROLLING_NOISE_CHECKER_NUM_IMAGES_DEFAULT));
        numRetries.setText(String.valueOf(ROLLING_NOISE_CHECKER_NUM_RETRIES_DEFAULT));
        messages.setText("");
    }

    public void runTest(View view) {
        // Cleared before validation, so old scores disappear even when the new input is rejected.
        results.clear();
        adapter.notifyDataSetChanged();

        // The catch covers parse errors from empty or non-numeric fields as well as a failing or
        // missing service. For example, "abc" in either field only shows the invalid-input
        // message.
        try {
            int histLen = Integer.parseInt(numImages.getText().toString());
            if (histLen < ROLLING_NOISE_CHECKER_HIST_LEN_LOWER_BOUND || histLen > ROLLING_NOISE_CHECKER_HIST_LEN_UPPER_BOUND) {
                Log.e(TAG, "Invalid Input");
                messages.setText(getString(R.string.invalid_input));
                return;
            }

            int retryCount = Integer.parseInt(numRetries.getText().toString());
            if (retryCount < ROLLING_NOISE_CHECKER_NUM_RETRIES_LOWER_BOUND || retryCount > ROLLING_NOISE_CHECKER_NUM_RETRIES_UPPER_BOUND) {
                Log.e(TAG, "Invalid Input");
                messages.setText(getString(R.string.invalid_input));
                return;
            }

            // Set on the UI thread before the task starts, so the first request already uses the
            // chosen value.
            MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_ROLLING_NOISE_TBG_ON, switchTb.isChecked() ? "1" : "0");
            // Starts the progress text at 0 of retryCount, for example "0 / 50" before the first
            // score arrives.
            messages.setText(getResources().getString(R.string.rolling_checker_noise_msg, 0, retryCount));
            test = new RollingNoiseChecker(histLen, retryCount);
            test.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } catch (Exception e) {
            Log.e(TAG, "Invalid Input");
            messages.setText(getString(R.string.invalid_input));
        }
    }

    public void stopTest(View view) {
        if (test != null) {
            // Sets the cancelled flag, which the loop checks before each new request.
            test.cancel(true);
        }
    }

    /** A run still going when the screen goes would keep asking the sensor: it ends here. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view argument is unused by stopTest, so null is enough here.
        stopTest(null);
    }

    private class RollingNoiseChecker extends AsyncTask<Void, RollingCheckerNoiseResult, Void> {
        private int histLen;
        private int retryCount;
        /**
         * Requests completed so far. It is read on the UI thread to build the progress message.
         */
        private int count;
        public RollingNoiseChecker(int histLen, int retryCount) {
            this.histLen = histLen;
            this.retryCount = retryCount;
            this.count = 0;
        }

        @Override
        protected void onProgressUpdate(RollingCheckerNoiseResult... progress) {
            // Runs on the UI thread, which is why the shared list and the adapter can be changed
            // here.
            results.add(progress[0]);
            adapter.notifyDataSetChanged();
            scoreList.smoothScrollToPosition(results.size());
            messages.setText(getResources().getString(R.string.rolling_checker_noise_msg, count, retryCount));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Set once for the whole run, before the first request.
                MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_ROLLING_NOISE_CHECKER_HIST_LEN, String.valueOf(histLen));

                // Ends after retryCount requests or at the first check after cancellation.
                while (count < retryCount && !(isCancelled())) {
                    RollingCheckerNoiseResult result = new RollingCheckerNoiseResult();

                    // Two little-endian ints make up the 8 bytes. For example, 0x3E is written as
                    // the bytes 3E 00 00 00.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byteBuffer.putInt(119); // fpTestCommand
                    byteBuffer.putInt(QFP_ROLLING_NOISE_CHECKER);  // fpTestCommandId
                    byte[] arr = byteBuffer.array();
                    // Each byte is boxed because processRequest takes and returns an ArrayList of
                    // Byte.
                    ArrayList<Byte> req = new ArrayList<Byte>(arr.length);
                    for (int i=0; i < arr.length; i++) {
                        req.add(new Byte(arr[i]));
                    }

                    ArrayList<Byte> rsp = MainActivity.getQtiExtendedFingerpintService().processRequest(req);
                    arr = new byte[rsp.size()];
                    for(int i=0; i< rsp.size(); i++){
                        arr[i] = rsp.get(i);
                    }
                    // The response is read as a little-endian int status followed by an int score
                    // in thousandths. For example, 1234 becomes 1.234.
                    byteBuffer = ByteBuffer.wrap(arr);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    result.status = byteBuffer.getInt();
                    // When the status is non-zero, the score keeps its default of 0.0, and that
                    // value is what gets listed.
                    if (result.status == 0) {
                        result.score = byteBuffer.getInt() / 1000.0;
                    }
                    // Incremented before publishing, so after the third request the message reads
                    // 3 of retryCount.
                    count += 1;

                    publishProgress(result);
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception in RollingNoiseChecker: ", e);
            }
            return null;
        }
    }

    /**
     * Shows each result as its 1-based position and its score. The status is not displayed.
     */
    private class ScoreListAdapter extends ArrayAdapter<RollingCheckerNoiseResult> {
        public ScoreListAdapter(ArrayList<RollingCheckerNoiseResult> data, Context context) {
            super(context, R.layout.rolling_checker_noise_score_list_item, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.rolling_checker_noise_score_list_item, parent, false);
            }

            RollingCheckerNoiseResult result = this.getItem(position);
            TextView tv = convertView.findViewById(R.id.rolling_checker_noise_score);
            tv.setText(
                    getResources().getString(
                            R.string.rolling_checker_noise_list_item,
                            position + 1,
                            result.score));

            return convertView;
        }
    }

    /**
     * A score is meaningful only when status is 0.
     */
    private class RollingCheckerNoiseResult {
        public int status;
        public double score;
    }
}
