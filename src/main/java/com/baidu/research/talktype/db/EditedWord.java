/*
 * Holds a beginning word and the word it ends as, and rejects null or empty values at
 * construction. Both fields are final, so an instance keeps the pair it was built with.
 */
package com.baidu.research.talktype.db;

public class EditedWord
{
    private final String mBegin;
    private final String mEnd;

    public EditedWord(final String begin, final String end)
    {
        mBegin = begin;
        mEnd = end;

        if (mBegin == null || mBegin.isEmpty())
        {
            throw new IllegalArgumentException("Begin of EditedWord cannot be null or empty");
        }

        if (mEnd == null || mEnd.isEmpty())
        {
            throw new IllegalArgumentException("End of EditedWord cannot be null or empty");
        }
    }

    public String getBegin()
    {
        return mBegin;
    }

    public String getEnd()
    {
        return mEnd;
    }
}
