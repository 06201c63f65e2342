/* Stand-in for Google Maps, which needs Google Play services and a renderer: it draws nothing and keeps what the app hands it. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
