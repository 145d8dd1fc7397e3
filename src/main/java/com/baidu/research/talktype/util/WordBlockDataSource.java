/*
 * Holds the current word blocks and the transcription text built from them, and notifies one
 * optional listener when that text is set. syncTranscription replaces the blocks with a new
 * result. It then joins the current word of each block into text and passes that text through
 * setTranscriptionText to the listener.
 */
package com.baidu.research.talktype.util;

import com.baidu.research.talktype.model.WordBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * data container for word block
 */
public class WordBlockDataSource {
  private String mTranscriptionText = "";

  public interface WordBlockDataSourceListener {
    public void onTranscriptionTextChanged(String transcriptionText, boolean isFinal);
  }

  private WordBlockDataSourceListener mListener;

  private ArrayList<WordBlock> mWordBlocks = new ArrayList<>();

  public ArrayList<WordBlock> getWordBlocks() {
    // Returns the live list, so changes made by callers affect what getText later joins.
    return mWordBlocks;
  }

  public void setWordBlocks(ArrayList<WordBlock> wordBlocks) {
    mWordBlocks = wordBlocks;
  }

  public String getTranscriptionText() {
    return mTranscriptionText;
  }

  public WordBlockDataSourceListener getListener() {
    return mListener;
  }


  public void setListener(WordBlockDataSourceListener listener) {
    this.mListener = listener;
  }


  /**
   * Only the blocks are emptied; the transcription text and the listener stay unchanged.
   */
  public void clear() {
    mWordBlocks.clear();
  }

  public void setTranscriptionText(String text, boolean isFinal) {
    mTranscriptionText = text;
    if (mListener != null) {
     mListener.onTranscriptionTextChanged(text, isFinal);
    }
  }

  public void syncTranscription(List<WordBlock> result, boolean isFinal,
          boolean preValidateSpace, boolean postValidateSpace) {
    // A null or empty result is ignored, and the previous blocks and text are kept.
    if (result != null && result.size() > 0) {
      mWordBlocks.clear();
      // A false flag wraps the result in space blocks: ["hi"] with both flags false gives the text
      // " hi ".
      if (!preValidateSpace) {
        mWordBlocks.add(WordBlock.createWordBlockWithText(" "));
      }
      mWordBlocks.addAll(result);
      if (!postValidateSpace) {
        mWordBlocks.add(WordBlock.createWordBlockWithText(" "));
      }
      String text = getText();
      setTranscriptionText(text, isFinal);
    }
  }

  protected String getText() {
    StringBuffer sb = new StringBuffer();
    for (WordBlock wordBlock : mWordBlocks) {
      sb.append(wordBlock.getCurrentWord().getText());
    }
    return sb.toString();
  }

}
