/*
 * Holds an account description parsed by Gson: each @SerializedName key maps one JSON member onto
 * a field, and the nested classes hold the members of those objects, matched by field name. The
 * getters return the parsed arrays and objects themselves, so a member missing from the JSON comes
 * back as null.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountInformation {



    @SerializedName("services")
    RestService[] services;

    @SerializedName("authentication")
    RestAuthentication authentication;

    @SerializedName("userInfo")
    RestUserInfo userInfo;

    @SerializedName("netpvr")
    RestNetpvr netpvr;

    @SerializedName("devices")
    RestDevice[] devices;

    public RestDevice[] getDevices() { return devices; }
    public RestNetpvr getNetpvr() { return netpvr; }
    public RestService[] getServices() { return services; }
    public RestAuthentication getAuthentication() { return authentication; }
    public RestUserInfo getUserInfo() { return userInfo; }

    /**
     * The nested types are non-static inner classes with public fields and no behaviour. Arrays
     * such as services and devices keep the element order of the JSON.
     */
    public class RestService
    {
        public String type;
        public int contractId;
        public String level;
    }

    public class RestAuthentication
    {
        public List<String> paymentMethods;
        public Boolean stronglyAuthenticated;
    }

    public class RestUserInfo
    {
        public RestEntertainmentCredentials entertainmentCredentials;
    }

    public class  RestEntertainmentCredentials
    {
        public Long entertainmentCredentialsId;
        public String username;
    }

    public class RestNetpvr
    {
        public int contractId;
        public String username;
        public int id;
    }

    public class RestDevice
    {
        public int model;
        public String mac;
        public int id;
    }


}
