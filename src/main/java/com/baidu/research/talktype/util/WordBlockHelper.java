/*
 * Converts speech recognition output into lists of word blocks and turns such lists back into
 * plain or span-marked text. Blocks come either from a JSON suggestion array, one block per
 * non-empty entry, or from a plain transcription split on spaces and sentence punctuation.
 * Single-space blocks separate the entries or space-delimited tokens. updateRangesForWordBlocks
 * then gives each block its character range in the joined text. The spannable form attaches up to
 * two alternative words to each non-space block through a SuggestionSpan.
 */
package com.baidu.research.talktype.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.SuggestionSpan;

import com.baidu.research.talktype.SuggestionSpanPickedNotificationReceiver;
import com.baidu.research.talktype.model.ScoredWord;
import com.baidu.research.talktype.model.WordBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * helper class for word block
 */
public class WordBlockHelper {
  /**
   * This is a bracketed character class, so it matches one character: '.', '!', '?' or the '|'
   * listed between them.
   */
  public static final String SENTENCE_BREAK_PUNCTUATION_REGEX = "[.|!|?]";
  private static final String TAG = WordBlockHelper.class.getSimpleName();
  private static final double SUGGESTION_CONFIDENCE_THRESHOLD = 0.001;

  public static List<WordBlock> generateWordBlockTranscriptionAndSuggestion(String transcription,
          JSONArray suggestions) {
    List<WordBlock> result;
    // Without suggestions, the transcription is split into blocks by generateWordBlockFromString
    // instead.
    if (suggestions == null || suggestions.length() == 0) {
      result = generateWordBlockFromString(transcription);
    } else {
      ArrayList<WordBlock> wordBlocks = new ArrayList<WordBlock>();
      result = wordBlocks;

      for (int i = 0; i < suggestions.length(); i++) {
        JSONObject suggestionJson = suggestions.optJSONObject(i);
        WordBlock wb = new WordBlock(suggestionJson, SUGGESTION_CONFIDENCE_THRESHOLD);
        // Suggestions whose current word is empty are dropped entirely, with no space block added
        // for them.
        if (!wb.getCurrentWord().getText().equals("")) {
          // The check is on the list rather than on i, so a dropped first suggestion never
          // leaves the list starting with a space block.
          if (!wordBlocks.isEmpty()) {
            WordBlock spaceWb = new WordBlock(" ");
            wordBlocks.add(spaceWb);
          }
          wordBlocks.add(wb);
        }
      }
      updateRangesForWordBlocks(result);
    }

    return result;
  }

  public static String createStringFromWordBlocks(List<WordBlock> wordBlocks) {
    StringBuffer sb = new StringBuffer();
    for (WordBlock wordBlock : wordBlocks) {
      // space blocks are always written as a single space
      if (wordBlock.getCurrentWord().isSpace()) {
        sb.append(" ");
      } else {
        sb.append(wordBlock.getCurrentWord().getText());
      }
    }
    return sb.toString();
  }

  public static SpannableStringBuilder createSpannableStringFromWordBlocks(Context context,
          List<WordBlock> wordBlocks) {
    SpannableStringBuilder sb = new SpannableStringBuilder();
    for (WordBlock wordBlock : wordBlocks) {
      // space blocks are always written as a single space
      if (wordBlock.getCurrentWord().isSpace()) {
        sb.append(" ");
      } else {
        SpannableString string =
                createSpannableStringFromWordBlock(context, wordBlock);
        sb.append(string);
      }
    }
    return sb;
  }

  protected static SpannableString createSpannableStringFromWordBlock(
          Context context, WordBlock wordBlock) {
    ArrayList<String> suggestions = new ArrayList<String>();
    ArrayList<ScoredWord> filteredList = wordBlock.filteredWords();
    if (filteredList.size() > 0) {
      int i = 0;
      // at most two suggestions go into the span
      for (ScoredWord scoredWord : filteredList) {
        if (i >= 2) {
          break;
        }
        suggestions.add(scoredWord.getText());
        i++;
      }
    }

    SpannableString span = new SpannableString(wordBlock.getCurrentWord().getText());
    // Words with no filtered alternatives stay plain text without a span. Otherwise the span
    // covers the whole word.
    if (suggestions.size() > 0) {

      String[] stringArray = new String[suggestions.size()];
      suggestions.toArray(stringArray);
      SuggestionSpan suggestionsSpan = new SuggestionSpan(context,
              Locale.getDefault(), stringArray, SuggestionSpan.FLAG_EASY_CORRECT,
              SuggestionSpanPickedNotificationReceiver.class);
      span.setSpan(suggestionsSpan, 0, wordBlock.getCurrentWord().getText().length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return span;
  }

  protected static List<WordBlock> generateWordBlockFromString(String text) {
    ArrayList<WordBlock> wordBlockList = new ArrayList<WordBlock>();
    // split drops trailing empty strings but keeps inner ones, so "a  b" gives "a", "" and "b".
    // The empty token adds no word block but still adds a space block, which yields a, space,
    // space, b.
    String[] tokens = text.split(" ");
    for (int i = 0; i < tokens.length; i++) {
      String tokenText = tokens[i];
      if (i > 0) {
        WordBlock spaceWb = new WordBlock(" ");
        wordBlockList.add(spaceWb);
      }
      if (!tokenText.equals("")) {

        Pattern p = Pattern.compile(SENTENCE_BREAK_PUNCTUATION_REGEX);
        Matcher m = p.matcher(tokenText);
        // Only the first punctuation mark splits the token, so "a.b.c" becomes "a", "." and "b.c".
        // A token that begins with punctuation gets an empty first block.
        if (m.find()) {
          int position = m.start();
          WordBlock firstWB = new WordBlock(tokenText.substring(0, position));
          wordBlockList.add(firstWB);
          WordBlock punctuation = new WordBlock(tokenText.substring(position, position + 1));
          wordBlockList.add(punctuation);
          // There is no trailing block when the punctuation ends the token, so "end." gives just
          // "end" and ".".
          if (position != tokenText.length() - 1) {
            WordBlock secondWB = new WordBlock(tokenText.substring(position + 1, tokenText.length()));
            wordBlockList.add(secondWB);
          }
        } else {
          WordBlock wb = new WordBlock(tokenText);
          wordBlockList.add(wb);
        }
      }
    }
    updateRangesForWordBlocks(wordBlockList);
    return wordBlockList;
  }

  /**
   * Assigns consecutive ranges from the text length of each block's current word, starting at 0.
   * For example, blocks "hi", " " and "there" get 0–2, 2–3 and 3–8. A null list is ignored.
   */
  public static void updateRangesForWordBlocks(List<WordBlock> wordBlocks) {
    if (wordBlocks != null) {
      int charIndex = 0;
      for (WordBlock wordBlock : wordBlocks) {
        int wordLength = wordBlock.getCurrentWord().getText().length();
        wordBlock.setRange(new WordBlock.WordBlockRange(charIndex, charIndex + wordLength));
        charIndex += wordLength;
      }
    }
  }
}
