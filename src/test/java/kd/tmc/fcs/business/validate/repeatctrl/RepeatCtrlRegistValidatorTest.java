/*
 * Checks the repeat-control registration validator against two entity types whose metadata is
 * registered once for all tests. Each case builds a registration record with its two switches,
 * rule rows and, on some rows, sub-rows for associated collection. It then compares the exact
 * ordered message list. The amount field cases rely on the registered types: which entity a field
 * belongs to, whether it is decimal, and whether it sits on the head or on an entry.
 */
package kd.tmc.fcs.business.validate.repeatctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class RepeatCtrlRegistValidatorTest {

    private static final String SRC = "rcv_t_src", CTRL = "rcv_t_ctrl";

    @BeforeAll
    static void types() {
        // head fields samt (decimal), stext (text); entry field se.seamt
        MainEntityType src = new MainEntityType(SRC).addField(new DecimalProp("samt")).addField(new TextProp("stext"));
        src.addEntry("se").addField(new DecimalProp("seamt"));
        // The field type, entity and level checks in later tests need both types in the metadata
        // cache before any validation.
        EntityMetadataCache.register(src);
        MainEntityType ctrl = new MainEntityType(CTRL).addField(new DecimalProp("camt"));
        ctrl.addEntry("ce").addField(new DecimalProp("ceamt"));
        EntityMetadataCache.register(ctrl);
    }

    private static DynamicObject ref(String number) {
        DynamicObject o = TmcDataServiceHelper.newDynamicObject("bos_entityobject");
        o.set("id", number);
        o.set("number", number);
        return o;
    }

    /**
     * isrepeat and isctrlamt are the repeat and over-amount switches; rule rows are checked only
     * when isctrlamt is on.
     */
    private static DynamicObject regist(boolean repeat, boolean ctrlAmt) {
        DynamicObject d = TmcDataServiceHelper.newDynamicObject("rcv_t_regist");
        d.set("isrepeat", repeat);
        d.set("isctrlamt", ctrlAmt);
        d.set("srcentity", ref(SRC));
        d.set("ctrlentity", ref(CTRL));
        return d;
    }

    /**
     * Rules are Head, EntrySingle or EntrySum. A head amount field is a bare name such as samt,
     * and an entry field is entry.field such as ce.ceamt. The seq given here, not the row
     * position, is what messages cite.
     */
    private static DynamicObject row(DynamicObject d, int seq, String srcRule, String srcAmt, String tgtRule, String tgtAmt) {
        DynamicObject r = d.getDynamicObjectCollection("entryentity").addNew();
        r.set("seq", seq);
        r.set("srcrule", srcRule);
        r.set("srcamtfield", srcAmt);
        r.set("targetrule", tgtRule);
        r.set("targetamtfield", tgtAmt);
        return r;
    }

    /** A sub-row on the associated target SRC: the amount field, or the multi-amount tag when multi. */
    private static void sub(DynamicObject row, int seq, boolean multi, String value) {
        DynamicObject s = row.getDynamicObjectCollection("subentryentity").addNew();
        s.set("seq", seq);
        s.set("othertargetentity", ref(SRC));
        s.set("isothermulamt", multi);
        s.set(multi ? "othermulamt_tag" : "othertargetamtfield", value);
    }

    private static List<String> run(DynamicObject d) {
        RepeatCtrlRegistValidator v = new RepeatCtrlRegistValidator();
        ExtendedDataEntity e = new ExtendedDataEntity(d);
        v.validate(new ExtendedDataEntity[]{e});
        return v.getErrorMessages().getOrDefault(e, List.of());
    }

    private static String badField(int seq) {
        return "请正确选择采集规则的第" + seq + "行金额字段。";
    }

    private static String levelMismatch(int seq) {
        return "第" + seq + "行采集规则的金额字段与采集规则不一致。";
    }

    private static String subBadField(int seq, int subSeq) {
        return "请在第" + seq + "行采集规则的第" + subSeq + "行关联采集中选择正确的金额字段。";
    }

    private static String subMismatch(int seq, int subSeq) {
        return "采集规则的第" + seq + "行目标单采集规则和其目标单关联采集的第" + subSeq + "行金额字段不一致。";
    }

    @Test
    void validRegistPassesAndBothSwitchesOffIsRefused() {
        DynamicObject ok = regist(true, true);
        row(ok, 1, "Head", "samt", "EntrySingle", "ce.ceamt");
        assertEquals(List.of(), run(ok));
        DynamicObject off = regist(false, false);
        row(off, 1, "EntrySum", null, "EntrySingle", null);
        // With both switches off, only the switch message comes back, and the row's missing amount
        // fields are not reported.
        assertEquals(List.of("防重推和防超额至少选一个打开。"), run(off));
    }

    @Test
    void rulesCheckedOnlyWithOverAmountOnAndRequired() {
        DynamicObject repeatOnly = regist(true, false);
        row(repeatOnly, 1, "EntrySum", null, "EntrySingle", null);
        // With over-amount off, a row lacking both amount fields passes.
        assertEquals(List.of(), run(repeatOnly));
        // With over-amount on and no rule rows, the missing rule message is expected.
        assertEquals(List.of("请录入【防超额设置】的采集规则。"), run(regist(true, true)));
    }

    @Test
    void summedSourceCannotFeedSingleTarget() {
        DynamicObject d = regist(false, true);
        row(d, 1, "EntrySum", "se.seamt", "EntrySingle", "ce.ceamt");
        row(d, 2, "EntrySingle", "se.seamt", "EntrySum", "ce.ceamt");
        // Row 1 (summed source into a single-row target) is refused. Row 2, the reverse, is
        // accepted, and neither row's fields add a message.
        assertEquals(List.of("源单采集规则【单据体合计】与目标单采集规则【单据体逐一】配置有误，请重新选择有效的采集规则。"), run(d));
    }

    @Test
    void multiAmountFlagDecidesTagOrAmountField() {
        DynamicObject d = regist(false, true);
        DynamicObject r1 = row(d, 1, "Head", null, "Head", null);
        r1.set("issrcmulamt", true);
        r1.set("istargetmulamt", true);
        DynamicObject r2 = row(d, 2, "Head", null, "Head", null);
        r2.set("issrcmulamt", true);
        r2.set("srcmulamt_tag", "t");
        DynamicObject r3 = row(d, 3, "Head", null, "Head", null);
        r3.set("istargetmulamt", true);
        r3.set("targetmulamt_tag", "t");
        // Row 1 is multi on both sides with no tags, so both multi messages appear. Row 2 is multi
        // on the source with a tag, but the target is not multi and has no field, so the target
        // field is missing. Row 3 is the mirror case and lacks the source field.
        assertEquals(List.of("请维护源单多金额采集。", "请维护目标单多金额采集。", "请维护目标单金额字段。", "请维护源单金额字段。"), run(d));
    }

    @Test
    void amountFieldMustBeDecimalOnItsOwnEntityCitingSeq() {
        DynamicObject d = regist(false, true);
        row(d, 7, "Head", "camt", "Head", "samt"); // each exists only on the other entity
        row(d, 9, "Head", "stext", "Head", "camt");
        // Row 7 takes camt, which is only on the control entity, as its source, and samt, which is
        // only on the source entity, as its target: two messages. In row 9 only stext fails, being
        // text.
        assertEquals(List.of(badField(7), badField(7), badField(9)), run(d));
    }

    @Test
    void amountFieldLevelMustMatchRule() {
        DynamicObject d = regist(false, true);
        row(d, 3, "EntrySingle", "samt", "Head", "ce.ceamt");
        row(d, 4, "EntrySum", "se.seamt", "Head", "camt");
        // Row 3 pairs EntrySingle with a head field and Head with an entry field, giving two
        // mismatches. Row 4 has matching levels and passes.
        assertEquals(List.of(levelMismatch(3), levelMismatch(3)), run(d));
    }

    @Test
    void subRowsCheckTagFieldTypeAndLevel() {
        DynamicObject d = regist(false, true);
        DynamicObject r2 = row(d, 2, "EntrySingle", "se.seamt", "EntrySingle", "ce.ceamt");
        // A sub-row with no target entity is expected to be skipped without any message.
        r2.getDynamicObjectCollection("subentryentity").addNew().set("seq", 1); // no target: skipped
        sub(r2, 2, true, null);
        sub(r2, 3, false, "stext");
        sub(r2, 4, false, "samt");
        sub(r2, 5, false, "se.seamt");
        sub(r2, 6, true, "t");
        DynamicObject r5 = row(d, 5, "Head", "samt", "Head", "camt");
        sub(r5, 1, false, "se.seamt");
        sub(r5, 2, false, "samt");
        // Sub-rows are checked against the row's target rule. In row 2 (EntrySingle): sub 2 is
        // multi without a tag, sub 3 is a text field, and sub 4 is head-level samt, so it
        // mismatches. Sub 5 (entry field) and sub 6 (multi with a tag) pass. In row 5 (Head), the
        // entry field on sub 1 mismatches and head field samt passes.
        assertEquals(List.of("请维护目标单关联采集-目标单多金额采集。", subBadField(2, 3), subMismatch(2, 4), subMismatch(5, 1)), run(d));
    }

    @Test
    void subRowWithoutAmountFieldIsReportedAndLaterSubRowsStillChecked() {
        DynamicObject d = regist(false, true);
        DynamicObject r = row(d, 1, "EntrySingle", "se.seamt", "EntrySingle", "ce.ceamt");
        sub(r, 1, false, null);
        sub(r, 2, false, "stext");
        List<String> m = run(d);
        // A sub-row missing its field does not stop the check, so sub 2's text field is still
        // reported.
        assertEquals(List.of("请维护目标单关联采集-目标单金额字段。", subBadField(1, 2)), m);
    }
}
