/* Stand-in for Google Play services' Drive API (com.google.android.gms.drive.Drive), which no
 * registry here serves; written for this app. The "Drive" is a local folder, see DriveApi. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {

    public static final Api API = new Api();

    public static final Scope SCOPE_FILE = new Scope();

    public static final Scope SCOPE_APPFOLDER = new Scope();

    public static final DriveApi DriveApi = new DriveApi();
}
