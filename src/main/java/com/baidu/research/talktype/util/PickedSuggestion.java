/*
 * Serializable record of one remembered pick: the alternatives seen, the word chosen and how many
 * times in a row it was chosen.
 */
package com.baidu.research.talktype.util;

import java.io.Serializable;
import java.util.ArrayList;

public class PickedSuggestion implements Serializable {
    public static final long serialVersionUID = -5705024380057015186L;
    public ArrayList<String> suggestionList;
    public String pickedSuggestion;
    public Integer frequency;
}
