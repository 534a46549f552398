/* Stand-in for EasyPermissions' AppSettingsDialog (pub.devrel.easypermissions), written for this project: a dialog whose positive button opens the app's settings screen. */
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {

    private final Builder mBuilder;

    private AppSettingsDialog(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        final Fragment host = mBuilder.mHost;
        new AlertDialog.Builder(host.getContext())
                .setMessage(mBuilder.mRationale)
                .setPositiveButton(mBuilder.mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses startActivity, so the host never gets onActivityResult, unlike the
                        // library, which starts this for a result.
                        host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", host.getContext().getPackageName(), null)));
                    }
                })
                .setNegativeButton(mBuilder.mNegative, null)
                .show();
    }

    public static class Builder {
        private final Fragment mHost;
        /**
         * Unset texts stay null, which hides those buttons; the library falls back to default
         * strings.
         */
        private String mRationale;
        private String mPositive;
        private String mNegative;

        public Builder(Fragment host) {
            mHost = host;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositive = text;
            return this;
        }

        public Builder setNegativeButton(String text) {
            mNegative = text;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
