/*
 * Describes a shape: its image, thumbnail and two recording paths, a folder, an order, a flat flag
 * and outline points. Its extended info is a plist XML string, which is parsed when set, with
 * linkToPage read as a linked photo index and originTransform read as a JSON number array.
 * getTranslate takes the translation from the last two entries of that array. compareTo sorts by
 * order and treats a missing order as equal to anything.
 */
package com.alvovan.lib.repository.model;

import android.util.Pair;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import xmlwise.Plist;

public class Shape implements Comparable<Shape> {

    private static final String TRANSFORM_KEY = "originTransform";
    private String mFilePath;
    private String mFilePathRecording1;
    private String mFilePathRecording2;
    private String mFilePathThumb;
    private String mFolderPath;
    private Integer mOrder;
    private boolean mFlat;
    private List<Point> mPoints;
    private Map<String, Object> mParsedInfo;
    private String mExtendedInfo;
    /**
     * -1 means no linked photo, and it stays so unless extended info holds linkToPage.
     */
    private int mLinkToPhoto = -1;
    private Double[] mParsedTransform;

    public Shape() {

    }

    public List<Point> getPoints() {
        return mPoints;
    }

    public void setPoints(List<Point> points) {
        mPoints = points;
    }

    public String getExtendedInfo() {
        return mExtendedInfo;
    }

    public void setExtendedInfo(String extendedInfo) {
        // The raw text is kept even when parsing fails. Values parsed by an earlier call remain
        // when the new text lacks the keys or is null.
        this.mExtendedInfo = extendedInfo;
        // Parsing plist XML then saving the data in local map
        if (extendedInfo != null) {
            try {
                mParsedInfo = Plist.fromXml(extendedInfo);
                if (mParsedInfo != null && mParsedInfo.containsKey("linkToPage")) {
                    // The cast requires linkToPage to be a plist integer. Any other type throws
                    // and is caught below, leaving the link unchanged.
                    mLinkToPhoto = (Integer) mParsedInfo.get("linkToPage");
                }

                String transform = (String) mParsedInfo.get(TRANSFORM_KEY);
                if (transform != null) {
                    // The value is a JSON array of numbers such as "[1,0,0,1,12.5,-4]".
                    mParsedTransform = new Gson().fromJson(transform, Double[].class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getLinkedPhoto() {
        return mLinkToPhoto;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public String getFilePathFirstRecording() {
        return mFilePathRecording1;
    }

    public void setFilePathFirstRecording(String filePath) {
        this.mFilePathRecording1 = filePath;
    }

    public String getFilePathSecondRecording() {
        return mFilePathRecording2;
    }

    public void setFilePathSecondRecording(String filePath) {
        this.mFilePathRecording2 = filePath;
    }

    public String getFilePathThumb() {
        return mFilePathThumb;
    }

    public void setFilePathThumb(String filePath) {
        this.mFilePathThumb = filePath;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        this.mFolderPath = folderPath;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    @Override
    public int compareTo(Shape another) {
        // A null order on either side makes the pair compare equal; otherwise they sort ascending
        // by value.
        if (getOrder() != another.getOrder() && getOrder() != null && another.getOrder() != null) {
            return getOrder().compareTo(another.getOrder());
        }
        return 0;
    }

    public boolean isFlat() {
        return mFlat;
    }

    public void setFlat(boolean flat) {
        this.mFlat = flat;
    }

    public Pair<Double, Double> getTranslate() {
        // With [1,0,0,1,12.5,-4] this returns (12.5, -4). No transform, or one with fewer than 3
        // entries, gives (0, 0).
        if (mParsedTransform != null && mParsedTransform.length >= 3) {
            return new Pair<>(mParsedTransform[mParsedTransform.length - 2],
                    mParsedTransform[mParsedTransform.length - 1]);
        }
        return new Pair<>(0.0, 0.0);
    }
}
