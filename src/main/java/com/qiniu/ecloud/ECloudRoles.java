package com.qiniu.ecloud;

/**
 * Reordering these constants changes ordinal() and compareTo results.
 */
public enum ECloudRoles {

    NAMESPACE_ADMIN, // 管理员角色
    SIMPLE_ADMIN, // 简易账号角色
    SYSTEM_ADMIN; // 系统管理员
}
