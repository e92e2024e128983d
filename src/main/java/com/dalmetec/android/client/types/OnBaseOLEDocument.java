/*
 * Chooses a drawable icon for an ImageView from a content type, which may be either a bare
 * extension or a full MIME string, compared case-insensitively. Unrecognised types get a generic
 * unknown icon.
 */
package com.dalmetec.android.client.types;

import android.view.View;
import android.widget.ImageView;

import com.dalmetec.android.client.R;

public class OnBaseOLEDocument
{
    public static void setImage(ImageView imageView, String contentType)
    {
        // With a null view or a null type nothing happens, and the view's current visibility and
        // image are left as they were.
        if (imageView != null && contentType != null)
        {
            // The view is made visible before the icon is chosen, so any non-null type shows an
            // icon, including ones that reach the unknown branch.
            imageView.setVisibility(View.VISIBLE);

            // Extension and MIME forms are both accepted. For example, "PDF" and "application/pdf"
            // both give oleicon_pdf, while an image type such as "png" falls through to
            // oleicon_unknown.
            if (contentType.equalsIgnoreCase("pdf") || contentType.equalsIgnoreCase("application/pdf"))
                imageView.setImageResource(R.drawable.oleicon_pdf);
            else if (contentType.equalsIgnoreCase("doc") || contentType.equalsIgnoreCase("docx") ||
                    contentType.equalsIgnoreCase("application/msword") ||
                    contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                imageView.setImageResource(R.drawable.oleicon_doc);
            else if (contentType.equalsIgnoreCase("ppt") || contentType.equalsIgnoreCase("pptx") ||
                    contentType.equalsIgnoreCase("application/vnd.ms-powerpoint") ||
                    contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                imageView.setImageResource(R.drawable.oleicon_ppt);
            else if (contentType.equalsIgnoreCase("xls") || contentType.equalsIgnoreCase("xlsx") ||
                    contentType.equalsIgnoreCase("application/vnd.ms-excel") ||
                    contentType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                imageView.setImageResource(R.drawable.oleicon_xls);
            else
                imageView.setImageResource(R.drawable.oleicon_unknown);
        }
    }
}
