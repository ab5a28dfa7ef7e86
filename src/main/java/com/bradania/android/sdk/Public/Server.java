/*
 * Describes one test server as mapped from JSON by Gson, using the @SerializedName keys. Two
 * instances are equal when their Ids match. The copy constructor and copy() duplicate the fields
 * one by one and rebuild the nested Location, so a copy has its own location object.
 */
package com.bradania.android.sdk.Public;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Server {

    public static final int CUSTOM_SERVER_ID = 0;

    @SerializedName("Id")
    public Integer Id;

    @SerializedName("Domain")
    public String Domain;

    @SerializedName("Version")
    public Integer Version;

    @SerializedName("Location")
    public Location location;

    @SerializedName("Scheme")
    public String Scheme;

    @SerializedName("Script")
    public String Script;

    @SerializedName("DownloadFolderPath")
    public String DownloadFolderPath;

    @SerializedName("UploadFolderPath")
    public String UploadFolderPath;

    @SerializedName("closeServer")
    public Boolean closeServer;

    @SerializedName("UserIP")
    public String UserIP;
    @SerializedName("UserISP")
    public String UserISP;

    @SerializedName("CustomDownloadURL")
    public String CustomDownloadURL;
    @SerializedName("CustomUploadURL")
    public String CustomUploadURL;

    @SerializedName("ServerTime")
    public String ServerTime;

    /**
     * Compares only by Id. Returns false for null or for an object that is not a Server.
     * hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Server)) {
            return false;
        }
        Server otherServer = (Server) obj;
        return (this.Id != null) ? this.Id.equals(otherServer.Id) : otherServer.Id == null;
    }

    @Override
    public int hashCode() {
        // A null Id hashes to 0, the same value as Id 0, which is consistent with equals treating
        // two null Ids as equal.
        return (Id != null) ? Id.hashCode() : 0;
    }

    public Server() {

    }

    /**
     * Formats "City, Country" with Locale.US, or returns an empty string when location is null.
     */
    public String printInfo() {
        return (location != null) ?
                String.format(Locale.US, "%s, %s", location.City, location.Country)
                : "";
    }

    @Override
    public String toString() {
        // ServerTime is not included in this output.
        return "Server{" +
                "Id=" + Id +
                ", Domain='" + Domain + '\'' +
                ", Version=" + Version +
                ", Location=" + location +
                ", Scheme='" + Scheme + '\'' +
                ", Script='" + Script + '\'' +
                ", DownloadFolderPath='" + DownloadFolderPath + '\'' +
                ", UploadFolderPath='" + UploadFolderPath + '\'' +
                ", closeServer=" + closeServer +
                ", UserIP='" + UserIP + '\'' +
                ", UserISP='" + UserISP + '\'' +
                ", CustomDownloadURL='" + CustomDownloadURL + '\'' +
                ", CustomUploadURL='" + CustomUploadURL + '\'' +
                '}';
    }

    /**
     * Delegates to copy; passing null leaves every field at its default, with location still null.
     */
    public Server(Server server) {
        copy(server);
    }

    /**
     * String and Integer fields share the source's objects, which are immutable. A null source
     * returns at once and leaves this object unchanged.
     */
    public void copy(Server server) {
        if (server == null) {
            return;
        }

        this.Id = server.Id;
        this.Domain = server.Domain;
        this.Version = server.Version;

        this.Scheme = server.Scheme;
        this.Script = server.Script;

        this.DownloadFolderPath = server.DownloadFolderPath;
        this.UploadFolderPath = server.UploadFolderPath;

        this.closeServer = server.closeServer;

        this.CustomDownloadURL = server.CustomDownloadURL;
        this.CustomUploadURL = server.CustomUploadURL;

        this.UserIP = server.UserIP;
        this.UserISP = server.UserISP;

        // A new Location is always assigned, even when the source has none. In that case location
        // ends up non-null with empty strings, and printInfo then returns ", " instead of "".
        this.location = new Location();
        this.ServerTime = server.ServerTime;
        if (server.location != null) {
            this.location.City = server.location.City;
            this.location.ContinentCode = server.location.ContinentCode;
            this.location.Country = server.location.Country;
            this.location.CountryCode = server.location.CountryCode;
            this.location.PostCode = server.location.PostCode;
            this.location.IPAddress = server.location.IPAddress;
            this.location.Latitude = server.location.Latitude;
            this.location.Longitude = server.location.Longitude;
            this.location.Accuracy = server.location.Accuracy;
        }
    }

    /**
     * Declared as an inner (non-static) class, so creating one needs an enclosing Server, as copy
     * does through this. Its private fields can still be read and written by Server because the
     * class is nested inside it.
     */
    public class Location {

        @SerializedName("City")
        public String City = "";

        @SerializedName("ContinentCode")
        public String ContinentCode = "";

        @SerializedName("Country")
        public String Country = "";

        @SerializedName("CountryCode")
        public String CountryCode = "";

        @SerializedName("PostCode")
        private String PostCode = "";

        @SerializedName("IPAddress")
        private String IPAddress = "";

        @SerializedName("Latitude")
        private Double Latitude;

        @SerializedName("Longitude")
        private Double Longitude;

        @SerializedName("Accuracy")
        private Double Accuracy;

        @Override
        public String toString() {
            return "Location{" +
                    "City='" + City + '\'' +
                    ", ContinentCode='" + ContinentCode + '\'' +
                    ", Country='" + Country + '\'' +
                    ", CountryCode='" + CountryCode + '\'' +
                    ", PostCode='" + PostCode + '\'' +
                    ", IPAddress='" + IPAddress + '\'' +
                    ", Latitude=" + Latitude +
                    ", Longitude=" + Longitude +
                    ", Accuracy=" + Accuracy +
                    '}';
        }
    }
}
