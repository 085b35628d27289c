/*
 * Error texts shared by the module's checks. Each entry loads its text through ResManager when
 * asked, so the text follows the user's language.
 */
package kd.sit.hcsi.business.caladjust.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保错误信息枚举
 */
public enum HCSIErrInfoEnum {

    /**
     * 只有已保存或已审核的档案才能变更参保状态
     */
    FILE_CHANGE_INSURE_STATUS("只有已保存或已审核的社保档案才能变更参保状态。", "HCSIErrInfoEnum_0");

    private final String errInfo;

    private final String resourceKey;

    HCSIErrInfoEnum(String errInfo, String resourceKey) {
        this.errInfo = errInfo;
        this.resourceKey = resourceKey;
    }

    public String getErrInfo() {
        return ResManager.loadKDString(errInfo, resourceKey, "sit-hcsi-business");
    }
}
