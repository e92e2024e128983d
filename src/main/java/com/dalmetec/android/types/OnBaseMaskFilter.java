/*
 * Forces an EditText to follow a fixed template. Each mask position is either static ('S') or an
 * input slot with a character class, and the static string is the full template text, where a
 * space in a slot counts as empty. After init, one instance serves as both InputFilter and
 * TextWatcher of a field: filter records the text before each edit and the character being typed,
 * onTextChanged computes the reshaped text and cursor, and afterTextChanged writes them back.
 * Static characters cannot be deleted, typed characters skip over static positions, and an invalid
 * character reverts the edit.
 */
package com.dalmetec.android.types;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dalmetec.android.Utility;

import java.util.Arrays;
import java.util.HashMap;

public class OnBaseMaskFilter implements TextWatcher, InputFilter {
    private static InputFilter[] _noInputFilters = new InputFilter[0];
    private EditText _target;
    static final char MASK_STATIC = 'S';
    static final char LETTER_ONLY = 'A';
    static final char ALPHANUMERIC = 'X';
    static final char NUMBER_ONLY = '0';
    static final char NUMBER = '9';
    private String _mask;
    private String _staticString;
    private char _nextCharacterBeingAdded;
    private String _previousText;
    private String _textReplacement;
    private int _newCursorPosition;

    public void init(EditText target, String mask, String staticString) {
        _target = target;
        _mask = mask;
        _staticString = staticString;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        _previousText = dest.toString();
        // A deletion is marked with 0: either the source is empty or the replacement is one
        // character shorter than the replaced range. Otherwise the last source character is taken
        // as the one typed.
        if (source.length() == 0 || (end - start) == (dend - dstart - 1)) {
            _nextCharacterBeingAdded = 0;
        } else {
            _nextCharacterBeingAdded = source.charAt(source.length() - 1);
        }

        // Input longer than the template is refused by keeping the replaced range of dest as it
        // is. _previousText is cleared so the watcher callbacks skip this edit. Returning null
        // accepts the edit.
        if (end > _staticString.length()) {
            _previousText = null;
            return dest.subSequence(dstart, dend);
        }
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* Not Used */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips edits refused in filter and edits to an empty field. The field must therefore
        // already hold text, such as the template, for the mask to act.
        if (Utility.isNullOrEmpty(_previousText)) {
            return;
        }

        int cursorPosition;
        int newBefore = 0;
        if (_nextCharacterBeingAdded == 0) {
            cursorPosition = start + count;
        } else {
            newBefore = 1;
            cursorPosition = start + count - newBefore;
        }

        StringBuffer newText = new StringBuffer(s.toString());
        HashMap<Integer, String> currentInputMapping = getInputCharacterMapping(_mask);

        String currentInput;
        if (_nextCharacterBeingAdded == 0) {
            // With newBefore 0 here, the substring is the single template character at the cursor,
            // put back where a character was deleted. Example with mask 00S00 and template '  -
            // ': deleting the 4 of 12-34 leaves 12-3, and a template space is reinserted to give
            // '12-3 '.
            if (cursorPosition == 0 && before == _staticString.length()) {
                // all existing text is being replaced
                newText = new StringBuffer(_staticString);
            } else {
                // restore the static characters at the removed position
                newText.insert(cursorPosition, _staticString.substring(cursorPosition, cursorPosition+newBefore+1));
            }
            currentInput = getCurrentInputCharacters(newText.toString(), currentInputMapping);
        } else {
            // A typed character is placed against the slots of the pre-edit text, because the new
            // text has it inserted where a static character may sit.
            currentInput = getCurrentInputCharacters(_previousText, currentInputMapping);
        }

        Tuple.Pair<String, Integer> addCharacterToInputMappingResult = addCharacterToInputMapping(_nextCharacterBeingAdded, cursorPosition, currentInput, currentInputMapping, _staticString);
        // A null result, from an invalid character or from too few input characters, restores the
        // previous text at the computed cursor.
        if (addCharacterToInputMappingResult != null) {
            _textReplacement = addCharacterToInputMappingResult.first;
            _newCursorPosition = addCharacterToInputMappingResult.second;
        } else {
            _textReplacement = _previousText;
            _newCursorPosition = cursorPosition;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (Utility.isNullOrEmpty(_previousText)) {
            return;
        }

        // The listener and filters are lifted around replace so that writing the result does not
        // reenter this object. The cursor is set last, on the final text.
        InputFilter[] originalFilters = _target.getFilters();
        _target.removeTextChangedListener(this);
        _target.setFilters(_noInputFilters);
        s.replace(0, _target.length(), _textReplacement);
        _target.setFilters(originalFilters);
        _target.addTextChangedListener(this);
        _target.setSelection(_newCursorPosition);
    }

    /**
     * Sets text with no reshaping and no length refusal. All filters are lifted, and the first
     * filter whose class is exactly OnBaseMaskFilter is detached as a watcher; both are restored
     * afterward. A subclass instance is not found by this check, so it stays attached.
     */
    public static void setTextSafe(EditText field, String text) {
        InputFilter[] originalFilters = field.getFilters();
        OnBaseMaskFilter filter = null;
        for (InputFilter inputFilter : originalFilters) {
            if (inputFilter.getClass() == OnBaseMaskFilter.class) {
                filter = (OnBaseMaskFilter)inputFilter;
                break;
            }
        }
        if (filter != null) {
            field.removeTextChangedListener(filter);
        }
        field.setFilters(_noInputFilters);
        field.setText(text);
        if (filter != null) {
            field.addTextChangedListener(filter);
        }
        field.setFilters(originalFilters);
    }

    /**
     * Rebuilds the text along the template: static positions copy the template character, and
     * slots take input characters in order. At the first slot at or after the selection, a typed
     * character is checked against the mask there. It replaces a space, or else shifts later input
     * right so that the last input character falls off. Example with mask 00S00: typing 9 at
     * position 0 of 12-34 gives 91-23, with the cursor at 1.
     */
    private Tuple.Pair<String, Integer> addCharacterToInputMapping(char character, int selection, String currentInput, HashMap<Integer, String> inputMapping, String staticString) {
        StringBuffer newText = new StringBuffer();
        boolean shouldSetNewCursorPosition = true;
        Integer newCursorPosition = selection;

        StringBuffer currentInputCharacters = new StringBuffer(currentInput);
        int currentInputCharIndex = 0;

        for (int i = 0; i < staticString.length(); ++i) {
            if (inputMapping.containsKey(i)) {
                if (i >= selection) {
                    if (shouldSetNewCursorPosition) {
                        if (character != 0) {
                            if (!validateCharacter(character, _mask.charAt(i))) {
                                return null;
                            }
                            if (currentInputCharIndex < currentInputCharacters.length()
                                    && currentInputCharacters.charAt(currentInputCharIndex) == ' ') {
                                currentInputCharacters.setCharAt(currentInputCharIndex, character);
                            } else {
                                currentInputCharacters.insert(currentInputCharIndex, character);
                            }
                            newCursorPosition = i + 1;
                        } else {
                            // After a deletion, the cursor moves left past static positions until
                            // it sits just after a slot or reaches 0.
                            newCursorPosition = i;
                            while (newCursorPosition > 0) {
                                if (inputMapping.containsKey(newCursorPosition - 1)) {
                                    break;
                                }
                                newCursorPosition--;
                            }
                        }
                        shouldSetNewCursorPosition = false;
                    }
                }
                if (currentInputCharIndex >= currentInputCharacters.length()) {
                    return null;
                }
                newText.append(currentInputCharacters.charAt(currentInputCharIndex));
                currentInputCharIndex++;
            } else {
                newText.append(staticString.charAt(i));
            }
        }

        return new Tuple.Pair<String, Integer>(newText.toString(), newCursorPosition);
    }

    private HashMap<Integer, String> getInputCharacterMapping(String mask) {
        HashMap<Integer, String> currentInputMapping = new HashMap<Integer, String>();
        for (int i = 0; i < mask.length(); i++) {
            char maskCharacter = mask.charAt(i);
            if (maskCharacter != MASK_STATIC) {
                currentInputMapping.put(i, new String(new char[]{maskCharacter}));
            }
        }

        return currentInputMapping;
    }

    private String getCurrentInputCharacters(String text, HashMap<Integer, String> currentInputMapping) {
        if (Utility.isNullOrEmpty(text)) {
            return "";
        }

        StringBuffer currentInput = new StringBuffer();
        // Keys are sorted because HashMap order is undefined. Slots past the end of either text
        // are skipped, which shortens the result.
        Object[] keys = currentInputMapping.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            Integer key = (Integer) keys[i];
            if (key < _previousText.length()) {
                if (key < text.length()) {
                    currentInput.append(text.charAt(key));
                }
            }
        }

        return currentInput.toString();
    }

    /**
     * 'S' and any unknown mask character reject every input.
     */
    private boolean validateCharacter(char input, char maskCharacter) {
        switch (maskCharacter) {
            case LETTER_ONLY: {
                return Character.isLetter(input);
            }
            case ALPHANUMERIC: {
                return Character.isLetterOrDigit(input);
            }
            case NUMBER_ONLY: {
                return Character.isDigit(input);
            }
            case NUMBER: {
                return (Character.isDigit(input) || input == '.' || input == '*' || input == '+' || input == '-');
            }
        }
        return false;
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode, with its cut, copy
     * and paste items, from starting.
     */
    public static void disableCopyPasteOnField(EditText field) {
        field.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onActionItemClicked(ActionMode mode,
                                               MenuItem item) {
                return false;
            }
        });
    }
}
