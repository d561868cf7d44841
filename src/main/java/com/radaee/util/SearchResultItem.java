/*
 * Carries one text-search hit: its running number, page, character index, per-character
 * rectangles, the text split into before, match and after fragments, and the search string length.
 * Values come from the full constructor or from the setters, and toString joins them into a single
 * line.
 */
package com.radaee.util;

import java.io.Serializable;

public class SearchResultItem implements Serializable
{
    /*
    [] - number of search result within the document
    000 - page number
    0 - index of char (matching right now)
    <<NRP>> - before matching part
    Machine Support Plate - matching part
    <<NRP>> - after matching part
     */
    private Integer mNumber;
    private Integer mPage;
    private Integer mIChar;
    /**
     * This field is package-private and has no setter, so only the full constructor or code in
     * this package fills it.
     */
    float[][] mCharsRectPositions;
    private String mText_framePre;
    private String mText_main;
    private String mText_framePost;
    /**
     * Only the full constructor sets this field, since it has no setter.
     */
    private Integer mSearchStringLength;

    /**
     * Every field stays null until the setters fill it.
     */
    public SearchResultItem()
    {}

    public SearchResultItem(Integer sId, Integer sPage, Integer sIChar, float[][] sCharsRectPositions, String sText_framePre, String sText_main, String sText_framePost, Integer sSearchStringLength)
    {
        mNumber = sId;
        mPage = sPage;
        mIChar = sIChar;
        mCharsRectPositions = sCharsRectPositions;
        mText_framePre = sText_framePre;
        mText_main = sText_main;
        mText_framePost = sText_framePost;
        mSearchStringLength = sSearchStringLength;
    }

    /* SETTER */
    public void setNumber(Integer id) { mNumber = id; }
    public void setPage(Integer page) { mPage = page; }
    public void setIChar(Integer sIChar) { mIChar = sIChar; }
    public void setTextFramePre(String text_FramePre) { mText_framePre = text_FramePre; }
    public void setTextMain(String text_Main) { mText_main = text_Main; }
    public void setTextFramePost(String text_FramePost) { mText_framePost = text_FramePost; }


    /* GETTER */
    public Integer getNumber()
    {
        return mNumber;
    }
    /**
     * The page is unboxed to int here, so this throws NullPointerException if the page was never
     * set, for example after the empty constructor.
     */
    public int getPage()
    {
        return mPage;
    }
    public float[][] getCharsRectPositions() { return mCharsRectPositions; }
    public Integer getIChar() {
        return mIChar;
    }
    public String getTextFramePre() {return mText_framePre; }
    public String getTextMain() {return mText_main; }
    public String getTextFramePost() {return mText_framePost; }
    public Integer getSearchStringLength() {return mSearchStringLength; }


    @Override
    public String toString()
    {
        // Number 1, fragments "ab", "cd" and "ef", page 5 and character index 12 give "[1] abcdef
        // - 5 - (12)".
        return "[" + mNumber + "] " + mText_framePre + mText_main + mText_framePost + " - " + mPage + " - (" + mIChar + ")";
    }

}
