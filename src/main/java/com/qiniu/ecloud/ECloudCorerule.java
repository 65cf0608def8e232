/*
 * Describes one cross-origin rule for Gson serialisation, using the JSON key names given in the
 * SerializedName annotations. The constructors set progressively more fields, from origins and
 * methods alone up to headers, exposed headers and max age. Arrays a constructor does not set stay
 * null, and Gson's default settings omit null fields from the JSON.
 */
package com.qiniu.ecloud;

import com.google.gson.annotations.SerializedName;

public class ECloudCorerule {

    @SerializedName("allowed_origin")
    public String[] allowedOrigins;

    @SerializedName("allowed_method")
    public String[] allowedMethods;

    @SerializedName("allowed_header")
    public String[] allowedHeaders;

    @SerializedName("exposed_header")
    public String[] exposedHeaders;

    /**
     * A primitive, so it stays 0 unless the five-argument constructor is used, and Gson still
     * writes that 0.
     */
    @SerializedName("max_age")
    public int maxAge;

    public ECloudCorerule(String[] origins, String[] methods) {
        this.allowedOrigins = origins;
        this.allowedMethods = methods;
    }

    public ECloudCorerule(String[] origins, String[] methods, String[] headers) {
        this.allowedOrigins = origins;
        this.allowedMethods = methods;
        this.allowedHeaders = headers;
    }

    public ECloudCorerule(String[] origins, String[] methods, String[] headers, String[] exposedHeaders) {
        this.allowedOrigins = origins;
        this.allowedMethods = methods;
        this.allowedHeaders = headers;
        this.exposedHeaders = exposedHeaders;
    }

    public ECloudCorerule(String[] origins, String[] methods, String[] headers, String[] exposedHeaders, int age) {
        this.allowedOrigins = origins;
        this.allowedMethods = methods;
        this.allowedHeaders = headers;
        this.exposedHeaders = exposedHeaders;
        this.maxAge = age;
    }
}
