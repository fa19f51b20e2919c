/*
 * Reads a plist-format XML album description and builds the album's object tree, resolving every
 * relative file name against the folder that holds the XML file. Loading walks top-down from the
 * album to its photos, from photos to their questions and activities, and from activities to their
 * shapes. Each list is sorted by its elements' natural order. Point outlines are not read then:
 * setShapesForActivity and setPointsForQuestion load them later from each shape's or question's
 * own plist file.
 */
package com.alvovan.lib.repository.model.loader;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.Shape;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

/**
 * Builds album objects from plist xml files.
 */
public class GameXmlRepresentation {

    /**
     * Returns Album object with parsed data from xml file
     *
     * @param path - full path for xml file
     * @return - Album Object, or null if the file could not be read or parsed
     */
    public static Album loadWithPath(String path) {
        Album album = null;
        try {
            // Relative paths in the plist are resolved against the XML file's parent folder. Only
            // IO and parse failures become null; a missing key or a value of an unexpected type
            // throws out of this method.
            XmlElement recordsNode = Xmlwise.loadXml(path);
            album = albumFromPlist(Plist.fromXmlElement(recordsNode), new File(path).getParentFile().getAbsolutePath());
        } catch (IOException | XmlParseException e) {
            album = null;
        }
        return album;
    }


    private static Album albumFromPlist(Map<String, Object> plist, String path) {
        Album _record = null;
        // A null or empty map yields null instead of an Album.
        if (plist != null && plist.size() != 0) {
            String name = (String) plist.get("name");
            String originID = (String) plist.get("originId");
            String uniqueID = (String) plist.get("uniqueId");
            String folderPath = (String) plist.get("folderPath");

            String musicFile = (String) plist.get("musicFile");
            // Values are cast to the types the plist parser produces, and a value of another type
            // throws ClassCastException.
            Integer order = (Integer) plist.get("order");
            Integer coverType = (Integer) plist.get("coverType");
            Integer isRetina = (Integer) plist.get("isRetina");
            Double docVersion = (Double) plist.get("docVersion");

            Date date = (Date) plist.get("date");
            Date modifiedDate = (Date) plist.get("modifedDate");
            Date uploadDate = (Date) plist.get("uploadDate");
            List<Photo> photos = photosFromPlist((List<Map<String, Object>>) plist.get("photos"), path);

            // determine resolution from the width of the first photo
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the image header, so outWidth is set without allocating pixels;
            // outWidth is -1 if the file cannot be decoded. The album needs at least one photo or
            // get(0) throws.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photos.get(0).getImagePath(), options);
            int imageWidth = options.outWidth;
            // isRetina is unboxed only when the width is 1024 or less, so a missing isRetina
            // throws only in that case. Example: width 2048 gives true whatever isRetina holds;
            // width 1024 with isRetina 0 gives false.
            boolean isHighResolution = (imageWidth > 1024 || isRetina == 1);

            _record = new Album(name, photos, isHighResolution);
            _record.setOrder(order);
            _record.setMusicFile(musicFile);
            _record.setCoverType(coverType);
            _record.setOriginID(originID);
            _record.setUniqueId(uniqueID);
            _record.setDate(date);
            _record.setDocVersion(docVersion);
            _record.setModifiedDate(modifiedDate);
            _record.setUploadDate(uploadDate);

            _record.setFolderPath(folderPath);
        }
        return _record;
    }

    private static List<Photo> photosFromPlist(List<Map<String, Object>> photoDataArray, String path) {
        List<Photo> _photos = new ArrayList<Photo>();
        Photo _photo;
        // The photos list must be present; a null list throws when iterated.
        for (Map<String, Object> photoData : photoDataArray) {
            _photo = new Photo();
            // A missing key is concatenated as the text null, so these paths are never null even
            // when the plist names no file.
            _photo.setImagePath(path + "/" + photoData.get("filePathImage"));
            _photo.setThumbImagePath(path + "/" + photoData.get("filePathImageThumb"));
            _photo.setQuestions(questionsFromPlist((List<Map<String, Object>>) photoData.get("questions"), path));
            _photo.setEngineType((String) photoData.get("engineType"));
            _photo.setActivities(getActivitiesFromPlist((List<Map<String, Object>>) photoData.get("activities"), path));
            _photo.setOrder((Integer) photoData.get("order"));
            _photo.setFolderPath(path + "/" + photoData.get("folderPath"));

            _photos.add(_photo);
        }
        // Sorted with Photo's natural ordering after all fields are set, so the order of entries
        // in the plist does not matter.
        Collections.sort(_photos);
        return _photos;
    }

    private static List<ActivityType> getActivitiesFromPlist(List<Map<String, Object>> activitiesDataArray, String path) {
        List<ActivityType> activitiesArray = new ArrayList<ActivityType>();
        // A missing activities list gives an empty list, unlike photos, questions and shapes,
        // which must be present.
        if (activitiesDataArray != null) {
            ActivityType _activity;
            for (Map<String, Object> extendedActivityData : activitiesDataArray) {
                _activity = new ActivityType();
                try {
                    // The extended info holds another plist document as raw bytes, decoded as
                    // UTF-8 and parsed. A missing entry or a parse failure is only printed, and
                    // setExtendedInfoData is then skipped.
                    String extendedInfo = new String((byte[]) extendedActivityData.get("extendedInfo"), "UTF-8");
                    _activity.setExtendedInfoData(Plist.fromXml(extendedInfo));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                _activity.setShapes(getActivityShapes(extendedActivityData, path));
                _activity.setActivityIntroRecordingPath(path + File.separator + extendedActivityData.get("filePathIntroRecording"));

                _activity.setFolderPath(path + File.separator + extendedActivityData.get("folderPath"));
                _activity.setOrder((Integer) extendedActivityData.get("order"));
                activitiesArray.add(_activity);
            }
            Collections.sort(activitiesArray);
        }
        return activitiesArray;
    }

    private static List<Shape> getActivityShapes(Map<String, Object> extendedActivityData, String path) {
        List<Shape> shapes = new ArrayList<Shape>();
        List<Map<String, Object>> shapesDataArray = (List<Map<String, Object>>) extendedActivityData.get("shapes");

        for (Map<String, Object> extendedShapeData : shapesDataArray) {
            Shape newShape = new Shape();
            try {
                // Shape extended info is kept as the decoded string and is not parsed here.
                String extendedInfo = new String((byte[]) extendedShapeData.get("extendedInfo"), "UTF-8");
                newShape.setExtendedInfo(extendedInfo);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            newShape.setFilePath(path + File.separator + extendedShapeData.get("filePath"));
            newShape.setFilePathFirstRecording(path + File.separator + extendedShapeData.get("filePathRecording1"));
            newShape.setFilePathSecondRecording(path + File.separator + extendedShapeData.get("filePathRecording2"));
            newShape.setFilePathThumb(path + File.separator + extendedShapeData.get("filePathThumb"));
            newShape.setFolderPath(path + File.separator + extendedShapeData.get("folderPath"));
            newShape.setOrder((Integer) extendedShapeData.get("order"));
            shapes.add(newShape);
        }
        Collections.sort(shapes);
        return shapes;
    }

    /**
     * Loads each shape's outline from its own plist file, which holds an array of path elements.
     * It needs the shapes and their file paths to be set first, as loadWithPath does.
     */
    public static void setShapesForActivity(ActivityType activity) {
        if (activity != null) {
            for (Shape shape : activity.getShapes()) {
                List<Point> pointsArray = new ArrayList<Point>();
                try {
                    Log.d(GameXmlRepresentation.class.getName(), "Loading points plist " + shape.getFilePath());

                    // The top-level object must be a list; anything else throws
                    // ClassCastException.
                    ArrayList<Object> pathArray = (ArrayList<Object>) Plist.loadObject(new File(shape.getFilePath()));

                    for (Object obj : pathArray) {
                        if (obj instanceof Map) {
                            Map<String, Object> pathObject = (Map<String, Object>) obj;
                            Integer type = (Integer) pathObject.get("type");
                            byte[] points = (byte[]) pathObject.get("points");
                            // Only the first eight bytes are read: two little-endian floats, x
                            // then y. Each path element therefore contributes one point, and
                            // elements with shorter data are skipped.
                            if (points.length >= 8) {
                                ByteBuffer bb = ByteBuffer.wrap(points, 0, 8).order(ByteOrder.LITTLE_ENDIAN);
                                float x = bb.getFloat();
                                float y = bb.getFloat();
                                pointsArray.add(new Point(type, x, y));
                            }
                        }
                    }
                } catch (XmlParseException e) {
                    e.printStackTrace();
                    // A failure in one file ends the whole method: earlier shapes keep their
                    // points, while this shape and later ones get none.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                Log.d(GameXmlRepresentation.class.getName(), "Loaded points plist " + shape.getFilePath());
                // Points are assigned only after the whole file parses, so a shape never holds a
                // partial list.
                shape.setPoints(pointsArray);
            }
        }
    }

    private static List<Question> questionsFromPlist(List<Map<String, Object>> questionsDataArray, String path) {
        List<Question> questions = new ArrayList<Question>();
        Question _question;
        // The questions list must be present; a null list throws when iterated.
        for (Map<String, Object> questionData : questionsDataArray) {
            _question = new Question();
            _question.setName((String) questionData.get("Name"));
            String pathShape = path + File.separator + questionData.get("filePathShape");
            _question.setShapePath(pathShape);
            String pathShapeImage = path + File.separator + questionData.get("filePathShapeImage");
            _question.setShapeImagePath(pathShapeImage);
            String pathQuestionsRecording = path + File.separator + questionData.get("filePathQuestionRecording");
            _question.setQuestionsRecordingPath(pathQuestionsRecording);
            String pathAnswerRecording = path + File.separator + questionData.get("filePathAnswerRecording");
            _question.setAnswerRecordingPath(pathAnswerRecording);
            String pathWrongRecording = path + File.separator + questionData.get("filePathWrongRecording");
            _question.setWrongRecordingPath(pathWrongRecording);

            _question.setOrder((Integer) questionData.get("order"));
            questions.add(_question);
        }
        // Sorted with Question's natural ordering after each question's paths and order are set.
        Collections.sort(questions);
        return questions;
    }

    /**
     * Uses the same point decoding as setShapesForActivity, for one question's shape file. On
     * failure it returns without setting any points.
     */
    public static void setPointsForQuestion(Question question) {
        List<Point> pointsArray = new ArrayList<Point>();
        try {
            Log.d(GameXmlRepresentation.class.getName(), "Loading " + question.getShapePath());
            ArrayList<Object> pathArray = (ArrayList<Object>) Plist.loadObject(new File(question.getShapePath()));
            for (Object obj : pathArray) {
                if (obj instanceof Map) {
                    Map<String, Object> pathObject = (Map<String, Object>) obj;
                    Integer type = (Integer) pathObject.get("type");
                    byte[] points = (byte[]) pathObject.get("points");
                    if (points.length >= 8) {
                        ByteBuffer bb = ByteBuffer.wrap(points, 0, 8).order(ByteOrder.LITTLE_ENDIAN);
                        float x = bb.getFloat();
                        float y = bb.getFloat();
                        pointsArray.add(new Point(type, x, y));
                    }
                }
            }
        } catch (XmlParseException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.d(GameXmlRepresentation.class.getName(), "Loaded " + question.getShapePath());
        question.setPoints(pointsArray);
    }
}
