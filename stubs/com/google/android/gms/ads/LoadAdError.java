// Stand-in for the mobile ads load error.
package com.google.android.gms.ads;

public class LoadAdError {
}
