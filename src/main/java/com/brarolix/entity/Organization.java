/*
 * Stores one organization row through the xUtils DbUtils database, with uuid as the primary key.
 * The two static lookups, getSiteId(Context) and get(Context), share one lazily created DbUtils
 * and read the first Organization row in the table. getSiteId returns that row's uuid, or an empty
 * string when there is none. get returns the row itself, or null. The instance getters and setters
 * only read and write the matching public fields, so direct field access and accessor calls act on
 * the same state.
 */
package com.brarolix.entity;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.exception.DbException;

/**
 * 当前班系、部门
 */

public class Organization {


    private static final String TAG = Organization.class.getSimpleName();

    public String srcDevice;
    public String siteId;
    public String tokenId;

    /**
     * The database does not generate this key, so uuid must be set before an Organization is
     * saved.
     */
    @Id
    @NoAutoIncrement
    public String uuid;

    public String name;

    public String code;

    public String orderIndex;

    public String isDeleted;

    public String orgType;

    public String deptType;

    public String parentId;

    public String parentName;

    public String secureLevel;

    public String fullName;

    public String extInfo;

    public String function;

    public String innerphone;

    public String pubphone;

    public String remark;

    public String orgZone;

    public String orgZoneName;

    public String childDept;

    public String parent;

    public String specialties;

    public String appApi;

    public String getAppApi() {
        return appApi;
    }

    public void setAppApi(String appApi) {
        this.appApi = appApi;
    }

    /**
     * Shared by getSiteId(Context) and get(Context); it is built from the Context of whichever of
     * them runs first and reused by both afterwards.
     */
    public static DbUtils mDbUtils;

    /**
     * 获取 SiteId
     */
    public static String getSiteId(Context context) {
        // Lazy creation means callers need no setup step before the first lookup.
        if (mDbUtils == null) {
            mDbUtils = DbUtils.create(context);
        }

        Organization result = null;
        try {
            // findFirst yields the first stored Organization, or null when the table is empty.
            result = mDbUtils.findFirst(Organization.class);

        } catch (DbException e) {
            // A database error is only printed; result stays null and falls through to the return
            // below.
            e.printStackTrace();

        }

        // Returns the row's uuid, not its siteId field, and an empty string rather than null when
        // no row was found or the query failed.
        return (result == null) ? "" : result.uuid;
    }

    /**
     * 获取Organization
     */
    public static Organization get(Context context) {
        if (mDbUtils == null) {
            mDbUtils = DbUtils.create(context);
        }

        Organization result = null;
        try {
            result = mDbUtils.findFirst(Organization.class);

        } catch (DbException e) {
            e.printStackTrace();

        }

        // Unlike getSiteId(Context), this passes null through when no row is stored or the query
        // fails, so callers must check for it.
        return result;
    }

    /**
     * 终端类型： iphone,android
     */
    public String getSrcDevice() {
        return srcDevice;
    }

    public void setSrcDevice(String srcDevice) {
        this.srcDevice = srcDevice;
    }

    /**
     * 机构 ID
     */
    public String getSiteId() {
        // Plain field read, separate from the static getSiteId(Context), which returns the uuid of
        // the first stored row instead.
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * 名称
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * code
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 排序号
     */
    public String getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(String orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    /**
     * 部门类型
     */
    public String getDeptType() {
        return deptType;
    }

    public void setDeptType(String deptType) {
        this.deptType = deptType;
    }

    /**
     * 父节点code
     */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * 父节点名称
     */
    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getSecureLevel() {
        return secureLevel;
    }

    public void setSecureLevel(String secureLevel) {
        this.secureLevel = secureLevel;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * 内网电话
     */
    public String getInnerphone() {
        return innerphone;
    }

    public void setInnerphone(String innerphone) {
        this.innerphone = innerphone;
    }

    /**
     * 公网电话
     */
    public String getPubphone() {
        return pubphone;
    }

    public void setPubphone(String pubphone) {
        this.pubphone = pubphone;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrgZone() {
        return orgZone;
    }

    public void setOrgZone(String orgZone) {
        this.orgZone = orgZone;
    }

    public String getOrgZoneName() {
        return orgZoneName;
    }

    public void setOrgZoneName(String orgZoneName) {
        this.orgZoneName = orgZoneName;
    }

    /**
     * 是否有下级组织
     */
    public String getChildDept() {
        return childDept;
    }

    public void setChildDept(String childDept) {
        this.childDept = childDept;
    }

    /**
     * 上级组织ID
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * 专业s
     */
    public String getSpecialties() {
        return specialties;
    }

    public void setSpecialties(String specialties) {
        this.specialties = specialties;
    }

}
