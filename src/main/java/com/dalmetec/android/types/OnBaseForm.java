/*
 * Form template descriptor for a document type, created from JSON or from a Parcel, with a local
 * file that can be attached later. Only the doc type id, name and template id go through the
 * parcel; the file reference does not, so a form rebuilt from a parcel has no file and cleanCache
 * on it does nothing.
 */
package com.dalmetec.android.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseForm implements Parcelable{
    private final long  _docTypeId;
    private final String      _name;
    private final long  _formTemplateId;
    private       File  _file;

    public OnBaseForm(JSONObject json) throws JSONException {
        super();
        _docTypeId = json.getLong("DocTypeID");
        _name = json.getString("Name");
        // A missing or JSON null FormTemplateID becomes 0, while DocTypeID and Name are required
        // and throw if absent.
        if(json.has("FormTemplateID") && !json.isNull("FormTemplateID"))
            _formTemplateId = json.getLong("FormTemplateID");
        else
            _formTemplateId = 0;
    }

    /**
     * Reads in the same order writeToParcel writes: doc type id, name, template id.
     */
    public OnBaseForm(Parcel in){
        _docTypeId = in.readLong();
        _name = in.readString();
        _formTemplateId = in.readLong();
    }

    public long getDocTypeId() {
        return _docTypeId;
    }

    public String getName() {
        return _name;
    }

    public long getFormTemplateId() {
        return _formTemplateId;
    }

    public void setFile(File imgFile) {
        _file = imgFile;
    }

    public File getFile() {
        return _file;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_docTypeId);
        out.writeString(_name);
        out.writeLong(_formTemplateId);
    }

    public static final Parcelable.Creator<OnBaseForm> CREATOR
            = new Parcelable.Creator<OnBaseForm>() {
        public OnBaseForm createFromParcel(Parcel in) {
            return new OnBaseForm(in);
        }

        public OnBaseForm[] newArray(int size) {
            return new OnBaseForm[size];
        }
    };

    /**
     * Deletes the cached file, if any.
     */
    public void cleanCache(){
        // Deletes only a file that exists and is writable; _file still refers to it afterwards.
        if(_file != null && _file.exists() && _file.canWrite()){
            _file.delete();
        }
    }

}
