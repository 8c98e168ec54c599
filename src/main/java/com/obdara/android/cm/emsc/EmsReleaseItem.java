/*
 * Plain holder for one release entry; filled() is true only when version, url, releaseId and size
 * are all non-null.
 */
package com.obdara.android.cm.emsc;

public class EmsReleaseItem {
    public String version = null;
    public String url = null;
    public String releaseId = null;
    public String size = null;

    boolean filled() {
        boolean ret = true;

        if (version == null) {
            ret = false;
        }
        if (url == null) {
            ret = false;
        }
        if (releaseId == null) {
            ret = false;
        }
        if (size == null) {
            ret = false;
        }
        return ret;
    }
}
