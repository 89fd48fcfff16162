/*
 * Checks the schedule parameter save validator on entry rows of parameter code and combo value. A
 * combo value must be a JSON object; each bad row yields one message naming its parameter, and
 * empty values are not checked.
 */
package kd.tmc.fcs.business.validate.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class ScheduleParamSaveValidatorTest {

    private static String msg(String param) {
        return "参数编码：" + param + "对应的有效值范围有误，请输入有效的JSON格式数据。";
    }

    private static List<String> run(String... paramAndCombo) {
        DynamicObject d = TmcDataServiceHelper.newDynamicObject("spv_t_scheduleparam");
        // Arguments are read as param/comboval pairs, one entry row per pair, so an odd count
        // fails with an index out of bounds.
        for (int i = 0; i < paramAndCombo.length; i += 2) {
            DynamicObject row = d.getDynamicObjectCollection("entryentity").addNew();
            row.set("param", paramAndCombo[i]);
            row.set("comboval", paramAndCombo[i + 1]);
        }
        ScheduleParamSaveValidator v = new ScheduleParamSaveValidator();
        ExtendedDataEntity e = new ExtendedDataEntity(d);
        v.validate(new ExtendedDataEntity[]{e});
        return v.getErrorMessages().getOrDefault(e, List.of());
    }

    @Test
    void comboValueMustBeJsonObject() {
        // A JSON object with a string value passes.
        assertEquals(List.of(), run("p1", "{\"a\":\"1\"}"));
        assertEquals(List.of(msg("p2")), run("p2", "not json"));
    }

    @Test
    void eachBadRowNamesItsParamAndEmptyIsSkipped() {
        // Row a (null) and row c (a single space) are skipped as empty. Row b holds a JSON array,
        // which is refused because only an object is accepted, so only b is named.
        assertEquals(List.of(msg("b")), run("a", null, "b", "[1,2]", "c", " "));
    }
}
