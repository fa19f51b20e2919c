/*
 * Adapts the photos of a MutableGame's album to a drag-and-drop grid: each photo becomes a tile,
 * followed by one trailing "Add photo" tile. view inflates a tile, fills its image, frame and
 * label from the photo's engine type, and attaches a PhotoViewWrapper that notifies observers with
 * its tag on delete or select. Drag reordering reaches setItemPosition, which moves photos inside
 * the album list while the add tile stays fixed last. addBitmap appends a photo and flags the next
 * render of the last photo tile to animate and then auto-select itself.
 */
package com.alvovan.lib.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.Utils;

import java.util.Observable;

@SuppressLint("NewApi")
public class GameCreatorGridAdapter implements DragDropGridAdapter {

    /**
     * Static and mutable: constructing any adapter on a large screen raises it to 4 for all
     * instances, and nothing sets it back to 3.
     */
    public static int COLUMNS_COUNT = 3;
    /**
     * Marker tag for the add-photo tile; isAddPhotoView compares with equals, so any Integer 0 tag
     * counts as the add tile.
     */
    public static Integer ADD_PHOTO_TAG = 0;
    private MutableGame game;
    private Context context;
    /**
     * Set by addBitmap and cleared once the last photo tile's animation has been started.
     */
    private boolean animateLastView = false;
    Typeface typeface;

    public GameCreatorGridAdapter(Context context) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
        if (Utils.isScreenLargerThanNormal(context)) {
            COLUMNS_COUNT = 4;
        }
        // Without a supplied game the adapter starts from a new empty one.
        game = MutableGame.createNewGame();
    }

    public GameCreatorGridAdapter(Context context, MutableGame game) {
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
        if (Utils.isScreenLargerThanNormal(context)) {
            COLUMNS_COUNT = 4;
        }
        this.game = game;
    }

    @Override
    public int itemCount() {
        // One extra slot for the add-photo tile, e.g. 5 photos give 6 items; a missing album or
        // photo list still gives the single add tile.
        if(game != null && game.getAlbum() != null && game.getAlbum().getPhotos() != null){
            return game.getAlbum().getPhotos().size() + 1;
        }

        return 1;
    }

    /**
     * currentState is set just before notifyObservers and reset to NORMAL straight after, so an
     * observer sees DELETE or SELECTED only during its callback.
     */
    public enum State {
        NORMAL,
        DELETE,
        SELECTED
    }

    /**
     * Holds one tile's views and reports user actions through java.util.Observable; observers
     * receive this wrapper and its tag, which is either a Photo or ADD_PHOTO_TAG.
     */
    public class PhotoViewWrapper extends Observable {
        private PhotoViewWrapper(View view) {
            imageView = (ImageView) view.findViewById(R.id.photo_image_view);
            frameImageView = (ImageView) view.findViewById(R.id.frame_image_view);
            textView = (TextView) view.findViewById(R.id.activity_text_view);
            iconImageView = (ImageView) view.findViewById(R.id.activity_image_view);
            deleteView = (ImageView) view.findViewById(R.id.delete_button);
            deleteView.setClickable(true);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete taps on the add-photo tile are ignored.
                    if(!isAddPhotoView()){
                        currentState = State.DELETE;
                        // Without setChanged, notifyObservers would not call any observer.
                        setChanged();
                        notifyObservers(tag);
                        currentState = State.NORMAL;
                    }

                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySelected();
                }
            });
        }

        public ImageView imageView;
        public ImageView frameImageView;
        public TextView textView;
        public ImageView iconImageView;
        public State currentState;
        public ImageView deleteView;
        public Object tag;

        public boolean isAddPhotoView(){
            return tag != null && tag.equals(ADD_PHOTO_TAG);
        }

        public void notifySelected(){
            currentState = State.SELECTED;
            setChanged();
            notifyObservers(tag);
            currentState = State.NORMAL;
        }
    }

    @Override
    public View view(final int index, final View.OnLongClickListener listener) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.game_creator_photo, null);

        Utils.setTypefaceToAllObject(view, typeface);

        final PhotoViewWrapper wrapper = new PhotoViewWrapper(view);
        // Default label colour; the no-engine branch below switches it to white.
        wrapper.textView.setTextColor(android.graphics.Color.rgb(15, 166, 219));
        int imageResId = R.drawable.photo_frame;

        String activityText = "";
        int activityDrawableId = 0;
        int imageDrawableId = 0;
        Bitmap imageBitmap = null;
        Object tag = null;

        // Any index at or beyond the photo count renders the add-photo tile, which with the normal
        // itemCount is only the last index.
        if(game.getAlbum() == null || game.getAlbum().getPhotos() == null || index >= game.getAlbum().getPhotos().size()){
            activityText = "Add photo";
            imageDrawableId = R.drawable.add_new_photo_image;
            tag = ADD_PHOTO_TAG;
            // setImageAlpha exists only from Jelly Bean on; older releases use setAlpha(int) with
            // the same 0 to 255 range.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                wrapper.imageView.setAlpha(255);
            }
            else{
                wrapper.imageView.setImageAlpha(255);
            }
        }
        else{
            Photo photo = game.getAlbum().getPhotos().get(index);

            imageBitmap = photo.getThumbImage(0);
            activityText = "Add activity";
            tag = photo;

            Photo.EngineType engineType = photo.getEngineType();
            // A photo with no engine assigned gets the red frame, white text and a dimmed image at
            // alpha 150 of 255, keeping the "Add activity" label.
            if (engineType == null) {
                imageResId = R.drawable.photo_frame_red;
                wrapper.textView.setTextColor(android.graphics.Color.WHITE);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    wrapper.imageView.setAlpha(150);
                }
                else{
                    wrapper.imageView.setImageAlpha(150);
                }
            } else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    wrapper.imageView.setAlpha(255);
                }
                else{
                    wrapper.imageView.setImageAlpha(255);
                }
                switch (engineType) {
                    case SOUNDBOARD_ENGINE:
                        activityDrawableId = R.drawable.engine_thumb_audio;
                        activityText = "Soundboard";
                        break;
                    case READING_ENGINE:
                        activityDrawableId = R.drawable.engine_thumb_reading;
                        activityText = "Reading";
                        break;
                    case VIDEO_ENGINE:
                        activityDrawableId = R.drawable.engine_thumb_video;
                        activityText = "Video";
                        break;
                    case QUESTION_ENGINE:
                        activityDrawableId = R.drawable.engine_thumb_question;
                        // The action count is shown only above one, e.g. 3 actions give "Question
                        // (3)" while 0 or 1 give plain "Question".
                        int actionsCount = photo.getActions()!= null ? photo.getActions().size() : 0;
                        activityText = "Question" + (actionsCount > 1 ? " (" + actionsCount + ")" : "");
                        break;
                    // Any other engine type keeps the "Add activity" label and no icon.
                    default:
                        break;
                }
            }
        }

        // The add tile shows a drawable resource; photo tiles show their thumbnail bitmap.
        if(imageDrawableId != 0){
            wrapper.imageView.setImageResource(imageDrawableId);
        }
        else{
            wrapper.imageView.setImageBitmap(imageBitmap);
        }

        wrapper.textView.setText(activityText);
        wrapper.textView.setGravity(activityDrawableId != 0 ? Gravity.LEFT : Gravity.CENTER);

        if (activityDrawableId != 0) {
            wrapper.iconImageView.setImageResource(activityDrawableId);
            // Indents the label past the engine icon by 30 dp on large screens or 20 dp otherwise,
            // converted to pixels.
            int leftPadding = Utils.isScreenLargerThanNormal(context) ? 30 : 20;
            leftPadding = (int) Utils.convertDpToPixel(leftPadding, context);
            wrapper.textView.setPadding(leftPadding, wrapper.textView.getPaddingTop(),
                    wrapper.textView.getPaddingRight(), wrapper.textView.getPaddingBottom());
            wrapper.textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        } else {
            wrapper.iconImageView.setImageBitmap(null);
            wrapper.textView.setPadding(0, wrapper.textView.getPaddingTop(),
                    wrapper.textView.getPaddingRight(), wrapper.textView.getPaddingBottom());
            wrapper.textView.setGravity(Gravity.CENTER);
        }

        wrapper.frameImageView.setImageResource(imageResId);

        view.setClickable(true);

        // The tag goes on the wrapper and the wrapper on the view, so grid code and observers can
        // tell which photo or the add tile a view stands for.
        wrapper.tag = tag;
        view.setTag(wrapper);

        // Only photo tiles get a long-click, and it passes the whole tile view, not the image
        // view, to the grid's listener.
        if (!wrapper.isAddPhotoView()) {
            wrapper.imageView.setLongClickable(true);
            wrapper.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onLongClick(view);
                }
            });
        }

        // itemCount() - 2 is the last photo because the final slot is the add tile; e.g. after a
        // fourth photo is added itemCount is 5 and index 3 animates, then selects itself when the
        // animation ends.
        if (animateLastView && index == itemCount() - 2) {
            Animation animate = AnimationUtils.loadAnimation(
                    this.context, R.anim.add_photo_anim);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    wrapper.notifySelected();

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animate);
            // Cleared on this render so later renders of the same index do not animate again.
            animateLastView = false;
        }

        return view;
    }

    @Override
    public int rowCount() {
        // Doubles keep the division from truncating before ceil; e.g. 7 items over 3 columns give
        // 2.33, rounded up to 3 rows.
        double count = itemCount();
        double columnCount = columnCount();
        double result = count / columnCount;
        result = Math.ceil(result);
        return (int) result;
    }

    @Override
    public int columnCount() {
        return COLUMNS_COUNT;
    }

    @Override
    public void setItemPosition(int itemOldPosition, int itemNewPosition) {
        setPosition(itemOldPosition, itemNewPosition);
    }

    /**
     * Removes then inserts, so second is an index in the list after removal; e.g. moving 0 to 2 in
     * [A, B, C] gives [B, C, A]. Both indexes must fall within the photo list or the List call
     * throws.
     */
    public void setPosition(int first, int second) {
        MutablePhoto photo = game.getAlbum().getPhotos().get(first);
        game.getAlbum().getPhotos().remove(first);
        game.getAlbum().getPhotos().add(second, photo);
        game.getAlbum().setAlbumChanged();
    }

    @Override
    public boolean shouldMoveItemAtIndex(int index) {
        // Keeps the trailing add-photo tile from being dragged.
        return index < game.getAlbum().getPhotos().size();
    }

    /**
     * Expects the game to have an album; the next view call for the new last photo tile animates
     * it.
     */
    public void addBitmap(Bitmap photo) {
        game.getAlbum().addPhotoFromBitmap(photo);
        animateLastView = true;
    }

    public MutableGame getGame() {
        return game;
    }
}
