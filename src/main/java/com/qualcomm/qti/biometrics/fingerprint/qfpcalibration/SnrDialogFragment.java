/*
 * Dialog that shows an image quality result. It lists X, Y, coverage, rotation and three OTP SNR
 * strings, followed by a table of per-region SNR rows. getInstance packs every value into the
 * argument Bundle, and onCreateView unpacks them into the public fields. onCreateView then fills
 * the header text views and gives the region list to a DialogAdapter. The result is stored with
 * putSerializable, so its class must be serializable.
 */
package com.qualcomm.qti.biometrics.fingerprint.qfpcalibration;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SnrDialogFragment extends DialogFragment   {

    public String otp_cg_snr;
    public String otp_cg_dsnr;
    public String otp_bare_snr;
    public MainActivity.ImageQualityTestResult testImageQualityResult;

    /**
     * Build the fragment through this method so its values travel in the arguments. Those
     * arguments are what onCreateView reads back.
     */
    public static SnrDialogFragment getInstance(MainActivity.ImageQualityTestResult testImageQualityResult, String otp_cg_snr, String otp_cg_dsnr, String otp_bare_snr)  {
        SnrDialogFragment dialogFragment = new SnrDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("result", testImageQualityResult);
        args.putString("cg_snr", otp_cg_snr);
        args.putString("cg_dsnr", otp_cg_dsnr);
        args.putString("bare_snr", otp_bare_snr);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // The keys here must match the ones written in getInstance. A key that is missing gives
        // null.
        testImageQualityResult= (MainActivity.ImageQualityTestResult) args.getSerializable("result");
        otp_cg_snr=args.getString("cg_snr");
        otp_cg_dsnr=args.getString("cg_dsnr");
        otp_bare_snr=args.getString("bare_snr");


        // The regions are copied into a new list for the adapter, one row per region. For example,
        // four regions give rows R1 to R4.
        ArrayList<MainActivity.SnrRegion> regions = new ArrayList<>(Arrays.asList(testImageQualityResult.regions));
        DialogAdapter adapter = new DialogAdapter(regions, getActivity());



        View view = inflater.inflate(R.layout.snr_table_view, container, false);
        ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        TextView X = view.findViewById(R.id.x);
        TextView Y =view.findViewById(R.id.y);
        TextView coverage =view.findViewById(R.id.coverage);
        TextView rotation=view.findViewById(R.id.rotation);
        TextView cgsnr=view.findViewById(R.id.cgsnr);
        TextView cgdsnr=view.findViewById(R.id.cgdsnr);
        TextView baresnr=view.findViewById(R.id.baresnr);

        // append adds to the label text already in the layout, and the spaces line the values up
        // in columns.
        X.append(":                 "+String.valueOf(testImageQualityResult.X));
        Y.append(":                 "+String.valueOf(testImageQualityResult.Y));
        // %.3f rounds to three decimals, so 0.87654 is shown as "0.877".
        coverage.append(":   "+String.format("%.3f",testImageQualityResult.coverage1));
        rotation.append(":     "+String.format("%.3f",testImageQualityResult.rotation));
        // A null SNR string is shown as the word "null".
        cgsnr.append(":      "+String.valueOf(otp_cg_snr));
        cgdsnr.append(":   "+otp_cg_dsnr);
        baresnr.append(":  "+otp_bare_snr);

        // The dialog closes on back or on a touch outside it.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setTitle("SNR Results");

        return view;
    }

    /**
     * Fills one row per region with its 1-based label and four values, each shown to three
     * decimals.
     */
    public class DialogAdapter extends ArrayAdapter<MainActivity.SnrRegion> {

        public ArrayList<MainActivity.SnrRegion> regions = new ArrayList<>();
        Context context;
        public DialogAdapter(ArrayList<MainActivity.SnrRegion> data, Context context) {
            super(context,R.layout.snr_region_row, data);
            this.regions=data;
            this.context=context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MainActivity.SnrRegion regionobj = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view

            if (convertView == null) {
                // Inflates a row only when no recycled view is offered.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.snr_region_row, parent, false);
            }

            TextView region = convertView.findViewById(R.id.regionColumn);
            TextView snr = convertView.findViewById(R.id.snrColumn);
            TextView delta = convertView.findViewById(R.id.deltaColumn);
            TextView signal = convertView.findViewById(R.id.signalColumn);
            TextView noise = convertView.findViewById(R.id.noiseColumn);

            region.setText("R"+(position+1));
            snr.setText(String.format("%.3f",regionobj.SNR1));
            delta.setText(String.format("%.3f",regionobj.delta1));
            signal.setText(String.format("%.3f",regionobj.signal));
            noise.setText(String.format("%.3f",regionobj.noise));

            return convertView;
        }
    }
}
