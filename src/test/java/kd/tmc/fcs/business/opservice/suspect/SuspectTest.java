/*
 * Tests unregistering suspect repeat settings, and the registration validator, against the
 * in-memory store. Settings are saved for each target entity. Unregistering one must rebuild that
 * entity's SuspectRepeatGen and SuspectRepeatCtrl op rule sets from its other enabled settings, or
 * drop a set when nothing is left to feed it. The validator tests check how many check ops a
 * warning needs and that the message-queue switch agrees across the enabled settings of one
 * entity.
 */
package kd.tmc.fcs.business.opservice.suspect;

import static org.junit.jupiter.api.Assertions.*;
import static kd.bos.servicehelper.OpBizRuleSetServiceHelper.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.business.validate.suspect.SuspectRegistValidator;

class SuspectTest {

    /**
     * The two op rule sets kept for each entity: by the assertions below, GEN gathers the check
     * ops of enabled settings and CTRL the landing ops of enabled control settings.
     */
    private static final String GEN = "SuspectRepeatGen", CTRL = "SuspectRepeatCtrl";

    @BeforeEach
    void setUp() {
        // Settings saved by earlier tests would otherwise count as other enabled settings and
        // change the rebuilt rule sets.
        MemoryStore.clear();
    }

    @Test
    void unregisterRebuildsRuleSetsFromOtherEnabledSettings() {
        String e = "fcs_t_susa";
        saveOpBizRuleSet(e, GEN, List.of("stale"));
        saveOpBizRuleSet(e, CTRL, List.of("stale"));
        DynamicObject gone = setting(e, "control", ",save,", ",audit,", "1", false);
        setting(e, "control", ",submit,", ",save,submit,", "1", false);
        setting(e, "warning", ",unaudit,delete,", ",pay,", "1", false);
        setting(e, "control", ",x,", ",y,", "0", false);
        setting("fcs_t_susb", "control", ",z,", ",w,", "1", false);
        // After removal, fcs_t_susa keeps the enabled control setting (check submit, landing
        // save,submit) and the enabled warning (check unaudit,delete, landing pay). GEN becomes
        // {submit, unaudit, delete}. CTRL becomes {save, submit}, leaving out the warning's pay.
        // The disabled setting and the setting on fcs_t_susb add nothing, and the stale entries
        // are gone.
        unregister(gone);
        assertEquals(Set.of("submit", "unaudit", "delete"), new HashSet<>(getOpBizRuleSet(e, GEN)));
        assertEquals(Set.of("save", "submit"), new HashSet<>(getOpBizRuleSet(e, CTRL)));
    }

    @Test
    void unregisterLastEnabledSettingRemovesBothRuleSets() {
        String e = "fcs_t_susc";
        saveOpBizRuleSet(e, GEN, List.of("save"));
        saveOpBizRuleSet(e, CTRL, List.of("audit"));
        DynamicObject last = setting(e, "control", ",save,", ",audit,", "1", false);
        setting(e, "control", ",x,", ",y,", "0", false);
        // The only other setting is disabled, so it keeps neither rule set alive and both read
        // back as null.
        unregister(last);
        assertNull(getOpBizRuleSet(e, GEN));
        assertNull(getOpBizRuleSet(e, CTRL));
    }

    @Test
    void unregisterLastControlSettingRemovesControlRuleSetWhileWarningsRemain() {
        String e = "fcs_t_susg";
        saveOpBizRuleSet(e, CTRL, List.of("audit"));
        DynamicObject control = setting(e, "control", ",save,", ",audit,", "1", false);
        setting(e, "warning", ",submit,delete,", ",pay,", "1", false);
        // The remaining warning still feeds GEN with its check ops, but with no control setting
        // left the CTRL set is removed.
        unregister(control);
        assertEquals(Set.of("submit", "delete"), new HashSet<>(getOpBizRuleSet(e, GEN)));
        assertNull(getOpBizRuleSet(e, CTRL));
    }

    @Test
    void validatorNeedsTwoCheckOpsForWarning() {
        // A warning with the single check op save gives one error, and two check ops give none; a
        // control setting with one check op is accepted.
        assertEquals(1, errors(draft("fcs_t_susd", "warning", ",save,", false)));
        assertEquals(0, errors(draft("fcs_t_susd", "warning", ",save,submit,", false)));
        assertEquals(0, errors(draft("fcs_t_susd", "control", ",save,", false)));
    }

    @Test
    void validatorOpenMqMustAgreeWithOtherEnabledSettings() {
        String e = "fcs_t_suse";
        setting(e, "control", ",x,", ",y,", "0", false);
        setting("fcs_t_susf", "control", ",x,", ",y,", "1", false);
        DynamicObject stored = setting(e, "control", ",save,", ",audit,", "1", true);
        // The stored enabled setting on the same entity has openmq true, so a draft with false
        // conflicts. The disabled setting and the one on fcs_t_susf do not count.
        assertEquals(1, errors(draft(e, "control", ",save,", false)));
        assertEquals(0, errors(draft(e, "control", ",save,", true)));
        stored.set("openmq", false);
        // The saved setting, validated with its switch turned off, gives no error, so it is not
        // compared with its own stored copy.
        assertEquals(0, errors(stored));
    }

    /**
     * Adds up the messages over every entity the validator reported, not only the one passed in.
     */
    private static int errors(DynamicObject setting) {
        SuspectRegistValidator validator = new SuspectRegistValidator();
        validator.setVariables(new HashMap<>());
        validator.validate(new ExtendedDataEntity[]{new ExtendedDataEntity(setting)});
        return validator.getErrorMessages().values().stream().mapToInt(List::size).sum();
    }

    /**
     * Drives the unregister service in the same two phases as an operation: process, then
     * afterProcess.
     */
    private static void unregister(DynamicObject setting) {
        SuspectUnRegistService service = new SuspectUnRegistService();
        DynamicObject[] data = {setting};
        service.process(data);
        service.afterProcess(data);
    }

    /**
     * Op lists are written comma-wrapped, as ",save,submit,", and enable is the text "1" or "0".
     * The saved record is returned so that its primary key can be used later.
     */
    private static DynamicObject setting(String entity, String type, String checkOp, String landingOp, String enable, boolean mq) {
        DynamicObject s = draft(entity, type, checkOp, mq);
        s.set("landingop", landingOp);
        s.set("enable", enable);
        return SaveServiceHelper.save(new DynamicObject[]{s})[0];
    }

    /**
     * An unsaved setting whose target entity reference carries the entity name as both id and
     * number; the validator tests use it directly.
     */
    private static DynamicObject draft(String entity, String type, String checkOp, boolean mq) {
        DynamicObject ref = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
        ref.set("id", entity);
        ref.set("number", entity);
        DynamicObject s = TmcDataServiceHelper.newDynamicObject("fcs_suspectset");
        s.set("destentity", ref);
        s.set("ctrltype", type);
        s.set("checkop", checkOp);
        s.set("openmq", mq);
        return s;
    }
}
