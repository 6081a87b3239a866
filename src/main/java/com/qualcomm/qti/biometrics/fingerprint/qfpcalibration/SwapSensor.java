/*
 * An activity that drives a fingerprint sensor test service through a connect, preview, save, stop
 * and disconnect cycle, keeping the screen in one of three states that decide which buttons are
 * enabled. Connecting and disconnecting run as background tasks on the serial executor. Starting a
 * preview registers a callback that rebuilds each captured buffer into a full grey frame and shows
 * it. Save writes the last frame as a PGM file named after the chip serial. The state, chip
 * serial, buttons and last frame are static fields, so their values outlive a single activity
 * instance. onResume calls testInit and onPause calls testDeinit around the screen's time in the
 * foreground.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.DigitalTestResult;
import vendor.qti.hardware.fingerprint.V1_0.FrameworkInfo;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

public class SwapSensor extends Activity {

    /**
     * The three screen states. setButtonState maps each one to its own set of enabled buttons, and
     * any other value only logs an error.
     */
    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTED_NO_PREVIEW = 1;
    public static final int CONNECTED_PREVIEW = 2;
    private static final int SUCCESS = 0;
    /**
     * Static, so a value set by one instance is still seen by the next. onCreate and onResume
     * reset it, and the button handlers and tasks move it between the three states.
     */
    private static int mState = CONNECTED_NO_PREVIEW;
    /**
     * Set from the digital test result only after a full connect succeeds, and set to 0 only after
     * a successful disconnect. It also forms the prefix of saved file names, and onResume reads 0
     * together with NOT_CONNECTED as the disconnected case.
     */
    private static int mChipSN = 0;              /* The chip SN number, updated when the sensor is connected */
    /* Framework commands */
    public static final int QFP_CMD_CLOSE_FRAMEWORK      = 116;

    // Define the final value for BGE Bin Expire Max
    public final  int BGE_BIN_EXPIRE_MAX = 5;

    /**
     * Holds the enhancement level. The Start handler reads it and the options dialog writes it.
     */
    private SharedPrefHelper mSharedPrefHelper;
    ProgressDialog          mProgressDialog = null;
    /**
     * Created on the main thread in onCreate, so runnables posted here run on the UI thread. It
     * only delays dismissing the progress dialog by 1000 ms.
     */
    Handler                 mHandler = null;

    private static Button mStartButton;
    private static Button mStopButton;
    private static Button mSaveButton;
    private static Button mConnectButton;
    private static Button mDisconnectButton;
    private static ImageView mLiveView;
    /**
     * mWidth, mHeight and mFingerprintData describe the last frame built by onCapture, and Save
     * writes them. Since they are static, a later instance starts with the previous frame, or with
     * 0, 0 and null if nothing was captured yet.
     */
    private static int mWidth;
    private static int mHeight;
    private static byte[] mFingerprintData;
    public static final String TAG = "QFPCalibration";

    /**
     * The callback may arrive off the UI thread, so the bitmap is built and set inside
     * runOnUiThread, because views may only be changed on that thread.
     */
    public void setImage(byte[] fingerprintData, int width, int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setImage called. Width: " + width + " Height: " + height);
                Bitmap compressedImage = PgmImage.convertPgmStringToBitmap(
                        fingerprintData, width, height, 0);
                mLiveView.setImageBitmap(compressedImage);
            }
        });
    }
    /**
     * Passed to startCapture by the Start button. Only onCapture does any work; every other
     * callback is an empty body.
     */
    IQtiExtendedFingerprintCallback mCallback = new IQtiExtendedFingerprintCallback.Stub() {

        @Override
        public void onCapture(int numRecords, int bufferSize, final ArrayList<Byte> image) {
            // numRecords is passed to parseBuffer as the record count, while bufferSize is only
            // logged.
            Log.d(TAG,"onCapture called with width:" + numRecords + " height " + bufferSize);

            // The boxed list is copied element by element into a primitive array, because
            // FullImage takes byte arrays.
            byte[] fingerprintData = new byte[image.size()];

            for(int i=0; i<image.size(); i++) {
                fingerprintData[i] = image.get(i).byteValue();
            }

            FullImage fImg = new FullImage();

            ArrayList<SubImage> subImages = fImg.parseBuffer(numRecords, fingerprintData);

            // The full sensor size comes from the first sub image. An empty list from parseBuffer
            // would make get(0) throw IndexOutOfBoundsException.
            int sensorWidth =  subImages.get(0).getSensorWidth();
            int sensorHeight = subImages.get(0).getSensorHeight();

            // The full-size frame must exist before the sub images are filled into it, because
            // fillSubImages writes into frame.
            byte[] frame = fImg.createGreyImage(sensorWidth, sensorHeight);

            fImg.fillSubImages(frame, subImages);

            // Stored in static fields so that the Save handler writes exactly the frame last
            // shown.
            mWidth = sensorWidth;
            mHeight = sensorHeight;
            mFingerprintData = frame;

            setImage(frame, sensorWidth, sensorHeight);

        }

        @Override
        public void onEnroll(String hat, int fingerId, int remainingEnrollments){}

        @Override
        public void onEnumerate(String hat, int fingerId, int groupId){}

        @Override
        public void onMatch(int fingerProgress, String hat, long fingerId,
                            ArrayList<Byte> stream, ArrayList<Byte> key){}

        @Override
        public void onRemove(String hat, int fingerprintId){}

        @Override
        public void onError(int error){}

        @Override
        public void onStatus(int status, ArrayList<Byte> extStatus){}

        @Override
        public void onRemoveUser(String gid){}

        @Override
        public void onCaptureDebugData(ArrayList<CaptureDebugData> captureDebugData){}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swap_sensor);

        mSharedPrefHelper = new SharedPrefHelper(this);
        mStartButton = findViewById(R.id.button_start);
        mSaveButton = findViewById(R.id.button_save);
        mStopButton = findViewById(R.id.button_stop);
        mConnectButton = findViewById(R.id.button_connect);
        mDisconnectButton = findViewById(R.id.button_disconnect);

        // Set initial state of state machine and button state
        mState = CONNECTED_NO_PREVIEW;
        // All five buttons must already be looked up here, since setButtonState calls setEnabled
        // on each one.
        setButtonState(mState);

        // One spinner dialog is shared by Save, Connect and Disconnect. Touches outside it don't
        // close it, so only the delayed dismiss does.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mHandler = new Handler();
        mLiveView = findViewById(R.id.live_preview);

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The view is made visible before the service call, so it stays visible even when
                // starting fails.
                mLiveView.setVisibility(View.VISIBLE);

                // Start the capture to engine
                try {
                    // The level is read on every start, so a value set in the options dialog
                    // applies at the next Start.
                    int enhancementLevel = mSharedPrefHelper.getEnhancementLevel();
                    int err = MainActivity.getQtiExtendedFingerpintService().startCapture(
                            mCallback, enhancementLevel);

                    // A non-zero return or either caught exception leaves CONNECTED_NO_PREVIEW,
                    // which keeps Start enabled to try again. Only success enables Stop and Save.
                    if (err != SUCCESS) {
                        mState = CONNECTED_NO_PREVIEW;
                        Log.e(TAG, "startCapture failed");
                    } else {
                        mState = CONNECTED_PREVIEW;
                    }
                } catch (NullPointerException e) {
                    mState = CONNECTED_NO_PREVIEW;
                    Log.e(TAG, "NullPointer Exception: " );
                } catch (RemoteException e) {
                    mState = CONNECTED_NO_PREVIEW;
                    Log.e(TAG, "Remote Exception");
                }
                setButtonState(mState);
                if (mState != CONNECTED_PREVIEW) {
                    showMsgAlert(getString(R.string.start_preview_failed));
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.start_preview_success), Toast.LENGTH_LONG).show();
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mProgressDialog.setMessage(String.format(getString(R.string.saving_image)));
                mProgressDialog.show();
                // The pattern gives eight date digits, an underscore, and six time digits. With
                // mChipSN 1234, the file becomes QFS/1234_ followed by that stamp and .pgm, inside
                // the external cache directory.
                SimpleDateFormat iSDF = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
                Calendar cal = Calendar.getInstance();
                String date = iSDF.format(cal.getTime());
                File extDir = getApplicationContext().getExternalCacheDir();
                // getExternalCacheDir returns null when shared storage isn't available, so that
                // case goes to the storage-failure alert instead of building a path.
                if ((extDir != null) && (extDir.exists()) && (extDir.isDirectory())) {
                    String directory = extDir.getPath() +
                                        File.separator+ "QFS";
                    String fName = directory + File.separator +
                                    mChipSN + "_" + date + ".pgm";

                    File dir = new File(directory);
                    // Creates QFS if it is absent. The boolean from writePGM alone then picks the
                    // success or the failure alert.
                    dir.mkdirs();
                    boolean ret = PgmImage.writePGM(fName, mWidth, mHeight, mFingerprintData);
                    if (ret)
                    {
                        showMsgAlert(getString(R.string.saved_img_msg, fName));
                        Log.d(TAG, "Image saved as " + fName);
                    }
                    else
                    {
                        Log.d(TAG, "Failed to save the image " + fName);
                        showMsgAlert(getString(R.string.failed_save_img_msg, fName));
                    }
                } else {
                    Log.d(TAG, "Failed to save the image as external storage not accessible");
                    showMsgAlert(getString(R.string.failed_save_img_msg,
                            getString(R.string.external_storage)));
                }
                // The dialog is dismissed 1000 ms after the click, on every path, while the result
                // alert stays on screen.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                    }
                }, 1000);
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The preview is hidden before cancel is called, even if cancelling then fails.
                mLiveView.setVisibility(View.INVISIBLE);

                // Stop the capture from engine
                try {
                    int err = MainActivity.getQtiExtendedFingerpintService().cancel();
                    // On failure the state stays CONNECTED_PREVIEW, so Stop and Save remain
                    // enabled for a retry.
                    if (err != SUCCESS) {
                        mState = CONNECTED_PREVIEW;
                        Log.e(TAG, "stopCapture failed");
                    } else {
                        mState = CONNECTED_NO_PREVIEW;
                    }
                } catch (NullPointerException e) {
                    mState = CONNECTED_PREVIEW;
                    Log.e(TAG, "NullPointer Exception: " );
                } catch (RemoteException e) {
                    mState = CONNECTED_PREVIEW;
                    Log.e(TAG, "Remote Exception");
                }

                setButtonState(mState);
                if (mState != CONNECTED_NO_PREVIEW) {
                    showMsgAlert(getString(R.string.stop_preview_failed));
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.stop_preview_success), Toast.LENGTH_LONG).show();
                }

            }
        });

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.setMessage(String.format(getString(R.string.connecting_sensor)));
                mProgressDialog.show();
                // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so a
                // connect and a disconnect started close together can't overlap.
                new ConnectSensor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        });

        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.setMessage(String.format(getString(R.string.disconnecting_sensor)));
                mProgressDialog.show();
                new DisconnectSensor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }
        });
    }

    // If the sensor was disconnected, reconnect it before leaving the screen.
    @Override
    public void onPause() {
        super.onPause();
        if (mState == NOT_CONNECTED) {
            // The reconnect is only queued and not awaited, so the cancel and testDeinit calls
            // below can run before it finishes.
            new ConnectSensor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // Stop the capture
        try {
            // Any running capture is cancelled whatever the state was, and a failure is only
            // logged.
            int err = MainActivity.getQtiExtendedFingerpintService().cancel();
            if (err != SUCCESS) {
                mState = CONNECTED_PREVIEW;
                Log.e(TAG, "stopCapture failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in stop capture", e);
            mState = CONNECTED_PREVIEW;
        }
        // Whatever cancel returned, the screen leaves onPause in CONNECTED_NO_PREVIEW.
        mState = CONNECTED_NO_PREVIEW;
        setButtonState(mState);
        try {
            // Pairs with testInit in onResume. Failures here are only logged, and pausing goes on.
            int err = MainActivity.getQtiExtendedFingerpintService().testDeinit();
            if (err != SUCCESS) {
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
        // The disconnected buttons stay only when the serial is 0 and the state is NOT_CONNECTED,
        // as after a successful disconnect. Any other mix, such as a nonzero serial, shows the
        // connected-but-idle buttons.
        if (mChipSN == 0 && mState == NOT_CONNECTED) {
            /* disconnected already.*/
            mState = NOT_CONNECTED;
        } else {
            mState = CONNECTED_NO_PREVIEW;
        }
        setButtonState(mState);
        try {
            // Called on every resume, and matched by testDeinit in onPause. A non-zero result or
            // an exception is only logged, so the screen still opens.
            int err = MainActivity.getQtiExtendedFingerpintService().testInit();
            if (err != SUCCESS) {
                Log.e(TAG, "Test Init Failed");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    /**
     * Both buttons only dismiss the dialog. Because it can't be cancelled, the user must press one
     * of them to close it.
     */
    private void showMsgAlert (String msg)  {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Each state enables a set of buttons that doesn't overlap the others: only Connect when not
     * connected, Start and Disconnect when connected and idle, and Stop and Save while previewing.
     * So Save can only be pressed during a preview.
     */
    private void setButtonState(int state) {
        switch (state) {
            case NOT_CONNECTED:
                mConnectButton.setEnabled(true);
                mStopButton.setEnabled(false);
                mSaveButton.setEnabled(false);
                mStartButton.setEnabled(false);
                mDisconnectButton.setEnabled(false);
                break;

            case CONNECTED_NO_PREVIEW:
                mConnectButton.setEnabled(false);
                mStartButton.setEnabled(true);
                mStopButton.setEnabled(false);
                mSaveButton.setEnabled(false);
                mDisconnectButton.setEnabled(true);
                break;

            case CONNECTED_PREVIEW:
                mConnectButton.setEnabled(false);
                mStartButton.setEnabled(false);
                mStopButton.setEnabled(true);
                mSaveButton.setEnabled(true);
                mDisconnectButton.setEnabled(false);

                break;

            default:
                Log.e(TAG,"Invalid state");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items pass straight to the superclass. In every case the superclass result is
        // returned.
        if (item.getItemId() == R.id.action_enhancement_level) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Enhancement Level");

            final EditText input = new EditText(this);
            input.setText(String.valueOf(mSharedPrefHelper.getEnhancementLevel()));
            // A phone keypad is used for input, so parsing can still fail. "-3" parses and is
            // stored as -3, while an empty field or "1*2" throws NumberFormatException and leaves
            // the stored level unchanged.
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            alertDialog.setPositiveButton("Set",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (input.getText() != null) {
                                try {
                                    int newLevel = Integer.parseInt(input.getText().toString());
                                    mSharedPrefHelper.setEnhancementLevel(newLevel);
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "Invalid enhancement level");
                                }
                            }
                        }
                    });

            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.setView(input);
            alertDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_swap_sensor, menu);
        return true;
    }

    /**
     * Connects the sensor: opens the framework, runs BGE bin expiration,
     * BGE calibration and the digital test, then records the chip serial number.
     */
    private class ConnectSensor extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try { //Open Framework
                FrameworkInfo frameworkInfo =
                        MainActivity.getQtiExtendedFingerpintService().getFrameworkInfo();
                if (frameworkInfo == null) {
                    Log.e(TAG, "Open framework failed");
                    return 1;
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception in open framework: " + e.getMessage(), e);
                return 1;
            }

            try { //BGE Bin Expiration
                int err = MainActivity.getQtiExtendedFingerpintService().bgeBinsExpiration(
                        BGE_BIN_EXPIRE_MAX);
                if (err != SUCCESS) {
                    Log.e(TAG, "BGE Bin Expiration failed");
                    return 1;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " );
                return 1;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
                return 1;
            }

            try { //BGE Calibration
                int err = MainActivity.getQtiExtendedFingerpintService().bgeCalibration();
                if (err != SUCCESS) {
                    Log.e(TAG, "BGE calibration failed");
                    return 1;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " );
                return 1;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
                return 1;
            }

            DigitalTestResult digitalTestResult;
            try { //Digital test
                digitalTestResult = MainActivity.getQtiExtendedFingerpintService().
                        testDigital();
                // No result, or one whose status is not SUCCESS, fails this step.
                if (digitalTestResult == null || digitalTestResult.status != SUCCESS) {
                    Log.e(TAG, "Digital test failed");
                    return 1;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " );
                return 1;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
                return 1;
            }

            // Reached only after all four steps pass, so a failed connect keeps the previous
            // serial.
            mChipSN = digitalTestResult.asicSerialNo;
            return SUCCESS;
        }

        /**
         * Runs on the UI thread after doInBackground, so it may update buttons and dialogs. A
         * result of 1 gives NOT_CONNECTED, and SUCCESS gives CONNECTED_NO_PREVIEW.
         */
        @Override
        protected void onPostExecute (Integer result) {
            if (result != SUCCESS) {
                Log.e(TAG, "Connecting sensor failed");
                mState = NOT_CONNECTED;
            } else {
                mState = CONNECTED_NO_PREVIEW;
            }
            // During an onPause reconnect the dialog was never shown, and dismissing a dialog that
            // isn't showing has no effect.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            }, 1000);

            setButtonState(mState);
            if (mState != CONNECTED_NO_PREVIEW) {
                showMsgAlert(getString(R.string.connection_failed));
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.connection_success), Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Disconnects by sending a raw close command through processRequest and reading the status
     * back from the reply bytes.
     */
    private class DisconnectSensor extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The command is four little-endian bytes. For 116, which is 0x74, the request is
                // 0x74, 0x00, 0x00, 0x00.
                ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
                buffer.order(ByteOrder.LITTLE_ENDIAN); //LITTLE ENDIAN
                buffer.putInt(QFP_CMD_CLOSE_FRAMEWORK);

                byte[] array = buffer.array();
                // The service takes a boxed Byte list, so each byte of the array is copied in one
                // by one.
                ArrayList<Byte> processReq = new ArrayList<Byte>(array.length);
                for (int i=0;i<array.length;i++) {
                    processReq.add(new Byte(array[i]));
                }

                ArrayList<Byte> processRsp = MainActivity.getQtiExtendedFingerpintService()
                        .processRequest(processReq);
                array = new byte[processRsp.size()];
                for (int i=0; i<processRsp.size(); i++) {
                    array[i] = processRsp.get(i).byteValue();
                }

                // The first four reply bytes are read as a little-endian int status. For a reply
                // of 00 00 00 00 that is 0, which is SUCCESS. A reply shorter than four bytes
                // makes getInt throw BufferUnderflowException.
                buffer = ByteBuffer.wrap(array);
                buffer.order(ByteOrder.LITTLE_ENDIAN); //LITTLE ENDIAN
                int retval = buffer.getInt();

                if (retval != SUCCESS) {
                    mState = CONNECTED_NO_PREVIEW;
                    Log.e(TAG, "closeFramework failed");
                    return 1;
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: " );
                return 1;
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
                return 1;
            }
            // Cleared only on success, so onResume can later read 0 together with NOT_CONNECTED as
            // disconnected.
            mChipSN = 0;
            return SUCCESS;
        }

        @Override
        protected void onPostExecute (Integer result) {
            // Failure keeps CONNECTED_NO_PREVIEW with Start and Disconnect enabled. Success leaves
            // only Connect enabled.
            if (result != SUCCESS) {
                Log.e(TAG, "Connecting sensor failed");
                mState = CONNECTED_NO_PREVIEW;
            } else {
                mState = NOT_CONNECTED;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            }, 1000);

            setButtonState(mState);
            if (mState != NOT_CONNECTED) {
                showMsgAlert(getString(R.string.disconnection_failed));
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.disconnection_success), Toast.LENGTH_LONG).show();
            }
        }
    }
}
