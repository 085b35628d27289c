/*
 * Writes new status values onto files instead of checking them. When the operation carries a
 * returnData JSON option, it parses it and sets sinsurstatus, bsed and comment on every file in
 * the batch, so later steps see the new values. If bsed cannot be parsed as a date, every file
 * gets a fatal error and nothing is written.
 */
package kd.sit.hcsi.opplugin.validator.file;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sit.hcsi.common.constants.SinsurFileConstants;

public class SinsurFileSetStatusValidator extends AbstractValidator implements SinsurFileConstants {
	private static final Log LOGGER = LogFactory.getLog(SinsurFileSetStatusValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// An empty or missing batch has nothing to update.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// 回写参数数据
		if (getOption().tryGetVariableValue("returnData", new RefObject())) {
			String returnDataJson = getOption().getVariableValue("returnData");
			
			Map<String, Object> returnData = SerializationUtils.fromJsonString(returnDataJson,
					Map.class);
			
			// Values are read as strings. A missing key yields null, which is then written onto
			// the files as null.
			String sinsurstatus = (String) returnData.get("sinsurstatus");
			String bsedJson = (String) returnData.get("bsed");
			Date bsed = null;
			try {
				// bsed arrives as a date string and must become a Date before it is set on the
				// files.
				bsed = HRDateTimeUtils.parseDate(bsedJson);
			} catch (ParseException e) {
				e.printStackTrace();
				LOGGER.error("parseDate Exception data：{}", bsedJson);
				// One shared date serves the whole batch, so a bad date blocks every file, not
				// just one.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					addFatalErrorMessage(dataEntity,
							ResManager.loadKDString("日期转换异常。", "SinsurFileSetStatusValidator_0", "sit-hcsi-opplugin"));
				}
				// Returning here leaves all files as they were loaded.
				return;
			}
			String comment = (String) returnData.get("comment");
			// The same three values overwrite what was loaded on each file.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject fileDy = dataEntity.getDataEntity();
				fileDy.set("sinsurstatus", sinsurstatus);
				fileDy.set("bsed", bsed);
				fileDy.set("comment", comment);
			}
		}

	}

}
