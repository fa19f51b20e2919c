/*
 * Holds an album's settings and its list of photos, and loads those photos in the background. The
 * loading task, created here for the StateObservable base, waits on each photo's own prepareAsync
 * in list order, so one photo loads at a time. After each photo it publishes progress as the
 * number done over the list size. getReadyPhotos and isReadyToPlay read the photos' states, so
 * their answers change while that task runs.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Business POJO Class for Album item: the photos of a game and its settings.
 */
public class Album extends StateObservable {

    public static final Double DOC_VERSION = 1.0;

    protected String name;

    protected String uniqueId;

    protected String originID;

    protected String folderPath;

    protected String musicFile;

    protected Date date;

    protected Date modifiedDate;

    protected Date uploadDate;

    protected Double docVersion;

    protected boolean isRetina;

    protected Integer order;

    protected Integer coverType;

    /**
     * Kept as the constructor passes it in. It must be non-null before loading starts, because the
     * loading task iterates it without a null check.
     */
    private List<Photo> photos;

    public Album(String name, List<Photo> photos, boolean isRetina) {
        this.name = name;
        this.photos = photos;
        this.isRetina = isRetina;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRetina() {
        return isRetina;
    }

    public List<? extends Photo> getPhotos() {
        return photos;
    }

    /**
     * The photos that can be played now: loaded, with an action that is complete. Loading goes in
     * photo order, so the list grows at its end.
     */
    public List<Photo> getReadyPhotos() {
        List<Photo> readyPhotos = new ArrayList<Photo>();
        if (getPhotos() != null) {
            for (Photo photo : getPhotos()) {
                // Unlike isReadyToPlay, this also requires isLoaded, so a photo that reports ready
                // before it is loaded is left out.
                if (photo.isLoaded() && photo.isReady()) {
                    readyPhotos.add(photo);
                }
            }
        }
        return readyPhotos;
    }

    /**
     * True once any photo is ready.
     */
    public boolean isReadyToPlay() {
        if (getPhotos() != null) {
            for (Photo photo : getPhotos()) {
                // Only isReady is checked, so this can return true while getReadyPhotos is still
                // empty.
                if (photo.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getOriginID() {
        return originID;
    }

    public void setOriginID(String originID) {
        this.originID = originID;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getMusicFile() {
        return musicFile;
    }

    public void setMusicFile(String musicFile) {
        this.musicFile = musicFile;
    }

    public Integer getCoverType() {
        return coverType;
    }

    public void setCoverType(Integer coverType) {
        this.coverType = coverType;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDocVersion(Double docVersion) {
        this.docVersion = docVersion;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    /**
     * Loads the photos one after the other and publishes the share done after each, so observers
     * hear of every photo that becomes ready. The album fails when a photo fails.
     */
    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {
                // Starts as LOADED and can only change to LOADING_FAILED, so one failed photo
                // fails the album while the remaining photos still load.
                State result = State.LOADED;
                List<? extends Photo> photos = getPhotos();
                int i = 0;
                for (Photo photo : photos) {
                    State photoState;
                    try {
                        // get() blocks this background thread until the photo's own task finishes,
                        // which keeps the loads sequential.
                        photoState = photo.prepareAsync().get();
                    } catch (InterruptedException e) {
                        // An interrupted or failed wait counts as a failed photo instead of ending
                        // the loop.
                        photoState = State.LOADING_FAILED;
                    } catch (ExecutionException e) {
                        photoState = State.LOADING_FAILED;
                    }
                    if (photoState != State.LOADED) {
                        Log.e("Album", "Photo not loaded " + photo.getImagePath());
                        result = State.LOADING_FAILED;
                    }
                    i++;
                    // The float cast avoids integer division, which would publish 0 until the last
                    // photo. For example, 4 photos give 0.25, 0.5, 0.75 and 1.0.
                    publishProgress(((float) i) / photos.size());
                }
                // An empty photo list publishes no progress and returns LOADED.
                return result;
            }
        };
    }
}
