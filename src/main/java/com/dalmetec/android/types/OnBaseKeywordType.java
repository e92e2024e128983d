/*
 * Builds one keyword definition from a JSON object and holds both its server settings and the
 * on-screen state bound to it while a form is filled in. Missing JSON values fall back to the
 * org.json opt defaults: empty strings, 0 and false. The validation pattern comes from
 * OnBaseService, looked up by currency format id or by type ordinal. The lookup happens during
 * construction only once the service reports keyword type info as received. Otherwise setRegex
 * must be called later, or getRegex returns null.
 */
package com.dalmetec.android.types;

import android.view.View;

import com.dalmetec.android.services.OnBaseService;
import com.dalmetec.android.valueproviders.ValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnBaseKeywordType extends OnBaseItem {
    public enum KeywordType {
        ALPHA,
        CURRENCY,
        SPECIFIC_CURRENCY,
        DATE,
        DATETIME,
        FLOAT,
        INTEGER20,
        INTEGER9
    }

    public enum ErrorTypes {
        INVALID_INPUT,
        REQUIRED_KEYWORD
    }

    /**
     * Cached once because values() returns a fresh array on each call. It is indexed by the
     * numeric Type from JSON, so reordering KeywordType changes which type each number maps to.
     */
    private static KeywordType[] keywordTypeValues;
    private Pattern _regex;
    private KeywordType _type;
    private String _value;
    private String _staticString;
    private String _mask;
    private boolean _requiredForArchival;
    private int _maximumLength;
    private boolean _masked;
    private Pattern _maskRegex;
    private int _currencyFormatId;
    private long _autofillSetId;
    private String _defaultValue;

    /**
     * Runtime state not read from JSON: the value source, the bound input view and the current
     * validation error. All three are null until set.
     */
    private ValueProvider _valueProvider;
    private View _view;
    private ErrorTypes _errorType;

    static {
        keywordTypeValues = KeywordType.values();
    }

    public OnBaseKeywordType(JSONObject json) throws JSONException {
        super(json);
        _value = json.optString("Value");
        _mask = json.optString("Mask");
        _staticString = json.optString("Static");
        _requiredForArchival = json.optBoolean("RequiredForArchival");
        // A missing Type gives 0, which is ALPHA. A Type outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        _type = keywordTypeValues[json.optInt("Type")];
        _maximumLength = json.optInt("MaxLength");
        _masked = json.optBoolean("Masked");
        _currencyFormatId = json.optInt("CurrencyFormatId");
        _autofillSetId = json.optLong("KeysetId");
        _defaultValue = json.optString("DefaultValue");
        // The mask pattern is compiled only for masked keywords, so getMaskRegex returns null for
        // the rest.
        if (_masked) {
            String maskRegex = json.optString("MaskRegex");
            _maskRegex = Pattern.compile(maskRegex, Pattern.CASE_INSENSITIVE);
        }

        if (OnBaseService.isKeywordTypeInfoReceived()) {
            setRegex();
        }
    }

    public static List<OnBaseKeywordType> getKeywordTypes(JSONArray json) throws JSONException {
        List<OnBaseKeywordType> list = new ArrayList<OnBaseKeywordType>(json.length());

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);
            list.add(new OnBaseKeywordType(obj));
        }

        return list;
    }

    public int getMaximumLength() {
        return _maximumLength;
    }

    public String getMask() {
        return _mask;
    }

    public Pattern getMaskRegex() {
        return _maskRegex;
    }

    public Pattern getRegex() {
        return _regex;
    }

    /**
     * Both currency kinds are looked up by _currencyFormatId. Every other type uses its enum
     * ordinal as the key into the service's keyword type lookup.
     */
    public void setRegex() {
        if (_type == KeywordType.CURRENCY || _type == KeywordType.SPECIFIC_CURRENCY) {
            _regex = OnBaseService.getCurrencyFormatRegex(_currencyFormatId);
        } else {
            _regex = OnBaseService.getKeywordTypeRegex(_type.ordinal());
        }
    }

    public boolean isMasked() {
        return _masked;
    }

    public String getStaticString() {
        return _staticString;
    }

    public boolean isRequiredForArchival() {
        return _requiredForArchival;
    }

    public int getCurrencyFormatId() {
        return _currencyFormatId;
    }

    public long getAutofillSetId() {
        return _autofillSetId;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public KeywordType getType() {
        return _type;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    public ValueProvider getValueProvider() {
        return _valueProvider;
    }

    public void setValueProvider(ValueProvider valueProvider) {
        _valueProvider = valueProvider;
    }

    public void setView(View view) {
        _view = view;
    }

    public View getView() {
        return _view;
    }

    public void setErrorType(ErrorTypes type) {
        _errorType = type;
    }

    public ErrorTypes getErrorType() {
        return _errorType;
    }
}
