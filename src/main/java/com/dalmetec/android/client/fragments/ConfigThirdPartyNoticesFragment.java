/*
 * Shows third-party notice text read from a raw resource, loading it once in the background and
 * keeping it for later views of the same fragment instance. The first view creation starts
 * NoticesAsyncTask, whose result is put into the view and cached in noticeText; later view
 * creations fill the text straight from that cache. On tablets a header is made visible as well.
 */
package com.dalmetec.android.client.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalmetec.android.Utility;
import com.dalmetec.android.client.R;

import java.io.InputStream;
import java.util.Scanner;

public class ConfigThirdPartyNoticesFragment extends Fragment
{
    /**
     * Null until a load result has reached a live view; while it stays null, each view creation
     * starts a new load.
     */
    private String noticeText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_config_thirdpartynotices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        if(noticeText == null) {
            new NoticesAsyncTask().execute();
        } else {
            TextView noticesTextView = (TextView)view.findViewById(R.id.third_party_notices);
            noticesTextView.setText(noticeText);
        }

        if (Utility.isTablet(getActivity())) {
        	view.findViewById(R.id.header).setVisibility(View.VISIBLE);
        }
    }

    private final class NoticesAsyncTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(final Void... params)
        {
            // If the fragment is detached before the task runs, an empty string is returned. The
            // activity is read once, so a detach after the check cannot null it.
            final Activity activity = getActivity();
            if(activity == null) { return ""; }

            final String endl = "\n";
            final InputStream inputStream = activity.getResources()
                    .openRawResource(R.raw.apache_notice);
            final Scanner scanner = new Scanner(inputStream, "UTF-8");
            try
            {
                final StringBuilder builder = new StringBuilder();
                // Each line gets a newline appended, so the text ends with one even when the
                // resource's last line has none.
                while ( scanner.hasNextLine() )
                {
                    builder.append(scanner.nextLine()).append(endl);
                }
                return builder.toString();
            }
            finally
            {
                // Closing the scanner also closes the resource stream it wraps, on both a normal
                // return and an exception.
                scanner.close();
            }
        }

        @Override
        protected void onPostExecute(final String text)
        {
            // A view destroyed meanwhile gets nothing; the next view reads the notices again.
            if(getView() == null) { return; }

            TextView noticesTextView = (TextView)getView().findViewById(R.id.third_party_notices);
            noticesTextView.setText(text);
            noticeText = text;
        }
    }
}
