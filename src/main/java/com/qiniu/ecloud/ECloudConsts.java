package com.qiniu.ecloud;

public interface ECloudConsts {

    // storage data type
    String ITEM_OBJECT = "object";
    String ITEM_CAPACITY = "capacity";

    // flow data type
    String ITEM_HITS_GET = "get";
    String ITEM_HITS_PUT = "put";
    String ITEM_TRANSFER = "transfer";
    String ITEM_BANDWIDTH = "bandwidth";

    // data size type
    String DATA_SIZE_SMALL = "small";
    String DATA_SIZE_MIDDLE = "middle";
    String DATA_SIZE_LARGE = "large";

    // data range
    String DATA_RANGE_1_DAY = "1d";
    String DATA_RANGE_5_MINUTE = "5m";

    // authkeys status
    String STATUS_SUSPEND = "suspend";
    String STATUS_RESUME = "resume";

    // page type
    String PAGE_TYPE_INDEX = "index";
    String PAGE_TYPE_404 = "404";

    // anti spam mode
    int ANTI_SPAM_MODE_WHITELIST = 1;
    int ANTI_SPAM_MODE_BLACKLIST = 2;
}
