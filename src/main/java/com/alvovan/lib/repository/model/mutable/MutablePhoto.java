package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A mutable version of the photo model, used while the user makes a game.<br/>
 * The photo has its own folder (photo0, photo1, ... in the album folder) holding its image, its
 * thumbnail and a subfolder per question or activity.
 */
public class MutablePhoto extends Photo {

	private static final String IMAGE_FILE = "image.jpg";
	private static final String THUMB_FILE = "thumb.jpg";
	private static final int THUMB_WIDTH = 200;

	private List<MutableQuestion> mutableQuestions = new ArrayList<MutableQuestion>();

	private boolean photoChanged = false;

	private int incremental = 0;

	private MutablePhoto(String folderPath) {
		this.folderPath = folderPath;
		mActivities = new ArrayList<ActivityType>();
	}

	/**
	 * A copy of a loaded photo, with copies of its questions and activities.
	 */
	public MutablePhoto(Photo photo) {
		folderPath = photo.getFolderPath();
		imagePath = photo.getImagePath();
		thumbImagePath = photo.getThumbImagePath();
		order = photo.getOrder();
		mEngineType = photo.getEngineType();
		for (Question question : photo.getQuestions()) {
			mutableQuestions.add(new MutableQuestion(question, nextFolderPath("question")));
		}
		List<ActivityType> activities = new ArrayList<ActivityType>();
		if (photo.getActivities() != null) {
			for (ActivityType activityType : photo.getActivities()) {
				activities.add(new MutableActivityType(activityType));
			}
		}
		setActivities(activities);
	}

	/**
	 * Makes the photo folder basePath/name and writes the image and its thumbnail into it. The
	 * photo has no engine until an action is added.
	 */
	public static MutablePhoto createQuestionPhotoFromImage(Bitmap bitmap, String basePath, String name) {
		MutablePhoto photo = new MutablePhoto(basePath + File.separator + name);
		new File(photo.folderPath).mkdirs();
		photo.imagePath = photo.folderPath + File.separator + IMAGE_FILE;
		photo.thumbImagePath = photo.folderPath + File.separator + THUMB_FILE;
		int thumbHeight = Math.max(1, bitmap.getHeight() * THUMB_WIDTH / bitmap.getWidth());
		writeImage(bitmap, photo.imagePath);
		writeImage(Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, thumbHeight, true), photo.thumbImagePath);
		photo.photoChanged = true;
		return photo;
	}

	private static void writeImage(Bitmap bitmap, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A folder of this photo that does not exist yet: prefix0, prefix1, ...
	 */
	private String nextFolderPath(String prefix) {
		String path = folderPath + File.separator + prefix + (incremental++);
		while (new File(path).exists()) {
			path = folderPath + File.separator + prefix + (incremental++);
		}
		return path;
	}

	/**
	 * Null while no engine is chosen.
	 */
	@Override
	public EngineType getEngineType() {
		return mEngineType;
	}

	@Override
	public List<MutableQuestion> getQuestions() {
		return mutableQuestions;
	}

	public boolean haveQuestions() {
		return !mutableQuestions.isEmpty();
	}

	public MutableQuestion addQuestion() {
		mEngineType = EngineType.QUESTION_ENGINE;
		MutableQuestion question = new MutableQuestion(nextFolderPath("question"));
		mutableQuestions.add(question);
		photoChanged = true;
		return question;
	}

	public void addReadingActivity() {
		mEngineType = EngineType.READING_ENGINE;
		MutableActivityType activityType = new MutableActivityType(nextFolderPath("activity"));
		activityType.setReadingOnly(true);
		mActivities.add(activityType);
		photoChanged = true;
	}

	public void addPuzzleActivity() {
		mEngineType = EngineType.PUZZLE_ENGINE;
		MutableActivityType activityType = new MutableActivityType(nextFolderPath("activity"));
		activityType.setPuzzleMode(true);
		mActivities.add(activityType);
		photoChanged = true;
	}

	/**
	 * Drops the questions with nothing recorded or traced and the activities without a
	 * recording. A photo left without actions has no engine.
	 */
	public void removeEmptyActions() {
		for (Iterator<MutableQuestion> it = mutableQuestions.iterator(); it.hasNext();) {
			if (it.next().isEmpty()) {
				it.remove();
			}
		}
		for (Iterator<ActivityType> it = mActivities.iterator(); it.hasNext();) {
			if (!((MutableActivityType) it.next()).hasRecording()) {
				it.remove();
			}
		}
		if (mutableQuestions.isEmpty() && mActivities.isEmpty()) {
			mEngineType = null;
		}
	}

	/**
	 * Changed when marked, or when a question or activity of it changed.
	 */
	public boolean isPhotoChanged() {
		if (photoChanged) {
			return true;
		}
		for (MutableQuestion question : mutableQuestions) {
			if (question.isQuestionChanged()) {
				return true;
			}
		}
		for (ActivityType activityType : mActivities) {
			if (((MutableActivityType) activityType).isActivityChanged()) {
				return true;
			}
		}
		return false;
	}

	public void setPhotoChanged() {
		photoChanged = true;
	}

	/**
	 * @return the photo modal as key-value pairs, questions and activities ordered as listed.
	 */
	public Map<String, Object> save() throws IOException {
		Map<String, Object> modal = new HashMap<String, Object>();
		modal.put("ManagedObjectName", "Photo");
		modal.put("filePathImage", imagePath);
		modal.put("filePathImageThumb", thumbImagePath);
		modal.put("folderPath", folderPath);
		modal.put("engineType", mEngineType != null ? mEngineType.getEngineTypeMarker() : "");

		List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
		for (MutableQuestion question : mutableQuestions) {
			Map<String, Object> questionModal = question.save();
			questionModal.put("order", questions.size());
			questions.add(questionModal);
		}
		modal.put("questions", questions);

		List<Map<String, Object>> activities = new ArrayList<Map<String, Object>>();
		for (ActivityType activityType : mActivities) {
			Map<String, Object> activityModal = ((MutableActivityType) activityType).save();
			activityModal.put("order", activities.size());
			activities.add(activityModal);
		}
		modal.put("activities", activities);

		photoChanged = false;
		return modal;
	}
}
