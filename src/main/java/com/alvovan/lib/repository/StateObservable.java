package com.alvovan.lib.repository;

import android.os.AsyncTask;

import java.util.Observable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A model object that loads in the background. Observers are told of every change of the loading
 * state, and of the progress the loading task publishes.
 */
public abstract class StateObservable extends Observable {

    public enum State {
        NOT_LOADED,
        LOADING,
        LOADED,
        LOADING_FAILED
    }

    /**
     * Loads its owner on a background thread. The result becomes the owner's state on the main
     * thread; a task that throws leaves the owner in LOADING_FAILED.
     */
    public static abstract class LoadingTask extends AsyncTask<Void, Float, State> {

        private final StateObservable owner;

        public LoadingTask(StateObservable owner) {
            this.owner = owner;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            owner.setChanged();
            owner.notifyObservers(values[0]);
        }

        @Override
        protected void onPostExecute(State result) {
            owner.setState(result);
        }

        @Override
        protected void onCancelled(State result) {
            owner.setState(State.LOADING_FAILED);
        }
    }

    /**
     * A task may block waiting for the tasks of its parts (album, photos, questions), so every
     * task gets a thread of its own rather than a place in a bounded pool.
     */
    private static final Executor LOADING_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "LoadingTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile State state = State.NOT_LOADED;

    private LoadingTask loadingTask;

    protected abstract LoadingTask createLoadingTask();

    /**
     * Starts loading unless it is loading or loaded already; then the running or finished task is
     * returned and nobody is notified.
     */
    public LoadingTask prepareAsync() {
        LoadingTask task;
        boolean changed;
        synchronized (this) {
            if (loadingTask != null && (state == State.LOADING || state == State.LOADED)) {
                return loadingTask;
            }
            loadingTask = createLoadingTask();
            task = loadingTask;
            changed = state != State.LOADING;
            state = State.LOADING;
        }
        if (changed) {
            setChanged();
            notifyObservers(State.LOADING);
        }
        task.executeOnExecutor(LOADING_EXECUTOR);
        return task;
    }

    protected void setState(State newState) {
        if (state != newState) {
            state = newState;
            setChanged();
            notifyObservers(newState);
        }
    }

    public void setLoading() {
        setState(State.LOADING);
    }

    public void setLoaded() {
        setState(State.LOADED);
    }

    public boolean isLoaded() {
        return state == State.LOADED;
    }

    public boolean isLoading() {
        return state == State.LOADING;
    }

    public boolean isLoadingFailed() {
        return state == State.LOADING_FAILED;
    }

    public boolean isNotLoaded() {
        return state == State.NOT_LOADED;
    }
}
