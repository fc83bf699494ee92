package com.io.sdchain.utils;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions and calls back once all of them are granted. When they are held
 * already the callback runs at once; otherwise a headless fragment asks the system and receives
 * the answer, so the calling screen needs no onRequestPermissionsResult. A denial does nothing.
 */
public class PermissionRequest {

    public interface GrantedCallback {
        void onGranted(List<String> grantedPermissions);
    }

    private FragmentActivity activity;
    private String[] permissions;
    private String rationale;
    private GrantedCallback callback;

    public PermissionRequest with(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public PermissionRequest permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Text shown (as a toast) when the system says the user should be told why, i.e. after an
     * earlier denial.
     */
    public PermissionRequest rationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionRequest onGranted(GrantedCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (granted) {
            if (callback != null) {
                callback.onGranted(new ArrayList<>(Arrays.asList(permissions)));
            }
            return;
        }
        if (explain && rationale != null) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    /**
     * Headless fragment that asks for the permissions when created and removes itself with the
     * answer. A copy rebuilt by the system has no callback and just goes away.
     */
    public static class RequestFragment extends Fragment {

        String[] permissions;
        GrantedCallback callback;

        private final ActivityResultLauncher<String[]> launcher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::onResult);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            launcher.launch(permissions);
        }

        private void onResult(Map<String, Boolean> result) {
            List<String> granted = new ArrayList<>();
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                if (Boolean.TRUE.equals(entry.getValue())) {
                    granted.add(entry.getKey());
                }
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null && !granted.isEmpty() && granted.size() == result.size()) {
                callback.onGranted(granted);
            }
        }
    }
}
