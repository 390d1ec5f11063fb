/*
 * Models one timed comment overlaid on a 512 by 384 virtual screen: its text, the mail commands
 * parsed into color, size and position, and the layout and motion derived from them. The
 * constructor and setText parse the input, and prepareAdd then applies controller defaults and
 * computes width, speed, line height and starting X in that order. Placement pairs a compute*NextY
 * result with a list kept sorted by the matching add*Order method, and setY records the chosen top
 * or bottom. Naka comments scroll right to left, while ue and shita comments stay centered for a
 * fixed span of vpos. Each draw advances X from the vpos last seen.
 */
package com.dalnonix.nicojplayer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dalnonix.nicojplayer.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

public class MessageChat {
    /**
     * 表示位置：中央
     */
    public static final int POS_NAKA = 0;
    /**
     * 表示位置：上
     */
    public static final int POS_UE = 1;
    /**
     * 表示位置：下
     */
    public static final int POS_SHITA = 2;

    /**
     * フォントサイズタイプ：大
     */
    public static final int FONTSIZE_TYPE_BIG = 0;
    /**
     * フォントサイズタイプ：中
     */
    public static final int FONTSIZE_TYPE_MEDIUM = 1;
    /**
     * フォントサイズタイプ：小
     */
    public static final int FONTSIZE_TYPE_SMALL = 2;

    /**
     * 次のコメントとの縦の余白
     */
    public static final int MARGIN_NEXT = 5;
    /**
     * 次のコメントとの縦の余白（複数行で文字を小さくした場合）
     */
    public static final int MARGIN_NEXT_SMALL = 3;

    //上・下コメントの表示時間（vpos）
    public final static int DISPLAY_TIME_VPOS_UE = 380;
    public final static int DISPLAY_TIME_VPOS_SHITA = 380;

    /**
     * Group 1 is the text between leading and trailing newline runs, and it replaces the text only
     * when this finds a match.
     */
    private static String PATTERN_REMOVE_EDGE_LF = "^\\n+(.*)\\n+$";
    /**
     * Any run of four or more newlines is matched here and collapsed to three in setText.
     */
    private static String PATTERN_ADJUST_STRAIGHT_LF = "\\n{4,}";
    /**
     * Each thread has its own cached Matcher, held softly, so setText can hand it back to
     * Util.getMatcher instead of building a new one each call.
     */
    private static ThreadSoftReference<Matcher> mMatcherRemoveEdgeLF = new ThreadSoftReference<Matcher>();
    private static ThreadSoftReference<Matcher> mMatcherAdjustStraightLF = new ThreadSoftReference<Matcher>();
    //表示位置（POS_NAKA, POS_UE, POS_SHITA）
    private int mPos;
    //フォントサイズ（ピクセル単位）
    private int mFontSize;
    //mFontsizeがBIG, MEDIUM, SMALLのどれに属するか
    private int mFontSizeType = -1;
    //文字の色
    private int mColor;
    //次のコメントとの余白
    private int mMarginNext = MARGIN_NEXT;
    //ＮＧコメントの種類（0はＮＧではない）
    private int mNgType = 0;

    /**
     * Null stands for no text at all; setText maps an empty string to null, and draw and
     * computeWidth both check for it.
     */
    private String mText;
    /**
     * Holds one entry per newline-separated line, or stays null for single-line text; getHeight,
     * setY and draw all branch on null.
     */
    private ArrayList<String> mSplitText;

    //表示タイミング
    private long mVpos;
    private String mMail;
    private String mUserId;
    private int mScore;
    private long mDate;

    //コメントを配置したY座標
    private int mVirtualY;
    //テキストを描画するベースラインのY座標
    private float mY;
    //テキストを描画するX座標
    private float mX;
    //１行分の高さ
    private int mLineHeight;
    //テキストのWidth
    private int mWidth;
    //横方向の移動速度（vposあたりのピクセル）
    private float mSpeed;
    /**
     * When set, draw outlines the comment in red.
     */
    private boolean mMySendComment;

    //前回X座標を計算したvpos
    long mLastVpos;

    //デフォルトの設定
    private boolean mIsDefaultColor;
    /**
     * These record whether setMail fell back to a default, so setDefaultSetting knows which values
     * the controller may replace.
     */
    private boolean mIsDefaultFontSize;
    private boolean mIsDefaultPos;

    //１行分の高さ
    private int mHeight = 0;

    public static final int COLOR_WHITE        = 0xFFFFFFFF;
    public static final int COLOR_RED          = 0xFFFF0000;
    public static final int COLOR_PINK         = 0xFFFF8080;
    public static final int COLOR_ORANGE       = 0xFFFFCC00;
    public static final int COLOR_YELLOW       = 0xFFFFFF00;
    public static final int COLOR_GREEN        = 0xFF00FF00;
    public static final int COLOR_CYAN         = 0xFF00FFFF;
    public static final int COLOR_BLUE         = 0xFF0000FF;
    public static final int COLOR_PURPLE       = 0xFFC000FF;
    public static final int COLOR_BLACK        = 0xFF000000;
    public static final int COLOR_TRUERED      = 0xFFCC0033;
    public static final int COLOR_PASSIONORANGE= 0xFFFF6600;
    public static final int COLOR_MADYELLOW    = 0xFF999900;
    public static final int COLOR_ELEMENTALGREEN=0xFF00CC66;
    public static final int COLOR_MARINEBLUE   = 0xFF33FFFC;
    public static final int COLOR_NOBLEVIOLET  = 0xFF6633CC;

    /**
     * The vpos is stored before setMail runs because setMail shifts mVpos relative to whatever it
     * already holds.
     */
    public MessageChat(int groupId, String mail, long vpos, int no, long date, String userId, int score) {
        mMail = mail;
        setVpos(vpos);
        mUserId = userId;
        mScore = score;

        mDate = date;
        setMail(mMail);
    }

    /**
     * Tokens are space-separated and lowercased, and in each of the three groups the first token
     * that sets a value wins. One token can set color, size and position together. Names are found
     * with contains, so the shorter base names exclude their longer variants, and only black must
     * match exactly. Naka adds 50 to mVpos, ue and shita subtract 50 and stop at 0, and the
     * default is naka, which also adds 50. For example "ue big red" gives red, big, position ue
     * and vpos 1000 becoming 950.
     */
    public void setMail(String mail) {
        boolean is_colored = false;
        boolean is_fontsize = false;
        boolean is_pos = false;
        if(mail != null) {
            String[] strings = mail.toLowerCase(Locale.getDefault()).split(" ");

            for (String s : strings) {
                if (s.startsWith("#")) {
                    if (!is_colored && s.length() >= 1) {
                        try {
                            // The alpha byte is forced to 0xFF, so "#ff0000" gives 0xFFFF0000; a
                            // bare "#" or non-hex text throws and is skipped, leaving the color
                            // unset.
                            mColor = 0xFF000000 | Integer.parseInt(s.substring(1), 16);
                            is_colored = true;
                        } catch (NumberFormatException ignore) {

                        }
                    }
                } else {
                    if (s.contains("white")) {
                        if (!is_colored) {
                            mColor = COLOR_WHITE;
                            is_colored = true;
                        }

                    } else if (s.contains("red") && !s.contains("truered")) {
                        if (!is_colored) {
                            mColor = COLOR_RED;
                            is_colored = true;
                        }

                    } else if (s.contains("pink")) {
                        if (!is_colored) {
                            mColor = COLOR_PINK;
                            is_colored = true;
                        }
                    } else if (s.contains("orange") && !s.contains("passionorange")) {
                        if (!is_colored) {
                            mColor = COLOR_ORANGE;
                            is_colored = true;
                        }
                    } else if (s.contains("yellow") && !s.contains("madyellow")) {
                        if (!is_colored) {
                            mColor = COLOR_YELLOW;
                            is_colored = true;
                        }
                    } else if (s.contains("green") && !s.contains("elementalgreen")) {
                        if (!is_colored) {
                            mColor = COLOR_GREEN;
                            is_colored = true;
                        }
                    } else if (s.contains("cyan")) {
                        if (!is_colored) {
                            mColor = COLOR_CYAN;
                            is_colored = true;
                        }
                    } else if (s.contains("blue") && !s.contains("marineblue")) {
                        if (!is_colored) {
                            mColor = COLOR_BLUE;
                            is_colored = true;
                        }
                    } else if (s.contains("purple")) {
                        if (!is_colored) {
                            mColor = COLOR_PURPLE;
                            is_colored = true;
                        }

                    } else if (s.equals("black")) {
                        if (!is_colored) {
                            mColor = COLOR_BLACK;
                            is_colored = true;
                        }

                    } else if (s.contains("truered")) {
                        if (!is_colored) {
                            mColor = COLOR_TRUERED;
                            is_colored = true;
                        }

                    } else if (s.contains("passionorange")) {
                        if (!is_colored) {
                            mColor = COLOR_PASSIONORANGE;
                            is_colored = true;
                        }

                    } else if (s.contains("madyellow")) {
                        if (!is_colored) {
                            mColor = COLOR_MADYELLOW;
                            is_colored = true;
                        }

                    } else if (s.contains("elementalgreen")) {
                        if (!is_colored) {
                            mColor = COLOR_ELEMENTALGREEN;
                            is_colored = true;
                        }

                    }else if (s.contains("marineblue")) {
                        if (!is_colored) {
                            mColor = COLOR_MARINEBLUE;
                            is_colored = true;
                        }

                    }else if (s.contains("nobleviolet")) {
                        if (!is_colored) {
                            mColor = COLOR_NOBLEVIOLET;
                            is_colored = true;
                        }
                    }
                }

                if (s.contains("big")) {
                    if (!is_fontsize) {
                        mFontSizeType = FONTSIZE_TYPE_BIG;
                        mFontSize = ComApplication.getFontSizeBig();
                        // Line height is the font size plus a fifth of it, truncated, so 24 gives
                        // 24 + 4 = 28.
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                        is_fontsize = true;
                    }

                } else if (s.contains("medium")) {
                    if (!is_fontsize) {
                        mFontSizeType = FONTSIZE_TYPE_MEDIUM;
                        mFontSize = ComApplication.getFontSizeMedium();
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                        is_fontsize = true;
                    }

                } else if (s.contains("small")) {
                    if (!is_fontsize) {
                        mFontSizeType = FONTSIZE_TYPE_SMALL;
                        mFontSize = ComApplication.getFontSizeSmall();
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                        is_fontsize = true;
                    }
                }

                if (s.contains("naka")) {
                    if (!is_pos) {
                        mPos = POS_NAKA;
                        is_pos = true;
                        mVpos += 50;
                    }

                } else if (s.contains("ue")) {
                    // Color tokens such as blue, truered and marineblue also contain "ue", so they
                    // are excluded here to keep them from setting the top position.
                    if (!is_pos && !s.contains("blue") && !s.contains("truered") && !s.contains("marineblue")) {
                        mPos = POS_UE;
                        is_pos = true;
                        mVpos -= 50;
                        if (mVpos < 0) {
                            mVpos = 0;
                        }
                    }
                } else if (s.contains("shita")) {
                    if (!is_pos) {
                        mPos = POS_SHITA;
                        is_pos = true;
                        mVpos -= 50;
                        if (mVpos < 0) {
                            mVpos = 0;
                        }
                    }
                }
            }
        }
        if(!is_colored) {
            mColor = COLOR_WHITE;
        }
        mIsDefaultColor = !is_colored;
        if(!is_fontsize) {
            mFontSizeType = FONTSIZE_TYPE_MEDIUM;
            mFontSize = ComApplication.getFontSizeMedium();
            mLineHeight = mFontSize + (int) (mFontSize * 0.2);
        }
        mIsDefaultFontSize = !is_fontsize;
        if(!is_pos) {
            mPos = POS_NAKA;
            mVpos += 50;
        }
        mIsDefaultPos = !is_pos;
    }

    public String getMail() {
        return mMail;
    }

    /**
     * Width is taken from the widest line for multi-line text. Top and bottom comments wider than
     * the 512-pixel screen are scaled to fit: width 1024 at font 24 with line height 28 becomes
     * font 12, line height 14 and width 512.
     */
    public void computeWidth(Paint paint) {
        if(mText == null) {
            mWidth = 0;
        } else {
            paint.setTextSize(mFontSize);
            if(mSplitText != null) {
                float width = 0;
                for(String t : mSplitText) {
                    width = Math.max(paint.measureText(t), width);
                }
                mWidth = (int)width;
            } else {
                mWidth = (int)paint.measureText(mText);
            }
            if((mPos == POS_SHITA || mPos == POS_UE) &&
                    mWidth > 512) {
                mFontSize = 512 * mFontSize / mWidth;
                mLineHeight = 512 * mLineHeight / mWidth;
                mWidth = 512;
            }
        }
    }

    public void computeSpeed() {
        if(mPos == POS_SHITA || mPos == POS_UE) {
            mSpeed = 0;
        } else {
            // Negative speed moves leftwards, covering width plus 512 pixels in getCommentSpeed()
            // vpos, so the comment travels from x = 512 to x = -width; width 88 and speed 400 give
            // -1.5 pixels per vpos.
            mSpeed = -(float) (mWidth + 512) / ComApplication.getCommentSpeed();
        }
    }

    /**
     * The paint's text size is set but unused here; mHeight copies the line height, which
     * computeWidth may already have scaled.
     */
    public void computeLineHeight(Paint paint) {
        paint.setTextSize(mFontSize);
        mHeight = mLineHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Black text gets a light grey shadow so it stays readable; every other color gets a black
     * one.
     */
    public int getShadowColor() {
        return (mColor == COLOR_BLACK)?0xFFD0D0D0:COLOR_BLACK;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getFontSizeType() {
        return mFontSizeType;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public int getPos() {
        return mPos;
    }

    public int getLineHeight() {
        return mLineHeight;
    }

    /**
     * Fixed comments are centered horizontally, and scrolling ones start at the right edge, 512.
     */
    public int getStartX() {
        if(mPos == POS_SHITA || mPos == POS_UE) {
            return (512 - mWidth)/2;
        } else {
            return 512;
        }
    }

    /**
     * At vposCurrent = mVpos - 100 the result equals getStartX, so a naka comment enters at the
     * right edge 100 vpos before its stored vpos.
     */
    public float computeX(long vposCurrent) {
        return mSpeed*(vposCurrent - mVpos + 100) + getStartX();
    }

    /**
     * 前回計算したvposからの差分でX座標を更新する
     */
    public float computeXRelatively(long vposCurrent) {
        mX += mSpeed * (vposCurrent - mLastVpos);
        mLastVpos = vposCurrent;
        return mX;
    }

    /**
     * Must run after computeSpeed, since it seeds mX and mLastVpos that computeXRelatively later
     * builds on.
     */
    public void initializeX(long vposCurrent) {
        mX = mSpeed*(vposCurrent - mVpos + 100) + getStartX();
        mLastVpos = vposCurrent;
    }

    /**
     * For naka and ue, y is the top edge and the baseline sits ascent below it; for shita, y is
     * the bottom edge and the baseline is raised by descent plus one font size per extra line. The
     * return value is the edge where the next comment in that position would start: below for naka
     * and ue, above for shita.
     */
    public int setY(int y, Paint paint){
        mVirtualY = y;
        paint.setTextSize(mFontSize);
        switch(mPos) {
            case POS_NAKA:
            case POS_UE:
                mY = y - paint.ascent();
                y += getHeight();
                break;
            case POS_SHITA:
                mY = y - paint.descent();
                if(mSplitText != null) {
                    mY -= mFontSize * (mSplitText.size() - 1);
                }
                y -= getHeight();
                break;
        }
        return y;
    }

    public int getY() {
        return mVirtualY;
    }

    /**
     * Gives the same value setY returned: the far edge of this comment's block in its stacking
     * direction.
     */
    public int getNextY() {
        switch(mPos) {
            case POS_NAKA:
            case POS_UE:
                return mVirtualY + getHeight();
            case POS_SHITA:
                if(mSplitText == null) {
                    return mVirtualY - getHeight();
                } else {
                    return mVirtualY - getHeight();
                }
        }
        return mVirtualY + getHeight();
    }

    public float getDrawX() {
        return mX;
    }

    public float getDrawY() {
        return mY;
    }

    /**
     * Stacks upward from the bottom edge 384 over a list sorted bottom-first. It stops at the
     * first comment whose bottom lies at or below our proposed top, and otherwise moves just above
     * that comment. If no room is left, a random bottom is chosen so the whole block stays on
     * screen: height 50 gives 384 - nextInt(334), a value from 51 to 384.
     */
    public int computeShitaNextY(List<MessageChat> shitaChats, Random random) {
        int proposeY = 384;
        for(MessageChat currentShita : shitaChats) {
            if(proposeY - getHeight() >= currentShita.getY()) {
                break;
            }
            proposeY = currentShita.getNextY();
        }
        if(proposeY - getHeight() < 0) {
            if(getHeight() >= 384) {
                proposeY = 384;
            } else {
                proposeY = 384 - random.nextInt(384 - getHeight());
            }
        }
        return proposeY;
    }

    /**
     * Keeps the list sorted by Y descending, inserting before the first comment whose Y is not
     * greater than ours.
     */
    public void addShitaOrder(List<MessageChat> shitaChats) {
        int i = 0;
        for(MessageChat currentShita : shitaChats) {
            if(getY() >= currentShita.getY()) {
                break;
            }
            i++;
        }
        shitaChats.add(i, this);
    }

    /**
     * Mirrors the bottom case from the top edge 0 over a list sorted by ascending Y. It stops at
     * the first gap tall enough for this comment. On overflow a random top from 0 to 383 - height
     * is chosen.
     */
    public int computeUeNextY(List<MessageChat> ueChats, Random random) {
        int proposeY = 0;
        for(MessageChat currentUe : ueChats) {
            if(getHeight() + proposeY <= currentUe.getY()) {
                break;
            }
            proposeY = currentUe.getNextY();
        }
        if(getHeight() + proposeY > 384) {
            if(getHeight() >= 384) {
                proposeY = 0;
            } else {
                proposeY = random.nextInt(384 - getHeight());
            }
        }
        return proposeY;
    }

    /**
     * Keeps the list ordered by ascending Y, inserting before the first comment at or below our Y.
     */
    public void addUeOrder(List<MessageChat> ueChats) {
        int i = 0;
        for(MessageChat currentUe : ueChats) {
            if(getY() <= currentUe.getY()) {
                break;
            }
            i++;
        }
        ueChats.add(i, this);
    }

    /**
     * Unlike the ue and shita searches, this scans every scrolling comment without stopping early.
     * It moves below any comment that starts above our proposed bottom and whose right edge is
     * still right of our left edge at either mVpos or mVpos plus the comment speed. Overflow falls
     * back to a random top as in computeUeNextY.
     */
    public int computeNakaNextY(long vposCurrent, List<MessageChat> nakaChats, Random random) {
        int proposeY = 0;
        for (MessageChat currentNaka : nakaChats) {
            if (getHeight() + proposeY > currentNaka.getY()) {
                // 表示開始時と終了時のどちらかで先行コメントに重なるなら下にずらす
                float x1 = currentNaka.computeXRelatively(mVpos) + currentNaka.getWidth();
                float x2 = computeX(mVpos);
                int speed = ComApplication.getCommentSpeed();
                // These calls move the other comment's stored X and mLastVpos to these vpos
                // values; the linear motion keeps its later positions correct.
                float x1Last = currentNaka.computeXRelatively(mVpos + speed) + currentNaka.getWidth();
                float x2Last = computeX(mVpos + speed);

                if (x1 > x2 || x1Last > x2Last) {
                    proposeY = currentNaka.getNextY();
                }
            }
        }

        if (getHeight() + proposeY > 384) {
            if (getHeight() >= 384) {
                proposeY = 0;
            } else {
                proposeY = random.nextInt(384 - getHeight());
            }
        }
        return proposeY;
    }

    /**
     * Orders by ascending Y, and among equal Y by ascending next Y, so the naka search meets
     * higher and shorter blocks first.
     */
    public void addNakaOrder(List<MessageChat> nakaChats) {
        int i = 0;
        for( MessageChat currentNaka : nakaChats) {
            if(getY() > currentNaka.getY()) {
                i++;
                continue;
            }
            if(getY() != currentNaka.getY() || getNextY() <= currentNaka.getNextY()) {
                break;
            }
            i++;
        }
        nakaChats.add(i, this);
    }

    /**
     * Runs after the mail has been parsed, because updateFontSizeBySplitText shrinks according to
     * the font size type that setMail chose.
     */
    public void setText(String text) {
        mText = text;
        if(text != null) {
            if(text.length() == 0) {
                mText = null;
            } else {
                // 前後の改行を取り除く
                boolean isCreateMatcherRemoveEdgeLF = false;
                Matcher m = mMatcherRemoveEdgeLF.getValue();
                if (m == null) {
                    isCreateMatcherRemoveEdgeLF = true;
                }
                m = Util.getMatcher(m, PATTERN_REMOVE_EDGE_LF, text);
                // Only a matcher newly made for this thread is stored; an existing one is assumed
                // to be reused by Util.getMatcher.
                if(isCreateMatcherRemoveEdgeLF) {
                    mMatcherRemoveEdgeLF.setValue(m);
                }
                if(m.find()) {
                    text = m.group(1);
                }

                // 4つ以上連続する改行を3つにまとめる
                boolean isCreateMatcherAdjustStraightLF = false;
                m = mMatcherAdjustStraightLF.getValue();
                if (m == null) {
                    isCreateMatcherAdjustStraightLF = true;
                }
                m = Util.getMatcher(m, PATTERN_ADJUST_STRAIGHT_LF, text);
                if(isCreateMatcherAdjustStraightLF) {
                    mMatcherAdjustStraightLF.setValue(m);
                }
                try {
                    text = m.replaceAll("\n\n\n");
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even if replaceAll throws, so the text with its edges already trimmed
                    // is kept.
                    mText = text;
                }

                setSplitText(mText);
                updateFontSizeBySplitText();
            }
        }
    }

    /**
     * Splits on every newline and keeps empty lines, so "a\nb\n\nc" gives a, b, an empty line and
     * c. Text with no newline leaves mSplitText as it was.
     */
    private void setSplitText(String text) {
        int start = 0;
        int index = text.indexOf('\n');

        if(index >= 0) {
            mSplitText = new ArrayList<String>();
            do {
                mSplitText.add(text.substring(start, index));
                start = index + 1;//'\n'の分だけ+1
                index = text.indexOf('\n', start);
            } while (index >= 0);
            mSplitText.add(text.substring(start));
        }
    }

    /**
     * Many-line comments shrink by 8 pixels with a tighter margin: big at 3 or more lines, medium
     * at 5, small at 7, and only if the new size stays above 2. For example, medium 24 with five
     * lines becomes 16, with line height 19.
     */
    private void updateFontSizeBySplitText() {
        if(mSplitText != null) {
            int lines = mSplitText.size();
            switch (mFontSizeType) {
                case FONTSIZE_TYPE_BIG:
                    if (lines >= 3 && mFontSize - 8 > 2) {
                        mFontSize -= 8;
                        mMarginNext = MARGIN_NEXT_SMALL;
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                    }
                    break;
                case FONTSIZE_TYPE_MEDIUM:
                    if (lines >= 5 && mFontSize - 8 > 2) {
                        mFontSize -= 8;
                        mMarginNext = MARGIN_NEXT_SMALL;
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                    }
                    break;
                case FONTSIZE_TYPE_SMALL:
                    if (lines >= 7 && mFontSize - 8 > 2) {
                        mFontSize -= 8;
                        mMarginNext = MARGIN_NEXT_SMALL;
                        mLineHeight = mFontSize + (int) (mFontSize * 0.2);
                    }
                    break;
            }
        }
    }

    public String getText() {
        return mText;
    }

    public long getDate() {
        return mDate;
    }

    /**
     * X comes from computeXRelatively, so each draw also updates the stored position. Lines are
     * spaced by mFontSize, not mLineHeight, which matches getHeight for multi-line text.
     */
    public void draw(long vpos, Canvas canvas, Paint paint, MessageChatController controller){
        if( canvas == null || mText == null) {
            return;
        }
        paint.setTextSize(getFontSize());
        float x = computeXRelatively(vpos);
        float y = getDrawY();
        paint.setShadowLayer(1.2f, 1.8f, 1.8f, getShadowColor());
        paint.setColor(getColor());
        if (mSplitText == null) {
            canvas.drawText(mText, x, y, paint);
        } else {
            for (String text : mSplitText) {
                canvas.drawText(text, x, y, paint);
                y += mFontSize;
            }
        }

        if(mMySendComment){
            drawFrame(canvas, paint, COLOR_RED, x);
        }
    }

    /**
     * The frame spans the block's height upward from mVirtualY for bottom comments and downward
     * otherwise. Shadow is cleared and style restored, while color and shadow are left changed
     * because draw sets both again before drawing text.
     */
    private void drawFrame(Canvas canvas, Paint paint, int color, float x) {
        int bottom, top;
        if (mPos == POS_SHITA) {
            bottom = mVirtualY - 1;
            top = mVirtualY - getHeight();
        } else {
            top = mVirtualY;
            bottom = mVirtualY + getHeight() - 1;
        }
        paint.setColor(color);
        paint.setShadowLayer(0, 0, 0, 0);
        Paint.Style lastStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, top, x + mWidth - 1, bottom, paint);
        paint.setStyle(lastStyle);
    }

    /**
     * Single-line height is the line height plus margin; multi-line height is font size times line
     * count plus margin, so 24 pixels over 3 lines with margin 5 gives 77.
     */
    private int getHeight() {
        if(mSplitText == null) {
            return mHeight + mMarginNext;
        } else {
            return mFontSize * mSplitText.size() + mMarginNext;
        }
    }

    public int getSingleLineHeight() {
        return mHeight;
    }

    public long getVpos() {
        return mVpos;
    }

    /**
     * Resets mLastVpos as well, so relative X updates count from the new vpos.
     */
    public void setVpos(long vpos) {
        mVpos = vpos;
        mLastVpos = vpos;
    }

    /**
     * Both branches allow display from 200 vpos before the stored vpos, which is 100 vpos before a
     * naka comment reaches the right edge.
     */
    public boolean isDisplayedTiming(long vposCurrent) {
        long vpos;
        switch(mPos){
            default:
            case POS_NAKA:
                vpos = mVpos - 200;
                break;
            case POS_UE:
            case POS_SHITA:
                vpos = mVpos - 200;
                break;
        }
        return vposCurrent >= vpos;
    }
    /**
     * Fixed comments expire 380 vpos after their vpos. Scrolling ones expire once their right edge
     * passes -86, and checking this advances their stored X.
     */
    public boolean isRemovedTiming(long vposCurrent){
        if(mPos == POS_UE){
            if(vposCurrent > mVpos + DISPLAY_TIME_VPOS_UE){
                return true;
            }
        } else if(mPos == POS_SHITA){
            if(vposCurrent > mVpos + DISPLAY_TIME_VPOS_SHITA){
                return true;
            }
        } else {
            float currentX = computeXRelatively(vposCurrent);
            if(currentX + getWidth() < -86.0f){//もう見えないので消す
                return true;
            }
        }
        return false;
    }

    /**
     * MessageChatをvposの昇順で並べる
     */
    private static final Comparator<MessageChat> sVposComparator = new Comparator<MessageChat>() {
        @Override
        public int compare(MessageChat object1, MessageChat object2) {
            // The long difference is cast to int, giving a negative result when the first comment
            // is earlier.
            return (int)(object1.mVpos - object2.mVpos);
        }
    };

    public static Comparator<MessageChat> getVposComparator() {
        return sVposComparator;
    }

    /**
     * Replaces only the values setMail left at defaults with the controller's settings. A replaced
     * font size also overwrites any shrink from updateFontSizeBySplitText, while mMarginNext keeps
     * its value.
     */
    public void setDefaultSetting(MessageChatController controller) {
        if(mIsDefaultColor) {
            mColor = controller.getDefaultColor();
        }
        if(mIsDefaultFontSize) {
            mFontSize = controller.getDefaultFontSize();
            mFontSizeType = controller.getDefaultFontSizeType();
            mLineHeight = controller.getDefaultLineHeight();
        }
        if(mIsDefaultPos) {
            mPos = controller.getDefaultPos();
        }
    }

    /**
     * The order matters: defaults fix the font size before width is measured, width must exist for
     * speed, line height is copied after computeWidth may scale it, and initializeX needs the
     * final speed and start X.
     */
    public void prepareAdd(MessageChatController controller, Paint paintText, long vpos) {
        setDefaultSetting(controller);
        computeWidth(paintText);
        computeSpeed();
        computeLineHeight(paintText);
        initializeX(vpos);
    }

    public void setMySendComment() {
        mMySendComment = true;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public int getScore() {
        return mScore;
    }

    public int getNgType() {
        return mNgType;
    }

    public void setNgType(int ngType) {
        mNgType = ngType;
    }
}
