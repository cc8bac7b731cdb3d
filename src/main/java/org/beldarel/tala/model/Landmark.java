/*
 * Landmark record with getters only, which moves between components as a Parcelable. CREATOR
 * rebuilds it through the parcel constructor, and that constructor must read the eleven fields
 * back in exactly the order writeToParcel writes them.
 */
package org.beldarel.tala.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A landmark as the server sends it, in one language; travels between screens as a Parcelable.
 */
public class Landmark implements Parcelable {

    private long id;
    private String placeName;
    private String description;
    private String imagePath;
    private String filePath;
    private String language;
    private String category;
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    /**
     * Parcel reads carry no tags or lengths, so each read's type and position must match
     * writeToParcel; swapping two string reads here would silently exchange those fields rather
     * than fail.
     */
    protected Landmark(Parcel in) {
        id = in.readLong();
        placeName = in.readString();
        description = in.readString();
        imagePath = in.readString();
        filePath = in.readString();
        language = in.readString();
        category = in.readString();
        city = in.readString();
        country = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * Flags are ignored; the field order here is the wire format the parcel constructor depends
     * on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(placeName);
        dest.writeString(description);
        dest.writeString(imagePath);
        dest.writeString(filePath);
        dest.writeString(language);
        dest.writeString(category);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Zero, since the object holds no file descriptors or other special contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild Landmark objects and arrays, for example when an intent's
     * extras are unparcelled.
     */
    public static final Creator<Landmark> CREATOR = new Creator<Landmark>() {
        @Override
        public Landmark createFromParcel(Parcel in) {
            return new Landmark(in);
        }

        @Override
        public Landmark[] newArray(int size) {
            return new Landmark[size];
        }
    };

    /**
     * Getters return the stored values as they are, so strings may be null when null was written
     * to the parcel.
     */
    public long getId() {
        return id;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getLanguage() {
        return language;
    }

    public String getCategory() {
        return category;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
