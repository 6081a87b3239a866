/*
 * Runs a fingerprint sensor's factory tests and calibrations through one QFingerprintFtm instance
 * and shows each outcome by coloring its check box green or red and filling result text views.
 * onCreate binds the views and reads the PSF crop flag and both template numbers from test
 * parameters. onResume and onPause open and close the test session with testInit and testDeinit.
 * runTests runs the digital and temperature tests directly and queues the other checked tests as
 * AsyncTasks on the serial executor, so they run one at a time in queue order. Image quality and
 * PSF calibration first show a target dialog and wait for OK or Cancel. Template choice lists a
 * directory and writes the chosen number back as a test parameter.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.DigitalTestFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.PsfCalibrationFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.PsfVerificationFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.TestBiasFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.TestImageQualityFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.TestNoiseFormat;
import com.qualcomm.qti.biometrics.fingerprintftm.QFingerprintFtm.TestTxFormat;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprint;

public class MainActivity extends Activity implements OnItemSelectedListener {

    /**
     * Tag for every Log call in the instance code. It is an instance field, so the static service
     * getter below cannot reach it.
     */
    String TAG = "QFPCalibration";
    /**
     * Built in onCreate before any parameter is read. Every test, parameter read or write and
     * calibration write goes through it, from the UI thread and from AsyncTask background threads
     * alike.
     */
    QFingerprintFtm mQFPSDK = null;
    Spinner testSetsSpinner = null;
    /**
     * Created at the end of onCreate on the UI thread, so the Runnables that doInBackground posts
     * to it run on the UI thread, where the target dialogs can be shown.
     */
    Handler handler = null;

    ImageQuality imageQualityAsyncTask = null;

    /**
     * View tag of the button that opened the template picker. The Apply handler compares it with
     * the psf_title and image_quality_title strings to decide which parameter to write.
     */
    private String selectedTest = null;
    /**
     * Directory whose plain files are offered as templates. TEMPLATE_PATH is rebuilt from it after
     * a successful choice.
     */
    private final String location = "/system/etc/stargate/image_quality/templates";
    /**
     * File names from the latest listing, in listing order. The picker dialog's positions index
     * into this list, so it is cleared before each new listing.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private int selectedPosition = 0;

    // Digital test
    CheckBox digitalTestCheckBox = null;
    TextView chipIDTextView = null;
    TextView chipSNTextView = null;

    // TFT test, BGE and PSF calibration
    CheckBox tftTestCheckBox = null;
    CheckBox bgeCalibrationCheckBox = null;
    CheckBox psfCalibrationCheckBox = null;
    TextView psfTemplateNameTextView = null;
    TextView psfPhaseTextView = null;
    TextView psfInitialDelayTextView = null;

    /**
     * Test parameter ids for testParamGet and testParamSet. The value is the template number as a
     * decimal string, shown as "template" + number + ".pgm".
     */
    private final int TEST_IQ_SNR_TEMPLATE = 55;
    private final int TEST_PSF_TEMPLATE = 56;

    // PSF Crop parameters
    private final int TEST_PSF_CROP = 60;
    /**
     * Crop rectangle parameter ids. Their values are sent only when the device reports crop
     * enabled as exactly "1".
     */
    private final int TEST_PSF_CROP_X = 61;
    private final int TEST_PSF_CROP_Y = 62;
    private final int TEST_PSF_CROP_W = 63;
    private final int TEST_PSF_CROP_H = 64;
    /**
     * Lower and upper bounds for the residual phase in PSFVerification. When they cannot be read
     * or parsed, the bounds are -0.5 and 0.5.
     */
    private final int TEST_PSF_PHASE_LL = 65;
    private final int TEST_PSF_PHASE_UL = 66;
    /**
     * Defaults are strings because parameters are exchanged as strings. The edit texts show them
     * when a crop parameter cannot be read.
     */
    private final String psfCropEnableDefault = "1";
    private final String psfCropXDefault = "9";
    private final String psfCropYDefault = "20";
    private final String psfCropWDefault = "162";
    private final String psfCropHDefault = "40";
    /**
     * Hold the last value read from or sent to the device. They start at the defaults.
     */
    private String psfCropEnable = psfCropEnableDefault;
    private String psfCropX = psfCropXDefault;
    private String psfCropY = psfCropYDefault;
    private String psfCropW = psfCropWDefault;
    private String psfCropH = psfCropHDefault;
    /**
     * Its checked state becomes the crop enable value, "1" or "0", when runPSFCalibration runs.
     * Toggling it shows or hides psfCropLayout.
     */
    Switch psfCropSwitch = null;
    EditText psfCropXEditText = null;
    EditText psfCropYEditText = null;
    EditText psfCropWEditText = null;
    EditText psfCropHEditText = null;
    LinearLayout psfCropLayout = null;

    TextView dbiasTextView = null;
    TextView medianTextView = null;
    TextView stddevTextView = null;
    TextView q5TextView = null;
    TextView q95TextView = null;
    /**
     * Written only by PSFVerification. Unlike the other result views, clearTestResults does not
     * reset it.
     */
    TextView residualPhaseValueTextView = null;
    TextView combinedPhaseTextView = null;

    // Rx test
    CheckBox rxTestCheckBox = null;
    TextView rxTestRbiasTextView = null;
    TextView rxTestMedianTextView = null;
    TextView rxTestStddevTextView = null;
    TextView rxTestQ5TextView = null;
    TextView rxTestQ95TextView = null;

    // Tx test
    CheckBox txTestCheckBox = null;
    TextView txTestMedianTextView = null;
    TextView txTestStddevTextView = null;
    TextView txTestQ5TextView = null;
    TextView txTestQ95TextView = null;

    // Temperature test
    CheckBox temperatureTestCheckBox = null;

    // DBIAS calibration
    CheckBox dbiasCalibrationCheckBox = null;
    TextView optimalDbiasTextView = null;

    // Image quality test
    CheckBox imageQualityCheckBox = null;
    TextView snrTextView = null;
    TextView deltaTextView = null;
    TextView iqTemplateNameTextView = null;

    // Noise test
    CheckBox noiseCheckBox = null;
    TextView stddevTbonTextView = null;
    TextView stddevTboffTextView = null;

    /**
     * Static, so it is shared by every instance and outlives the activity. After a successful
     * template choice for either test it becomes location + "/" + the chosen file name, and
     * createTargetDialog loads its image from here.
     */
    static String TEMPLATE_PATH = "/system/etc/stargate/image_quality/templates/template1.pgm";

    /**
     * Static cache of the HAL proxy. It stays null until a getService call succeeds.
     */
    private static IQtiExtendedFingerprint mQtiExtendedFingerprint = null;

    /**
     * The vendor HAL the later screens talk to, got once and kept; null when it can't be had,
     * which every caller meets as a NullPointerException.
     */
    public static IQtiExtendedFingerprint getQtiExtendedFingerpintService() {
        // getService is tried only while the cache is null. A failure is logged and leaves the
        // cache null, so the next call tries again, and a success is reused from then on.
        if (mQtiExtendedFingerprint == null) {
            try {
                mQtiExtendedFingerprint = IQtiExtendedFingerprint.getService();
            } catch (RemoteException | NoSuchElementException e) {
                Log.e("QFPCalibration", "IQtiExtendedFingerprint service not available", e);
            }
        }
        return mQtiExtendedFingerprint;
    }

    /** Image quality result with its SNR regions, as SnrDialogFragment shows it. */
    public static class ImageQualityTestResult implements Serializable {
        /**
         * Every field is a primitive or a SnrRegion array. Because SnrRegion is also Serializable,
         * default Java serialization covers the whole object.
         */
        public int X, Y;
        public double coverage1, rotation;
        public SnrRegion[] regions;
    }

    /**
     * Must be Serializable because the regions array is part of ImageQualityTestResult's
     * serialized form.
     */
    public static class SnrRegion implements Serializable {
        public double SNR1, delta1, signal, noise;
    }

    /**
     * Binds every check box and result view and blanks the placeholders. It then builds the SDK
     * and fills the crop controls and template names from device parameters. The order matters:
     * mQFPSDK must exist before the testParamGet calls further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Digital test
        digitalTestCheckBox = findViewById(R.id.digitalTestcheckBox);

        // TFT test and DBIAS calibration
        tftTestCheckBox = findViewById(R.id.TftTestCheckBox);
        rxTestCheckBox = findViewById(R.id.RxTestCheckBox);
        txTestCheckBox = findViewById(R.id.TxTestCheckBox);
        bgeCalibrationCheckBox = findViewById(R.id.BGECheckBox);
        temperatureTestCheckBox = findViewById(R.id.temperatureTestcheckBox);

        // Test set selection
        testSetsSpinner = findViewById(R.id.testsSetsSpinner);
        testSetsSpinner.setOnItemSelectedListener(this);

        chipIDTextView = findViewById(R.id.chipIdPlaceholderTextView);
        chipIDTextView.setText("");
        chipSNTextView = findViewById(R.id.chipSNPlaceholderTextView);
        chipSNTextView.setText("");

        dbiasTextView = findViewById(R.id.DbiasPlaceholderTextView);
        dbiasTextView.setText("");
        medianTextView = findViewById(R.id.MedianPlaceholderTextView);
        medianTextView.setText("");
        stddevTextView = findViewById(R.id.StddevPlaceholderTextView);
        stddevTextView.setText("");
        q5TextView = findViewById(R.id.Q5laceholderTextView);
        q5TextView.setText("");
        q95TextView = findViewById(R.id.Q95PlaceholderTextView);
        q95TextView.setText("");

        rxTestRbiasTextView = findViewById(R.id.RbiasPlaceholderTextView);
        rxTestRbiasTextView.setText("");
        rxTestMedianTextView = findViewById(R.id.MedianRxPlaceholderTextView);
        rxTestMedianTextView.setText("");
        rxTestStddevTextView = findViewById(R.id.StddevRxPlaceholderTextView);
        rxTestStddevTextView.setText("");
        rxTestQ5TextView = findViewById(R.id.Q5RxlaceholderTextView);
        rxTestQ5TextView.setText("");
        rxTestQ95TextView = findViewById(R.id.Q95RxPlaceholderTextView);
        rxTestQ95TextView.setText("");

        txTestMedianTextView = findViewById(R.id.MedianTxPlaceholderTextView);
        txTestMedianTextView.setText("");
        txTestStddevTextView = findViewById(R.id.StddevTxPlaceholderTextView);
        txTestStddevTextView.setText("");
        txTestQ5TextView = findViewById(R.id.Q5TxlaceholderTextView);
        txTestQ5TextView.setText("");
        txTestQ95TextView = findViewById(R.id.Q95TxPlaceholderTextView);
        txTestQ95TextView.setText("");

        // Uses the application context, so the SDK object does not keep this activity alive
        // through its context.
        mQFPSDK = new QFingerprintFtm(getApplicationContext());

        // DBIAS calibration
        dbiasCalibrationCheckBox = findViewById(R.id.dbiasCalibCheckBox);
        optimalDbiasTextView = findViewById(R.id.OptimalDbiasPlaceholderTextView);
        optimalDbiasTextView.setText("");

        // Image quality test
        imageQualityCheckBox = findViewById(R.id.ImageQualityCheckBox);
        snrTextView = findViewById(R.id.SnrPlaceholderTextView);
        snrTextView.setText("");
        deltaTextView = findViewById(R.id.DeltaPlaceholderTextView);
        deltaTextView.setText("");

        noiseCheckBox = findViewById(R.id.NoiseCheckBox);
        stddevTbonTextView = findViewById(R.id.StddevTbonPlaceholderTextView);
        stddevTbonTextView.setText("");
        stddevTboffTextView = findViewById(R.id.StddevTboffPlaceholderTextView);
        stddevTboffTextView.setText("");

        iqTemplateNameTextView = findViewById(R.id.imageQualityTemplateName);

        psfCalibrationCheckBox = findViewById(R.id.PSFCheckBox);
        psfPhaseTextView = findViewById(R.id.PsfPhasePlaceholderTextView);
        psfPhaseTextView.setText("");
        psfInitialDelayTextView = findViewById(R.id.PsfInitialDelayPlaceholderTextView);
        psfInitialDelayTextView.setText("");
        psfTemplateNameTextView = findViewById(R.id.psfTemplateName);

        //PSF crop & verification
        psfCropSwitch = findViewById(R.id.PSFCropSwitch);
        psfCropXEditText = findViewById(R.id.PSFCropX);
        psfCropYEditText = findViewById(R.id.PSFCropY);
        psfCropWEditText = findViewById(R.id.PSFCropW);
        psfCropHEditText = findViewById(R.id.PSFCropH);
        psfCropLayout = findViewById(R.id.PSFCropLayout);

        residualPhaseValueTextView = findViewById(R.id.ResidualPhaseValue);
        combinedPhaseTextView = findViewById(R.id.PsfCombinedPhasePlaceholderTextView);

        try {
            // If this throws, or returns null and equals throws, neither branch runs. The switch
            // and layout then keep their layout-file state, the crop edit texts stay unfilled, and
            // psfCropEnable keeps "1".
            psfCropEnable = mQFPSDK.testParamGet(TEST_PSF_CROP);
            // Only the exact string "1" enables cropping. "0", "" or " 1" all hide the crop
            // layout.
            if(psfCropEnable.equals("1")){
                psfCropSwitch.setChecked(true);
                setCroppingParametersinUI();
            }else{
                psfCropSwitch.setChecked(false);
                psfCropLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(TAG, "onCreate Probably TEST_PSF_CROP parameter value is not set " + e.getMessage());
        }

        // Falls back to "1" when the read throws. For example, a stored "3" shows "template3.pgm",
        // and an unset parameter shows "template1.pgm".
        String currentTemplatePSFFileIndex = "1";
        try {
            currentTemplatePSFFileIndex = mQFPSDK.testParamGet(TEST_PSF_TEMPLATE);
        } catch (Exception e) {
            Log.d(TAG, "onCreate TEST_PSF_TEMPLATE Probably parameter value is not set " + e.getMessage());
        }
        psfTemplateNameTextView.setText("template"
                + currentTemplatePSFFileIndex + ".pgm");

        String currentTemplateIQFileIndex = "1";
        try {
            currentTemplateIQFileIndex = mQFPSDK.testParamGet(TEST_IQ_SNR_TEMPLATE);
        } catch (Exception e) {
            Log.d(TAG, "onCreate Probably TEST_IQ_SNR_TEMPLATE parameter value is not set " + e.getMessage());
        }

        iqTemplateNameTextView.setText("template"
                + currentTemplateIQFileIndex + ".pgm");

        // Installed after the initial setChecked calls above, so those calls do not fire it. Each
        // time cropping is switched on, the values are read again from the device and any unsent
        // edits are replaced.
        psfCropSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){
                    setCroppingParametersinUI();
                }else{
                    psfCropLayout.setVisibility(View.GONE);
                }
            }
        });

        handler = new Handler();
    }

    /**
     * Shows the crop layout and fills X, Y, W and H from the device, each in its own try, so one
     * failed read does not stop the others. On failure the edit text shows the default, but the
     * matching field keeps its previous value.
     */
    private void setCroppingParametersinUI(){
        psfCropLayout.setVisibility(View.VISIBLE);
        try{
            psfCropX = mQFPSDK.testParamGet(TEST_PSF_CROP_X);
            psfCropXEditText.setText(psfCropX);
        }catch(Exception e){
            Log.i(TAG, "Probably TEST_PSF_CROP_X parameter value is not set. Let it be default. " + e.getMessage());
            psfCropXEditText.setText(psfCropXDefault);
        }

        try{
            psfCropY = mQFPSDK.testParamGet(TEST_PSF_CROP_Y);
            psfCropYEditText.setText(psfCropY);
        }catch(Exception e){
            Log.i(TAG, "Probably TEST_PSF_CROP_Y parameter value is not set. Let it be default. " + e.getMessage());
            psfCropYEditText.setText(psfCropYDefault);
        }

        try{
            psfCropW = mQFPSDK.testParamGet(TEST_PSF_CROP_W);
            psfCropWEditText.setText(psfCropW);
        }catch(Exception e){
            Log.i(TAG, "Probably TEST_PSF_CROP_W parameter value is not set. Let it be default. " + e.getMessage());
            psfCropWEditText.setText(psfCropWDefault);
        }

        try{
            psfCropH = mQFPSDK.testParamGet(TEST_PSF_CROP_H);
            psfCropHEditText.setText(psfCropH);
        }catch(Exception e){
            Log.i(TAG, "Probably TEST_PSF_CROP_H parameter value is not set. Let it be default. " + e.getMessage());
            psfCropHEditText.setText(psfCropHDefault);
        }
    }

    /**
     * The test session is opened on every resume and closed on every pause, including when
     * ChangeParamsActivity covers this screen. A failed init is only logged, so the screen stays
     * usable and later SDK calls report their own errors.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            mQFPSDK.testInit();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Closes the session opened in onResume. Tasks already queued on the serial executor are not
     * stopped here.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            mQFPSDK.testDeinit();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /** Runs every test whose check box is checked */
    public void runTests(View view) {
        // Colors and text from the previous run are cleared first, so results from this run are
        // not mixed with old ones.
        Toast.makeText(getApplicationContext(), "Running tests", Toast.LENGTH_SHORT).show();

        // Clear test results
        clearTestResults(view);

        // The digital and temperature tests run synchronously on the UI thread. The other tests
        // are only queued here and then run one after another on AsyncTask.SERIAL_EXECUTOR in this
        // order: TFT, Rx, Tx, BGE, DBIAS, noise, image quality, PSF. A dialog left unanswered in
        // the image quality task holds back the PSF task behind it.
        if (digitalTestCheckBox.isChecked()) {
            runDigitalTest();
        }
        if (tftTestCheckBox.isChecked()) {
            runTFTTest();
        }
        if (rxTestCheckBox.isChecked()) {
            runRxTest();
        }
        if (txTestCheckBox.isChecked()) {
            runTxTest();
        }

        if (bgeCalibrationCheckBox.isChecked()) {
            runBGECalibration();
        }

        if (temperatureTestCheckBox.isChecked()) {
            runTemperatureTest();
        }

        if (dbiasCalibrationCheckBox.isChecked()) {
            runDbiasCalibration();
        }

        if (noiseCheckBox.isChecked()) {
            runNoiseTest();
        }

        if (imageQualityCheckBox.isChecked()) {
            runImageQualityTest();
        }

        if (psfCalibrationCheckBox.isChecked()) {
            runPSFCalibration();
        }
    }

    private void runBGECalibration() {
        new BGECalibration().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * All parameter writes happen here on the UI thread, before the task is queued, so the
     * calibration sees the new crop settings. Each write is checked by reading it back and
     * comparing strings. A mismatch only shows a toast, and the calibration is still queued.
     */
    private void runPSFCalibration() {
        if(psfCropSwitch.isChecked()){
            psfCropEnable = "1";
        }else{
            psfCropEnable = "0";
        }
        mQFPSDK.testParamSet(TEST_PSF_CROP, psfCropEnable);
        if (!mQFPSDK.testParamGet(TEST_PSF_CROP).equals(psfCropEnable)) {
            Toast.makeText(getApplicationContext(), "Failed to set TEST_PSF_CROP", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to set TEST_PSF_CROP");
        } else {
            Log.i(TAG, "Success set TEST_PSF_CROP to " + psfCropEnable);
        }

        // Gated on the value the device reports, not on the switch. If enabling failed, the
        // rectangle values are not sent.
        if(mQFPSDK.testParamGet(TEST_PSF_CROP).equals("1")){
            // Only set PSF crop parameters if it's enabled

            psfCropX = psfCropXEditText.getText().toString();
            mQFPSDK.testParamSet(TEST_PSF_CROP_X, psfCropX);
            // The comparison is exact string equality. For example, writing "09" and reading back
            // "9" counts as a failure even though the numbers match.
            if (!mQFPSDK.testParamGet(TEST_PSF_CROP_X).equals(psfCropX)) {
                Toast.makeText(getApplicationContext(), "Failed to set TEST_PSF_CROP_X", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to set TEST_PSF_CROP_X");
            } else {
                Log.i(TAG, "Success set TEST_PSF_CROP_X to " + psfCropX);
            }

            psfCropY = psfCropYEditText.getText().toString();
            mQFPSDK.testParamSet(TEST_PSF_CROP_Y, psfCropY);
            if (!mQFPSDK.testParamGet(TEST_PSF_CROP_Y).equals(psfCropY)) {
                Toast.makeText(getApplicationContext(), "Failed to set TEST_PSF_CROP_Y", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to set TEST_PSF_CROP_Y");
            } else {
                Log.i(TAG, "Success set TEST_PSF_CROP_Y " + psfCropY);
            }

            psfCropW = psfCropWEditText.getText().toString();
            mQFPSDK.testParamSet(TEST_PSF_CROP_W, psfCropW);
            if (!mQFPSDK.testParamGet(TEST_PSF_CROP_W).equals(psfCropW)) {
                Toast.makeText(getApplicationContext(), "Failed to set TEST_PSF_CROP_W", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to set TEST_PSF_CROP_W");
            } else {
                Log.i(TAG, "Success set TEST_PSF_CROP_W to " + psfCropW);
            }

            psfCropH = psfCropHEditText.getText().toString();
            mQFPSDK.testParamSet(TEST_PSF_CROP_H, psfCropH);
            if (!mQFPSDK.testParamGet(TEST_PSF_CROP_H).equals(psfCropH)) {
                Toast.makeText(getApplicationContext(), "Failed to set TEST_PSF_CROP_H", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to set TEST_PSF_CROP_H");
            } else {
                Log.i(TAG, "Success set TEST_PSF_CROP_H to " + psfCropH);
            }
        }

        // Building the task also reads TEST_PSF_TEMPLATE for its dialog, after the writes above.
        new PSFCalibration().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void runTFTTest() {
        new TFTTest().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void runRxTest() {
        new RxTest().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void runTxTest() {
        new TxTest().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Not started by runTests. It shares the serial executor, so it waits behind any tasks still
     * queued from a run.
     */
    public void psfVerificationTest(View v){
        new PSFVerification().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Resets all test result colors and fields */
    public void clearTestResults(View view) {
        // Reset Digital test
        digitalTestCheckBox.setTextColor(Color.BLACK);

        // Reset TFT test
        tftTestCheckBox.setTextColor(Color.BLACK);

        // Reset BGE test
        bgeCalibrationCheckBox.setTextColor(Color.BLACK);

        // Reset Temperature
        temperatureTestCheckBox.setTextColor(Color.BLACK);

        // Reset text fields
        chipIDTextView.setText("");
        // The crop fields, the template names, the residual phase and the combined phase are not
        // reset here.
        chipSNTextView.setText("");
        dbiasTextView.setText("");
        medianTextView.setText("");
        stddevTextView.setText("");
        q5TextView.setText("");
        q95TextView.setText("");

        // Reset Rx test
        rxTestCheckBox.setTextColor(Color.BLACK);

        // Reset text fields
        rxTestRbiasTextView.setText("");
        rxTestMedianTextView.setText("");
        rxTestStddevTextView.setText("");
        rxTestQ5TextView.setText("");
        rxTestQ95TextView.setText("");

        // Reset Tx test
        txTestCheckBox.setTextColor(Color.BLACK);

        // Reset text fields
        txTestMedianTextView.setText("");
        txTestStddevTextView.setText("");
        txTestQ5TextView.setText("");
        txTestQ95TextView.setText("");

        // Reset DBIAS calibration
        dbiasCalibrationCheckBox.setTextColor(Color.BLACK);
        optimalDbiasTextView.setText("");

        // Reset image quality test
        imageQualityCheckBox.setTextColor(Color.BLACK);
        snrTextView.setText("");
        deltaTextView.setText("");

        noiseCheckBox.setTextColor(Color.BLACK);
        stddevTbonTextView.setText("");
        stddevTboffTextView.setText("");

        psfCalibrationCheckBox.setTextColor(Color.BLACK);
        psfPhaseTextView.setText("");
        psfInitialDelayTextView.setText("");
    }

    /**
     * Success means testDigital returned without a RuntimeException. The chip id is shown in hex,
     * for example 4660 becomes "0x1234", and a negative id such as -1 becomes "0xffffffff".
     */
    private void runDigitalTest() {
        try {
            DigitalTestFormat digitalTestResult = mQFPSDK.testDigital();
            Log.d(TAG, "chip id:" + digitalTestResult.asicId + " chip sn: " + digitalTestResult.asicSerialNumber);

            digitalTestCheckBox.setTextColor(Color.GREEN);
            chipIDTextView.setText("0x" + Integer.toHexString(digitalTestResult.asicId));
            chipSNTextView.setText(String.valueOf(digitalTestResult.asicSerialNumber));
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
            digitalTestCheckBox.setTextColor(Color.RED);
        }
    }

    /**
     * The returned value is not used. The check box turns green whenever testTemperature does not
     * throw.
     */
    private void runTemperatureTest() {
        try {
            mQFPSDK.testTemperature();
            Log.d(TAG, "testTemperature run");
            temperatureTestCheckBox.setTextColor(Color.GREEN);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage(), e);
            temperatureTestCheckBox.setTextColor(Color.RED);
        }
    }

    private void runDbiasCalibration() {
        new DbiasCalib().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void runImageQualityTest() {
        new ImageQuality().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void runNoiseTest() {
        new Noise().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs runPSFVerification in the background without a try, so an SDK exception is not caught
     * here the way it is in the other tasks. The bounds are read and compared on the UI thread in
     * onPostExecute.
     */
    private class PSFVerification extends AsyncTask<Void, Integer, PsfVerificationFormat> {
        @Override
        protected void onPostExecute(PsfVerificationFormat result) {
            super.onPostExecute(result);
            // A non-zero status is a failed verification, whatever residual phase came with it.
            if (result.status != 0) {
                residualPhaseValueTextView.setText(R.string.residual_phase);
                residualPhaseValueTextView.setTextColor(Color.RED);
                return;
            }
            Log.d(TAG, result.residualPhase + " is the residual phase");
            // For example, a reported 2500 becomes 0.25.
            float residualPhase = result.residualPhase/10000.0f; // Phase is reported scaled by 10000

            residualPhaseValueTextView.setText("Residual phase "+ residualPhase);

            String residualPhaseLL;
            float rPhaseLL = -0.5f;
            float rPhaseUL = 0.5f;

            // Each bound falls back to its default on its own. A missing or non-numeric lower
            // bound leaves -0.5 while a readable upper bound is still used.
            try {
                residualPhaseLL  = mQFPSDK.testParamGet(TEST_PSF_PHASE_LL);
                rPhaseLL = Float.valueOf(residualPhaseLL);
            } catch (Exception e) {
                Log.d(TAG, "onCreate TEST_PSF_PHASE_LL Probably parameter value is not set " + e.getMessage());
            }

            String residualPhaseUL;

            try {
                residualPhaseUL  = mQFPSDK.testParamGet(TEST_PSF_PHASE_UL);
                rPhaseUL = Float.valueOf(residualPhaseUL);
            } catch (Exception e) {
                Log.d(TAG, "onCreate TEST_PSF_PHASE_UL Probably parameter value is not set " + e.getMessage());
            }

            // The bounds are inclusive. With the defaults, 0.5 is green and 0.6 (a reported 6000)
            // is red.
            if( (residualPhase < rPhaseLL) || (residualPhase > rPhaseUL) ){
                residualPhaseValueTextView.setTextColor(Color.RED);
            }
            else{
                residualPhaseValueTextView.setTextColor(Color.GREEN);
            }
        }

        @Override
        protected PsfVerificationFormat doInBackground(Void... arg0) {
            return mQFPSDK.runPSFVerification();
        }

    }

    /**
     * publishProgress(0) calls the activity's setProgress(0) on the UI thread before the test
     * starts. A null result means testRx threw, which turns the box red and leaves the fields
     * empty.
     */
    private class RxTest extends AsyncTask<Void, Integer, TestBiasFormat> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TestBiasFormat rxTestResult) {
            if (rxTestResult == null) {
                rxTestCheckBox.setTextColor(Color.RED);
                return;
            }

            rxTestCheckBox.setTextColor(Color.GREEN);
            rxTestRbiasTextView.setText(String.valueOf(rxTestResult.bias));
            rxTestMedianTextView.setText(String.valueOf(rxTestResult.median));
            rxTestStddevTextView.setText(String.valueOf(rxTestResult.stddev));
            rxTestQ5TextView.setText(String.valueOf(rxTestResult.q5));
            rxTestQ95TextView.setText(String.valueOf(rxTestResult.q95));
        }

        @Override
        protected TestBiasFormat doInBackground(Void... arg0) {
            TestBiasFormat rxTestResult = null;
            try {
                publishProgress(0);
                rxTestResult = mQFPSDK.testRx();

            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return rxTestResult;
        }
    }

    /**
     * Works the same way as RxTest, but with testTx and without a bias field.
     */
    private class TxTest extends AsyncTask<Void, Integer, TestTxFormat> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TestTxFormat txTestResult) {
            if (txTestResult == null) {
                txTestCheckBox.setTextColor(Color.RED);
                return;
            }

            txTestCheckBox.setTextColor(Color.GREEN);
            txTestMedianTextView.setText(String.valueOf(txTestResult.median));
            txTestStddevTextView.setText(String.valueOf(txTestResult.stddev));
            txTestQ5TextView.setText(String.valueOf(txTestResult.q5));
            txTestQ95TextView.setText(String.valueOf(txTestResult.q95));
        }

        @Override
        protected TestTxFormat doInBackground(Void... arg0) {
            TestTxFormat txTestResult = null;
            try {
                publishProgress(0);
                txTestResult = mQFPSDK.testTx();

            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return txTestResult;
        }
    }

    /**
     * Works the same way as RxTest, but calls testTft and fills the DBIAS, median, stddev, Q5 and
     * Q95 views at the top of the screen.
     */
    private class TFTTest extends AsyncTask<Void, Integer, TestBiasFormat> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TestBiasFormat tftTestResult) {
            if (tftTestResult == null) {
                tftTestCheckBox.setTextColor(Color.RED);
                return;
            }

            tftTestCheckBox.setTextColor(Color.GREEN);
            dbiasTextView.setText(String.valueOf(tftTestResult.bias));
            medianTextView.setText(String.valueOf(tftTestResult.median));
            stddevTextView.setText(String.valueOf(tftTestResult.stddev));
            q5TextView.setText(String.valueOf(tftTestResult.q5));
            q95TextView.setText(String.valueOf(tftTestResult.q95));
        }

        @Override
        protected TestBiasFormat doInBackground(Void... arg0) {
            TestBiasFormat tftTestResult = null;
            try {
                publishProgress(0);
                tftTestResult = mQFPSDK.testTft();

            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return tftTestResult;
        }
    }

    /**
     * The result is a flag: 0 when calibrationBge returned and 1 when it threw. onPostExecute
     * compares the boxed value with 1 to choose red.
     */
    private class BGECalibration extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer bgeResult) {
            if (bgeResult == 1) {
                bgeCalibrationCheckBox.setTextColor(Color.RED);
                return;
            }

            bgeCalibrationCheckBox.setTextColor(Color.GREEN);
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int bgeResult = 1;
            try {
                publishProgress(0);
                mQFPSDK.calibrationBge();
                bgeResult = 0;
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return bgeResult;
        }
    }

    /**
     * A null result means dbiasCalib threw. Any returned value, including 0, is shown and colored
     * green.
     */
    private class DbiasCalib extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer optimalDbias) {
            if (optimalDbias == null) {
                dbiasCalibrationCheckBox.setTextColor(Color.RED);
                return;
            }

            dbiasCalibrationCheckBox.setTextColor(Color.GREEN);
            optimalDbiasTextView.setText(String.valueOf(optimalDbias));
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            Integer optimalDbias = null;
            try {
                publishProgress(0);
                optimalDbias = mQFPSDK.dbiasCalib();

            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return optimalDbias;
        }
    }

    /**
     * Implemented by the two tasks that wait for a target. onOk releases the task's wait loop, and
     * onCancel cancels the task.
     */
    interface IDialogListener {
        void onOk();
        void onCancel();
    }

    /** The template number the screen shows for a test: its parameter, else 1 as in onCreate. */
    private int templateId(int templateParam) {
        try {
            // NumberFormatException is a RuntimeException, so a non-numeric value falls back to 1
            // the same way a failed read does.
            return Integer.parseInt(mQFPSDK.testParamGet(templateParam));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /**
     * Builds a non-cancelable dialog whose buttons call the listener. If the template file at
     * TEMPLATE_PATH can be decoded, the dialog also shows it, scaled by a whole-number factor.
     */
    private AlertDialog.Builder createTargetDialog(final IDialogListener dialogListener){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Press OK after placing the target on the sensor." +
                "\nTarget should match the following template:")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogListener.onOk();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogListener.onCancel();
                    }
                });

        // A null bitmap means the file could not be turned into an image. The dialog is then shown
        // with only the title and buttons.
        Bitmap bitmap = PgmImage.getBitmapFromPgm(TEMPLATE_PATH);
        if (bitmap != null) {

            ImageView imageView = new ImageView(getApplicationContext());

            // Resize image according to screen size
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width;
            int height;

            width = bitmap.getWidth();
            height = bitmap.getHeight();

            // The factor comes from integer division against the screen axis that matches the
            // image's longer side. For example, a 100x50 image on a screen 1080 wide gives
            // 1080/100 = 10, so 1000x500.
            int factor;
            if (width > height) {
                factor = size.x / width;
            } else {
                factor = size.y / height;
            }
            // Passing false turns off bilinear filtering, so each template pixel is enlarged as a
            // sharp block.
            bitmap = Bitmap.createScaledBitmap(bitmap, width * factor, height * factor, false);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
            imageView.setBackground(bitmapDrawable);
            alert.setView(imageView);
        }
        return alert;
    }

    /**
     * The task shows the target dialog from the background thread through handler, then spins
     * until onOk clears wait or onCancel cancels the task. Only then does it run testImageQuality.
     * When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the check box keeps
     * its color.
     */
    private class ImageQuality extends AsyncTask<Void, Integer, TestImageQualityFormat> implements IDialogListener{
        /**
         * onOk clears this on the UI thread and the loop in doInBackground reads it; volatile, so
         * the loop sees the change. It stays true for as long as the dialog is not answered.
         */
        public volatile boolean wait = true;

        /**
         * The dialog is made when the task object is built on the UI thread. The template
         * therefore is the one set for image quality at that moment, not when the task starts.
         */
        private TargetDialog alert = new TargetDialog(templateId(TEST_IQ_SNR_TEMPLATE), this);
        /**
         * Called on the UI thread from the dialog. It writes the volatile flag that the background
         * loop polls.
         */
        @Override
        public void onOk(){
            wait = false;
        }

        /**
         * cancel(true) marks the task cancelled and interrupts its thread. The wait loop sees
         * isCancelled() and returns null.
         */
        @Override
        public void onCancel(){
            this.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TestImageQualityFormat testImageQualityResult) {
            if (testImageQualityResult == null) {
                imageQualityCheckBox.setTextColor(Color.RED);
                return;
            }

            // A non-zero status is a failure, but the values below are still shown.
            if (testImageQualityResult.status == 0) {
                imageQualityCheckBox.setTextColor(Color.GREEN);
            } else{
                imageQualityCheckBox.setTextColor(Color.RED);
            }

            // Values are reported scaled by 1000. For example, SNR1 12345 is shown as 12.345.
            snrTextView.setText(String.valueOf(testImageQualityResult.SNR1 / 1000.0));
            deltaTextView.setText(String.valueOf(testImageQualityResult.delta1 / 1000.0));

        }

        @Override
        protected TestImageQualityFormat doInBackground(Void... arg0) {
            TestImageQualityFormat testImageQualityResult = null;
            // Showing the dialog has to happen on the UI thread, so it is posted through handler.
            // The loop below keeps this background thread, and the serial queue behind it, busy
            // until the user answers.
            try {
                // Show dialog with the target template
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alert.show(getFragmentManager(), "target");
                    }
                });

                while(wait){
                    if(isCancelled()){
                        return null;
                    }
                }

                publishProgress(0);

                testImageQualityResult = mQFPSDK.testImageQuality();
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return testImageQualityResult;
        }
    }

    /**
     * A null result means testNoise threw. Otherwise status decides the color, and both deviations
     * are shown either way.
     */
    private class Noise extends AsyncTask<Void, Integer, TestNoiseFormat> {
        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TestNoiseFormat testNoiseResult) {
            if (testNoiseResult == null) {
                noiseCheckBox.setTextColor(Color.RED);
                return;
            }

            if (testNoiseResult.status == 0) {
                noiseCheckBox.setTextColor(Color.GREEN);
            } else {
                noiseCheckBox.setTextColor(Color.RED);
            }

            stddevTbonTextView.setText(String.valueOf(testNoiseResult.stddevTbOn));
            stddevTboffTextView.setText(String.valueOf(testNoiseResult.stddevTbOff));

        }

        @Override
        protected TestNoiseFormat doInBackground(Void... arg0) {
            TestNoiseFormat testNoiseResult = null;
            try {
                publishProgress(0);

                testNoiseResult = mQFPSDK.testNoise();
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return testNoiseResult;
        }
    }

    /**
     * Follows the same dialog and wait-loop sequence as ImageQuality, but uses the PSF template
     * and runs calibrationPsf. A null result or a non-zero status turns the box red and shows no
     * values.
     */
    private class PSFCalibration extends AsyncTask<Void, Integer, PsfCalibrationFormat> implements IDialogListener{
        private volatile boolean wait = true;
        /**
         * As with ImageQuality, the template number is read when the task object is built in
         * runPSFCalibration.
         */
        private TargetDialog alert = new TargetDialog(templateId(TEST_PSF_TEMPLATE), this);

        @Override
        public void onOk(){
            wait = false;
        }

        @Override
        public void onCancel(){
            this.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(PsfCalibrationFormat psfCalibResult) {
            if (psfCalibResult == null || psfCalibResult.status != 0) {
                psfCalibrationCheckBox.setTextColor(Color.RED);
                return;
            }

            psfCalibrationCheckBox.setTextColor(Color.GREEN);
            // Convert the calculated phase info to radians

            double phase = psfCalibResult.phase * 2.0 * Math.PI / 256;
            // Phase is in 1/256 turns, for example 64 * 2π / 256 ≈ 1.5708 rad. The delay is
            // divided by 2^14, for example 8192 gives 0.5000. The combined value is divided by
            // 10000, for example 7071 gives 0.7071.
            double delay = psfCalibResult.initialDelay / Math.pow(2, 14);
            double combinedPhase = psfCalibResult.phaseCosinus / 10000.0d;

            // Use %f to restrict number of characters after the decimal point to
            // just 4. (e.g. 2.8806 vs 2.8805515766143799)
            // String.format uses the default locale, so the decimal separator can be a comma.
            psfPhaseTextView.setText(String.format("%.4f", phase));
            psfInitialDelayTextView.setText(String.format("%.4f", delay));
            combinedPhaseTextView.setText(String.format("%.4f", combinedPhase));
        }

        @Override
        protected PsfCalibrationFormat doInBackground(Void... arg0) {
            PsfCalibrationFormat psfCalibResult = null;
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        alert.show(getFragmentManager(), "target");
                    }
                });
                // Same busy wait as in ImageQuality. A Cancel returns null before calibrationPsf
                // is called.
                while (wait) {
                    if(isCancelled()){
                        return null;
                    }
                }

                publishProgress(0);

                psfCalibResult = mQFPSDK.calibrationPsf();
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return psfCalibResult;
        }
    }

    /** Asks for confirmation and writes the current calibration */
    public void writeCalibration(View view) {
        // calibrationWrite runs on the UI thread only after the positive button is pressed. The
        // success toast appears only when it does not throw, and the negative button does nothing.
        new AlertDialog.Builder(this)
                .setTitle("Write calibration")
                .setMessage("Are you sure you want to write the current calibration?")
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mQFPSDK.calibrationWrite();
                                    Toast.makeText(getApplicationContext(), "Writing calibration: Success", Toast.LENGTH_SHORT).show();
                                } catch (RuntimeException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                    Toast.makeText(getApplicationContext(), "Writing calibration: Failure",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Position 0 unchecks all ten test boxes, and positions 1 to 3 check all ten. Any other
     * position is only logged and leaves the boxes as they are. PSF verification is not among the
     * boxes.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        switch (pos) {
            case 0:
                digitalTestCheckBox.setChecked(false);
                tftTestCheckBox.setChecked(false);
                rxTestCheckBox.setChecked(false);
                txTestCheckBox.setChecked(false);
                bgeCalibrationCheckBox.setChecked(false);
                psfCalibrationCheckBox.setChecked(false);
                temperatureTestCheckBox.setChecked(false);
                dbiasCalibrationCheckBox.setChecked(false);
                imageQualityCheckBox.setChecked(false);
                noiseCheckBox.setChecked(false);
                break;
            case 1:
                digitalTestCheckBox.setChecked(true);
                tftTestCheckBox.setChecked(true);
                rxTestCheckBox.setChecked(true);
                txTestCheckBox.setChecked(true);
                bgeCalibrationCheckBox.setChecked(true);
                psfCalibrationCheckBox.setChecked(true);
                temperatureTestCheckBox.setChecked(true);
                dbiasCalibrationCheckBox.setChecked(true);
                imageQualityCheckBox.setChecked(true);
                noiseCheckBox.setChecked(true);
                break;
            case 2:
                digitalTestCheckBox.setChecked(true);
                tftTestCheckBox.setChecked(true);
                rxTestCheckBox.setChecked(true);
                txTestCheckBox.setChecked(true);
                bgeCalibrationCheckBox.setChecked(true);
                psfCalibrationCheckBox.setChecked(true);
                temperatureTestCheckBox.setChecked(true);
                dbiasCalibrationCheckBox.setChecked(true);
                imageQualityCheckBox.setChecked(true);
                noiseCheckBox.setChecked(true);
                break;
            case 3:
                digitalTestCheckBox.setChecked(true);
                tftTestCheckBox.setChecked(true);
                rxTestCheckBox.setChecked(true);
                txTestCheckBox.setChecked(true);
                bgeCalibrationCheckBox.setChecked(true);
                psfCalibrationCheckBox.setChecked(true);
                temperatureTestCheckBox.setChecked(true);
                dbiasCalibrationCheckBox.setChecked(true);
                imageQualityCheckBox.setChecked(true);
                noiseCheckBox.setChecked(true);
                break;
            default:
                Log.e(TAG, "Unknown spinner position: " + pos);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /** Lets the user pick a PSF or IQ template; the view's tag tells which */
    public void selectConfig(View v) {
        // Resets the list and selection so names from an earlier listing are not offered. The
        // button must carry a tag, because getTag() is dereferenced directly.
        items.clear();
        selectedPosition = 0;

        // Any tag other than the two titles still lists the files, but Apply then writes no
        // parameter, rc stays null, and the failure toast is shown.
        selectedTest = v.getTag().toString();

        File qfpDir = new File(location);
        listFiles(qfpDir);
    }

    private void listFiles(File dir) {
        // File.listFiles returns null when the path is not a readable directory, which leads to
        // the permission message below. Only plain files at the top level are listed;
        // subdirectories are skipped, not searched.
        if (dir.listFiles() != null) {
            for (File f : dir.listFiles()) {
                if (f != null) {
                    if (!f.isDirectory()) {
                        Log.v(TAG, "Found: " + f.getName());
                        items.add(f.getName());
                    }
                }
            }

            // Passing -1 opens the list with nothing checked, and the null listener means tapping
            // an item only moves the check.
            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(items.toArray(new String[items.size()]), -1, null)
                    .setCancelable(false)
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // getCheckedItemPosition returns a negative value when nothing is
                            // checked, so Apply without a choice leaves everything unchanged.
                            selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (selectedPosition < 0) {
                                return;
                            }

                            // Strip "template" and ".pgm", leaving only the number
                            String selectedTemplateName = items.get(selectedPosition);
                            // Removes every occurrence of both substrings, wherever they appear.
                            // For example, "template12.pgm" becomes "12" and parses to 12, while
                            // "notes.txt" fails to parse and shows the invalid-name toast.
                            selectedTemplateName = selectedTemplateName.replace("template", "");
                            selectedTemplateName = selectedTemplateName.replace(".pgm", "");
                            Log.d(TAG, "Selected template number is " + selectedTemplateName);

                            int selectedTemplateValue = 1;
                            try {
                                selectedTemplateValue = Integer.parseInt(selectedTemplateName);
                            } catch (NumberFormatException e) {
                                Toast.makeText(getApplicationContext(), "Failed! Invalid template name", Toast.LENGTH_LONG).show();
                                Log.e(TAG, "Invalid template name " + selectedTemplateName);
                                return;
                            }

                            String rc = null;
                            if (selectedTest != null && selectedTest.equals(getString(R.string.psf_title))) {
                                mQFPSDK.testParamSet(TEST_PSF_TEMPLATE, Integer.toString(selectedTemplateValue));
                                rc = mQFPSDK.testParamGet(TEST_PSF_TEMPLATE);
                            } else if (selectedTest != null && selectedTest.equals(getString(R.string.image_quality_title))) {
                                mQFPSDK.testParamSet(TEST_IQ_SNR_TEMPLATE, Integer.toString(selectedTemplateValue));
                                rc = mQFPSDK.testParamGet(TEST_IQ_SNR_TEMPLATE);
                            }

                            Log.d(TAG, "Got value " + rc);

                            // Integer.valueOf(rc) is unboxed, so the comparison is numeric. A
                            // read-back of "012" matches a chosen 12.
                            if (rc != null && (Integer.valueOf(rc) == selectedTemplateValue)) {
                                Toast.makeText(getApplicationContext(), "Success", Toast.LENGTH_SHORT).show();

                                if (selectedTest != null && selectedTest.equals(getString(R.string.psf_title))) {
                                    psfTemplateNameTextView.setText("template"
                                            + selectedTemplateValue + ".pgm");
                                } else if (selectedTest != null && selectedTest.equals(getString(R.string.image_quality_title))) {
                                    iqTemplateNameTextView.setText("template"
                                            + selectedTemplateValue + ".pgm");
                                }

                                // Updated for either test, so the next target dialog of both tasks
                                // loads the file chosen last, whichever test it was chosen for.
                                TEMPLATE_PATH = location + "/" + items.get(selectedPosition);
                            } else {
                                Toast.makeText(getApplicationContext(), "Failed to change template", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .show();
        } else {
            // Shown when the directory cannot be listed. No parameter is changed.
            new AlertDialog.Builder(this)
                    .setMessage("App can not access " + location + ". Please check permissions")
                    .setNegativeButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            Log.v(TAG, "App can not access " + location + ". Please check permissions");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Starting the other activity pauses this one, which closes the test session through onPause.
     * onResume opens it again on return, but the crop fields and template names on this screen are
     * not reread.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_change_param) {
            Intent changeCfg = new Intent(this, ChangeParamsActivity.class);
            startActivity(changeCfg);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
