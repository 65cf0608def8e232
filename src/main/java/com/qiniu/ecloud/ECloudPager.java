/*
 * Paging parameters that default to 10 items per page, starting from page 1.
 */
package com.qiniu.ecloud;

public class ECloudPager {

    public int perpage;
    public int page;

    public ECloudPager() {
        this.perpage = 10;
        this.page = 1;
    }

    public ECloudPager(int perpage, int page) {
        this.perpage = perpage;
        this.page = page;
    }
}
