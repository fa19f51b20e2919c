/*
 * Edits an album's photos and writes the result to albumModal.plist inside the album's folder. A
 * constructor prepares the folder, either copying name and retina setting from an existing album
 * or generating fresh random IDs; fillPhotosWith then wraps an existing album's photos and records
 * the baseline count. save removes directories no photo claims, serialises every photo in list
 * order, renders a cover image, builds the modal map with paths relative to the folder, and resets
 * change tracking. isAlbumChanged compares against the baseline from fillPhotosWith or the last
 * save.
 */
package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xmlwise.Plist;

public class MutableAlbum extends Album {

	/**
	 * Next number tried for a "photoN" folder name; it only grows, so names handed out in one
	 * session never repeat.
	 */
	private int incremental = 0;
	private List<MutablePhoto> mutablePhotos;
	/**
	 * Photo count at the last fill or save; isAlbumChanged reports a change when the current list
	 * size differs from it.
	 */
	private int originalPhotoCount = 0;
	private boolean changedFlag = false;

	private String basePath;

	/**
	 * The photo list starts empty until fillPhotosWith is called; destinationPath becomes the
	 * folder every file is written to and is created if missing.
	 */
	public MutableAlbum(Album album, String destinationPath) {
		super(album.getName(), null, album.isRetina());
		basePath = destinationPath; 
		new File(basePath).mkdirs();
		mutablePhotos = new ArrayList<MutablePhoto>();
	}

	public MutableAlbum() {
		super(null, null, true);
		// The folder path equals the unique id, so the folder created under DESTINATION_FOLDER
		// carries that id as its name.
		uniqueId = UUID.randomUUID().toString();
		folderPath = uniqueId;
		basePath = SettingsWrapper.DESTINATION_FOLDER + File.separator + getUniqueId();
		new File(basePath).mkdirs();
		originID = UUID.randomUUID().toString();
		mutablePhotos = new ArrayList<MutablePhoto>();
	}

	/**
	 * Appends wrapped photos and adopts the source's identity fields; the baseline is taken
	 * afterwards so a freshly filled album is not reported as changed.
	 */
	public void fillPhotosWith(Album album, String basePath) {

		for (Photo photo : album.getPhotos()) {
			mutablePhotos.add(new MutablePhoto(photo));
		}

		this.uniqueId     = album.getUniqueId();
		this.originID     = album.getOriginID();
		this.folderPath   = album.getFolderPath();

		this.musicFile    = album.getMusicFile(); 
		
		originalPhotoCount = mutablePhotos.size();
	}

	@Override
	public List<MutablePhoto> getPhotos() {
		return mutablePhotos;
	}

	public MutablePhoto addPhotoFromBitmap(Bitmap bitmap) {
		String path = "photo" + (incremental++);
		File f = new File(basePath + File.separator + path);

		// Skips names whose file already exists: with photo0 and photo1 on disk and incremental at
		// 0, it settles on photo2 and leaves incremental at 3.
		while(f.exists()) {
			path = "photo" + (incremental++);
			f = new File(basePath + File.separator + path);
		}

		MutablePhoto mutablePhoto = MutablePhoto.createQuestionPhotoFromImage(bitmap, basePath, path);

		mutablePhotos.add(mutablePhoto);

		return mutablePhoto;
	}


	public void save(Context context) throws IOException, NullPointerException {

		int order = 0;

		// Runs before serialising, so directories matching no current photo are deleted before the
		// modal is written.
		removeUnusedFiles();

		ArrayList<Map<String, Object>> mutablePhotoModalCollection = new ArrayList<Map<String, Object>>();

		MutablePhoto coverPhoto = null;

		for (MutablePhoto mutablePhoto: mutablePhotos) {

			// The cover is the first ready photo, else the first photo, else null for an empty
			// album.
			if (coverPhoto == null && mutablePhoto.isReady()) {
				coverPhoto = mutablePhoto;
			}

			Map<String, Object> photo = mutablePhoto.save();
			photo.put("order", order++);

			mutablePhotoModalCollection.add(photo);
		}

		if (coverPhoto == null && mutablePhotos.size() > 0) {
			coverPhoto = mutablePhotos.get(0);
		}

		String tempName = getName();

		if (tempName == null || tempName.isEmpty() ) {
			// generateNewGameName also stores the name on this album.
			tempName = generateNewGameName();

		}

		Bitmap coverImage = Utils.generateCoverFromPhoto(coverPhoto, context, tempName, getCoverType()); 
		if (coverImage != null) {
			try {
				FileOutputStream fos = new FileOutputStream(futureCoverImagePath());
				coverImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Map<String, Object> modal = new HashMap<String, Object>();
		modal.put("ManagedObjectName", "Album");
		modal.put("coverType"        , getCoverType());
		modal.put("coverImagePath"   , coverPhoto == null ? null : coverPhoto.getImagePath());
		modal.put("date"             , (this.date == null ? new Date() : this.date));
		modal.put("modifedDate"      , new Date());
		modal.put("folderPath"       , getFolderPath());
		modal.put("isReady"          , (isReadyToPlay() ? 1 : 0));
		modal.put("isRetina"         , (isRetina ? 1 : 0));
		modal.put("musicFile"        , getMusicFile()); 
		modal.put("name"             , tempName); 
		modal.put("order"            , this.order); 
		modal.put("originId"         , originID); 
		modal.put("uniqueId"         , getUniqueId()); 
		modal.put("photos"           , mutablePhotoModalCollection);

		modal.put("photosEverAddedCount", mutablePhotoModalCollection.size());
		modal.put("productIdentifier"   , "");
		modal.put("highestScore"        , 0);
		modal.put("version"             , 0);
		modal.put("shuffleType"         , 0);
		docVersion = docVersion == null ? DOC_VERSION : docVersion;
		modal.put("docVersion"          , DOC_VERSION);        

		// Applied to the whole map, including each photo map in the photos list, before writing
		// the plist.
		updatePathes(modal);

		Plist.storeObject(modal, basePath + File.separator + "albumModal.plist");

		// Resets the baseline and the change mark so later change checks compare against what was
		// just saved.
		originalPhotoCount = mutablePhotoModalCollection.size();
		changedFlag = false;
	}

	/**
	 * Starts from the game count plus one and rescans the whole list after each clash: with two
	 * games named "Game 3" and "Game 4", it tries 3, then 4, and returns "Game 5".
	 */
	private String generateNewGameName() {
		List<Game> observableList = Repository.getInstance().getItems();

		int counter = observableList.size() + 1;
		String defaultName = "Game " + counter;

		while(true) {
			boolean existName = false;

			for(Game game : observableList) {
				if(game.getName() != null && game.getName().equals(defaultName)) {
					counter++;
					defaultName = "Game " + counter;
					existName = true;
					break;
				}
			}

			if(!existName) {
				setName(defaultName);
				return defaultName;
			}
		}
	}

	private void removeUnusedFiles() {
		File file = new File(basePath);

		File[] files = file.listFiles();
		// Only directories are judged; one is kept when its absolute path ends with some photo's
		// folder path.
		for(File f : files) {
			if(f.isDirectory()) {
				String path = f.getAbsolutePath();
				boolean used = false;
				for(MutablePhoto photo : mutablePhotos) {
					if(path.endsWith(photo.getFolderPath())) {
						used = true;
						break;
					}
				}

				if(!used) {
					Utils.deleteRecursive(f);
				}
			}
		}
	}
	
	private String futureCoverImagePath() {
		return basePath + File.separator + "shareImage.png";
	};
	
	/**
	 * Makes all string paths in the modal relative to the album folder
	 */
	@SuppressWarnings("unchecked")
	private void updatePathes(Map<String, Object> map) {
		for (String key : map.keySet()) {

			Object object = map.get(key);

			if (object instanceof String) {
				String string = (String) object;
				// With basePath "/a/b", a value "/a/b/photo0/img.png" becomes "photo0/img.png".
				map.put(key, string.replace(basePath + File.separator, ""));
			}
			else if (object instanceof Map<?,?>){
				updatePathes((Map<String, Object>) object);
			}
			else if (object instanceof List<?>) {
				List<Object> objects = (List<Object>) object;
				// Inside lists only maps are visited; strings held directly in a list keep their
				// full paths.
				for (Object obj: objects) {
					if (obj instanceof Map<?,?>) {
						updatePathes((Map<String, Object>) obj);
					}
				}
			}
		}
	}

	@Override
	public boolean isReadyToPlay() {
		if(getPhotos() != null){
			for(Photo   photo : getPhotos()){
				// One ready photo is enough for the album to count as playable.
				if(photo.isReady())
					return true;
			}
		}
		return false;
	}
	
	public String getPath() {
		return basePath; 
	}
	
	public boolean isAlbumChanged() {
		boolean flag = false;
		
		if(originalPhotoCount != getPhotos().size() || changedFlag) {
			flag = true;
		}
		
		// Once the flag is true it stays true through the loop, so the result is true when the
		// count differs, changedFlag is set, or any photo reports a change.
		if(getPhotos() != null){
			for(MutablePhoto photo : getPhotos()){
				if(flag || photo.isPhotoChanged()) {
					flag = true;
				} else {
						flag = false;
				}
			}
		}

		return flag;
	}
	
	public void setAlbumChanged() {
		changedFlag = true;
	}
	
	@Override
	public void setName(String name) {
		// Only a non-null name different from the current one marks the album changed; setting
		// null changes the name without marking it.
		if(name != this.name && name != null && !name.equals(this.name)) {
			setAlbumChanged();
		}
		
		super.setName(name);
	}
	
	@Override
	public void setMusicFile(String musicFile) {
		if(musicFile != this.musicFile && musicFile != null && !musicFile.equals(this.musicFile)) {
			setAlbumChanged();
		}
		
		super.setMusicFile(musicFile);
	}
}
