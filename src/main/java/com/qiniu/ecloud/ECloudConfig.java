/*
 * Holds the SDK version that ECloudClient puts into its User-Agent.
 */
package com.qiniu.ecloud;

public class ECloudConfig {
    public static final String VERSION = "1.0.0";
}
