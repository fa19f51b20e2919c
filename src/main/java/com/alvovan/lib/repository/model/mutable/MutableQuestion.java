package com.alvovan.lib.repository.model.mutable;

import android.graphics.Bitmap;

import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

/**
 * A mutable version of the question model, used while the user makes a game.<br/>
 * New recordings, the shape image and the shape points go into the question's own folder inside
 * its photo folder; the folder is created when the first file is about to be written.
 */
public class MutableQuestion extends Question {

	private static final String QUESTION_RECORDING_FILE = "question.aac";
	private static final String ANSWER_RECORDING_FILE = "answer.aac";
	private static final String WRONG_RECORDING_FILE = "wrong.aac";
	private static final String SHAPE_IMAGE_FILE = "shape.png";
	private static final String SHAPE_FILE = "shape.plist";

	private final String folderPath;

	private boolean questionChanged;

	private boolean pointsChanged;

	/**
	 * A new, empty question; it counts as changed until saved.
	 */
	MutableQuestion(String folderPath) {
		this.folderPath = folderPath;
		questionChanged = true;
	}

	/**
	 * A copy of a loaded question; nothing unsaved yet.
	 */
	MutableQuestion(Question question, String folderPath) {
		this.folderPath = folderPath;
		name = question.getName();
		points = question.getPoints();
		shapePath = question.getShapePath();
		shapeImagePath = question.getShapeImagePath();
		questionsRecordingPath = question.getQuestionsRecordingPath();
		answerRecordingPath = question.getAnswerRecordingPath();
		wrongRecordingPath = question.getWrongRecordingPath();
		order = question.getOrder();
	}

	private String futurePath(String fileName) {
		new File(folderPath).mkdirs();
		return folderPath + File.separator + fileName;
	}

	public String getFutureQuestionRecordingPath() {
		return futurePath(QUESTION_RECORDING_FILE);
	}

	public String getFutureAnswerRecordingPath() {
		return futurePath(ANSWER_RECORDING_FILE);
	}

	public String getFutureWrongAnswerRecordingPath() {
		return futurePath(WRONG_RECORDING_FILE);
	}

	public void questionRecordedSuccesfully(String path) {
		questionsRecordingPath = path;
		questionChanged = true;
	}

	public void answerRecordedSuccesfully(String path) {
		answerRecordingPath = path;
		questionChanged = true;
	}

	public void wrongAnswerRecordedSuccesfully(String path) {
		wrongRecordingPath = path;
		questionChanged = true;
	}

	/**
	 * The points are written to the question folder by save().
	 */
	@Override
	public void setPoints(List<Point> points) {
		super.setPoints(points);
		pointsChanged = true;
		questionChanged = true;
	}

	/**
	 * Writes the answer shape image into the question folder. A null image (no shape traced)
	 * leaves the question without a shape image.
	 */
	public void saveShapeImage(Bitmap bitmap) {
		questionChanged = true;
		if (bitmap == null) {
			shapeImagePath = null;
			return;
		}
		String path = futurePath(SHAPE_IMAGE_FILE);
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			shapeImagePath = path;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isQuestionChanged() {
		return questionChanged;
	}

	/**
	 * Nothing recorded or traced yet.
	 */
	boolean isEmpty() {
		return !haveRecording() && !haveAnswerShape() && !haveAnswerRecording() && !haveWrongRecording();
	}

	/**
	 * @return the question modal as key-value pairs; changed points are written to the shape
	 * plist first.
	 */
	Map<String, Object> save() throws IOException {
		if (pointsChanged && points != null) {
			String path = futurePath(SHAPE_FILE);
			Plist.storeObject(pointsToPlist(points), path);
			shapePath = path;
		}

		Map<String, Object> modal = new HashMap<String, Object>();
		modal.put("ManagedObjectName", "Question");
		modal.put("Name", name);
		modal.put("filePathShape", shapePath);
		modal.put("filePathShapeImage", shapeImagePath);
		modal.put("filePathQuestionRecording", questionsRecordingPath);
		modal.put("filePathAnswerRecording", answerRecordingPath);
		modal.put("filePathWrongRecording", wrongRecordingPath);

		pointsChanged = false;
		questionChanged = false;
		return modal;
	}

	/**
	 * The points plist format: one {type, points} entry per point, points holding x and y as
	 * little-endian floats.
	 */
	private static List<Object> pointsToPlist(List<Point> points) {
		List<Object> entries = new ArrayList<Object>();
		for (Point point : points) {
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("type", point.getType());
			entry.put("points", ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
					.putFloat(point.getX()).putFloat(point.getY()).array());
			entries.add(entry);
		}
		return entries;
	}
}
