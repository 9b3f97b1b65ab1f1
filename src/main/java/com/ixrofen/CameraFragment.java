/*
 * Opens the camera by replacing the current fragment in the main container with a
 * CameraCaptureFragment, and handles what it returns. A sent video is copied to a new timestamped
 * file and sent to the open chat. A sent image is compressed, gets a preview entry and opens the
 * image preview screen. Returns no view of its own.
 */
package com.ixrofen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.ImageCompressor;
import com.ixrofen.mystatus.MyStatusManager;

import java.util.HashMap;

public class CameraFragment extends SuperFragment {
    private String TAG = CameraFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        CameraCaptureFragment cameraCaptureFragment = new CameraCaptureFragment();
        cameraCaptureFragment.init(MainActivity.getThis(), new CameraCaptureFragment.OnVideoRecorderListener() {
            @Override
            public void onVideoRecorder(boolean isCancel, boolean isVideo, String filePath) {
                // A cancel needs no work here.
                if (!isCancel) {
                    if (isVideo) {
                        String folderPath = FileUtils.getVideoSentDir() + "VID-" + AppUtils.formatTime("yyyyMMdd-HHmmssSSS", System.currentTimeMillis());
                        String extension = FileUtils.getFileExt(FileUtils.getFilename(filePath));
                        // Keeps the source extension, so "a.mp4" gives ".mp4". Since isVideo is
                        // true in this branch, an empty extension gives "mp4".
                        String videoPath = folderPath + "." + (TextUtils.isEmpty(extension) ? (isVideo ? "mp4" : "jpg") : extension);
                        FileUtils.copyFile(filePath, videoPath);
                        ChatViewRecyclerViewFragment.getThis().sendFt(AppCommon.ChatType.FtVideo, videoPath, true);
                    } else {/*image*/
                        // Compresses the picture into the destination path chosen for image
                        // transfers.
                        AppCommon.ImgCompress imgCompress = new AppCommon.ImgCompress();
                        imgCompress.srcPath = filePath;
                        imgCompress.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, filePath);
                        ImageCompressor.compressToFile(imgCompress);

                        String compressImagePath = imgCompress.destPath;
                        //generate the thumbnail image
                        if (FileUtils.isValidFile(compressImagePath)) {
                            AppCommon.ImagePreview imagePreview = MyStatusManager.generateImagePreview(compressImagePath);
                            AppDataManager.getInstance().addImagePreviewList(imagePreview);
                        }

                        // Any preview entry opens the preview screen and returns early, so the
                        // source file is kept and no back press happens.
                        if (AppDataManager.getInstance().getImagePreviewListSize() != 0) {
                            /*open the preview window*/
                            HashMap<String, String> map = new HashMap<>();
                            map.put("requestcode", String.valueOf(0));
                            AppCommon.MyContact myContact = ChatViewRecyclerViewFragment.getMyContact();
                            // The title is the display name for blast contacts, the group's stored
                            // phone number for groups, and otherwise the contact's phone number.
                            String strTitle = (myContact.isBlastMsgContact() || myContact.isBlast) ? myContact.displayName : (myContact.isGroup ? AppDataManager.getSpGroupPhoneNo(myContact.gid) : myContact.phoneNumber);
                            map.put("whom", strTitle);
                            MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImagePreview, map);
                            return;
                        }
                    }
                    // The copied video's source, or an image with no preview, is deleted and the
                    // app goes back.
                    FileUtils.deleteFile(filePath);
                    MainActivity.getThis().onBackPressed();
                }
            }

            @Override
            public void onAudioRecorder() {

            }
        });

        FragmentManager fragmentMgr = MainActivity.getThis().getSupportFragmentManager();
        FragmentTransaction fragmentTxn = fragmentMgr.beginTransaction();
        // The fragment being replaced is found before the replace and marked inactive.
        Fragment toBeHidden = fragmentMgr.findFragmentById(R.id.fragment_container);
        fragmentTxn.replace(R.id.fragment_container, cameraCaptureFragment);
        fragmentTxn.commit();
        if (toBeHidden != null && toBeHidden instanceof SuperFragment) {
            ((SuperFragment) toBeHidden).setActiveView(false);
            fragmentTxn.remove(toBeHidden); // remove previous
        }

        // Returns null, so this fragment draws no layout of its own.
        return null;
    }
}
