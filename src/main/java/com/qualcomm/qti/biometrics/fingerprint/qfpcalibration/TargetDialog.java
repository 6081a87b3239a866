/*
 * Shows a stored fingerprint template image next to a live sensor preview, and lets the user
 * change the enhancement level used for capture. Each time the dialog resumes, it sizes its window
 * and runs a background task. That task fetches the template image from the extended fingerprint
 * service when a template id was given, then starts capture with the stored enhancement level and
 * mCallback. Captured frames reach onCapture, are built into a grey image and are posted to the
 * live view through setImage. Pausing cancels capture, and applying a new level cancels capture
 * and runs the same task again.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import vendor.qti.hardware.fingerprint.V1_0.CaptureDebugData;
import vendor.qti.hardware.fingerprint.V1_0.IQtiExtendedFingerprintCallback;

/**
 * This views the template and live preview.
 */
public class TargetDialog extends DialogFragment {
    /**
     * Debug tag for logging
     */
    public static final String TAG = "QFPCalibration";
    /**
     * Compared with the status returned by cancel and startCapture, and with the first int of the
     * template-image reply.
     */
    private static final int SUCCESS = 0;
    private static final int DEFAULT_IMAGE_ENHANCEMENT_LEVEL = 6;

    private ImageView mTemplateView;
    private ImageView mLiveView;
    private TextView mTitleTextView;
    private Button mOkButton;
    private Button mCancelButton;

    /**
     * A value of -1 means only the live preview is shown, so onPostExecute hides the template view
     * and sets the title to the two messages.
     */
    private int mTemplateId = -1;
    private Bitmap mTemplateBitmap = null;
    private SharedPrefHelper mSharedPrefHelper;

    /**
     * Gets onOk or onCancel before the dialog is dismissed.
     */
    final MainActivity.IDialogListener mListener;

    /*
     * From MainActivity, dialog will be launched.
     * @param templateid: template id of the fingerprint template. Use -1 if only
     *                    live preview is needed.
     * @param listener: dialog status listener.
     */
    TargetDialog(int templateid, MainActivity.IDialogListener listener) {
        mTemplateId = templateid;
        mListener = listener;
    }

    /*
     * sets image on ui thread
     */
    public void setImage(final byte[] fingerprint, final int width, final int height) {
        // Capture callbacks come off the UI thread, and the ImageView may only be updated on the
        // UI thread. Cancel is asynchronous, so a frame may still come once the dialog has gone.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap map = PgmImage.convertPgmStringToBitmap(fingerprint, width, height, 0);
                mLiveView.setImageBitmap(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_target, container, false);
        // Window features must be requested before the dialog's content is set, so the title bar
        // is removed here in onCreateView and not later.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Stores the enhancement level, which is read here to fill the field and again by the task
        // when capture starts.
        mSharedPrefHelper = new SharedPrefHelper(getActivity());

        mTitleTextView = v.findViewById(R.id.targetDialogTextView);

        mTemplateView = v.findViewById(R.id.template_view);
        mLiveView = v.findViewById(R.id.live_view);

        mOkButton = v.findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOk();
                dismiss();
            }
        });

        mCancelButton = v.findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCancel();
                dismiss();
            }
        });

        final EditText etELevel = v.findViewById(R.id.et_elevel);
        int eLevel = mSharedPrefHelper.getEnhancementLevel();
        // The empty-string concatenation turns the stored int into text for the field.
        etELevel.setText("" + eLevel);
        Button btnELevel = v.findViewById(R.id.button_elevel);
        btnELevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int eLevel;
                // Text that is not an integer is logged and ignored, so the stored level and the
                // running capture stay unchanged.
                try {
                    eLevel = Integer.parseInt(etELevel.getText().toString());
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid enhancement level");
                    return;
                }
                mSharedPrefHelper.setEnhancementLevel(eLevel);
                // Capture is cancelled first so that the restarted task's startCapture uses the
                // newly saved level, which it reads from the preferences.
                stopLivePreview();
                new ShowTemplateAndLivePreviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return v;
    }

    /**
     * Stops the live preview when the dialog is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopLivePreview();
    }

    /**
     * Asks the service to cancel capture. A null service reference raises a NullPointerException,
     * which is logged like a RemoteException instead of being thrown.
     */
    private void stopLivePreview() {
        try {
            if (MainActivity.getQtiExtendedFingerpintService().cancel() != SUCCESS) {
                Log.e(TAG, "stopCapture failed");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointer Exception: ");
        } catch (RemoteException e) {
            Log.e(TAG, "Remote Exception");
        }
    }

    /**
     * Passed to startCapture by the task. Only onCapture does any work, and enrollment, match,
     * error and status events are ignored here.
     */
    IQtiExtendedFingerprintCallback mCallback = new IQtiExtendedFingerprintCallback.Stub() {
        @Override
        public void onEnroll(String user, int authenticator, int fingerId) {

        }
        @Override
        public void onRemove(String user, int fingerId) {

        }
        @Override
        public void onEnumerate(String user, int fingerId, int remaining) {

        }
        @Override
        public void onRemoveUser(String user) {

        }
        @Override
        public void onCaptureDebugData(ArrayList<CaptureDebugData> debugData) {

        }
        @Override
        public void onError(int errorCode) {

        }
        @Override
        public void onMatch(int status, String user, long authenticatorId,
                            ArrayList<Byte> encapsulatedResult,
                            ArrayList<Byte> hardwareAuthToken) {

        }
        @Override
        public void onStatus(int fingerCount, ArrayList<Byte> debugMsg) {

        }
        // Runs on a binder thread, so the image is built here and only the final bitmap update is
        // sent to the UI thread.
        @Override
        public void onCapture(int numRecords, int bufferSize, ArrayList<Byte> image) {
            Log.d(TAG, "onCapture called with width:" + numRecords + " height " + bufferSize);
            // Unboxes the ArrayList<Byte> into a byte[] one element at a time for FullImage.
            byte[] dataArray = new byte[image.size()];
            for (int i = 0; i < image.size(); i++) {
                dataArray[i] = image.get(i);
            }
            FullImage fullImage = new FullImage();
            ArrayList<SubImage> arrayList = fullImage.parseBuffer(numRecords, dataArray);
            // The first parsed record supplies the sensor size, so at least one record must come
            // back from parseBuffer.
            int width = arrayList.get(0).getSensorWidth();
            int height = arrayList.get(0).getSensorHeight();
            byte[] fingerPrint = fullImage.createGreyImage(width, height);
            fullImage.fillSubImages(fingerPrint, arrayList);

            // setImage hands the frame to the UI thread, and it drops the frame if the dialog is
            // no longer attached to an activity.
            setImage(fingerPrint, width, height);
        }
    };

    /* Sizes the dialog and starts the template and live preview.
    */
    @Override
    public void onResume() {
        super.onResume();
        // 80% of screen is used by dialog.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a 1080x2160 display gives a 864x1728 window, because the int casts truncate
        // any fraction.
        getDialog().getWindow().setLayout((int) (size.x * .80), (int) (size.y * .80));
        // The thread-pool executor keeps the blocking service calls off the UI thread, and this
        // task is started again on every resume.
        new ShowTemplateAndLivePreviewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the template bitmap in the background and starts capture, then shows the bitmap or
     * hides the template view on the UI thread.
     */
    private class ShowTemplateAndLivePreviewTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            if (mTemplateId != -1) {
                Log.d(TAG, "entry : GetTemplateImage for template " + mTemplateId);
                try {
                    final int GET_TEMPLATE_IMAGE_CMD = 119;
                    int commandLen = 3 * 4; // command, length and id
                    // The request is 12 little-endian bytes: command 119, then 60, then the
                    // template id.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(commandLen);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byteBuffer.putInt(GET_TEMPLATE_IMAGE_CMD);  // command
                    byteBuffer.putInt(60);
                    byteBuffer.putInt(mTemplateId);
                    byte[] array = byteBuffer.array();
                    ArrayList<Byte> request = new ArrayList<Byte>(array.length);
                    for (int i = 0; i < array.length; i++) {
                        request.add(new Byte(array[i]));
                    }
                    // If the service reference or its reply is null, the resulting
                    // NullPointerException is caught below and the bitmap stays null.
                    ArrayList<Byte> outputData = MainActivity.getQtiExtendedFingerpintService().processRequest(request);

                    byte[] result = new byte[outputData.size()];
                    for (int i = 0; i < outputData.size(); i++) {
                        result[i] = outputData.get(i);
                    }
                    ByteBuffer rwbuf = ByteBuffer.wrap(result);
                    rwbuf.order(ByteOrder.LITTLE_ENDIAN);
                    // The reply has a 4-byte status, a 2-byte id, four 4-byte ints (width, height,
                    // dataSize, quality), and then dataSize pixel bytes, so the pixels start at
                    // byte 22.
                    int status = rwbuf.getInt();
                    if (status == SUCCESS) {
                        int id = rwbuf.getShort();
                        int width = rwbuf.getInt();
                        int height = rwbuf.getInt();
                        int dataSize = rwbuf.getInt();
                        int imageQuality = rwbuf.getInt();

                        byte[] dataArray = new byte[dataSize];
                        rwbuf.get(dataArray, 0, dataSize);

                        Log.d(TAG, "GetTemplateImage id:" + id + " width:" + width + " height:"
                            + height + " dataSize:" + dataSize);
                        bitmap = PgmImage.convertPgmStringToBitmap(dataArray, width, height, 0);
                    } else {
                        // Any non-zero status ends up here and leaves the bitmap null, so the
                        // template view is hidden later.
                        Log.e(TAG, "GetTemplateImage failed with null status");
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "NullPointer Exception: ");
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote Exception");
                }
            }

            // Capture starts whether or not the template fetch succeeded, so the live preview
            // still appears when no template image is available.
            try {
                int eLevel = mSharedPrefHelper.getEnhancementLevel();
                if (MainActivity.getQtiExtendedFingerpintService().startCapture(mCallback, eLevel) != SUCCESS) {
                    Log.e(TAG, "startCapture failed");
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "NullPointer Exception: ");
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception");
            }
            // The result is null when no template id was given or when the fetch failed, and
            // onPostExecute handles the two cases apart by looking at mTemplateId.
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // A bitmap is shown if there is one. With id -1, the view is hidden and the sensor
            // messages are shown. A failed fetch only hides the view.
            if (result != null) {
                mTemplateView.setImageBitmap(result);
            } else if (-1 == mTemplateId) {
                mTemplateView.setVisibility(View.GONE);
                mTitleTextView.setText(getString(R.string.msg_bg_clean) + "\n" +
                        getString(R.string.msg_nothing_on_sensor));
            } else {
                mTemplateView.setVisibility(View.GONE);
            }
        }
    }
}
