/*
 * Rewrites a list of recognized WordBlock items in place. Spoken punctuation words such as comma
 * or question mark become punctuation blocks, the first word after sentence-ending punctuation is
 * capitalized, and a standalone i is capitalized. One instance built at class load holds the rules
 * in a fixed order, and applyMacroRules runs them in turn on the same list, so the capitalization
 * rules see the punctuation the replacement rule inserted. The replacement rule works through
 * processWordBlocks. It maps regex matches in the joined text back to the blocks whose ranges lie
 * inside them, swaps those blocks for new ones built by a TokenProcessor, and recomputes every
 * block's range.
 */
package com.baidu.research.talktype.util;

import com.baidu.research.talktype.model.ScoredWord;
import com.baidu.research.talktype.model.WordBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroHelper {

    /**
     * Context key. A Boolean true under it makes the first word of these blocks start a sentence,
     * so it gets capitalized.
     */
    public static String CONTEXT_PUNCT_BEFORE = "CONTEXT_PUNCT_BEFORE";

    static MacroHelper sInstance = new MacroHelper();

    private interface MacroRule {
        public void applyRule(List<WordBlock> blocks, Map<String, Object> context);
    }

    private class ReplacementMacro {
        String pattern;
        String replacement;

        public ReplacementMacro(String pattern, String replacement) {
            this.pattern = pattern;
            this.replacement = replacement;
        }
    }

    private ArrayList<MacroRule> mRules;

    /**
     * The replacement rule is added first, so punctuation is inserted before either capitalization
     * rule runs.
     */
    private MacroHelper() {
        mRules = new ArrayList<MacroRule>();

        initReplacementMacroRules(mRules);
        initCapitalizationMacroRules(mRules);
    }

    private void initCapitalizationMacroRules(ArrayList<MacroRule> macroRules) {
        macroRules.add(new MacroRule() {
            @Override
            public void applyRule(List<WordBlock> wordblocks, Map<String, Object> context) {
                // Without a context map this rule does nothing, even though the punctuation key is
                // optional.
                if (wordblocks == null || context == null) {
                    return;
                }

                boolean needsToCapitalizeNextWord = false;

                // Check context to see if we need to do capitalization for the first word
                Object hasPunctuationBefore = context.get(CONTEXT_PUNCT_BEFORE);
                if (hasPunctuationBefore != null && hasPunctuationBefore instanceof Boolean) {
                    needsToCapitalizeNextWord = (Boolean) hasPunctuationBefore;
                }

                // One or more of . ? ! making up the whole trimmed block, such as "?!" or "...".
                String puncPattern = "(\\.|\\?|\\!)+";

                for (WordBlock wb : wordblocks) {
                    String currentWordText = wb.getCurrentWord().getText();
                    String trimmedWord = currentWordText.trim();

                    // Blocks that start with a word character count as words. Other blocks, like a
                    // lone comma, leave the pending flag unchanged, so in ". , hello" the word
                    // hello is still capitalized.
                    if (trimmedWord.matches("\\w.*")) {
                        if (needsToCapitalizeNextWord) {
                            // Apply capitalization for "wb.getCurrentWord()" and "wb.getWords()"
                            wb.getCurrentWord().setText(MacroHelper.capitalizeFirstLetter(currentWordText));
                            // The alternative ScoredWords get the same change as the current word.
                            for (ScoredWord sw : wb.getWords()) {
                                sw.setText(MacroHelper.capitalizeFirstLetter(sw.getText()));
                            }

                            needsToCapitalizeNextWord = false;
                        }
                    } else {
                        if (trimmedWord.matches(puncPattern)) {
                            // Next word needs to be capitalized
                            needsToCapitalizeNextWord = true;
                        }
                    }
                }
            }
        });

        macroRules.add(new MacroRule() {
            @Override
            public void applyRule(List<WordBlock> wordblocks, Map<String, Object> context) {
                if (wordblocks == null) {
                    return;
                }

                // Matches a token that is exactly i, or one that starts with i' such as i'm or
                // i'll.
                Pattern iPattern = Pattern.compile("^(i|i'.*|i\\s)$");
                
                for (WordBlock wb : wordblocks) {
                    String currentText = wb.getCurrentWord().getText();
                    if (currentText.trim().length() == 0) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    String[] tokens = currentText.split(" ");
                    for (int i = 0; i < tokens.length; i++) {
                        String token = tokens[i];
                        boolean shouldBeCapitalized = iPattern.matcher(token).matches();
                        if (shouldBeCapitalized) {
                            sb.append(MacroHelper.capitalizeFirstLetter(token));
                        } else {
                            sb.append(token);
                        }
                        if (i != tokens.length-1) {
                            sb.append(" ");
                        }
                    }
                    // Unlike the sentence rule, only the current word is rewritten here, not its
                    // alternatives.
                    wb.getCurrentWord().setText(sb.toString());
                }
            }
        });
    }

    private void initReplacementMacroRules(ArrayList<MacroRule> macroRules) {
        final ArrayList<ReplacementMacro> replacementMacros = new ArrayList<ReplacementMacro>();

        // Each pattern is case-insensitive. It needs whitespace or the start of text before the
        // phrase, and whitespace or the end of text after it. The leading space is consumed and
        // the trailing one is only looked ahead at, so in "yes comma no" the match is " comma".
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)comma((?=\\s)|$)", ","));
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)period((?=\\s)|$)", "."));
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)question (marks|points)((?=\\s)|$)", "?"));
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)question (mark|point)((?=\\s)|$)", "?"));
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)(exclamation|exclaimation) (marks|points)((?=\\s)|$)", "!"));
        replacementMacros.add(new ReplacementMacro("(?i)(\\s|^)(exclamation|exclaimation) (mark|point)((?=\\s)|$)", "!"));

        macroRules.add(new MacroRule() {
            @Override
            public void applyRule(final List<WordBlock> wordblocks, Map<String, Object> context) {
                if (wordblocks == null || context == null) {
                    return;
                }

                // Apply the replacement macro rules
                for (final ReplacementMacro macro : replacementMacros) {
                    // Each macro is a separate pass over the list, and later passes see the blocks
                    // that earlier passes inserted.
                    processWordBlocks(wordblocks, macro.pattern, new TokenProcessor() {
                        @Override
                        public boolean processTokens(boolean lastTokenMatched, ArrayList<String> tokens, int insertIndex) {
                            if (tokens.size() > 0) {
                                boolean hasWords = false;
                                for (String token:tokens) {
                                    // Empty tokens, and lone spaces ahead of the first
                                    // non-matching token, create no block.
                                    if (token.length() == 0 || (!hasWords && token.equals(" ")))  {
                                        // Empty space before any word
                                        continue;
                                    }
                                    WordBlock tokenWB;
                                    if (token.matches(macro.pattern)) {
                                        // The matched text becomes a block that shows the
                                        // punctuation. The spoken words, with a space prepended,
                                        // are kept as an alternative ScoredWord with score 1.0.
                                        tokenWB = new WordBlock(macro.replacement);
                                        tokenWB.getWords().add(new ScoredWord(" " + token, 1.0));
                                        wordblocks.add(insertIndex, tokenWB);

                                        lastTokenMatched = true;
                                    } else {
                                        hasWords = true;
                                        tokenWB = new WordBlock(token);
                                        wordblocks.add(insertIndex, tokenWB);

                                        lastTokenMatched = false;
                                    }
                                    // Blocks are inserted in token order starting at insertIndex,
                                    // the position where the group's first removed block used to
                                    // be.
                                    insertIndex++;
                                }
                            }
                            // The flag is overwritten for each token, so the value passed in is
                            // returned only when every token was skipped.
                            return lastTokenMatched;
                        }
                    });
                }
            }
        });
    }

    /**
     * For each match in the text built from all blocks, collects the blocks whose range lies
     * within the match. The scan stops at the first block for which matchedRange.isAfter is true,
     * and a match that contains no whole block is dropped.
     */
    private ArrayList<ArrayList<WordBlock>> matchedWordBlocks(List<WordBlock> wordblocks, String pattern) {
        String sentence = WordBlockHelper.createStringFromWordBlocks(wordblocks);

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(sentence);

        ArrayList<ArrayList<WordBlock>> matchedWordBlocks = new ArrayList<ArrayList<WordBlock>>();

        while (m.find()) {
            WordBlock.WordBlockRange matchedRange = new WordBlock.WordBlockRange(m.start(), m.end());
            ArrayList<WordBlock> wordBlocks = new ArrayList<WordBlock>();

            for (WordBlock wb : wordblocks) {
                if (matchedRange.contains(wb.getRange())) {
                    wordBlocks.add(wb);
                } else if (matchedRange.isAfter(wb.getRange())) {
                    break;
                }
            }

            if (wordBlocks.size() > 0) {
                matchedWordBlocks.add(wordBlocks);
            }
        }

        return matchedWordBlocks;
    }

    /**
     * All match groups are computed from the list as it was before any change.
     */
    private void processWordBlocks(List<WordBlock> wordblocks, String pattern, TokenProcessor tokenProcessor) {
        ArrayList<ArrayList<WordBlock>> matchedWordBlocks = matchedWordBlocks(wordblocks, pattern);

        if (matchedWordBlocks.size() > 0) {
            int firstIndex;
            String sentence;
            boolean lastTokenMatched = false;

            for (ArrayList<WordBlock> wordBlocks : matchedWordBlocks) {
                // Start applying macro index at the position of the first match
                firstIndex = wordblocks.indexOf(wordBlocks.get(0));
                // Each group's first block is looked up in the current list, and a group whose
                // first block is no longer there is skipped.
                if (firstIndex == -1) {
                    continue;
                }
                sentence = WordBlockHelper.createStringFromWordBlocks(wordBlocks);
                // The group's blocks are removed before the new ones are inserted at firstIndex,
                // which then marks where the group began.
                wordblocks.removeAll(wordBlocks);
                // Split the sentence into tokens that either matches or does not match the pattern
                // Processing these tokens to create new word blocks using the specific tokenProcessor
                ArrayList<String> tokens = new ArrayList<String>();
                Matcher m = Pattern.compile(pattern).matcher(sentence);
                int lastMatchEnd = 0;
                // Splits the text into alternating runs of matching and non-matching text. With
                // the comma pattern, "a comma b" gives "a", " comma" and " b".
                while (m.find()) {
                    if (lastMatchEnd != m.start()) {
                        tokens.add(sentence.substring(lastMatchEnd, m.start()));
                    }
                    tokens.add(sentence.substring(m.start(), m.end()));
                    lastMatchEnd = m.end();
                }
                if (lastMatchEnd < sentence.length()) {
                    tokens.add(sentence.substring(lastMatchEnd, sentence.length()));
                }

                if (tokenProcessor != null) {
                    lastTokenMatched = tokenProcessor.processTokens(lastTokenMatched, tokens, firstIndex);
                }
            }

            // Ranges are recomputed once, after every group for this pattern has been replaced.
            WordBlockHelper.updateRangesForWordBlocks(wordblocks);
        }
    }

    /**
     * Runs every rule in construction order on the same list. The replacement and
     * sentence-capitalization rules do nothing when context is null.
     */
    public static void applyMacroRules(List<WordBlock> wordblocks, Map<String, Object> context) {

        for (MacroRule rule : sInstance.mRules) {
            rule.applyRule(wordblocks, context);
        }
    }

    /**
     * Lowercases the word, then uppercases its first word character, so "hELLO" gives "Hello" and
     * "(ok" gives "(Ok". A word with no word character is returned unchanged, not lowercased.
     */
    public static String capitalizeFirstLetter(String word) {
        if (word == null || word.length() == 0) {
            return word;
        }

        StringBuilder sb = new StringBuilder(word.toLowerCase());
        Pattern p = Pattern.compile("\\w");
        Matcher m = p.matcher(sb.toString());
        if (m.find()) {
            int position = m.start();
            sb.setCharAt(position, Character.toUpperCase(word.charAt(position)));
            word = sb.toString();
        }

        return word;
    }

    /**
     * Receives one match group split into matching and non-matching runs, plus the list position
     * to insert at. It returns whether the last block it created was a replacement.
     */
    private interface TokenProcessor {
        public boolean processTokens(boolean lastTokenMatched, ArrayList<String> tokens, int insertIndex);
    }
}
