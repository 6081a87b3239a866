/*
 * Runs the sensor noise test a user-chosen number of times and lists each run's standard
 * deviations with tone burst on and off, next to the noise image the test writes. runTest sends
 * the tone burst switch and the scan count as test parameters, looks up the output directory,
 * records the folders already in it and queues the runs on the serial executor. Each run sends one
 * request, and its result becomes a list row on the UI thread, labelled with the first folder not
 * recorded before. The counter of shown runs and the static count of expected runs decide when Run
 * is enabled again.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;

public class NoiseTestActivity extends Activity {

    /**
     * Parameter ids passed to testParamSet for the scan count and for the tone burst switch.
     */
    private static final int TEST_NOISE_NUM_SCANS = 45;
    private static final int TEST_NOISE_TBG_STATUS = 122;

    public static final String TAG = "QFPCalibration";

    /**
     * Filled from the 20-byte reply of one run.
     */
    public class NoiseTestResult {
        public double stddevTbOn;
        public double stddevTbOff;
        public int status;
    }

    /**
     * Holds a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tvNoiseData;
        ImageView ivNoiseImage;
    }

    private class NoiseTestAdapter extends ArrayAdapter<NoiseTestData> {
        private ArrayList<NoiseTestData> dataSet;
        Context context;

        public NoiseTestAdapter(ArrayList<NoiseTestData> data, Context context) {
            super(context, R.layout.noise_test_row, data);
            this.dataSet = data;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // A recycled row already carries its ViewHolder in the tag, so only new rows are
            // inflated.
            NoiseTestData dataModel = getItem(position);
            ViewHolder viewHolder;

            final View result;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                result = inflater.inflate(R.layout.noise_test_row, parent, false);
                viewHolder.tvNoiseData = result.findViewById(R.id.tvNoiseData);
                viewHolder.ivNoiseImage = result.findViewById(R.id.ivNoiseImage);
                result.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                result = convertView;
            }

            viewHolder.tvNoiseData.setText(dataModel.getNoiseData());
            Bitmap image = dataModel.getNoiseImage();
            if(image != null) {
                viewHolder.ivNoiseImage.setImageBitmap(image);
                viewHolder.ivNoiseImage.setVisibility(View.VISIBLE);
            } else
                viewHolder.ivNoiseImage.setVisibility(View.GONE);
            return result;
        }
    }

    private class NoiseTestData {
        String noiseData;
        Bitmap noiseImage;

        public NoiseTestData(){
            noiseData = null;
            noiseImage = null;
        }

        public String getNoiseData() {
            return noiseData;
        }

        public Bitmap getNoiseImage() {
            return noiseImage;
        }

        public void setNoiseData(String noiseData) {
            this.noiseData = noiseData;
        }

        public void setNoiseImage(Bitmap noiseImage) {
            this.noiseImage = noiseImage;
        }
    }

    private ArrayList<NoiseTestData> values;
    private NoiseTestAdapter adapter;
    private ListView listView;
    /**
     * Runs whose result has been shown in the current batch; reset at the start of runTest and
     * changed only on the UI thread.
     */
    private volatile int counter = 0;
    private EditText etCount, etConfig;
    private TextView btnRun;
    private Switch swchTb;
    private ImageView mIvNoiseImage;
    /**
     * Number of runs requested, less those that failed. Run is enabled again when counter
     * reaches it.
     */
    private static int count = 0;
    private static File mNoiseDir;
    private final String NOISE_IMAGE_NAME = "noise_test.pgm";
    private final String NOISE_TEST_DIR = "NTD";
    /**
     * Names of subfolders already present in the noise directory. Each run labels its row with a
     * name not yet in this set and then adds that name; folders from earlier batches stay in the
     * set.
     */
    private static HashSet<String> mCurrentFolders;
    private String noise_test_dir;

    public static final int QFP_TEST_NOISE = 0x12;
    private FileObserver noiseFolderObserver;

    /**
     * Called from onProgressUpdate, which is already on the UI thread, so the runnable runs at
     * once. The preview is hidden while the image cannot be decoded.
     */
    private void parseAndDisplay(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = PgmImage.getBitmapFromPgm(noise_test_dir + "/" + NOISE_IMAGE_NAME);
                if(bitmap != null) {
                    mIvNoiseImage.setImageBitmap(bitmap);
                    mIvNoiseImage.setVisibility(View.VISIBLE);
                } else
                    mIvNoiseImage.setVisibility(View.GONE);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_test);
        listView = findViewById(R.id.list);
        etCount = findViewById(R.id.etCount);
        etConfig = findViewById(R.id.etConfig);
        btnRun = findViewById(R.id.btnRun);
        swchTb = findViewById(R.id.swchTb);
        mIvNoiseImage = findViewById(R.id.ivNoiseImage);
        values = new ArrayList<>();
        adapter = new NoiseTestAdapter(values, this);
        listView.setAdapter(adapter);
        mCurrentFolders = new HashSet<>();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    public void runTest(View v) {
        counter = 0;
        try {
            // The switch is sent as "1" or "0". Any exception from these calls is caught below, so
            // the runs are still queued even when a setting or the directory lookup fails;
            // mNoiseDir then keeps its previous value, or stays null on the first batch.
            MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_NOISE_TBG_STATUS, swchTb.isChecked() ? "1" : "0");
            if(etConfig.getText() != null && !etConfig.getText().toString().equals("")){
                MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_NOISE_NUM_SCANS, etConfig.getText().toString());
            }
            else{
                // An empty config field sends 50 scans.
                MainActivity.getQtiExtendedFingerpintService().testParamSet(TEST_NOISE_NUM_SCANS, "50");
            }

            noise_test_dir = MainActivity.getQtiExtendedFingerpintService().getConfigValue(NOISE_TEST_DIR);
            mNoiseDir = new File(noise_test_dir);

        } catch (Exception e) {
            Log.e(TAG, "Tone burst exception " + e.getMessage());
            e.printStackTrace();
        }
        if (etCount.getText() != null) {
            btnRun.setEnabled(false);
            // The directory is null when it could not be looked up, and listFiles returns null
            // when it cannot be listed. Rows then show no folder name, because nothing new is
            // detected.
            if(mNoiseDir != null && mNoiseDir.listFiles() != null) {
                for (File file : mNoiseDir.listFiles()) {
                    if (file.isDirectory()) {
                        mCurrentFolders.add(file.getName());
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.images_not_readable), Toast.LENGTH_LONG).show();
            }
            try {
                // Non-numeric text counts as zero runs.
                count = Integer.parseInt(etCount.getText().toString());
            } catch (NumberFormatException e) {
                count = 0;
            }
            // With no run to wait for, Run is enabled again at once.
            if (count <= 0) {
                btnRun.setEnabled(true);
            }
            // Every run goes on the serial executor, so the runs reach the service one at a time
            // and the rows appear in order.
            for (int i = 0; i < count; i++) {
                Noise noise = new Noise();
                noise.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    private class Noise extends AsyncTask<Void, NoiseTestResult, Void> {
        private boolean failed = false;

        @Override
        protected Void doInBackground(Void... params) {
            byte[] byteArray;
            try {
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

                // request: command, test id
                byteBuffer.putInt(0x77);
                byteBuffer.putInt(QFP_TEST_NOISE);

                byteArray = byteBuffer.array();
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

                NoiseTestResult noiseTestResult = new NoiseTestResult();
                // The reply holds a status int and then two little-endian doubles, 20 bytes in
                // all. A shorter reply throws, the catch below handles it, and that run adds no
                // row but no longer counts towards the requested runs.
                noiseTestResult.status = byteBuffer.getInt();
                noiseTestResult.stddevTbOn = byteBuffer.getDouble();
                noiseTestResult.stddevTbOff = byteBuffer.getDouble();
                publishProgress(noiseTestResult);
            } catch (Exception e) {
                Log.e(TAG, "Exception in Noise Test: " + e.getMessage(), e);
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Failed runs shrink the expected total, so Run is enabled again once the remaining
            // runs have all reported. With 3 runs where run 2 fails: run 1 makes counter 1, run 2
            // drops count to 2, and run 3 makes counter 2, equal to count, so onProgressUpdate
            // enables Run. If the last run is the one that fails, this check matches instead.
            if (failed && counter == --count) {
                btnRun.setEnabled(true);
            }
        }

        @Override
        protected void onProgressUpdate(NoiseTestResult... results) {
            counter++;
            String newDir = "";
            // Only the first unseen folder is taken, and it is recorded so the next run cannot
            // claim it. Without a readable directory the row gets no folder name.
            if (mNoiseDir != null && mNoiseDir.listFiles() != null) {
                for (File file : mNoiseDir.listFiles()) {
                    if (file.isDirectory() && !mCurrentFolders.contains(file.getName())) {
                        newDir = file.getName();
                        mCurrentFolders.add(file.getName());
                        break;
                    }
                }
            }
            NoiseTestData data = new NoiseTestData();
            // The image path is the same for every run, so each row shows the file as it stands
            // when this update runs.
            data.setNoiseImage(PgmImage.getBitmapFromPgm(noise_test_dir + "/" + NOISE_IMAGE_NAME));
            data.setNoiseData("#" + counter + "\t" + newDir + "\n" +
                    "Std dev " + "\n" +
                    "\tTB On: " + String.format("%.2f",results[0].stddevTbOn) + "\n" +
                    "\tTb Off: " + String.format("%.2f",results[0].stddevTbOff)
            );

            values.add(data);
            Log.d(TAG, counter + " " + "Std dev TB On: " + results[0].stddevTbOn + ", " + "Tb Off: " + results[0].stddevTbOff);
            adapter.notifyDataSetChanged();
            // Scrolls to the end so the newest row is visible.
            listView.smoothScrollToPosition(values.size());
            // Also refreshes the large preview above the list from the same file.
            parseAndDisplay();
            if (counter == count) {
                btnRun.setEnabled(true);
            }
        }
    }
}
