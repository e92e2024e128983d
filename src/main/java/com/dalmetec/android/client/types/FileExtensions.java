/*
 * Holds lowercase file extensions, MIME type strings and URI scheme prefixes as shared constants,
 * and maps an extension to a numeric upload file-type id. The id values come from
 * OnBaseUploadFileTypeEnumeration. Any extension outside the listed groups, or a null one, gets
 * UNDEFINED_FILE_TYPE_ID.
 */
package com.dalmetec.android.client.types;

import com.dalmetec.android.enumerations.OnBaseUploadFileTypeEnumeration;

public class FileExtensions
{
    /**
     * Extensions carry no leading period and are lowercase; getUploadFileTypeId compares them with
     * equalsIgnoreCase, so "PDF" or "Jpg" still match.
     */
    public static final String PDF_EXTENSION = "pdf";
    public static final String DOC_EXTENSION = "doc";
    public static final String DOCX_EXTENSION = "docx";
    public static final String PPT_EXTENSION = "ppt";
    public static final String PPTX_EXTENSION = "pptx";
    public static final String XLS_EXTENSION = "xls";
    public static final String XLSX_EXTENSION = "xlsx";

    public static final String PNG_EXTENSION = "png";
    public static final String JPG_EXTENSION = "jpg";
    public static final String JPEG_EXTENSION = "jpeg";
    public static final String BMP_EXTENSION = "bmp";
    public static final String GIF_EXTENSION = "gif";

    // MIME Types
    public static final String PDF_MIME_TYPE = "application/pdf";
    /**
     * OnBaseOLEDocument.setImage spells these same MIME strings out literally, so editing a
     * constant here does not change which icon that method picks.
     */
    public static final String MSWORD_MIME_TYPE = "application/msword";  // .doc
    public static final String MSWORD_OFFICE_MIME_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; // .docx
    public static final String PPT_MIME_TYPE = "application/vnd.ms-powerpoint";
    public static final String PPT_OFFICE_MIME_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public static final String XLS_MIME_TYPE = "application/vnd.ms-excel";
    public static final String XLSX_OFFICE_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static final String FILE_SCHEME = "file://";
    public static final String CONTENT_SCHEME = "content://";

    /**
     * Get OnBase-specific file type id for a given extension.
     * @param extension a file extension (no leading period)
     * @return matching OnBase FileType id
     */
    public static long getUploadFileTypeId(String extension)
    {
        // Starts at the undefined id (0), which is returned unchanged for null input and for any
        // extension no branch matches.
        long fileTypeId = OnBaseUploadFileTypeEnumeration.UNDEFINED_FILE_TYPE_ID;

        // The extension must be bare: ".pdf" matches no branch and yields 0, not the PDF id.
        if (extension != null)
        {
            // All five image extensions share one id; for example "JPG" matches here and returns
            // IMAGE_FILE_TYPE_ID, which is 2.
            if (extension.equalsIgnoreCase(FileExtensions.BMP_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.GIF_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.PNG_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.JPEG_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.JPG_EXTENSION))
            {
                fileTypeId = OnBaseUploadFileTypeEnumeration.IMAGE_FILE_TYPE_ID; // OnBase's Image type
            }
            else if (extension.equalsIgnoreCase(FileExtensions.DOC_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.DOCX_EXTENSION))
            {
                fileTypeId = OnBaseUploadFileTypeEnumeration.DOC_FILE_TYPE_ID; // OnBase's DOCX type
            }
            else if (extension.equalsIgnoreCase(FileExtensions.PDF_EXTENSION))
            {
                fileTypeId = OnBaseUploadFileTypeEnumeration.PDF_FILE_TYPE_ID; // OnBase's PDF type
            }
            else if (extension.equalsIgnoreCase(FileExtensions.PPT_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.PPTX_EXTENSION))
            {
                fileTypeId = OnBaseUploadFileTypeEnumeration.PPT_FILE_TYPE_ID; // OnBase's PPTX type
            }
            else if (extension.equalsIgnoreCase(FileExtensions.XLS_EXTENSION) ||
                    extension.equalsIgnoreCase(FileExtensions.XLSX_EXTENSION))
            {
                // Both "xls" and "xlsx" return 13; any extension not matched by now, such as
                // "txt", keeps 0.
                fileTypeId = OnBaseUploadFileTypeEnumeration.XLSX_FILE_TYPE_ID; // OnBase's XLSX type
            }
            // else leaves as Undetermined (id=0)
        }

        return fileTypeId;
    }
}
