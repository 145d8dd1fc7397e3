package com.baidu.research.talktype.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.baidu.research.talktype.R;
import com.baidu.research.talktype.view.PunctuationView;

public class InputConnectionHelper {
  public static final String ALPHA_REGEX = "[a-zA-Z]";
  public static final String SPACE_REGEX = "\\s";
  public static final String NOT_ALPHA_REGEX = "[^a-zA-Z]";
  public static final String NOT_ALPHA_NOT_APOSTROPHE_REGEX = "[^a-zA-Z']";
  public static final String SPACE_AND_PUNCTUATION_REGEX =
      PunctuationView.PUNCTUATION_REGEX + "|" + SPACE_REGEX;
  /**
   * Inside a character class the pipes are literal, so this matches '.', '|', '!' or '?', one
   * character at a time.
   */
  public static final String SENTENCE_BREAK_PUNCTUATION_REGEX = "[.|!|?]";
  /**
   * Also matches '|' as a literal character; the trailing '+' allows a run of these characters,
   * not just one.
   */
  public static final String ALL_PUNCTUATION_REGEX = "[.|!|?,]+";
  /**
   * Upper bound on how many characters are read on either side of the cursor, so a word longer
   * than this is only partly scanned.
   */
  public static final int MAX_CHARS_FROM_CURSOR = 50;

  private static InputConnectionHelper sInstance = new InputConnectionHelper();


  private boolean mComposingRegionHasSpaceAfter;
  private boolean mComposingRegionHasSpaceBefore;
  private boolean mDisableComposingRegion;
  /**
   * -1 means no multi-select mark is set; moveCursor relies on this value to choose single or
   * multi select.
   */
  private int mStartMarkerPos = -1;
  /**
   * Last range accepted by setSelection; -1 until a setCursorPosition call succeeds, and
   * startComposingSelection does nothing while either is -1.
   */
  private int mCurrentStartMarker = -1;
  private int mCurrentEndMarker = -1;

  public interface InputConnectionListener {
    public InputConnection getInputConnection();
  }

  private InputConnectionListener mInputConnectionListener;
  private boolean mIsCursorBeginningBeforeCommit = true;
  private boolean mIsCursorEndBeforeCommit = true;

  private InputConnectionHelper() {
  }


  public InputConnectionListener getInputConnectionListener() {
    return mInputConnectionListener;
  }

  public void setInputConnectionListener(InputConnectionListener inputConnectionListener) {
    this.mInputConnectionListener = inputConnectionListener;
  }

  public static InputConnectionHelper getInstance() {
    return sInstance;
  }

  protected InputConnection getInputConnection() {
    return (mInputConnectionListener != null) ? mInputConnectionListener.getInputConnection() :
        null;
  }

  /**
   * Deletes word at cursor. If there is no word at cursor, it will delete
   * a character instead. If there is a selection range, it will delete
   * selected text.
   *
   *
   */
  public void deleteWordAtCursor() {
    if (getInputConnection() != null) {
      // Read before finishComposingText and the other text queries, so the choice between word
      // delete and key delete rests on the character just before the cursor.
      boolean hasAlphaBeforeCursor = hasAlphaBeforeStartCursor();

      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        boolean isSingleCursor = extractedText.selectionStart == extractedText.selectionEnd;
        if (isSingleCursor) {
          if (hasAlphaBeforeCursor) {
            // Commits any composing text first so the surrounding-text deletion acts on plain
            // committed text.
            getInputConnection().finishComposingText();

            CharSequence textBeforeCursorUntilAlpha = getCharSequenceToNonAlphaNonApostrophe(
                getInputConnection().getTextBeforeCursor(MAX_CHARS_FROM_CURSOR, 0), false);
            CharSequence textBeforeCursorUntilSpace = getCharSequenceToSpace(
                getInputConnection().getTextBeforeCursor(MAX_CHARS_FROM_CURSOR, 0), false);
            CharSequence textAfterCursorUntilAlpha = getCharSequenceToNonAlphaNonApostrophe(
                getInputConnection().getTextAfterCursor(MAX_CHARS_FROM_CURSOR, 0), true);

            // If the word before the cursor reaches back as far as the previous space,
            // delete one more character as well
            int countBefore = (textBeforeCursorUntilAlpha.length() <
                textBeforeCursorUntilSpace.length()) ?
                textBeforeCursorUntilAlpha.length() : textBeforeCursorUntilAlpha.length() + 1;

            getInputConnection().deleteSurroundingText(
                countBefore,
                textAfterCursorUntilAlpha.length());
          } else {
            // With no letter before the cursor (space, punctuation or start of text), a plain
            // delete key removes a single character.
            getInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL));
          }
        } else { // there is a selection range, delete selection and remove selection
          int newCursorPosition = extractedText.selectionStart;
          // The second argument of commitText is a cursor offset relative to the inserted text,
          // not an absolute index, which is why setCursorPosition places the cursor explicitly
          // afterwards.
          getInputConnection().commitText("", newCursorPosition);
          setCursorPosition(newCursorPosition, newCursorPosition);
        }
      }

    }
  }

  /**
   *
   * Sets composing range for a range given the start and end offset. Adjusts range
   * to the beginning and end of a word
   * @param startCursor beginning position of the cursor
   * @param endCursor end position of the cursor
   */
  public void startComposingText(int startCursor, int endCursor) {
    if (getInputConnection() != null) {
      // A single cursor next to whitespace gives an empty range at the cursor, which
      // setComposingRegion takes as an empty composing region.
      int[] composingRange = getComposingRange(startCursor, endCursor);
      getInputConnection().setComposingRegion(composingRange[0], composingRange[1]);
    }
  }

  /**
   *
   * @return true if the composing region has a space before the composing text
   */
  public boolean isComposingRegionHasSpaceBefore() {
    return mComposingRegionHasSpaceBefore;
  }

  /**
   * Sets whther or not the composing region has a space before the composing text.
   *
   * @param hasSpace true if the composing region has a space before the composing text
   */
  public void setComposingRegionHasSpaceBefore(boolean hasSpace) {
    this.mComposingRegionHasSpaceBefore = hasSpace;
  }

  /**
   *
   * @return true if composing region has a space after the composing text
   */
  public boolean isComposingRegionHasSpaceAfter() {
    return mComposingRegionHasSpaceAfter;
  }

  /**
   * Sets whether or not the composing region has a space after the composing text
   *
   * @param hasSpace true if the composing region has a space after the composing text
   */
  public void setComposingRegionHasSpaceAfter(boolean hasSpace) {
    this.mComposingRegionHasSpaceAfter = hasSpace;
  }


  /**
   *
   * @return if the cursor is position at the beginning of the text box
   */
  public boolean isCursorBeginningBeforeCommit() {
    return mIsCursorBeginningBeforeCommit;
  }

  /**
   *
   * @return if the cursor is position at the end of the text box
   */
  public boolean isCursorEndBeforeCommit() {
    return mIsCursorEndBeforeCommit;
  }

  /**
   * Sets information about the cursor before committing a word to the text
   * box
   *
   */
  public void checkCursorAndSpace() {
    // Snapshot taken before a commit; callers read these values later through the
    // isCursor...BeforeCommit getters.
    mIsCursorBeginningBeforeCommit = isCursorAtBeginning();
    mIsCursorEndBeforeCommit = isCursorAtTheEnd(1);

    // Called without a null check, so this throws if no input connection is available.
    ExtractedText extractedText = getInputConnection().getExtractedText(new ExtractedTextRequest(),
        0);
    if (extractedText != null) {
      int composingStart = extractedText.selectionStart;
      int composingEnd = extractedText.selectionEnd;

      int[] composingRange = getComposingRange(composingStart, extractedText.selectionEnd);
      // The start of the text counts as having a space before it.
      mComposingRegionHasSpaceBefore = (hasSpaceBeforeStartCursor(
          extractedText, composingRange[0])) || composingStart==0;
      // Treated as having a space after when the selection end is on the last character or past
      // it; for text of length 5, selectionEnd 4 qualifies.
      mComposingRegionHasSpaceAfter = hasSpaceAfterEndCursor(
          extractedText, composingRange[1]) || composingEnd + 1 >= extractedText.text.length();
    }
  }

  /**
   * Sends a key event to the input service connected to active text box
   *
   * @param keyEvent a KeyEvent
   */
  public void sendKeyEvent(KeyEvent keyEvent) {
    InputConnection ic = getInputConnection();
    if(ic != null) {
      ic.sendKeyEvent(keyEvent);
    }
  }

  /**
   * Returns the character range for a closest word given the beginning and end of selection range
   *
   *
   * @return an array of a start and end index for the start and end of the word where the selection
   * range is located
   */
  public int[] getComposingRange(int startCursor, int endCursor) {
    int[] composingRange = new int[2];
    if (getInputConnection() != null) {
      boolean isSingleCursor = startCursor == endCursor;
      boolean hasSpaceBeforeStartCursor = hasSpaceBeforeStartCursor();
      boolean hasSpaceAfterStartCursor = hasSpaceAfterStartCursor();
      // True when whitespace or the end of the text is next to the start cursor, meaning the
      // cursor is not inside a word.
      boolean hasStartCursorBetweenSpace = hasSpaceBeforeStartCursor || hasSpaceAfterStartCursor;

      boolean hasSpaceBeforeEndCursor = hasSpaceBeforeEndCursor();
      boolean hasSpaceAfterEndCursor = hasSpaceAfterEndCursor();
      boolean hasEndCursorBetweenSpace = hasSpaceBeforeEndCursor || hasSpaceAfterEndCursor;


      // A single cursor between words or at the very start composes nothing, so an empty range at
      // the cursor is returned.
      if(isSingleCursor && (hasStartCursorBetweenSpace || isCursorAtBeginning())) {
        composingRange[0] = startCursor;
        composingRange[1] = startCursor;
      } else {
        // These stay empty when that side already borders a space, so that side of the range is
        // not extended.
        CharSequence textBeforeCursorUntilSpace = "";
        CharSequence textAfterCursorUntilSpace = "";

        if (!hasStartCursorBetweenSpace) {
          textBeforeCursorUntilSpace = getCharSequenceToSpace(
              getInputConnection().getTextBeforeCursor(MAX_CHARS_FROM_CURSOR, 0), false);
        }
        // Read after the start cursor, so for a selection this text begins inside the selection,
        // not after its end.
        CharSequence textAfterStartCursor =
            getInputConnection().getTextAfterCursor(MAX_CHARS_FROM_CURSOR, 0);

        if (!hasEndCursorBetweenSpace) {
          textAfterCursorUntilSpace = getCharSequenceToSpace(
              textAfterStartCursor, true);
        }

        // Extend the range out to the spaces surrounding the word
        int selectionRangeStart = startCursor - textBeforeCursorUntilSpace.length();
        // Example: text "hello world", cursor at 8 inside "world": 2 characters back to the space
        // and 3 forward to the end give the range [6, 11].
        int selectionRangeEnd = endCursor + textAfterCursorUntilSpace.length();
        composingRange[0] = selectionRangeStart;
        composingRange[1] = selectionRangeEnd;
      }
    }
    return composingRange;
  }


  /**
   *
   * @return true if the character before the start cursor position is whitespace
   */
  public boolean hasSpaceBeforeStartCursor() {
    boolean hasSpaceBefore = false;
    if (getInputConnection() != null) {
      CharSequence sequence = getInputConnection().getTextBeforeCursor(1, 0);
      // getTextBeforeCursor may return null or an empty string; an empty string does not match
      // "\\s+", so the start of the text gives false.
      if (sequence != null && sequence.toString().matches("\\s+")) {
        hasSpaceBefore = true;
      }
    }
    return hasSpaceBefore;
  }


  /**
   *
   * @return true if there is a character that is part of the alphabet before the
   * start cursor position
   */
  public boolean hasAlphaBeforeStartCursor() {
    boolean hasAlphaBeforeStartCursor = false;
    if (getInputConnection() != null) {
      CharSequence sequence = getInputConnection().getTextBeforeCursor(1, 0);
      if (sequence != null && sequence.toString().matches(ALPHA_REGEX)) {
        hasAlphaBeforeStartCursor = true;
      }
    }
    return hasAlphaBeforeStartCursor;
  }

  /**
   *
   * @return true if the composing text is preceded by a line break or a punctuation
   */
  public boolean hasLineBreakPunctBeforeStartCursor () {
    boolean hasLineBreakPunctBeforeStartCursor = false;
    if (getInputConnection() != null) {

      ExtractedText extractedText = getInputConnection().getExtractedText(new ExtractedTextRequest(),
          0);
      if (extractedText != null) {
        // Selection at index 0 counts the same as following a sentence break, for example so the
        // next word starts a sentence.
        if (extractedText.selectionStart == 0) {
          // Nothing before selectionStart
          hasLineBreakPunctBeforeStartCursor = true;
        } else {
          CharSequence textBeforeSelection = extractedText.text.subSequence(0,
              extractedText.selectionStart);
          if (textBeforeSelection.toString().trim().length() == 0) {
            // Just spaces before selectionStart
            hasLineBreakPunctBeforeStartCursor = true;
          } else {
            // Are there any line breaking punctuation before selection start?
            int indexOfLineBreakPunct = getFirstPosOfCharacter(textBeforeSelection,
                SENTENCE_BREAK_PUNCTUATION_REGEX, false);
            if (indexOfLineBreakPunct != -1) {
              // Is there any characters between the sentence breaking punctuation and the
              // beginning of composing text that isn't a whiteSpace
              CharSequence subsequence = textBeforeSelection.subSequence(
                  indexOfLineBreakPunct, textBeforeSelection.length());
              // The subsequence starts at the punctuation itself, so a trimmed length of 1 means
              // only that mark and whitespace lie between it and the selection. Example: "Hi. |"
              // trims to "." and gives true.
              if (subsequence.toString().trim().length() <= 1) {
                hasLineBreakPunctBeforeStartCursor = true;
              }
            }
          }
        }
      }
    }
    return hasLineBreakPunctBeforeStartCursor;
  }




  /**
   *
   * @return true if a space or punctuation is right before the start cursor position
   */
  public boolean hasSpaceOrPunctuationBeforeStartCursor() {
    boolean hasSpaceBefore = false;
    if (getInputConnection() != null) {
      CharSequence sequence = getInputConnection().getTextBeforeCursor(1, 0);
      // Matches exactly one character against the punctuation alternatives or a single whitespace
      // character.
      if (sequence != null && sequence.toString().matches(SPACE_AND_PUNCTUATION_REGEX)) {
        hasSpaceBefore = true;
      }
    }
    return hasSpaceBefore;
  }

  /**
   *
   * @return true if a space or no text follows the start cursor position
   */
  public boolean hasSpaceAfterStartCursor() {
    boolean hasSpaceAfter = false;
    if (getInputConnection() != null) {
      CharSequence selectedText = getInputConnection().getSelectedText(0);
      CharSequence nextCharSeq;
      // When there is a selection, its first character is tested rather than the text after it.
      if(selectedText != null && selectedText.length() > 0) {
        nextCharSeq = selectedText.subSequence(0, 1);
      } else {
         nextCharSeq = getInputConnection().getTextAfterCursor(1, 0);
      }
      // No text after the cursor counts as a space, which treats the end of the field as a word
      // boundary.
      if(nextCharSeq == null || nextCharSeq.equals("") || nextCharSeq.toString().matches("\\s+") ) {
          hasSpaceAfter = true;
      }
    }
    return hasSpaceAfter;
  }

  /**
   *
   * @return true if space in character before end cursor position
   */
  public boolean hasSpaceBeforeEndCursor() {
    boolean hasSpaceBefore = false;
    if (getInputConnection() != null) {
      StringBuffer nextCharSeq = new StringBuffer();
      CharSequence selectedText = getInputConnection().getSelectedText(0);

      if(selectedText != null && selectedText.length() > 0) {
          // With a selection, its last character is the one tested.
          nextCharSeq.append(selectedText);
      } else {
        CharSequence textBeforeCursor = getInputConnection().getTextBeforeCursor(1, 0);
        if(textBeforeCursor!=null) {
          nextCharSeq.append(textBeforeCursor);
        }
      }
      if(nextCharSeq != null && nextCharSeq.length() > 0
          && nextCharSeq.charAt(nextCharSeq.length()-1) == ' ') {
          hasSpaceBefore = true;
      }

    }
    return hasSpaceBefore;
  }

  /**
   *
   * @return true if space is after end cursor
   */
  public boolean hasSpaceAfterEndCursor() {
    boolean hasSpaceAfter = false;
    if (getInputConnection() != null) {
      CharSequence nextCharSeq = getInputConnection().getTextAfterCursor(1, 0);
      if(nextCharSeq != null && nextCharSeq.length() > 0
          && nextCharSeq.charAt(nextCharSeq.length()-1) == ' ') {
          hasSpaceAfter = true;
      }
    }
    return hasSpaceAfter;
  }

  /**
   *
   * @return true if the cursor position is at the beginning of the text box
   */
  public boolean isCursorAtBeginning() {
    boolean positionAtBeginning = false;
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if(extractedText !=null && extractedText.selectionStart == 0) {
        positionAtBeginning = true;
      }
    }
    return positionAtBeginning;
  }

  /**
   *
   * @param numChars number of characters from the end to consider
   * @return true if the cursor at last numChars characters
   */
  public boolean isCursorAtTheEnd(int numChars) {
    boolean positionAtEnd = false;
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if(extractedText !=null) {
        // The offset goes in the flags argument of getTextAfterCursor, not a position; the check
        // depends only on comparing the two reads.
        CharSequence nextSequence1 = getInputConnection().getTextAfterCursor(numChars,
            extractedText.selectionEnd);
        CharSequence nextSequence2 = getInputConnection().getTextAfterCursor(numChars+1,
            extractedText.selectionEnd);
        // If asking for one more character returns the same text, at most numChars characters
        // remain after the cursor. Example: with numChars 1 and only "x" left, both reads return
        // "x".
        if(nextSequence1!=null && nextSequence2!=null && nextSequence1.equals(nextSequence2)) {
          positionAtEnd = true;
        }
      }
    }
    return positionAtEnd;
  }

  /**
   * Resets the composing text
   */
  public void resetComposingText() {
    if (getInputConnection() != null) {
      getInputConnection().finishComposingText();
    }
  }

  /**
   *
   * @param charSequence text to comb through for some non-alpha characters
   * @param toRight true if we want start scanning from start of charSequence to end, false
   *                otherwise
   * @return the text up to the first character that is neither a letter nor an apostrophe
   */
  public CharSequence getCharSequenceToNonAlphaNonApostrophe(CharSequence charSequence,
                                                             boolean toRight) {
    return getCharSequenceToRegex(charSequence, NOT_ALPHA_NOT_APOSTROPHE_REGEX, toRight);
  }

  /**
   *
   * @param charSequence text to comb through for some non alpha characters
   * @param toRight true if we want to start scanning form the start of charSequence to end, false
   *                otherwise
   * @return the text up to the first non alpha character
   */
  public CharSequence getCharSequenceToNonAlpha(CharSequence charSequence,
                                                                boolean toRight) {
    return getCharSequenceToRegex(charSequence, NOT_ALPHA_REGEX, toRight);
  }

  /**
   *
   * @param charSequence text to comb through for whitespace
   * @param toRight true if we want to start scanning form the start of charSequence to end, false
   *                otherwise
   * @return the text up to the first whitespace character
   */
  public CharSequence getCharSequenceToSpace(CharSequence charSequence,
                                             boolean toRight) {
    return getCharSequenceToRegex(charSequence, SPACE_REGEX, toRight);
  }

  /**
   * Finds text to match to regex from a given text. Only extract up till first instance of text
   *
   * @param charSequence text to comb through for regex
   * @param regex regex to match to
   * @param toRight true if we want to start scanning form the start of charSequence to end, false
   *                otherwise
   * @return the text up to the first match of regex, the whole text if none matches, or an
   * empty string if charSequence is null
   */
  public CharSequence getCharSequenceToRegex(CharSequence charSequence,
                                             String regex,
                                             boolean toRight) {
    CharSequence resultsString = charSequence;
    if(charSequence != null) {
      int indexOfMatch = getFirstPosOfCharacter(charSequence, regex, toRight);
      if(indexOfMatch != -1) {
        if(toRight) {
          // toRight keeps the text before the first match; leftward keeps the text after the last
          // match, so the match itself is dropped in both cases.
          resultsString = charSequence.subSequence(0, indexOfMatch);
        } else {
          resultsString = charSequence.subSequence(indexOfMatch+1, charSequence.length());
        }
      }
    }
    // A null input yields "" so callers can call length() without a null check.
    if(resultsString == null) {
      resultsString = "";
    }
    return resultsString;
  }

  /**
   * Tries to find position of something that matches a regex on the string.
   *
   * @param charSequence text to comb through for regex
   * @param regex regex to match to
   * @param toRight true if we want to start scanning from the start of charSequence to end, false
   *                otherwise
   * @return -1 if no regex found, else the position of the first matching regex
   */
  public int getFirstPosOfCharacter(CharSequence charSequence, String regex, boolean toRight) {
    int indexOfChar = -1;
    if(charSequence != null) {
      if(toRight) {
        // For each character, see if it matches regex, moving right
        for(int i=0; i<charSequence.length(); i++) {
          char c = charSequence.charAt(i);
          // Each character is matched alone against the whole regex, so the patterns must describe
          // a single character.
          if(Character.toString(c).matches(regex) ) {
            indexOfChar = i;
            break;
          }
        }
      } else {
        // For each character, see if it matches regex, moving left
        for(int i=charSequence.length()-1; i>=0; i--) {
          char c = charSequence.charAt(i);
          if(Character.toString(c).matches(regex) ) {
            indexOfChar = i;
            break;
          }
        }
      }
    }
    return indexOfChar;
  }

  /**
   *
   * @return position of marker when trying to do multi select mode
   */
  public int getStartMarkerPos() {
    return mStartMarkerPos;
  }

  /**
   * Sets the position of the start marker used for multi selecting text
   *
   * @param startMarkerPos position to set
   */
  public void setStartMarkerPos(int startMarkerPos) {
    this.mStartMarkerPos = startMarkerPos;
  }

  /**
   *
   * @return true if composing region should be disabled.
   */
  public boolean isDisableComposingRegion() {
    return mDisableComposingRegion;
  }

  /**
   * Sets whether to disable the composing region
   * @param disableComposingRegion
   */
  public void setDisableComposingRegion(boolean disableComposingRegion) {
    this.mDisableComposingRegion = disableComposingRegion;
  }

  /**
   * Start mark from current start selected position
   */
  public void startMark() {
    // A mark that is already set is kept; stopMark must run before a new mark can be placed.
    if (mStartMarkerPos == -1) {
      mStartMarkerPos = getStartSelectionPosition();
    }
  }

  /**
   * Stop mark from current start selected position
   */
  public void stopMark() {
    mStartMarkerPos = -1;
  }

  /**
   * Briefly composes and clears text at the given position, then places the cursor there
   */
  public void removeTearDrop(int endCursor) {
    if (getInputConnection() != null) {
      // The sequence after this composes and removes a space at endCursor, leaving no text change,
      // and then moves the cursor back to endCursor.
      getInputConnection().finishComposingText();
      setCursorPosition(0, 0);
      getInputConnection().setComposingRegion(endCursor, endCursor);
      getInputConnection().setComposingText(" ", endCursor);
      getInputConnection().setComposingText("", endCursor);
      getInputConnection().finishComposingText();
      setCursorPosition(endCursor, endCursor);
    }
  }

  /**
   * Sets the composing region again from the last cursor range set through setCursorPosition.
   */
  public void startComposingSelection() {
    if (mCurrentStartMarker != -1 && mCurrentEndMarker != -1) {
      startComposingText(mCurrentStartMarker, mCurrentEndMarker);
    }
  }

  /**
   * Moves cursor left or right when moving a cursor.
   *
   * @param numWords how many words to shift
   * @param toRight true if we want to move selection range to the right, false otherwise
   */
  public void moveCursor(int numWords, boolean toRight) {
    if (mStartMarkerPos != -1) {
      moveMultiSelect(numWords, toRight);
    } else {
      moveSingleSelect(numWords, toRight);
    }
  }

  /**
   *
   * Creates a multi select, there are cases where start position is less than or greater than the
   * mark position.
   *
   * @param numWords how many words to shift
   * @param toRight true if we want to move selection range to the right, false otherwise
   */
  protected void moveMultiSelect(int numWords, boolean toRight) {
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        int startCursor = extractedText.selectionStart;
        int endCursor = extractedText.selectionEnd;
        int maxTextLength = extractedText.text.length();

        for (int j = 0; j < numWords; j++) {
          if (toRight) {
            // The end that lies on the far side of the mark is the one that moves: the start while
            // it is before the mark, otherwise the end.
            int currPos = startCursor < mStartMarkerPos ? startCursor : endCursor;
            // extractedText is read once before the loop, so every step works on the same
            // snapshot, not on the live text.
            CharSequence nextCharSeq = extractedText.text.subSequence(currPos,
                maxTextLength);
            if (nextCharSeq != null && nextCharSeq.length() > 0) {

              // If the next character is a space, move by just that one character
              if(Character.toString(nextCharSeq.charAt(0) ).matches(SPACE_REGEX)) {
                if(startCursor < mStartMarkerPos) {  // check if cursor at start position
                  startCursor = startCursor + 1;
                } else {
                  endCursor = endCursor + 1;  // check if cursor at end position
                }
              } else {
                // otherwise move to the next space
                int indexOfSpace = getFirstPosOfCharacter(nextCharSeq, SPACE_REGEX, toRight);
                // indexOfSpace is relative to currPos, so the moving end lands on the next space
                // and the space is not included in the selection.
                if (indexOfSpace != -1) {
                  if(startCursor < mStartMarkerPos) { // check if cursor at start position
                    startCursor += indexOfSpace;
                  } else {
                    endCursor += indexOfSpace; // check if cursor at end position
                  }
                } else {
                  // With no space left, the selection runs to the end of the text. This sets
                  // endCursor even while the start is the end that moves.
                  endCursor = extractedText.text.length();
                }
              }

              // If start passes the mark position, the range runs from the mark to that position
              if (startCursor > mStartMarkerPos) {
                // The start passed the mark, so the selection is rebuilt from the mark to the
                // position the start reached.
                endCursor = startCursor;
                startCursor = mStartMarkerPos;
              }


            }
          }
          else {
            // When moving left, if the end selection goes below the mark position, the range
            // runs from that position to the mark
            int currPos = endCursor > mStartMarkerPos ? endCursor : startCursor;
            CharSequence nextCharSeq = extractedText.text.subSequence(0, currPos);
            if (nextCharSeq != null && nextCharSeq.length() > 0) {

              if(Character.toString(nextCharSeq.charAt(nextCharSeq.length() - 1)).matches
                  (SPACE_REGEX)) {
                if(endCursor > mStartMarkerPos) {  // check if cursor at end position
                  endCursor = endCursor - 1;
                } else {
                  startCursor = startCursor - 1;  // check if cursor at start position
                }
              } else {
                int indexOfSpace = getFirstPosOfCharacter(nextCharSeq, SPACE_REGEX, toRight);
                if (indexOfSpace != -1) {
                  // Number of characters between the previous space and currPos; moving back by it
                  // puts the moving end just after that space.
                  int spaceDiff = nextCharSeq.length() - indexOfSpace - 1;
                  if(endCursor > mStartMarkerPos) {  // check if cursor at end position
                    endCursor = endCursor - spaceDiff;
                  } else {
                    startCursor = startCursor - spaceDiff;  // check if cursor at start position
                  }
                } else {
                  // With no space to the left, the selection runs to the start of the text.
                  startCursor = 0;
                }
              }

              // The end fell below the mark, so the selection now runs from the position the end
              // reached to the mark.
              if (endCursor < mStartMarkerPos) {
                int aux = endCursor;
                endCursor = mStartMarkerPos;
                startCursor = aux;
              }
            }
          }

        }
        // Only one selection update is made, after all steps are done.
        setCursorPosition(startCursor, endCursor);
      }
    }
  }

  /**
   *
   * @param extractedText extracted information about the state of the editing textbox
   * @param startCursor position where cursor begins
   * @return true if there is a space before start cursor
   */
  protected boolean hasSpaceBeforeStartCursor(ExtractedText extractedText, int startCursor) {
    return hasCharacterBeforeStartCursor(extractedText, SPACE_REGEX, startCursor);
  }

  /**
   *
   * @param extractedText extracted information about the state of the editing textbox
   * @param regex check to match for character
   * @param startCursor position where cursor begins
   * @return true if there is a regex before start cursor
   */
  protected boolean hasCharacterBeforeStartCursor(ExtractedText extractedText, String regex,
                                                  int startCursor) {
    boolean hasCharBefore = false;

    // The bound checks make an out-of-range cursor give false instead of throwing.
    if (extractedText != null && startCursor > 0 && startCursor - 1 < extractedText.text.length()) {
      char c = extractedText.text.charAt(startCursor - 1);

      if (Character.toString(c).matches(regex)) {
        hasCharBefore = true;
      }
    }
    return hasCharBefore;
  }


  /**
   *
   * @param extractedText extracted information about the state of the editing textbox
   * @param endCursor position where cursor ends
   * @return true if there is a space after end cursor
   */
  protected boolean hasSpaceAfterEndCursor(ExtractedText extractedText, int endCursor) {
    return hasCharacterAfterEndCursor(extractedText, SPACE_REGEX, endCursor);
  }

  /**
   *
   * @param extractedText extracted information about the state of the editing textbox
   * @param regex check to match for character
   * @param endCursor position where cursor ends
   * @return true if there is a regex after end cursor
   */
  protected boolean hasCharacterAfterEndCursor(ExtractedText extractedText, String regex,
                                               int endCursor) {
    boolean hasCharAfter = false;
    if (extractedText != null && endCursor < extractedText.text.length()) {
      char c = extractedText.text.charAt(endCursor);
      if (Character.toString(c).matches(regex)) {
        hasCharAfter = true;
      }
    }
    return hasCharAfter;
  }


  /**
   * Moves a single cursor or selection range word by word to the left or right.
   *
   * @param numWords how many words to shift
   * @param toRight true if we want to move selection range to the right, false otherwise
   */
  protected void moveSingleSelect(int numWords, boolean toRight) {
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        int maxTextLength = extractedText.text.length();
        int startCursor = extractedText.selectionStart;
        int endCursor = extractedText.selectionEnd;

        for (int j = 0; j < numWords; j++) {

          // Space checks use the working cursors against the snapshot, not the live connection, so
          // repeated steps build on each other.
          boolean hasCharBefore = hasSpaceBeforeStartCursor(extractedText, startCursor);
          boolean hasCharAfter = hasSpaceAfterEndCursor(extractedText, endCursor);
          boolean isSingleCursor = startCursor == endCursor;
          boolean isAtBeginning = startCursor == 0;
          boolean isAtEnd = endCursor == maxTextLength;

          if (toRight) {
            // When there is a space or the beginning of text before and a space after, move
            // one character; otherwise move to the next space
            if ((hasCharBefore || isAtBeginning) && hasCharAfter){
              startCursor = endCursor;
              if(isSingleCursor)
                endCursor = endCursor + 1;
            } else {
              // If there is a space after, skip over it first. Then the end selection ends at
              // the next space, or at the end of the text if there is none.
              if(hasCharAfter) {
                // Step past the space after the cursor; this collapses any selection to a single
                // cursor at the character after the space.
                startCursor = endCursor + 1;
                endCursor = startCursor;
                isSingleCursor = true;
              }
              CharSequence nextCharSeq = extractedText.text.subSequence(endCursor,
                  maxTextLength);
              int indexOfSpace = getFirstPosOfCharacter(nextCharSeq, SPACE_REGEX, toRight);
              if (indexOfSpace != -1) {
                endCursor += indexOfSpace;
              } else if(isSingleCursor) { // single cursor and no spaces to the right
                // Already at the end: the cursor stays where it is.
                if (startCursor != maxTextLength) {
                  endCursor = maxTextLength;
                }
              } else { // not a single cursor and no spaces to the right
                endCursor = startCursor = maxTextLength;
              }
            }

          } else {
            // When moving left:
            // (1) If there is a space before, and a space/end of text after, we should just move
            //     selection range one space to the left
            // (2) Otherwise we move the selection range back to the previous space.
            if (hasCharBefore && (hasCharAfter || isAtEnd)) {
              endCursor = startCursor;
              if(isSingleCursor)
                startCursor = startCursor - 1;
              else {
                // For a selection range, only move the start index back when the character
                // before the space is not a space as well, so the range does not jump onto
                // the previous word.
                boolean stillHasSpace = hasSpaceBeforeStartCursor(extractedText, startCursor-1);

                if(!stillHasSpace){
                  startCursor-=1;
                  endCursor = startCursor;
                }
              }


            } else {
              // If the previous character is a space, step over it first, then search for the
              // previous space and make the position after it the start cursor
              if(hasCharBefore) {
                startCursor-=1;
              }
              CharSequence nextCharSeq = extractedText.text.subSequence(0, startCursor);
              int indexOfSpace = getFirstPosOfCharacter(nextCharSeq, SPACE_REGEX, toRight);
              if (indexOfSpace != -1) {
                endCursor = startCursor;
                // Puts the start just after the previous space, so the selection covers the word
                // before the old start.
                startCursor = startCursor-(nextCharSeq.length()-indexOfSpace-1);
                if(startCursor < 0) {
                  startCursor = 0;
                }
              } else if(isSingleCursor) {
                if (startCursor != 0) {

                  endCursor = startCursor;
                }
                startCursor = 0;
              }  else { // case of selection range moving to left only with no spaces
                // A selection with no space to its left collapses to position 0.
                startCursor = endCursor = 0;
              }
            }
          }
        }
        setCursorPosition(startCursor, endCursor);
      }
    }
  }


  /**
   *
   * @return the beginning of the selection position
   */
  public int getStartSelectionPosition() {
    int startSelectionPosition = -1;
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        startSelectionPosition = extractedText.selectionStart;
      }
    }
    return startSelectionPosition;
  }

  /**
   *
   * @return the end of the selection position
   */
  public int getEndSelectionPosition() {
    int endSelectionPosition = -1;
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        endSelectionPosition = extractedText.selectionEnd;
      }
    }
    return endSelectionPosition;
  }


  /**
   *
   * @return true if there is a range selected for the current editing textbox
   */
  public boolean hasSelection() {
    boolean hasSelection = false;
    if (getInputConnection() != null) {
      ExtractedText extractedText = getInputConnection().getExtractedText(
          new ExtractedTextRequest(), 0);
      if (extractedText != null) {
        // -1 is treated as no selection, as well as equal start and end.
        hasSelection = extractedText.selectionStart != -1
            && extractedText.selectionEnd != -1
            && (extractedText.selectionStart != extractedText.selectionEnd);
      }
    }
    return hasSelection;
  }

  /**
   * Changes the selection range for the active textbox. Also saves off existing cursor position
   * for future resetting use cases
   *
   * @param start start position of cursor
   * @param end end position of cursor
   * @return false if there was an issue finding the current textbox or positioning the cursor
   */
  public boolean setCursorPosition(int start, int end) {
    boolean isSuccessful = false;
    if (getInputConnection() != null) {
      // -1, the value getStartSelectionPosition gives when it cannot read the text, is rejected
      // without calling setSelection.
      if (start != -1 && end != -1) {
        isSuccessful = getInputConnection().setSelection(start,
            end);

        // The markers change only on success, so startComposingSelection keeps using the last
        // range that was applied.
        if (isSuccessful) {
          mCurrentStartMarker = start;
          mCurrentEndMarker = end;
        }
      }
    }
    return isSuccessful;
  }

  /**
   * Picks the enter-key icon from the editor's action. IME_ACTION_NONE, UNSPECIFIED and any other
   * value fall back to the return icon.
   */
  public static int iconForEditorInfo(EditorInfo info, boolean isDark) {
    int iconId = R.drawable.ic_keyboard_return_dark;
    // imeOptions also carries flag bits; the mask keeps only the action value so the switch
    // compares actions alone.
    final int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
    final boolean navigateNext =
        (info.imeOptions & EditorInfo.IME_FLAG_NAVIGATE_NEXT) != 0;

    // "Done" only gets its own icon when the navigate-next flag is set
    final int actionToUse =
        (action == EditorInfo.IME_ACTION_DONE && !navigateNext) ?
            EditorInfo.IME_ACTION_NONE : action;

    switch (actionToUse) {
      case EditorInfo.IME_ACTION_DONE:
        iconId = isDark ? R.drawable.ic_keyboard_done_dark : R.drawable.ic_keyboard_done;
        break;
      case EditorInfo.IME_ACTION_GO:
        iconId = isDark ? R.drawable.ic_keyboard_go_dark : R.drawable.ic_keyboard_go;
        break;
      case EditorInfo.IME_ACTION_NEXT:
        iconId =  isDark ? R.drawable.ic_keyboard_next_dark : R.drawable.ic_keyboard_next;
        break;
      case EditorInfo.IME_ACTION_PREVIOUS:
        iconId = isDark ? R.drawable.ic_keyboard_previous_dark : R.drawable
            .ic_keyboard_previous;
        break;
      case EditorInfo.IME_ACTION_SEARCH:
        iconId = isDark ? R.drawable.ic_keyboard_search_dark : R.drawable
            .ic_keyboard_search;
        break;
      case EditorInfo.IME_ACTION_SEND:
        iconId = isDark ? R.drawable.ic_keyboard_send_dark : R.drawable.ic_keyboard_send;
        break;
      default:
        iconId = isDark ? R.drawable.ic_keyboard_return_dark : R.drawable
            .ic_keyboard_return;
        break;
    }
    return iconId;
  }
}
