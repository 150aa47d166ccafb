/*
 * Gson model of the configuration response: the nested Data object holds the version, a timestamp
 * and the Facebook and Twitter keys, and each getter returns one field from it.
 */
package com.dralanor.valritra.model;

public class Config
{

    /**
     * Filled from the "data" key; the getters read it without a null check, so a response missing
     * that key makes every getter throw NullPointerException.
     */
    private Data data;

    public String getVersion()
    {
        return data.version;
    }

    public int getTimestamp()
    {
        return data.timestamp;
    }


    public String getFacebookAppId()
    {
        return data.fbAppId;
    }

    public String getFacebookApiKey()
    {
        return data.fbApiKey;
    }

    public String getFacebookSecretKey()
    {
        return data.fbSecretKey;
    }

    public String getTwitterConsumerKey()
    {
        return data.twConsumerKey;
    }

    public String getTwitterConsumerSecret()
    {
        return data.twConsumerSecret;
    }

    private class Data
    {
        private String version;
        private int timestamp;
        private String fbAppId;
        private String fbSecretKey;
        private String fbApiKey;
        private String twConsumerKey;
        private String twConsumerSecret;
    }

}
