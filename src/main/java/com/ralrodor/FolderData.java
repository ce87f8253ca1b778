package com.ralrodor;

import java.io.File;

import android.content.Context;

import app.dict.AppUtils;

/**
 * The user's own folder, "myfolder" under the storage root. init makes it on first use.
 */
public class FolderData
{
    static File folder;

    public boolean isReady()
    {
        return(folder != null && folder.isDirectory());
    }

    public void init(Context context)
    {
        String root = AppUtils.initRootPath(context, true);
        if (root != null)
        {
            folder = new File(root, "myfolder");
            folder.mkdirs();
        }
    }
}
