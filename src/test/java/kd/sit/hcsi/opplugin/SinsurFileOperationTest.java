/*
 * Runs the module's operations through the host stand-in's OperationServiceHelper.executeOperate,
 * as metadata.properties registers them: one test per job, then the rules the jobs rest on.
 */
package kd.sit.hcsi.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each test makes its own person, employment records and files, and file numbers come from
 * System.nanoTime, so assertions read back only records the test created.
 */
class SinsurFileOperationTest {

    private static final String FILE = "hcsi_sinsurfile";

    private static final String TASK = "hcsi_sinsurtask";

    private static final String DETAIL = "hcsi_calperson";

    // ---------- jobs ----------

    @Test
    void saveStoresFileWithDefaults() {
        // The employment record has no end date, so the 2024-01-01 effective date is covered.
        DynamicObject file = newFile(employee(person("张一"), "2020-01-01", null), "normal", "2024-01-01");
        OperationResult result = run("save", FILE, option(), file);

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject stored = load(FILE, file.getLong("id"));
        // A newly saved file has status A.
        assertEquals("A", stored.getString("status"));
        // The defaults make the first version's boid equal to its own id.
        assertEquals(file.getLong("id"), stored.getLong("boid"));
        // With no end date given, the file is open up to the maximum date.
        assertEquals(date("2999-12-31"), stored.getDate("bsled"));
        assertEquals("1", stored.getString("iscurrentversion"));
    }

    @Test
    void saveAfterAuditSavesAuditedFile() {
        // The file is reloaded so the object sent to saveafteraudit carries the stored status C.
        DynamicObject file = load(FILE, auditedFile(employee(person("张二"), "2020-01-01", null)).getLong("id"));
        file.set("comment", "补充");
        OperationResult result = run("saveafteraudit", FILE, option(), file);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("保存成功。", result.getMessage());
        assertEquals("补充", load(FILE, file.getLong("id")).getString("comment"));
    }

    @Test
    void submitSetsStatusB() {
        DynamicObject file = savedFile(employee(person("张三"), "2020-01-01", null), "normal", "2024-01-01");
        // Submit moves the file from A to B.
        assertTrue(run("submit", FILE, option(), file).isSuccess());
        assertEquals("B", load(FILE, file.getLong("id")).getString("status"));
    }

    @Test
    void auditAuditsFileBaseAndCertificate() {
        DynamicObject file = savedFile(employee(person("张四"), "2020-01-01", null), "normal", "2024-01-01");
        // The base is stored with status A and an amount above zero, so submit is not refused by
        // the base check.
        DynamicObject base = newObject("hcsi_sinsurbase", "sinsurfile", file, "base", new BigDecimal("3000"), "status", "A");
        // Submit comes first, as in auditedFile.
        run("submit", FILE, option(), load(FILE, file.getLong("id")));
        OperationResult result = run("audit", FILE, option(), load(FILE, file.getLong("id")));

        assertTrue(result.isSuccess(), result.toString());
        assertEquals("审核成功。", result.getMessage());
        assertEquals("C", load(FILE, file.getLong("id")).getString("status"));
        // The audit carries the base record from A to C along with the file.
        assertEquals("C", load("hcsi_sinsurbase", base.getLong("id")).getString("status"));
        // After the audit the certificate names this file, since it is current, audited and
        // normal.
        assertEquals(file.getLong("id"), certificate(file).getLong("sinsurfile.id"));
    }

    @Test
    void changeStatusOfAuditedFileAddsTimeVersion() {
        DynamicObject file = auditedFile(employee(person("张五"), "2020-01-01", null));
        OperationResult result = run("donothing_changesinsurstatus", FILE, changeOption("seal", "2025-03-01"), load(FILE, file.getLong("id")));

        assertTrue(result.isSuccess(), result.toString());
        DynamicObject old = load(FILE, file.getLong("id"));
        // The old version stops being current and ends one day before the new effective date:
        // 2025-03-01 gives 2025-02-28.
        assertEquals("0", old.getString("iscurrentversion"));
        assertEquals(date("2025-02-28"), old.getDate("bsled"));
        // The new version shares the first version's boid, and exactly one version is current.
        DynamicObject[] current = new HRBaseServiceHelper(FILE).query("*", new QFilter[]{
            new QFilter("boid", "=", file.getLong("id")), new QFilter("iscurrentversion", "=", "1")});
        assertEquals(1, current.length);
        assertEquals("seal", current[0].getString("sinsurstatus"));
        assertEquals(date("2025-03-01"), current[0].getDate("bsed"));
        assertEquals(date("2999-12-31"), current[0].getDate("bsled"));
        assertEquals("离职停保", current[0].getString("comment"));
        // The only current version is now seal, so no file qualifies and the certificate link is
        // cleared.
        assertNull(certificate(file).get("sinsurfile"));
    }

    @Test
    void closeAndCancelClosingTask() {
        // One detail row with calstatus 2 counts as audited, so the task can be closed.
        DynamicObject task = newObject(TASK, "taskstatus", "0", "personcount", 1);
        newObject(DETAIL, "sinsurtask", task, "calstatus", "2");
        assertTrue(run("donothing_close", TASK, option(), task).isSuccess());

        // The cancel check is driven here by the taskstatus set on the object passed in: 1
        // (closed) passes and 0 is refused.
        task.set("taskstatus", "1");
        assertTrue(run("donothing_cancel", TASK, option(), task).isSuccess());
        task.set("taskstatus", "0");
        assertEquals("计算状态必须为已关闭才能撤销关闭。", run("donothing_cancel", TASK, option(), task).getValidateMessages().get(0));
    }

    @Test
    void deleteTaskWithoutDetailRows() {
        // busyTask has no detail rows, only a personcount of 2; the delete check reads that count.
        DynamicObject busyTask = newObject(TASK, "personcount", 2);
        DynamicObject emptyTask = newObject(TASK, "personcount", 0);
        // Both tasks go in one call; the refusal of one does not stop the other from being
        // deleted.
        OperationResult result = run("delete", TASK, option(), busyTask, emptyTask);

        assertEquals("[存在社保明细的社保计算任务无法删除。]", result.getValidateMessages().toString());
        assertEquals(1, query(TASK, busyTask).length);
        assertEquals(0, query(TASK, emptyTask).length);
    }

    @Test
    void deleteCalculatedDetailRows() {
        // calstatus 2 is refused for deletion and 0 (failed) is allowed.
        DynamicObject audited = newObject(DETAIL, "calstatus", "2");
        DynamicObject failed = newObject(DETAIL, "calstatus", "0");
        OperationResult result = run("delete", DETAIL, option(), audited, failed);

        assertEquals("[只能删除状态为已计算或计算失败的社保档案。]", result.getValidateMessages().toString());
        assertEquals(1, query(DETAIL, audited).length);
        assertEquals(0, query(DETAIL, failed).length);
    }

    // ---------- rules ----------

    @Nested
    class EffectiveDateRules {

        @Test
        void normalFileOutsideEmploymentIsRefusedOrDeferredByDataSource() {
            DynamicObject person = person("李一");
            // There is a gap between the posts: the old one ends on 2019-12-31 and the new one
            // starts on 2020-01-01 with no end date.
            DynamicObject oldPost = employee(person, "2018-01-01", "2019-12-31");
            DynamicObject newPost = employee(person, "2020-01-01", null);

            // An empty effective date is refused before any period check.
            assertEquals("生效日期不能为空。", messages(run("save", FILE, option(), newFile(newPost, "normal", null))));
            // Without dataSrc only the file's own employment record is checked, so the message
            // quotes just its open period.
            assertTrue(messages(run("save", FILE, option(), newFile(newPost, "normal", "2019-06-01")))
                .contains("“[2020-01-01 ~ ]”"));

            DynamicObject deferred = newFile(newPost, "normal", "2019-06-01");
            // With dataSrc PAGE the save looks for a covering record and switches the file to the
            // old post.
            assertTrue(run("save", FILE, option("dataSrc", "PAGE"), deferred).isSuccess());
            assertEquals(oldPost.getLong("id"), load(FILE, deferred.getLong("id")).getLong("employee.id"));

            // 2017-06-01 is covered by no record; the welfare payer is set because IMPORT requires
            // it, so the match failure listing both periods is what is reported.
            DynamicObject unmatched = newFile(newPost, "normal", "2017-06-01");
            unmatched.set("welfarepayer", newObject("hcsi_welfarepayer", "name", "单位"));
            assertTrue(messages(run("save", FILE, option("dataSrc", "IMPORT"), unmatched))
                .contains("[2018-01-01 ~ 2019-12-31]、[2020-01-01 ~ ]"));
        }

        @Test
        void withoutEndDateCheckOnlyDatesBeforeFirstStartAreRefused() {
            DynamicObject person = person("李二");
            employee(person, "2018-01-01", "2018-12-31");
            DynamicObject post = employee(person, "2020-01-01", null);
            DynamicObject file = auditedFile(post);
            // System properties are JVM-wide, so finally clears the property and later tests run
            // with the check on.
            System.setProperty("hcsi.sinsurfile.notvalidator", "true");
            try {
                // Even with the check off, a new file dated in the gap must match a record, so it
                // is refused with both periods listed.
                assertTrue(messages(run("save", FILE, option("dataSrc", "PAGE"), newFile(post, "normal", "2019-06-01")))
                    .contains("[2018-01-01 ~ 2018-12-31]、[2020-01-01 ~ ]"));

                DynamicObject gap = load(FILE, file.getLong("id"));
                gap.set("bsed", date("2019-06-01"));
                // With the check off, a saved file may move into the gap through saveafteraudit.
                assertTrue(run("saveafteraudit", FILE, option("dataSrc", "PAGE"), gap).isSuccess());
                gap.set("bsed", date("2017-06-01"));
                // A date before the first employment start is still refused, and the message names
                // that earliest start.
                assertEquals("档案基本信息的生效日期不能早于用工开始日期：2018-01-01。",
                    messages(run("saveafteraudit", FILE, option("dataSrc", "PAGE"), gap)));
            } finally {
                System.clearProperty("hcsi.sinsurfile.notvalidator");
            }
        }

        @Test
        void otherStatusBeforeEmploymentStartIsRefused() {
            DynamicObject post = employee(person("李三"), "2020-01-01", null);
            // A seal file is not matched to a record, but its date may still not lie before the
            // employment start.
            assertEquals("档案基本信息的生效日期不能早于用工开始日期：2020-01-01。",
                messages(run("save", FILE, option(), newFile(post, "seal", "2019-06-01"))));
            DynamicObject file = savedFile(post, "normal", "2024-01-01");
            // The status-change message has the same rule, but without the 档案基本信息的 prefix.
            assertEquals("生效日期不能早于用工开始日期：2020-01-01。",
                messages(run("donothing_changesinsurstatus", FILE, changeOption("seal", "2019-06-01"), load(FILE, file.getLong("id")))));
        }
    }

    @Nested
    class FileRules {

        @Test
        void saveChecksStatusEndDateEmployeeAndImportPayer() {
            DynamicObject post = employee(person("王一"), "2020-01-01", null);
            DynamicObject noStatus = newFile(post, null, "2024-01-01");
            // messages asserts failure and compares the joined texts, so each assertEquals here
            // also proves that exactly one message was raised.
            assertEquals("参保状态不能为空。", messages(run("save", FILE, option(), noStatus)));

            DynamicObject endBeforeStart = newFile(post, "normal", "2024-01-01");
            // An end date one day before the effective date is refused.
            endBeforeStart.set("bsled", date("2023-12-31"));
            assertEquals("失效日期不能早于生效日期。", messages(run("save", FILE, option(), endBeforeStart)));

            DynamicObject otherPersons = newFile(post, "normal", "2024-01-01");
            // The file names 王二 while its employment record belongs to 王一.
            otherPersons.set("person", person("王二"));
            assertEquals("任职经历E属于人员王一，与档案的人员不一致。", messages(run("save", FILE, option(), otherPersons)));

            DynamicObject noEmployee = newFile(post, "seal", "2024-01-01");
            noEmployee.set("employee", null);
            // Only the empty-employee message is expected for this seal file.
            assertEquals("任职经历不能为空。", messages(run("save", FILE, option(), noEmployee)));

            // An import without a welfare payer is refused; PAGE or no dataSrc skips this check.
            assertEquals("导入的社保档案，社保缴纳单位不能为空。",
                messages(run("save", FILE, option("dataSrc", "IMPORT"), newFile(post, "normal", "2024-01-01"))));
        }

        @Test
        void oneCurrentFilePerEmploymentRecord() {
            DynamicObject post = employee(person("王三"), "2020-01-01", null);
            DynamicObject first = savedFile(post, "normal", "2024-01-01");
            // The first file is already the current file of this employment record, so a second
            // file on the same record is refused, and the message names the first one.
            assertEquals("人员王三的任职记录E已有社保档案" + first.getString("number") + "，同一任职记录只能有一份社保档案。",
                messages(run("save", FILE, option(), newFile(post, "normal", "2024-01-01"))));
        }

        @Test
        void baseAbandonAndCertificateRefuseFiles() {
            DynamicObject person = person("王四");
            DynamicObject zeroBase = savedFile(employee(person, "2020-01-01", null), "normal", "2024-01-01");
            // A zero base is stored against the saved file; submit then fails the above-zero
            // check.
            newObject("hcsi_sinsurbase", "sinsurfile", zeroBase, "base", BigDecimal.ZERO);
            assertTrue(messages(run("submit", FILE, option(), load(FILE, zeroBase.getLong("id")))).contains("的缴费基数必须大于0。"));

            DynamicObject abandoned = load(FILE, zeroBase.getLong("id"));
            abandoned.set("status", "D");
            // D is written straight to the store because the abandon check reads the stored
            // status.
            new HRBaseServiceHelper(FILE).update(new DynamicObject[]{abandoned});
            assertTrue(messages(run("submit", FILE, option(), abandoned)).contains("已废弃，不能执行此操作。"));

            DynamicObject paying = auditedFile(employee(person, "2020-01-01", null));
            // The second file is on its own employment record, so the one-file-per-record check
            // passes; the certificate conflict is only raised at audit.
            DynamicObject second = savedFile(employee(person, "2020-01-01", null), "normal", "2024-06-01");
            run("submit", FILE, option(), load(FILE, second.getLong("id")));
            assertEquals("人员王四已通过社保档案" + paying.getString("number") + "正常缴纳，不能再有另一份正常缴纳的社保档案。",
                messages(run("audit", FILE, option(), load(FILE, second.getLong("id")))));
            // The refused audit leaves the second file submitted.
            assertEquals("B", load(FILE, second.getLong("id")).getString("status"));
        }
    }

    @Nested
    class StatusChangeRules {

        @Test
        void savedFileIsUpdatedInPlace() {
            DynamicObject file = savedFile(employee(person("赵一"), "2020-01-01", null), "normal", "2024-01-01");
            // A file that is only saved (A) is changed in place, without a new time version.
            assertTrue(run("donothing_changesinsurstatus", FILE, changeOption("seal", "2025-03-01"), load(FILE, file.getLong("id"))).isSuccess());
            DynamicObject stored = load(FILE, file.getLong("id"));
            assertEquals("seal", stored.getString("sinsurstatus"));
            assertEquals("1", stored.getString("iscurrentversion"));
            assertEquals(1, new HRBaseServiceHelper(FILE).query("*", new QFilter("boid", "=", file.getLong("id")).toArray()).length);
        }

        @Test
        void sameStatusSubmittedFileAndBadDateAreRefused() {
            DynamicObject file = savedFile(employee(person("赵二"), "2020-01-01", null), "normal", "2024-01-01");
            // The message shows the current status by its display name, 正常缴纳 for normal.
            assertEquals("调整后参保状态不能等于当前参保状态【正常缴纳】。",
                messages(run("donothing_changesinsurstatus", FILE, changeOption("normal", "2025-03-01"), load(FILE, file.getLong("id")))));
            // 2025-02-30 is not a real date, so the status change fails with the date conversion
            // message.
            assertTrue(messages(run("donothing_changesinsurstatus", FILE, changeOption("seal", "2025-02-30"), load(FILE, file.getLong("id"))))
                .startsWith("日期转换异常。"));

            run("submit", FILE, option(), load(FILE, file.getLong("id")));
            // A submitted (B) file is refused with the HCSIErrInfoEnum text, and its status stays
            // normal.
            assertEquals("只有已保存或已审核的社保档案才能变更参保状态。",
                messages(run("donothing_changesinsurstatus", FILE, changeOption("seal", "2025-03-01"), load(FILE, file.getLong("id")))));
            assertEquals("normal", load(FILE, file.getLong("id")).getString("sinsurstatus"));
        }
    }

    @Test
    void closeRefusesClosedUnauditedAndEmptyTasks() {
        DynamicObject closed = newObject(TASK, "taskstatus", "1");
        DynamicObject unaudited = newObject(TASK, "taskstatus", "0");
        newObject(DETAIL, "sinsurtask", unaudited, "calstatus", "2");
        newObject(DETAIL, "sinsurtask", unaudited, "calstatus", "0");
        DynamicObject empty = newObject(TASK, "taskstatus", "0");

        // Each task gets its own message, in the order the tasks are passed: already closed, one
        // unaudited row, no rows.
        assertEquals("[社保任务已关闭。, 所有核算记录都已审核的社保任务才能进行关闭操作。, 社保明细数据为空不允许关闭。]",
            run("donothing_close", TASK, option(), closed, unaudited, empty).getValidateMessages().toString());
    }

    // ---------- data ----------

    private static OperationResult run(String operationKey, String entity, OperateOption option, DynamicObject... dataEntities) {
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, option);
    }

    private static String messages(OperationResult result) {
        assertFalse(result.isSuccess());
        // Messages are joined with " | ", so a whole-string comparison fails if any extra message
        // appears.
        return String.join(" | ", result.getValidateMessages());
    }

    private static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Takes name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }

    private static OperateOption changeOption(String sinsurStatus, String bsed) {
        // Builds the option shape the status change reads: the flag changeSinsurStatus set to true
        // and a returnData JSON with sinsurstatus, bsed and a fixed comment.
        return option("changeSinsurStatus", "true",
            "returnData", "{\"sinsurstatus\":\"" + sinsurStatus + "\",\"bsed\":\"" + bsed + "\",\"comment\":\"离职停保\"}");
    }

    private static DynamicObject person(String name) {
        return newObject("hrpi_person", "name", name);
    }

    private static DynamicObject employee(DynamicObject person, String start, String end) {
        // Every employment record has empnumber E, which is why messages read 任职记录E; a null end
        // gives an open period printed as [2020-01-01 ~ ].
        return newObject("hrpi_employee", "person", person, "empnumber", "E", "startdate", date(start),
            "enddate", end == null ? null : date(end), "iscurrentversion", "1");
    }

    private static DynamicObject newFile(DynamicObject employee, String sinsurStatus, String bsed) {
        // The file is built but not stored, so a save operation can run its checks and defaults on
        // it.
        DynamicObject file = new DynamicObject(FILE);
        // System.nanoTime gives each file its own number within a run.
        file.set("number", "SF" + System.nanoTime());
        file.set("person", employee.get("person"));
        file.set("employee", employee);
        file.set("sinsurstatus", sinsurStatus);
        file.set("bsed", bsed == null ? null : date(bsed));
        return file;
    }

    private static DynamicObject savedFile(DynamicObject employee, String sinsurStatus, String bsed) {
        DynamicObject file = newFile(employee, sinsurStatus, bsed);
        assertTrue(run("save", FILE, option(), file).isSuccess());
        return file;
    }

    private static DynamicObject auditedFile(DynamicObject employee) {
        // Always normal from 2024-01-01; the submit result is not checked, but the audit must
        // succeed.
        DynamicObject file = savedFile(employee, "normal", "2024-01-01");
        run("submit", FILE, option(), load(FILE, file.getLong("id")));
        assertTrue(run("audit", FILE, option(), load(FILE, file.getLong("id"))).isSuccess());
        return file;
    }

    private static DynamicObject certificate(DynamicObject file) {
        // Reads the first certificate of the file's person; a person without one throws
        // ArrayIndexOutOfBoundsException.
        return new HRBaseServiceHelper("hcsi_personcert").query("*", new QFilter("person.id", "=", file.getLong("person.id")).toArray())[0];
    }

    private static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).query("*", new QFilter("id", "=", id).toArray())[0];
    }

    private static DynamicObject[] query(String entity, DynamicObject dynamicObject) {
        // Returns the array rather than one row so a test can check for 0 rows after a delete.
        return new HRBaseServiceHelper(entity).query("*", new QFilter("id", "=", dynamicObject.getLong("id")).toArray());
    }

    private static DynamicObject newObject(String entity, Object... nameValues) {
        DynamicObject dynamicObject = new DynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            dynamicObject.set((String) nameValues[i], nameValues[i + 1]);
        }
        // The update stores the record and gives it an id, which load and the later queries rely
        // on.
        new HRBaseServiceHelper(entity).update(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    private static Date date(String text) {
        // Midnight in the JVM's default time zone, the same conversion as the example, so dates
        // compared with stored values agree.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
