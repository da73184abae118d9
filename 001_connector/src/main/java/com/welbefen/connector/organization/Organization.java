package com.welbefen.connector.organization;

/**
 * 组织架构的成员：部门或用户
 */
public interface Organization {

}
