/*
 * Shares a picture from the Cocos2d-x writable directory, together with text, through an
 * ACTION_SEND intent, and reports the outcome to native code. shareIntentWithPicture checks that
 * the file exists. If the file cannot be made readable by everyone, it copies it to the public
 * Pictures directory, first requesting WRITE_EXTERNAL_STORAGE when that permission is missing. The
 * pending name and text are kept in fields so that onRequestPermissionsResult can retry the share.
 * Work that needs an activity is posted on the app event bus, and results go through
 * shareCallbackWrapper to the native shareCallback.
 */
package org.cocos2dx.cpp.share;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PuzzleCraftApplication;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ShareAppLifecycleListener extends AppLifecycle
{
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ShareAppLifecycleListener sInstance;
    /**
     * Separates this listener's permission request from others, which fall through to the base
     * class.
     */
    private static final int PERMISSION_REQUEST_CODE = 82491;
    /**
     * Arguments saved while the permission request is pending, read back when its result arrives.
     */
    private String mPictureName;
    private String mShareText;

    public static ShareAppLifecycleListener getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ShareAppLifecycleListener();
        }
        return sInstance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            // Any entry that is not granted clears the flag; an empty grantResults array leaves it
            // true.
            boolean isAllGranted = true;

            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    isAllGranted = false;
                }
            }

            // Retries the share saved before the permission request, and only when every requested
            // permission was granted; otherwise the share fails.
            if (isAllGranted && (!TextUtils.isEmpty(mPictureName) || !TextUtils.isEmpty(mShareText)))
            {
                shareIntentWithPicture(mPictureName, mShareText);
            }
            else
            {
                shareCallbackWrapper(false);
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void shareIntentWithPicture(String pictureName, String shareText)
    {
        // An empty name fails the share at once; a null name throws NullPointerException here.
        if (pictureName.isEmpty())
        {
            shareCallbackWrapper(false);
            return;
        }

        // The picture is looked up by name directly under the Cocos2d-x writable path.
        File pictureFile = new File(Cocos2dxHelper.getCocos2dxWritablePath() + File.separator + pictureName);

        if (pictureFile.exists())
        {
            File fileToShare = pictureFile;

            // setReadable(true, false) asks for read access for all users; when that fails, a copy
            // in the public Pictures directory is shared instead.
            if (!pictureFile.setReadable(true, false))
            {
                // If Manifest.permission.WRITE_EXTERNAL_STORAGE is not granted - request it
                Context context = PuzzleCraftApplication.getAppInstance().getAppContext();
                int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without the permission the copy cannot be written, so the arguments are saved
                // and the request is posted to the activity. No callback is sent on this path; the
                // share resumes or fails in onRequestPermissionsResult.
                if (permission != PackageManager.PERMISSION_GRANTED)
                {
                    mPictureName = pictureName;
                    mShareText = shareText;
                    PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
                    {
                        @Override
                        public void run(Activity activity)
                        {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                        }
                    }));
                    return;
                }

                // The copy keeps the original file name inside the public Pictures directory.
                String newPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + pictureName;
                File copiedPictureFile = new File(newPath);

                try
                {
                    Files.copy(pictureFile, copiedPictureFile);
                    // The shared file is switched to the copy only after the copy succeeds.
                    fileToShare = copiedPictureFile;
                }
                catch (IOException error)
                {
                    // A failed copy reports failure and abandons the share.
                    shareCallbackWrapper(false);
                    error.printStackTrace();
                    return;
                }
            }

            // Declared final because the posted action below captures it.
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));

            PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithActivity(new AppActivity.ActivityEventAction()
            {
                @Override
                public void run(Activity activity)
                {
                    try
                    {
                        activity.startActivity(shareIntent);
                        // Success is reported once the intent is dispatched, not when the user
                        // finishes sharing.
                        shareCallbackWrapper(true);
                    }
                    catch (ActivityNotFoundException error)
                    {
                        shareCallbackWrapper(false);
                        error.printStackTrace();
                    }
                }
            }));
        }
        else
        {
            // A missing picture file fails the share.
            shareCallbackWrapper(false);
        }
    }

    private void shareCallbackWrapper(final boolean isSuccess)
    {
        // The native callback is not called directly; it is wrapped in an
        // EventRunWithGLSurfaceView event on the app event bus.
        PuzzleCraftApplication.getAppInstance().getEventBus().post(new AppActivity.EventRunWithGLSurfaceView(new Runnable()
        {
            @Override
            public void run()
            {
                shareCallback(isSuccess);
            }
        }));
    }

    /**
     * Implemented in native code and receives the success flag of each finished share.
     */
    public static native void shareCallback(boolean isSuccess);
}
