package com.alvovan.lib.repository.model.mutable;

import com.alvovan.lib.repository.model.ActivityType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * An extended and mutable version of activity type model.<br/>
 * This model is used in the process of game making by the user.
 *
 */
public class MutableActivityType extends ActivityType {

	/**
	 * Starts true, so an activity created from a folder path counts as changed until save() runs.
	 * The copy constructor clears it.
	 */
	boolean activityChanged = true;

	public MutableActivityType(ActivityType activityType) {
		mExtendedInfoData = activityType.getExtendedInfoData();
		mFolderPath = activityType.getFolderPath();
		mActivityIntroRecordingPath = activityType.getActivityIntroRecordingPath();
		mReadingOnly = activityType.getReadingOnly();
		// The copy matches the stored activity, so there is nothing unsaved yet.
		activityChanged = false;
	}

	public MutableActivityType(String folderPath) {
		mFolderPath = folderPath;

		File folder = new File(mFolderPath);
		// Creates the folder up front so the recording file from getFutureQuestionRecordingPath
		// can be written into it.
		folder.mkdirs();
	}

	/**
	 * Must be called after a new activity recording was added
	 */
	public void questionRecordedSuccesfully(String path) {
		mActivityIntroRecordingPath = path;
		activityChanged = true;
	}

	/**
	 * Retrieve the path of a new recorded question audio file 
	 */
	public String getFutureQuestionRecordingPath() {
		// The file name is fixed, so each new recording in this folder replaces the last one.
		return mFolderPath + File.separator + "activity0.aac";
	}

	/**
	 * Returns the path of the current question recording
	 */
	public String getQuestionsRecordingPath() {
		return mActivityIntroRecordingPath;
	}

	/**
	 * @return true when an intro recording path is set
	 */
	@Override
	public boolean isCompleted() {
		return mActivityIntroRecordingPath != null;
	}
	
	public boolean isActivityChanged() {
		return activityChanged;
	}

	/**
	 * Sets the "Advance To Activity" flag of the current activity
	 */
	public void setAdvance(boolean advance) {
		// The map is created on first write. Every setter and save() does this, so extended info
		// is never null once written.
		if (mExtendedInfoData == null) {
			mExtendedInfoData = new HashMap<String, Object>();
		}
		mExtendedInfoData.put("advance", advance);
		activityChanged = true;
	}

	/**
	 * @return Current activity modal as key-value pairs
	 */
	public Map<String, Object> save() {

		Map<String, Object> modal = new HashMap<String, Object>();
		modal.put("ManagedObjectName", "Activity");
		modal.put("filePathIntroRecording", mActivityIntroRecordingPath);
		modal.put("folderPath", mFolderPath);
		// No shapes are written from here, so this is always an empty list.
		modal.put("shapes", new ArrayList<Map<String, Object>>());

		if (mExtendedInfoData == null) {
			mExtendedInfoData = new HashMap<String, Object>();
		}

		// Extended info is stored as the UTF-8 bytes of a plist string, not as a nested map. An
		// empty map still yields a plist.
		String plist = Plist.toPlist(mExtendedInfoData); 
		byte[] bytes = plist.getBytes(Charset.forName("UTF-8"));
		modal.put("extendedInfo", bytes);
		// The caller is expected to store the returned map, because the change flag is already
		// cleared.
		activityChanged = false;
		return modal;
	}
	
	/**
	 * Unlike isCompleted, an empty path counts as no recording here.
	 */
	public boolean hasRecording() {
		return mActivityIntroRecordingPath != null && 
				!mActivityIntroRecordingPath.isEmpty();
	}

	String getBasePath() {
		return mFolderPath; 
	}

	public void setFunMode(boolean value) {
		if (mExtendedInfoData == null) {
			mExtendedInfoData = new HashMap<String, Object>();
		}
		mExtendedInfoData.put("funMode", value);
		activityChanged = true;
	}

	public void setShowShape(boolean value) {
		if(mExtendedInfoData == null) {
			mExtendedInfoData = new HashMap<String, Object>();
		}
		mExtendedInfoData.put("showShape", value);
		activityChanged = true;
	}
	
	public void setPuzzleStyle(PuzzleStyle style) {
		if(mExtendedInfoData == null) {
			mExtendedInfoData = new HashMap<String, Object>();
		}
		mExtendedInfoData.put("ShapePuzzleTheme", style.getMarker());
		activityChanged = true;
	}
}
