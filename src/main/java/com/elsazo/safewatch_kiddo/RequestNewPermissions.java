/*
 * Asks Android for a set of runtime permissions and reports the outcome through
 * PermissionsListener. requestPermissions stores the request code and the listener. The hosting
 * screen must forward results to onRequestPermissionsResult, which compares them against that
 * stored code before calling back. When a Fragment is given, the request goes through it, so the
 * fragment's own result callback receives the answer.
 */
package com.elsazo.safewatch_kiddo;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

public class RequestNewPermissions {
    private final String LOG_TAG = "PermissionsUtilities";
    private PermissionsListener mListener;
    private int mRequestIndex;
    private Activity mActivity;
    private Fragment mFragment;

    public RequestNewPermissions(Activity activity) {
        this.mActivity = activity;
    }

    public RequestNewPermissions(Activity activity, Fragment fragment) {
        this.mActivity = activity;
        this.mFragment = fragment;
    }

    /**
     * Stops at the first missing permission for which Android suggests a rationale and requests
     * nothing. It reports that permission's third dot-separated segment, so
     * "android.permission.CAMERA" gives "CAMERA". If every permission is already granted it
     * reports them as available; otherwise the whole list is requested, granted ones included.
     */
    public void requestPermissions(List<String> permissionsList, int requestIndex, PermissionsListener listenerParam) {
        mRequestIndex = requestIndex;
        this.mListener = listenerParam;

        boolean noNeedToRequest = true;
        String[] permissions = new String[permissionsList.size()];
        for (int i = 0; i < permissionsList.size(); i++) {
            permissions[i] = permissionsList.get(i);
            if (ContextCompat.checkSelfPermission(mActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                //Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permissions[i])) {
                    Utils.logData("permission : " + permissionsList.get(i));
                    mListener.onPermissionDisabled(permissionsList.get(i).split("\\.")[2]);
                    return;
                }
                noNeedToRequest = false;
            }
        }

        if (noNeedToRequest) {
            mListener.onPermissionAlreadyAvailable();
        } else {
            if(mFragment != null){
                mFragment.requestPermissions(permissions, mRequestIndex);
            }else{
                ActivityCompat.requestPermissions(mActivity, permissions, mRequestIndex);
            }
        }

    }

    /**
     * Results with any other request code are ignored. The first denial reports the request as
     * denied, and an empty result array counts as all granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Utils.logData("onRequestPermissionsResult");
        boolean isAllPermissionsGranted = false;
        if (requestCode == mRequestIndex) {
            isAllPermissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isAllPermissionsGranted = false;
                    Utils.logData("Permission is not granted");
                    mListener.onPermissionsDenied();
                    break;
                }
            }
            if(isAllPermissionsGranted){
                mListener.onPermissionsGranted();
            }
        }
    }


}
