/*
 * Identity provider description read from JSON: a login URL, a system type, and a flag derived
 * from that type.
 */
package com.dalmetec.android.types;

import org.json.JSONException;
import org.json.JSONObject;

public class OnBaseIdPInfo extends OnBaseItem {

    private String _idPLoginUrl;
    private String _idPSystemType;
    private boolean _onbaseLogin;

    /**
     * Both strings are optional, and missing or JSON null keys leave them null; the superclass is
     * built by its no-arg constructor, so no id or name is read here.
     */
    public OnBaseIdPInfo(JSONObject json)throws JSONException{
        if(!json.isNull("IdPLoginUrl"))
            setIdPLoginUrl(json.getString("IdPLoginUrl"));
        if(!json.isNull("IdPSystemType"))
            setIdPSystemType(json.getString("IdPSystemType"));
        // True only when the type matches onbase ignoring case, e.g. OnBase; a null type gives
        // false because equalsIgnoreCase(null) is false.
        if("onbase".equalsIgnoreCase(getIdPSystemType())){
            setIsOnbaseLogin(true);
        }else{
            setIsOnbaseLogin(false);
        }
    }

    public void setIdPLoginUrl(String idpLoginUrl){
        _idPLoginUrl = idpLoginUrl;
    }

    public void setIdPSystemType(String idpSystemType){
        _idPSystemType = idpSystemType;
    }

    public void setIsOnbaseLogin(boolean isOnbaseLogin){
        _onbaseLogin = isOnbaseLogin;
    }

    public String getIdPLoginUrl(){
        return _idPLoginUrl;
    }

    public String getIdPSystemType(){
        return _idPSystemType;
    }

    public boolean getIsOnbaseLogin(){
        return _onbaseLogin;
    }

}
