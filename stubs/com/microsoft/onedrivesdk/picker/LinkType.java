// Stand-in for the OneDrive picker's link kinds.
package com.microsoft.onedrivesdk.picker;

public enum LinkType { DownloadLink }
