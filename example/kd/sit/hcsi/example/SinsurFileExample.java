/*
 * Example: plays the host's part once. It puts a person, an employment record, a social-insurance
 * file with one contribution-base record, tasks and detail rows into the in-memory store, runs the
 * save, submit, audit, status-change, close and delete operations through
 * OperationServiceHelper.executeOperate and prints each result.
 */
package kd.sit.hcsi.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * Each step reads the store after the one before, so the order matters: the file must be saved
 * before its id can be used, submitted before it is audited, and audited before the status change
 * can open a new time version.
 */
public class SinsurFileExample {

    /**
     * One helper for the file entity is shared by run and loadFile; every other entity gets a new
     * helper at each call.
     */
    private static final HRBaseServiceHelper FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");

    public static void main(String[] args) {
        // newObject writes each record to the store at once, so the person and the employment
        // record exist before the file refers to them.
        DynamicObject person = newObject("hrpi_person", "name", "张三");
        DynamicObject employee = newObject("hrpi_employee", "person", person, "empnumber", "E001",
            "startdate", date("2020-01-01"), "iscurrentversion", "1");
        // The file is built with new DynamicObject and not stored here, so the save operation is
        // what first stores it, with its checks and default values applied.
        DynamicObject file = new DynamicObject("hcsi_sinsurfile");
        file.set("number", "SF001");
        file.set("person", person);
        file.set("employee", employee);
        file.set("sinsurstatus", "normal");
        // The effective date 2024-01-01 lies after the employment start 2020-01-01, and the
        // employment record has no end date, so the file matches its employment record.
        file.set("bsed", date("2024-01-01"));

        // Save writes the new id back onto this object, which is why every later step can reload
        // the file by file.getLong("id").
        run("save", "save", "hcsi_sinsurfile", file, OperateOption.create());
        // The contribution base is stored directly with status A; its base of 5000 is above zero,
        // so the base check on submit passes, and the audit later sets its status to C.
        newObject("hcsi_sinsurbase", "sinsurfile", file, "base", new BigDecimal("5000"), "status", "A");
        // Each operation gets a fresh copy from the store, so it sees the status the previous step
        // wrote, A after save, then B after submit.
        run("submit", "submit", "hcsi_sinsurfile", loadFile(file.getLong("id")), OperateOption.create());
        run("audit", "audit", "hcsi_sinsurfile", loadFile(file.getLong("id")), OperateOption.create());
        DynamicObject audited = loadFile(file.getLong("id"));
        audited.set("comment", "补充说明");
        // saveafteraudit stores the changed comment on the already audited file.
        run("save after audit", "saveafteraudit", "hcsi_sinsurfile", audited, OperateOption.create());

        OperateOption option = OperateOption.create();
        // returnData carries the new values as JSON: sinsurstatus seal from 2025-03-01 with a
        // comment; for an audited file this closes the old version on 2025-02-28 and opens a new
        // current one.
        option.setVariableValue("returnData", "{\"sinsurstatus\":\"seal\",\"bsed\":\"2025-03-01\",\"comment\":\"离职停保\"}");
        option.setVariableValue("changeSinsurStatus", "true");
        run("change insurance status", "donothing_changesinsurstatus", "hcsi_sinsurfile", loadFile(file.getLong("id")), option);

        // The task is stored with status 0 and a personcount of 1; its one detail row has
        // calstatus 2, which the close check counts as audited, so close passes.
        DynamicObject task = newObject("hcsi_sinsurtask", "number", "T001", "taskstatus", "0", "personcount", 1);
        DynamicObject detail = newObject("hcsi_calperson", "sinsurtask", task, "sinsurfilev", file, "calstatus", "2");
        run("close task", "donothing_close", "hcsi_sinsurtask", task, OperateOption.create());
        // Cancel accepts only a task in the closed state, and this object was created with
        // taskstatus 0, so the label expects a refusal.
        run("cancel closing an open task", "donothing_cancel", "hcsi_sinsurtask", task, OperateOption.create());
        // Task deletion is judged by personcount, so this task with a count of 1 is refused while
        // the next one, with a count of 0, is deleted.
        run("delete a task with detail rows", "delete", "hcsi_sinsurtask", task, OperateOption.create());
        DynamicObject emptyTask = newObject("hcsi_sinsurtask", "number", "T002", "taskstatus", "0", "personcount", 0);
        run("delete an empty task", "delete", "hcsi_sinsurtask", emptyTask, OperateOption.create());
        // Only detail rows that are calculated or failed may be deleted, so this row with
        // calstatus 2 is refused and stays in the store.
        run("delete an audited detail row", "delete", "hcsi_calperson", detail, OperateOption.create());
        // The row stays in the store after the refused delete, so it can be changed in memory and
        // sent again with calstatus 1, which the label calls calculated.
        detail.set("calstatus", "1");
        run("delete a calculated detail row", "delete", "hcsi_calperson", detail, OperateOption.create());
    }

    /**
     * Runs one operation on a single data entity and prints the result, followed by a summary of
     * the store.
     */
    private static void run(String job, String operationKey, String entityNumber, DynamicObject dataEntity, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, new DynamicObject[]{dataEntity}, option);
        System.out.println(job + ": " + result);
        // Only file operations change files, certificates and bases here, so task and detail-row
        // operations print just the two row counts, where a delete shows up as a drop.
        if (!"hcsi_sinsurfile".equals(entityNumber)) {
            System.out.println("    tasks " + new HRBaseServiceHelper("hcsi_sinsurtask").query("*", null).length
                + ", detail rows " + new HRBaseServiceHelper("hcsi_calperson").query("*", null).length);
            return;
        }
        // Every stored file row is listed, so after the status change both time versions appear,
        // each with its current flag and its bsed to bsled range.
        for (DynamicObject file : FILE_HELPER.query("*", null)) {
            System.out.println("    file " + file.getLong("id") + " " + file.getString("number") + ": status=" + file.getString("status")
                + ", sinsurstatus=" + file.getString("sinsurstatus") + ", current=" + file.getString("iscurrentversion")
                + ", [" + SITDateTimeUtils.format(file.getDate("bsed"), "yyyy-MM-dd") + " ~ "
                + SITDateTimeUtils.format(file.getDate("bsled"), "yyyy-MM-dd") + "]");
        }
        for (DynamicObject cert : new HRBaseServiceHelper("hcsi_personcert").query("*", null)) {
            // The certificate's file is empty once no current, audited, normal file remains, for
            // example after the change to seal; it then prints as none.
            System.out.println("    certificate of " + cert.getString("person.name") + ": file " + (cert.get("sinsurfile") == null ? "none" : cert.getLong("sinsurfile.id")));
        }
        for (DynamicObject base : new HRBaseServiceHelper("hcsi_sinsurbase").query("*", null)) {
            // The base status reads A before the audit and C after it.
            System.out.println("    contribution base " + base.getBigDecimal("base") + ": status=" + base.getString("status"));
        }
    }

    private static DynamicObject loadFile(long id) {
        // The query result is indexed at 0, so an id that is not in the store throws
        // ArrayIndexOutOfBoundsException.
        return FILE_HELPER.query("*", new QFilter("id", "=", id).toArray())[0];
    }

    /**
     * Takes name/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a name that
     * is not a String throws ClassCastException.
     */
    private static DynamicObject newObject(String entityName, Object... nameValues) {
        DynamicObject dynamicObject = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            dynamicObject.set((String) nameValues[i], nameValues[i + 1]);
        }
        // The record is stored as soon as it is built, so later objects can refer to it.
        new HRBaseServiceHelper(entityName).update(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    private static Date date(String text) {
        // Gives midnight in the JVM's default time zone; the text must be an ISO yyyy-MM-dd date,
        // otherwise LocalDate.parse throws DateTimeParseException.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
