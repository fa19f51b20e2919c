package com.alvovan.lib.views.popovers;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;

import java.io.File;

/**
 * Popover that asks where a new photo comes from: the camera, which writes to
 * getCameraOutputFile(), or the photo album. The answer arrives in the activity's
 * onActivityResult with REQUEST_CODE_CAMERA or REQUEST_CODE_ALBUM.
 */
public class ImportImagePopover {

    public static final int REQUEST_CODE_CAMERA = 2;
    public static final int REQUEST_CODE_ALBUM = 3;

    /**
     * The one file the camera writes to; it is deleted once its picture is read.
     */
    public static File getCameraOutputFile() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return new File(folder, "import_image.jpg");
    }

    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, int topPosition, int leftPosition) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.import_image_popover_layout);

        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, leftPosition, topPosition);

        popoverView.findViewById(R.id.camera_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraOutputFile()));
                activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
                popoverView.dissmissPopover(true);
            }
        });

        popoverView.findViewById(R.id.album_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                activity.startActivityForResult(intent, REQUEST_CODE_ALBUM);
                popoverView.dissmissPopover(true);
            }
        });

        return popoverView;
    }
}
