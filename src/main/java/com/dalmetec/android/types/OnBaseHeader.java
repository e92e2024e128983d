package com.dalmetec.android.types;

/**
 * Id is fixed at -1, and setId ignores every value, including any set by the base class.
 */
public class OnBaseHeader extends OnBaseItem {

    public OnBaseHeader(String name) {
        super(name, -1);
    }

    @Override
    public long getId() {
        return -1;
    }

    @Override
    public void setId(long id) {
        // The Id for this object will always be -1.
    }
}
